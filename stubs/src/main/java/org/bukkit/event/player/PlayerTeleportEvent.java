// Stand-in for the server API's event of a player about to be teleported.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public final class PlayerTeleportEvent extends PlayerEvent {
    private final TeleportCause cause;

    public PlayerTeleportEvent(Player player, TeleportCause cause) {
        super(player);
        this.cause = cause;
    }

    public TeleportCause getCause() {
        return cause;
    }

    public enum TeleportCause {
        ENDER_PEARL, PLUGIN
    }
}
