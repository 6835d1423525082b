// Stand-in for the Bukkit API, written from TalneRex's callers: not the real API.
package org.bukkit.entity;

import org.bukkit.Location;

/** An item lying in a world. */
public class Item extends Entity {
    public Item(String name, Location location) {
        super(name, location);
    }
}
