// Stand-in for the server API's vector. The plugin only makes the zero vector, and the stand-in
// has no physics to apply it to, so it holds no values.
package org.bukkit.util;

public final class Vector {
}
