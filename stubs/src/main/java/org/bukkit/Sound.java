// Stand-in for the Bukkit API, written from TalneRex's callers: not the real API.
package org.bukkit;

/** Sounds are not played by the stand-in. */
public enum Sound {
    BLOCK_PORTAL_TRIGGER, BLOCK_PORTAL_TRAVEL
}
