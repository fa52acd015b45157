// Stand-in for the server API's event of a block burnt by fire.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Event;

public final class BlockBurnEvent extends Event {
    private final Block block;

    public BlockBurnEvent(Block block) {
        this.block = block;
    }

    public Block getBlock() {
        return block;
    }
}
