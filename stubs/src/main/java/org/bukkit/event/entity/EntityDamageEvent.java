// Stand-in for the Bukkit API, written from TalneRex's callers: not the real API.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

public class EntityDamageEvent extends EntityEvent {
    public enum DamageCause {
        LAVA, FIRE, FIRE_TICK, DROWNING, HOT_FLOOR, SUFFOCATION, FALL
    }

    private final DamageCause cause;

    public EntityDamageEvent(Entity entity, DamageCause cause) {
        super(entity);
        this.cause = cause;
    }

    public DamageCause getCause() {
        return cause;
    }
}
