// Stand-in for the server API's plugin base class. The stand-in server loads it with load().
package org.bukkit.plugin.java;

import io.papermc.paper.command.brigadier.BasicCommand;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Collection;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;

public abstract class JavaPlugin {
    private Server server;
    private File dataFolder;
    private Logger logger;
    private YamlConfiguration config;

    /**
     * Gives the plugin its server, its folder plugins/NAME/ and a log that prints "[NAME] message".
     */
    public final void load(Server server, String name) {
        this.server = server;
        dataFolder = new File(server.getFolder(), "plugins/" + name);
        logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                server.getOut().println("[" + name + "] " + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public Server getServer() {
        return server;
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public Logger getLogger() {
        return logger;
    }

    /**
     * Copies config.yml from the plugin's resources into its folder, unless one is there.
     */
    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) {
            return;
        }
        try (InputStream defaults = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            Files.createDirectories(dataFolder.toPath());
            Files.copy(defaults, file.toPath());
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    /**
     * Unlike the server API, this stub sets no defaults from the bundled config.yml, so a key
     * missing from the folder's file gives no default.
     */
    public YamlConfiguration getConfig() {
        if (config == null) {
            config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        }
        return config;
    }

    /**
     * This stub drops the description, unlike Paper, which registers it with the command.
     */
    public void registerCommand(String label, String description, Collection<String> aliases, BasicCommand command) {
        server.registerCommand(label, aliases, command);
    }
}
