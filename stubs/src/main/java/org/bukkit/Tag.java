// Stand-in for the server API's material tags: only the wool tag.
package org.bukkit;

public interface Tag<T> {
    Tag<Material> WOOL = material -> material.name().endsWith("_WOOL");

    boolean isTagged(T item);
}
