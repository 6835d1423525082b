// Stand-in for the Bukkit API, written from TalneRex's callers: not the real API.
package org.bukkit.event;

/** A class whose @EventHandler methods receive events. */
public interface Listener {
}
