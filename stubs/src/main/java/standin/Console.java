// The stand-in server's console: it starts the server in a folder, plays one typed line at a time
// as a player's or the console's action, and stops the server at "stop" or the end of input.
package standin;

import com.destroystokyo.paper.event.player.PlayerJumpEvent;
import io.papermc.paper.command.brigadier.BasicCommand;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.EnderPearl;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;

public final class Console {
    private final Server server;
    private final World world;
    private final PrintStream out;
    private final CommandSender consoleSender;

    private Console(Server server, PrintStream out) {
        this.server = server;
        this.world = server.getWorld();
        this.out = out;
        this.consoleSender = message -> out.println("[console] " + message);
    }

    /**
     * Starts the server in the folder given, run/ by default, and reads typed lines from standard input.
     */
    public static void main(String[] args) throws Exception {
        run(new File(args.length > 0 ? args[0] : "run"),
                new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)), System.out);
    }

    public static void run(File folder, BufferedReader input, PrintStream out) throws Exception {
        Server server = new Server(folder, out);
        server.start();
        Console console = new Console(server, out);
        String line;
        while ((line = input.readLine()) != null && !line.strip().equals("stop")) {
            console.play(line);
        }
        server.stop();
    }

    private void play(String line) throws Exception {
        String typed = line.strip();
        if (typed.isEmpty() || typed.startsWith("#")) {
            return;
        }
        String[] words = typed.split("\\s+");
        try {
            switch (words[0]) {
                case "join" -> server.join(words[1]);
                case "move" -> player(words[1]).setLocation(new Location(world, Double.parseDouble(words[2]),
                        Double.parseDouble(words[3]), Double.parseDouble(words[4])));
                case "perm" -> player(words[1]).grantPermission(words[2]);
                case "set" -> block(words, 1).setType(Material.valueOf(words[4]));
                case "pearl" -> {
                    Player player = player(words[1]);
                    Block block = block(words, 2);
                    // The pearl's own teleport follows its hit, even when a handler removed the pearl.
                    server.getPluginManager().callEvent(new ProjectileHitEvent(new EnderPearl(player), block));
                    player.teleport(new Location(world, block.getX() + 0.5, block.getY() + 1, block.getZ() + 0.5),
                            PlayerTeleportEvent.TeleportCause.ENDER_PEARL);
                }
                case "jump" -> {
                    Player player = player(words[1]);
                    happens(new PlayerJumpEvent(player, player.getLocation()));
                }
                case "sneak" -> happens(new PlayerToggleSneakEvent(player(words[1]), true));
                case "break", "burn", "explode", "blast" -> {
                    Block block = block(words, 1);
                    Event event = switch (words[0]) {
                        case "break" -> new BlockBreakEvent(block);
                        case "burn" -> new BlockBurnEvent(block);
                        // Unlike the server, which removes only the blocks still left in
                        // blockList(), here the block goes unless the event is cancelled; a
                        // List.of list cannot be changed, so a handler that removes from it fails.
                        case "explode" -> new EntityExplodeEvent(List.of(block));
                        default -> new BlockExplodeEvent(List.of(block));
                    };
                    if (happens(event)) {
                        block.setType(Material.AIR);
                    }
                }
                case "push", "pull" -> {
                    Block block = block(words, 1);
                    boolean push = words[0].equals("push");
                    if (happens(push ? new BlockPistonExtendEvent(List.of(block))
                            : new BlockPistonRetractEvent(List.of(block)))) {
                        // The server moves each block the way the piston faces; here push always
                        // moves the block one step toward +x and pull one step toward -x, whatever
                        // block is there.
                        world.getBlockAt(block.getX() + (push ? 1 : -1), block.getY(), block.getZ())
                                .setType(block.getType());
                        block.setType(Material.AIR);
                    }
                }
                // The suggestions come for the line as typed, so a trailing space gives an empty last word.
                case "tab" -> command(player(words[1]), line.substring(line.indexOf('/') + 1), true);
                case "wait" -> server.runTicks(Integer.parseInt(words[1]) * 20);
                case "quit" -> {
                    Player player = player(words[1]);
                    happens(new PlayerQuitEvent(player));
                    server.quit(player);
                }
                default -> {
                    if (words[0].startsWith("/")) {
                        command(consoleSender, typed.substring(1), false);
                    } else if (words[1].startsWith("/")) {
                        command(player(words[0]), typed.substring(typed.indexOf('/') + 1), false);
                    } else {
                        throw new IllegalArgumentException();
                    }
                }
            }
        } catch (IllegalArgumentException | IndexOutOfBoundsException exception) {
            out.println("Unknown line: " + typed);
        }
    }

    private boolean happens(Event event) {
        server.getPluginManager().callEvent(event);
        return !event.isCancelled();
    }

    private Player player(String name) {
        Player player = server.getPlayer(name);
        if (player == null) {
            throw new IllegalArgumentException(name);
        }
        return player;
    }

    private Block block(String[] words, int first) {
        return world.getBlockAt(Integer.parseInt(words[first]), Integer.parseInt(words[first + 1]),
                Integer.parseInt(words[first + 2]));
    }

    private void command(CommandSender sender, String typed, boolean suggest) {
        String[] words = typed.split(" ", -1);
        BasicCommand command = server.getCommand(words[0]);
        if (command == null) {
            out.println("Unknown command: /" + words[0]);
            return;
        }
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        if (suggest) {
            out.println("Suggestions: " + command.suggest(() -> sender, args));
        } else {
            command.execute(() -> sender, args);
        }
    }
}
