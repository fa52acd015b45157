// Stand-in for the server API's player: named, in offline mode, with granted permissions.
package org.bukkit.entity;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.util.Vector;

public final class Player implements CommandSender, ProjectileSource {
    private final String name;
    private final PrintStream out;
    private final PluginManager pluginManager;
    private final Set<String> permissions = new HashSet<>();
    private Location location;

    public Player(String name, Location location, PrintStream out, PluginManager pluginManager) {
        this.name = name;
        this.location = location;
        this.out = out;
        this.pluginManager = pluginManager;
    }

    public String getName() {
        return name;
    }

    /**
     * Derived from the name, as in offline mode, so it stays the same across restarts.
     */
    public UUID getUniqueId() {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public Location getLocation() {
        return location.clone();
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public void grantPermission(String permission) {
        permissions.add(permission);
    }

    public boolean hasPermission(String permission) {
        return permissions.contains(permission);
    }

    @Override
    public void sendMessage(String message) {
        out.println("[" + name + "] " + message);
    }

    /**
     * Fires a PlayerTeleportEvent first, and leaves the player where it is when that is cancelled.
     */
    public boolean teleport(Location destination, PlayerTeleportEvent.TeleportCause cause) {
        PlayerTeleportEvent event = new PlayerTeleportEvent(this, cause);
        pluginManager.callEvent(event);
        if (event.isCancelled()) {
            return false;
        }
        location = destination.clone();
        out.println(name + " is at " + location);
        return true;
    }

    /**
     * The stand-in has no physics: a player stays where it was put, so there is no motion to set.
     */
    public void setVelocity(Vector velocity) {
    }

    public void setFallDistance(float fallDistance) {
    }
}
