/*
 * Drives the WoolPearl plugin end to end: each test types lines into Console.run inside a fresh
 * temporary folder and compares all that was printed with the expected text. Expected texts are
 * built from the shared constants, with player messages tagged by name and teleports shown as the
 * player's new position. configure writes config.yml before play starts the server, and
 * networks.yml is read after play returns, or at the end of input through savedBeforeStop. A test
 * that calls play twice reuses the same folder, which is how restarts are tested.
 */
package net.raltazo.woolPearl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.UUID;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Console;

/**
 * Each test starts the stand-in server in its own folder, where it loads WoolPearl through
 * plugin.yml, and plays typed lines on it.
 */
class WoolPearlPluginTest {
    private static final String ALEX = playerId("Alex");
    private static final String SAM = playerId("Sam");
    private static final String ENABLED = "[WoolPearl] WoolPearl enabled.\n";
    private static final String DISABLED = "[WoolPearl] WoolPearl disabled.\n";
    /**
     * The message a pearl on wool gives when networks do not expire; the expiring test builds its
     * own, which adds the duration.
     */
    private static final String ACTIVATED = "[Alex] Jump or crouch to teleport.\n";

    /**
     * JUnit gives each test a new empty directory, so no config.yml or networks.yml carries over
     * between tests.
     */
    @TempDir
    Path folder;

    /**
     * networks.yml as it was when the input ended, before the server stopped; null if there was none.
     */
    private String savedBeforeStop;

