// Stand-in for the server API's handler priorities, in the order they are called.
package org.bukkit.event;

public enum EventPriority {
    NORMAL, HIGHEST, MONITOR
}
