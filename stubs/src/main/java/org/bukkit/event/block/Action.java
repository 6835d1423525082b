// Stand-in for the Bukkit API, written from TalneRex's callers: not the real API.
package org.bukkit.event.block;

public enum Action {
    RIGHT_CLICK_BLOCK
}
