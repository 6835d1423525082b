/*
 * Fires events through the plugin manager and expects cancellations only while the entities stand
 * inside a lit portal. The checked events are vanilla portal and teleport events, lava damage, the
 * burning left after it, and a passenger's dismount. The loop runs one set of checks at the inside
 * spot and at a spot outside, and ties each expected result to which one it is.
 */
package com.talnerex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.EntityPortalEvent;
import org.bukkit.event.entity.EntityTeleportEvent;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;
import org.junit.jupiter.api.Test;

class GuardTest extends PluginTest {

    /**
     * Passes the event to every registered listener, so the result tells whether any of them
     * cancelled it.
     */
    boolean cancelled(Event event) {
        server.getPluginManager().callEvent(event);
        return event.isCancelled();
    }

    @Test
    void vanillaTeleportsHarmAndDismountsAreCancelledInsideAPortalOnly() throws Exception {
        start();
        Player steve = player("Steve", 5, 64, 3);
        light(steve, world, 1, Material.WATER_BUCKET);
        LivingEntity pig = new LivingEntity("Pig", new Location(world, 5, 64, 3));
        Entity chicken = new LivingEntity("Chicken", new Location(world, 5, 64, 3));
        pig.addPassenger(chicken);

        // 1.5, 66, 0.5 lies in block 1,66,0, within the 2 by 3 inside (x 1 to 2, y 65 to 67, z 0)
        // that light() fills. 5.5, 64, 3.5 is outside it.
        Location inside = new Location(world, 1.5, 66, 0.5);
        for (Location at : List.of(inside, new Location(world, 5.5, 64, 3.5))) {
            // A reference comparison is enough here, because the list holds the very object stored
            // in inside.
            boolean in = at == inside;
            steve.teleport(at);
            pig.teleport(at);
            // Fire ticks are reset each round, so the later check expects them cleared to 0 inside
            // and left at 100 outside.
            pig.setFireTicks(100);
            assertEquals(in, cancelled(new PlayerTeleportEvent(steve, at, TeleportCause.NETHER_PORTAL)));
            assertEquals(in, cancelled(new PlayerPortalEvent(steve, at)));
            assertEquals(in, cancelled(new EntityPortalEvent(pig, at)));
            assertEquals(in, cancelled(new EntityTeleportEvent(pig, at)));
            assertEquals(in, cancelled(new EntityDamageEvent(pig, DamageCause.LAVA)));
            assertEquals(in ? 0 : 100, pig.getFireTicks());
            // Fall damage is expected to go through in both places, unlike lava.
            assertFalse(cancelled(new EntityDamageEvent(pig, DamageCause.FALL)));
            pig.eject();
            // Inside, the eject is expected to be undone, so the chicken still rides the pig.
            // Outside, it has no vehicle.
            assertEquals(in ? pig : null, chicken.getVehicle());
        }
    }
}
