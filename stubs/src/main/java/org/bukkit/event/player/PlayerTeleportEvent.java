// Stand-in for the Bukkit API, written from TalneRex's callers: not the real API.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/** A player about to be moved by the game, from the location given. */
public class PlayerTeleportEvent extends PlayerEvent {
    public enum TeleportCause {
        NETHER_PORTAL, END_PORTAL, END_GATEWAY
    }

    private final Location from;
    private final TeleportCause cause;

    public PlayerTeleportEvent(Player player, Location from, TeleportCause cause) {
        super(player);
        this.from = from;
        this.cause = cause;
    }

    public Location getFrom() {
        return from;
    }

    public TeleportCause getCause() {
        return cause;
    }
}
