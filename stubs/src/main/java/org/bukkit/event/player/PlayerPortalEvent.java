// Stand-in for the Bukkit API, written from TalneRex's callers: not the real API.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/** A player about to go through a vanilla nether portal. */
public class PlayerPortalEvent extends PlayerTeleportEvent {
    public PlayerPortalEvent(Player player, Location from) {
        super(player, from, TeleportCause.NETHER_PORTAL);
    }
}
