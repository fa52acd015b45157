// Stand-in for the server API's event of a projectile hitting a block.
package org.bukkit.event.entity;

import org.bukkit.block.Block;
import org.bukkit.entity.Projectile;
import org.bukkit.event.Event;

public final class ProjectileHitEvent extends Event {
    private final Projectile entity;
    private final Block hitBlock;

    public ProjectileHitEvent(Projectile entity, Block hitBlock) {
        this.entity = entity;
        this.hitBlock = hitBlock;
    }

    public Projectile getEntity() {
        return entity;
    }

    public Block getHitBlock() {
        return hitBlock;
    }
}
