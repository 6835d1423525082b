// Stand-in for the Bukkit API, written from TalneRex's callers: not the real API.
package org.bukkit.entity;

import org.bukkit.Location;

/** A mob, which a leash can tie to another entity. */
public class LivingEntity extends Entity {
    private Entity leashHolder;

    public LivingEntity(String name, Location location) {
        super(name, location);
    }

    public boolean isLeashed() {
        return leashHolder != null;
    }

    public Entity getLeashHolder() {
        return leashHolder;
    }

    /** Ties the leash to that holder, or unties it with null. */
    public boolean setLeashHolder(Entity holder) {
        leashHolder = holder;
        // Always true here; Bukkit can refuse and return false.
        return true;
    }
}
