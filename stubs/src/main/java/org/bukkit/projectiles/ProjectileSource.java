// Stand-in for the server API's projectile source: what threw a projectile.
package org.bukkit.projectiles;

public interface ProjectileSource {
}
