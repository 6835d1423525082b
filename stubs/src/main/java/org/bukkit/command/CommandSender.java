// Stand-in for the Bukkit API, written from TalneRex's callers: not the real API.
package org.bukkit.command;

/** Who runs a command: a player or the console. */
public interface CommandSender {
    void sendMessage(String message);

    boolean hasPermission(String node);
}
