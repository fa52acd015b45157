// Stand-in for the server API's namespaced key, such as minecraft:world.
package org.bukkit;

public record NamespacedKey(String namespace, String key) {
    /**
     * A key without a namespace is in the minecraft namespace.
     */
    public static NamespacedKey fromString(String text) {
        int colon = text.indexOf(':');
        return colon < 0 ? new NamespacedKey("minecraft", text)
                : new NamespacedKey(text.substring(0, colon), text.substring(colon + 1));
    }

    public String asString() {
        return namespace + ":" + key;
    }
}
