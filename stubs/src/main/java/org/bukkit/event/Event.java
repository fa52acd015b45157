// Stand-in for the server API's event base. It keeps the cancelled flag here, for the events that
// the server API lets a handler cancel.
package org.bukkit.event;

public abstract class Event {
    private boolean cancelled;

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
