// Stand-in for the Bukkit API, written from TalneRex's callers: not the real API.
package org.bukkit;

public enum GameMode {
    SURVIVAL, CREATIVE
}
