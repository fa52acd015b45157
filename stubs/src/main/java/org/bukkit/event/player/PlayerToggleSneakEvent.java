// Stand-in for the server API's event of a player starting or stopping to crouch.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public final class PlayerToggleSneakEvent extends PlayerEvent {
    private final boolean sneaking;

    public PlayerToggleSneakEvent(Player player, boolean sneaking) {
        super(player);
        this.sneaking = sneaking;
    }

    public boolean isSneaking() {
        return sneaking;
    }
}
