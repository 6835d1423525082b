// Stand-in for the Bukkit API, written from TalneRex's callers: not the real API.
package org.bukkit.event;

/** The order in which handlers are called: NORMAL first, HIGHEST last. */
public enum EventPriority {
    /**
     * Bukkit also has LOWEST, LOW, HIGH and MONITOR.
     */
    NORMAL, HIGHEST
}
