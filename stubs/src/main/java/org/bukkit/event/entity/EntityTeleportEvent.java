// Stand-in for the Bukkit API, written from TalneRex's callers: not the real API.
package org.bukkit.event.entity;

import org.bukkit.Location;
import org.bukkit.entity.Entity;

/** An entity that is not a player about to be moved by the game, from the location given. */
public class EntityTeleportEvent extends EntityEvent {
    private final Location from;

    public EntityTeleportEvent(Entity entity, Location from) {
        super(entity);
        this.from = from;
    }

    public Location getFrom() {
        return from;
    }
}
