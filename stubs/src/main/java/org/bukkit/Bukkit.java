// Stand-in for the server API's static entry point: it answers from the running stand-in server.
package org.bukkit;

import java.util.UUID;
import java.util.function.Predicate;

public final class Bukkit {
    private static Server server;

    private Bukkit() {
    }

    static void setServer(Server running) {
        server = running;
    }

    public static int getCurrentTick() {
        return server.getCurrentTick();
    }

    public static World getWorld(UUID uid) {
        return world(world -> world.getUID().equals(uid));
    }

    public static World getWorld(NamespacedKey key) {
        return world(world -> world.getKey().equals(key));
    }

    public static World getWorld(String name) {
        return world(world -> world.getName().equals(name));
    }

    /**
     * Checks only the server's single world, whereas the real server searches all loaded worlds.
     */
    private static World world(Predicate<World> matches) {
        World world = server.getWorld();
        return matches.test(world) ? world : null;
    }
}
