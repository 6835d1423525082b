// Stand-in for the Bukkit API, written from TalneRex's callers: not the real API.
package org.bukkit.event;

/** Something that happened on the server. Any event can be cancelled here. */
public abstract class Event {
    public enum Result {
        DEFAULT, DENY
    }

    private boolean cancelled;

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
