// Stand-in for the Bukkit API, written from TalneRex's callers: not the real API.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.util.Vector;
import org.spigotmc.event.entity.EntityDismountEvent;

/** An entity in a world. A passenger stands where its vehicle stands. */
public class Entity {
    private final UUID uniqueId = UUID.randomUUID();
    private final String name;
    private Location location;
    private Vector velocity = new Vector(0, 0, 0);
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();
    private int fireTicks;

    public Entity(String name, Location location) {
        this.name = name;
        this.location = location.clone();
        location.getWorld().getEntities().add(this);
    }

    public String getName() { return name; }
    public UUID getUniqueId() { return uniqueId; }
    public Vector getVelocity() { return velocity; }
    public void setVelocity(Vector velocity) { this.velocity = velocity; }
    public int getFireTicks() { return fireTicks; }
    public void setFireTicks(int fireTicks) { this.fireTicks = fireTicks; }
    public Entity getVehicle() { return vehicle; }

    public Location getLocation() {
        return vehicle != null ? vehicle.getLocation() : location.clone();
    }

    /** True while the entity is in its world. */
    public boolean isValid() {
        return getLocation().getWorld().getEntities().contains(this);
    }

    /** Moves the entity, with whatever rides it, into the location's world. */
    public boolean teleport(Location to) {
        location.getWorld().getEntities().remove(this);
        location = to.clone();
        to.getWorld().getEntities().add(this);
        return true;
    }

    public List<Entity> getPassengers() {
        return new ArrayList<>(passengers);
    }

    public boolean addPassenger(Entity passenger) {
        passengers.add(passenger);
        passenger.vehicle = this;
        return true;
    }

    /** Each passenger gets off unless its EntityDismountEvent is cancelled. */
    public boolean eject() {
        for (Entity passenger : getPassengers()) {
            EntityDismountEvent event = new EntityDismountEvent(passenger, this);
            Bukkit.getPluginManager().callEvent(event);
            if (!event.isCancelled()) {
                passenger.location = getLocation();
                passenger.vehicle = null;
                passengers.remove(passenger);
            }
        }
        return passengers.isEmpty();
    }

    public Collection<Entity> getNearbyEntities(double dx, double dy, double dz) {
        Collection<Entity> nearby = getLocation().getWorld().getNearbyEntities(getLocation(), dx, dy, dz);
        nearby.remove(this);
        return nearby;
    }
}
