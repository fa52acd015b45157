// Stand-in for the server API's thrown ender pearl.
package org.bukkit.entity;

import org.bukkit.projectiles.ProjectileSource;

public final class EnderPearl implements Projectile {
    private final ProjectileSource shooter;

    public EnderPearl(ProjectileSource shooter) {
        this.shooter = shooter;
    }

    public ProjectileSource getShooter() {
        return shooter;
    }

    /**
     * The stand-in world holds no entities, so there is nothing to take the pearl out of.
     */
    public void remove() {
    }
}
