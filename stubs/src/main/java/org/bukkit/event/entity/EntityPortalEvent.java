// Stand-in for the Bukkit API, written from TalneRex's callers: not the real API.
package org.bukkit.event.entity;

import org.bukkit.Location;
import org.bukkit.entity.Entity;

/** An entity about to go through a vanilla portal. */
public class EntityPortalEvent extends EntityTeleportEvent {
    public EntityPortalEvent(Entity entity, Location from) {
        super(entity, from);
    }
}
