// Stand-in for the server API's event of a block broken by a player.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Event;

public final class BlockBreakEvent extends Event {
    private final Block block;

    public BlockBreakEvent(Block block) {
        this.block = block;
    }

    public Block getBlock() {
        return block;
    }
}
