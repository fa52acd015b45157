// Stand-in for the Paper server, the host program: it holds the world "world", the players, the
// ticks and the commands, and loads the plugin that plugin.yml on the classpath names.
package org.bukkit;

import io.papermc.paper.command.brigadier.BasicCommand;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public final class Server {
    private final File folder;
    private final PrintStream out;
    private final World world = new World("world");
    private final Map<String, Player> players = new HashMap<>();
    private final Map<String, BasicCommand> commands = new HashMap<>();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private JavaPlugin plugin;
    private int currentTick;

    public Server(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        Bukkit.setServer(this);
    }

    /**
     * Creates the class that plugin.yml names as main, and enables it.
     */
    public void start() throws Exception {
        ClassLoader loader = Server.class.getClassLoader();
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        plugin = (JavaPlugin) Class.forName((String) description.get("main"), true, loader)
                .getDeclaredConstructor().newInstance();
        plugin.load(this, (String) description.get("name"));
        plugin.onEnable();
    }

    /**
     * Disables the plugin, then waits for its async tasks.
     */
    public void stop() throws InterruptedException {
        plugin.onDisable();
        scheduler.shutdown();
    }

    /**
     * Runs the given number of ticks, then lets pending async work finish.
     */
    public void runTicks(int ticks) throws Exception {
        for (int count = 0; count < ticks; count++) {
            scheduler.tick(++currentTick);
        }
        scheduler.awaitAsync();
    }

    public int getCurrentTick() {
        return currentTick;
    }

    public File getFolder() {
        return folder;
    }

    public PrintStream getOut() {
        return out;
    }

    public World getWorld() {
        return world;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    /**
     * A player joins, standing on the block at 0 64 0.
     */
    public void join(String name) {
        players.put(name, new Player(name, new Location(world, 0.5, 65, 0.5), out, pluginManager));
    }

    public void quit(Player player) {
        players.remove(player.getName());
    }

    public Player getPlayer(String name) {
        return players.get(name);
    }

    public Player getPlayer(UUID id) {
        return players.values().stream().filter(player -> player.getUniqueId().equals(id))
                .findFirst().orElse(null);
    }

    public void registerCommand(String label, Collection<String> aliases, BasicCommand command) {
        commands.put(label, command);
        aliases.forEach(alias -> commands.put(alias, command));
    }

    public BasicCommand getCommand(String label) {
        return commands.get(label);
    }
}