    /**
     * Repeats the stub Player's derivation from "OfflinePlayer:" plus the name, so these ids equal
     * the ones the plugin sees for joined players and writes as networks.yml keys.
     */
    private static String playerId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString();
    }

    /**
     * Runs one whole server session over the given lines and returns everything printed, decoded
     * as UTF-8.
     */
    private String play(String lines) throws Exception {
        Path networks = networksFile();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // readLine giving null marks the end of input, so the file read here shows what was
        // written while running, apart from what stop writes afterwards.
        BufferedReader input = new BufferedReader(new StringReader(lines)) {
            @Override
            public String readLine() throws IOException {
                String line = super.readLine();
                if (line == null) {
                    savedBeforeStop = Files.exists(networks) ? Files.readString(networks) : null;
                }
                return line;
            }
        };
        Console.run(folder.toFile(), input, new PrintStream(output, true, StandardCharsets.UTF_8));
        return output.toString(StandardCharsets.UTF_8);
    }

    /**
     * Writes the plugin's config.yml before the server starts, as an admin would.
     */
    private void configure(String settings) throws IOException {
        Path config = folder.resolve("plugins/WoolPearl/config.yml");
        Files.createDirectories(config.getParent());
        // Settings go under the network section, so each line passed in must be indented, as in "
        // expire: true\n".
        Files.writeString(config, "network:\n" + settings);
    }

    private Path networksFile() {
        return folder.resolve("plugins/WoolPearl/networks.yml");
    }

    /**
     * Alex joins standing on 0 64 0 and pearls onto that wool, anchoring a red network. Jump lands
     * on the next red wool up, 0 70 0, shown as y 71.0; each crouch goes one red wool down, to 64
     * and then 60. A pearl onto stone only teleports, to 3.5 65 3.5, with no activation message.
     */
    @Test
    void pearlOnWoolAnchorsNetworkThatJumpAndCrouchUse() throws Exception {
        assertEquals(ENABLED + ACTIVATED + """
                Alex is at 0.5 71.0 0.5
                Alex is at 0.5 65.0 0.5
                Alex is at 0.5 61.0 0.5
                Alex is at 3.5 65.0 3.5
                """ + DISABLED, play("""
                join Alex
                set 0 64 0 RED_WOOL
                set 0 70 0 RED_WOOL
                set 0 60 0 RED_WOOL
                pearl Alex 0 64 0
                jump Alex
                sneak Alex
                sneak Alex
                set 3 64 3 STONE
                pearl Alex 3 64 3
                """));
    }

    /**
     * Jumping from 64: the blue wool at 67 is passed over, the red wool at 70 too, with stone at
     * 72, and 75 is reached (76.0). With no red wool left above, the second jump warns and the
     * third prints nothing.
     */
    @Test
    void moveSkipsBlockedAndOtherColouredWoolAndWarnsOnce() throws Exception {
        assertEquals(ENABLED + ACTIVATED + """
                Alex is at 0.5 76.0 0.5
                [Alex] No safe matching wool above you.
                """ + DISABLED, play("""
                join Alex
                set 0 64 0 RED_WOOL
                set 0 67 0 BLUE_WOOL
                set 0 70 0 RED_WOOL
                set 0 72 0 STONE
                set 0 75 0 RED_WOOL
                pearl Alex 0 64 0
                jump Alex
                jump Alex
                jump Alex
                """));
    }

    /**
     * Sam's pearl on Alex's anchor is refused; Alex pearling on it again repeats the activation,
     * yet the list still holds one network and Sam's none.
     */
    @Test
    void pearlOnAnAnchorMakesNoSecondNetwork() throws Exception {
        assertEquals(ENABLED + ACTIVATED + """
                [Sam] That wool already anchors another player's network.
                [Alex] Jump or crouch to teleport.
                [Alex] Your networks (1):
                [Alex] #1  red  world 0, 64, 0
                [Sam] You have no active networks.
                """ + DISABLED, play("""
                join Alex
                join Sam
                set 0 64 0 RED_WOOL
                pearl Alex 0 64 0
                pearl Sam 0 64 0
                pearl Alex 0 64 0
                Alex /wp list
                Sam /wp list
                """));
    }

    /**
     * Seven anchors at x 2 to 14 become networks #1 to #7, ended in turn by break, burn, explode,
     * blast, push and pull. The last is only set to air, so it is found gone when Alex jumps, with
     * its own message.
     */
    @Test
    void anchorBrokenBurntBlownUpMovedOrGoneEndsItsNetwork() throws Exception {
        StringBuilder anchors = new StringBuilder();
        for (int x = 2; x <= 14; x += 2) {
            anchors.append("set %1$d 64 0 RED_WOOL\npearl Alex %1$d 64 0\n".formatted(x));
        }
        assertEquals(ENABLED + ACTIVATED.repeat(7) + """
                [Alex] Network #1 has been broken.
                [Alex] Network #2 has been broken.
                [Alex] Network #3 has been broken.
                [Alex] Network #4 has been broken.
                [Alex] Network #5 has been broken.
                [Alex] Network #6 has been broken.
                [Alex] Network #7 no longer exists.
                """ + DISABLED, play("join Alex\nset 0 64 0 RED_WOOL\n" + anchors + """
                break 2 64 0
                burn 4 64 0
                explode 6 64 0
                blast 8 64 0
                push 10 64 0
                pull 12 64 0
                set 14 64 0 AIR
                jump Alex
                """));
    }

    /**
     * Networks last 2 seconds here. Pearling the same anchor again after 1 second keeps #1 listed
     * 2 seconds after the first pearl, and it expires a second later. The network on 2 64 0 ends
     * silently when Alex quits, and nothing is left for stop to save.
     */
    @Test
    void expiringNetworksEndOnTimeOrWhenTheOwnerLeavesAndAreNotSaved() throws Exception {
        configure("  expire: true\n  duration-seconds: 2\n");
        String activated = "[Alex] Jump or crouch to teleport. Expires in 2 seconds.\n";
        assertEquals(ENABLED + activated + activated + """
                [Alex] Your networks (1):
                [Alex] #1  red  world 0, 64, 0
                [Alex] Network #1 expired.
                """ + activated + """
                [Alex] You have no active networks.
                """ + DISABLED, play("""
                join Alex
                set 0 64 0 RED_WOOL
                set 2 64 0 RED_WOOL
                pearl Alex 0 64 0
                wait 1
                pearl Alex 0 64 0
                wait 1
                Alex /wp list
                wait 1
                pearl Alex 2 64 0
                quit Alex
                join Alex
                Alex /wp list
                """));
        assertFalse(Files.exists(networksFile()));
    }

    /**
     * With a limit of 2, the third pearl removes #1 and becomes #3. After #3 is removed only #2 is
     * left, so the next network is numbered #3 again, one above the highest id left, not #4.
     */
    @Test
    void limitRemovesTheOldestAndIdsFollowTheHighestLeft() throws Exception {
        configure("  max-per-player: 2\n");
        assertEquals(ENABLED + ACTIVATED + ACTIVATED + """
                [Alex] Network #1 removed (limit of 2).
                [Alex] Jump or crouch to teleport.
                [Alex] Removed network #3.
                [Alex] Jump or crouch to teleport.
                [Alex] Your networks (2/2):
                [Alex] #2  red  world 4, 64, 0
                [Alex] #3  red  world 8, 64, 0
                """ + DISABLED, play("""
                join Alex
                set 2 64 0 RED_WOOL
                set 4 64 0 RED_WOOL
                set 6 64 0 RED_WOOL
                set 8 64 0 RED_WOOL
                pearl Alex 2 64 0
                pearl Alex 4 64 0
                pearl Alex 6 64 0
                Alex /wp remove 3
                pearl Alex 8 64 0
                Alex /wp list
                """));
    }

    /**
     * A line without a player name is typed on the console, which is refused. Bare /wp and remove
     * without an argument print usage, and /woolpearl runs the same command. remove all reports
     * the one network left after #1 was removed.
     */
    @Test
    void commandsListAndRemoveNetworksAndRefuseWhatTheyCannotDo() throws Exception {
        String usage = "[Alex] /woolpearl list\n[Alex] /woolpearl remove <id|all>\n";
        assertEquals(ENABLED + """
                [console] Only players can manage teleport networks.
                """ + usage + """
                [Alex] You have no active networks.
                """ + ACTIVATED + ACTIVATED + """
                [Alex] Your networks (2):
                [Alex] #1  red  world 0, 64, 0
                [Alex] #2  light blue  world 2, 64, 0
                [Alex] 'x' is not a network number.
                [Alex] You have no network #5.
                [Alex] All networks are public on this server.
                [Alex] Removed network #1.
                [Alex] Removed 1 network.
                """ + usage + DISABLED, play("""
                join Alex
                /wp list
                Alex /wp
                Alex /woolpearl list
                set 0 64 0 RED_WOOL
                set 2 64 0 LIGHT_BLUE_WOOL
                pearl Alex 0 64 0
                pearl Alex 2 64 0
                Alex /wp list
                Alex /wp remove x
                Alex /wp remove 5
                Alex /wp private 1
                Alex /wp remove 1
                Alex /wp remove all
                Alex /wp remove
                """));
    }

    /**
     * With private networks by default, Sam's first jump from 0 64 0 does nothing; after Alex
     * gains woolpearl.public and makes #1 public, the second carries Sam to 0 70 0. The last two
     * lines check suggestions for a partial subcommand and for ids after private.
     */
    @Test
    void privateNetworkMovesOnlyItsOwnerUntilMadePublicWithPermission() throws Exception {
        configure("  public-by-default: false\n");
        assertEquals(ENABLED + ACTIVATED + """
                [Alex] Your networks (1):
                [Alex] #1  red  world 5, 64, 5  private
                [Alex] You don't have permission to make networks public.
                [Alex] Network #1 is now public.
                Sam is at 0.5 71.0 0.5
                [Alex] Network #1 is now private.
                Suggestions: [public, private]
                Suggestions: [1]
                """ + DISABLED, play("""
                join Alex
                join Sam
                set 0 64 0 RED_WOOL
                set 0 70 0 RED_WOOL
                set 5 64 5 RED_WOOL
                pearl Alex 5 64 5
                Alex /wp list
                jump Sam
                Alex /wp public 1
                perm Alex woolpearl.public
                Alex /wp public 1
                jump Sam
                Alex /wp private 1
                tab Alex /wp p
                tab Alex /wp private\s
                """));
    }

    /**
     * RE is matched to remove regardless of case; remove offers the ids and all, while public and
     * list get no suggestions here.
     */
    @Test
    void tabCompletesSubcommandsAndIds() throws Exception {
        assertEquals(ENABLED + ACTIVATED + """
                Suggestions: [list, remove]
                Suggestions: [remove]
                Suggestions: [1, all]
                Suggestions: []
                Suggestions: []
                """ + DISABLED, play("""
                join Alex
                set 0 64 0 RED_WOOL
                pearl Alex 0 64 0
                tab Alex /wp\s
                tab Alex /wp RE
                tab Alex /wp remove\s
                tab Alex /wp public\s
                tab Alex /wp list\s
                """));
    }

    /**
     * First run: no file exists when input ends, yet the second run restores the network on start,
     * so stop saved it. Second run: Alex jumps on it without pearling, removes it, and the empty
     * map is written during the wait, before stop.
     */
    @Test
    void networksAreSavedPeriodicallyAndOnStopAndRestoredOnStart() throws Exception {
        play("""
                join Alex
                set 0 64 0 RED_WOOL
                pearl Alex 0 64 0
                wait 29
                """);
        assertNull(savedBeforeStop);
        String output = play("""
                join Alex
                set 0 64 0 RED_WOOL
                set 0 70 0 RED_WOOL
                jump Alex
                Alex /wp remove 1
                wait 30
                """);
        assertTrue(output.contains("[WoolPearl] Restored 1 persistent teleport network(s).\n"
                + "[WoolPearl] WoolPearl enabled.\nAlex is at 0.5 71.0 0.5\n"), output);
        assertEquals("{}\n", savedBeforeStop);
    }

    /**
     * A mixed layout: a key that is no player id, Alex's network written flat without a number,
     * and Sam's numbered entries. Alex's flat entry loads as #1 through world-name despite its bad
     * world-uuid; of Sam's, 1 is stone and 3 names a world the server lacks, and only 4, found by
     * world-key, survives.
     */
    @Test
    void oldLayoutIsLoadedAsNumberOneAndInvalidEntriesAreDiscarded() throws Exception {
        Files.createDirectories(networksFile().getParent());
        Files.writeString(networksFile(), """
                networks:
                  not-a-player:
                    '1': {world-name: world, x: 1, y: 64, z: 0, colour: RED_WOOL}
                  %s:
                    world-uuid: not-a-uuid
                    world-name: world
                    x: 0
                    y: 64
                    z: 0
                    colour: RED_WOOL
                  %s:
                    '0': {world-name: world, x: 1, y: 64, z: 0, colour: RED_WOOL}
                    '1': {world-name: world, x: 1, y: 64, z: 0, colour: STONE}
                    '2': {world-name: world, x: 0, y: 64, z: 0, colour: RED_WOOL}
                    '3': {world-name: nether, x: 1, y: 64, z: 0, colour: RED_WOOL}
                    '4': {world-key: 'minecraft:world', x: 1, y: 64, z: 0, colour: RED_WOOL}
                """.formatted(ALEX, SAM));
        // ENABLED holds a single '[', so replace puts the discard and restore lines in front of
        // the enable line.
        assertEquals(ENABLED.replace("[", """
                [WoolPearl] Discarding networks for invalid player id: not-a-player
                [WoolPearl] Discarding invalid network %1$s/0
                [WoolPearl] Discarding invalid network %1$s/1
                [WoolPearl] Discarding invalid network %1$s/2
                [WoolPearl] Discarding invalid network %1$s/3
                [WoolPearl] Restored 2 persistent teleport network(s).
                [""".formatted(SAM)) + "Alex is at 0.5 71.0 0.5\n" + DISABLED, play("""
                join Alex
                set 0 64 0 RED_WOOL
                set 0 70 0 RED_WOOL
                set 1 64 0 RED_WOOL
                jump Alex
                """));
        // After stop the file holds only the surviving networks, under numbered keys.
        YamlConfiguration saved = YamlConfiguration.loadConfiguration(networksFile().toFile());
        assertEquals(Set.of(ALEX, SAM), saved.getConfigurationSection("networks").getKeys(false));
        assertEquals(Set.of("1"), saved.getConfigurationSection("networks." + ALEX).getKeys(false));
        assertEquals(Set.of("4"), saved.getConfigurationSection("networks." + SAM).getKeys(false));
    }
}
