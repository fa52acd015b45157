// Stand-in for the server API's projectile: what a ProjectileHitEvent is about.
package org.bukkit.entity;

public interface Projectile {
}
