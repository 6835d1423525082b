/*
 * Travels by teleporting entities into a lit inside and ticking the server. The tests cover the
 * exit portal made in the nether, its reuse, and the return trip to the same portal. They also
 * cover riders and leashed mobs carried along, a type whose world is missing, a rider without the
 * type's permission, and a portal removed when its frame is broken. Some steps wait in real time,
 * because players are held for five seconds after joining or travelling.
 */
package com.talnerex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.junit.jupiter.api.Test;

class TravelTest extends PluginTest {

    /** A player may travel five seconds after joining or travelling. */
    static void waitOutTheHold() throws InterruptedException {
        // The extra 100 ms gives a margin, so the five seconds have surely passed.
        Thread.sleep(5100);
    }

    @Test
    void playersGoToAnExitPortalComeBackAndLaterLandInTheSameOne() throws Exception {
        // TeleportDelay 0 lets the trip happen within the 20 ticks the test waits.
        type("default", "Options:\n  TeleportDelay: 0\n");
        // lost points at world_gone, which this server does not have.
        type("lost", "Portal:\n  LighterMaterial: FLINT_AND_STEEL\nWorld:\n  Name: world_gone\nOptions:\n  TeleportDelay: 0\n");
        start();
        Player steve = player("Steve", 5, 64, 3);
        Player alex = player("Alex", 5, 64, 3);
        Player bob = player("Bob", 5, 64, 3);
        Player kim = player("Kim", 15, 64, 3);
        light(steve, world, 1, Material.WATER_BUCKET);
        // All four players joined before this wait, so one wait covers the hold for each of them.
        waitOutTheHold();

        steve.teleport(new Location(world, 1.5, 65, 0.5));
        server.tick(20);
        Location exit = steve.getLocation();
        assertEquals(nether, exit.getWorld());
        // The exit spot is water, and the active portals go from one to two, so an exit portal is
        // expected to have been built in the nether.
        assertEquals(Material.WATER, exit.getBlock().getType());
        assertEquals(2, plugin.getPortalManager().getActivePortals().size());
        assertEquals(List.of("§aTeleported to default!"), steve.getMessages());
        // 40 more ticks in the exit portal must not send Steve back, since he is held after
        // travelling.
        server.tick(40);
        assertEquals(nether, steve.getLocation().getWorld());

        // Alex enters at another inside block, 2,66,0. The count stays 2, so the existing exit is
        // expected to be reused.
        alex.teleport(new Location(world, 2.5, 66, 0.5));
        server.tick(20);
        assertEquals(nether, alex.getLocation().getWorld());
        assertEquals(2, plugin.getPortalManager().getActivePortals().size());

        LivingEntity horse = new LivingEntity("Horse", new Location(world, 1.5, 64, 3.5));
        LivingEntity wolf = new LivingEntity("Wolf", new Location(world, 4.5, 64, 3.5));
        horse.addPassenger(bob);
        wolf.setLeashHolder(bob);
        // The horse is teleported, not Bob, so the horse's trip should carry its rider and the
        // leashed wolf too.
        horse.teleport(new Location(world, 1.5, 65, 0.5));
        server.tick(20);
        assertEquals(horse, bob.getVehicle());
        assertEquals(nether, bob.getLocation().getWorld());
        assertEquals(bob, wolf.getLeashHolder());
        assertEquals(nether, wolf.getLocation().getWorld());

        // Kim lights the lost type, with flint and steel at x 11. Its missing world should keep
        // him in the overworld and give him the message.
        light(kim, world, 11, Material.FLINT_AND_STEEL);
        kim.teleport(new Location(world, 11.5, 65, 0.5));
        server.tick(20);
        assertEquals(world, kim.getLocation().getWorld());
        assertEquals(List.of("§cTarget world is not available. Show Admin"), kim.getMessages());

        // Steve leaves the exit portal and waits out the hold from his first trip before stepping
        // back in.
        steve.teleport(new Location(nether, 5, 64, 3));
        waitOutTheHold();
        server.tick(10);
        steve.teleport(exit);
        server.tick(20);
        assertEquals(world, steve.getLocation().getWorld());
        assertEquals(Material.WATER, steve.getLocation().getBlock().getType());
        // Index 1, because message 0 is still the one from the first trip.
        assertEquals("§aTeleported to Overworld!", steve.getMessages().get(1));
    }

    @Test
    void aRiderWithoutTheTypesPermissionStaysWithHisMount() throws Exception {
        // The type requires a permission that player() does not grant, since it only adds
        // talnerex.light.*.
        type("default", "Options:\n  TeleportDelay: 0\n  Permission: talnerex.use.default\n");
        start();
        Player bob = player("Bob", 5, 64, 3);
        light(bob, world, 1, Material.WATER_BUCKET);
        // The horse is spawned already inside the portal, with Bob riding it.
        LivingEntity horse = new LivingEntity("Horse", new Location(world, 1.5, 65, 0.5));
        horse.addPassenger(bob);
        waitOutTheHold();
        server.tick(20);
        assertEquals(world, horse.getLocation().getWorld());
        assertEquals(horse, bob.getVehicle());
    }

    @Test
    void aMobThatWalksIntoAPortalArrivesInTheNetherWithItsRider() throws Exception {
        start();
        Player steve = player("Steve", 5, 64, 3);
        light(steve, world, 1, Material.WATER_BUCKET);

        // No TeleportDelay is set here, so the type's own delay applies within the 60 ticks. No
        // hold is waited out for the mobs.
        LivingEntity pig = new LivingEntity("Pig", new Location(world, 1.5, 65, 0.5));
        LivingEntity chicken = new LivingEntity("Chicken", new Location(world, 1.5, 65, 0.5));
        pig.addPassenger(chicken);
        server.tick(60);
        assertEquals(nether, pig.getLocation().getWorld());
        assertEquals(pig, chicken.getVehicle());
    }

    @Test
    void breakingAFrameBlockRemovesThePortalEvenInTheNextChunk() throws Exception {
        type("default", "Options:\n  TeleportDelay: 0\n");
        start();
        Player steve = player("Steve", 5, 64, 3);
        // light() at x 0 puts the frame's west column at x -1, which is in chunk -1, while the
        // inside x 0 to 1 is in chunk 0.
        light(steve, world, 0, Material.WATER_BUCKET);

        // Only the break event is fired. The block itself stays, so any removal comes from the
        // plugin's listener.
        server.getPluginManager().callEvent(new BlockBreakEvent(world.getBlockAt(-1, 66, 0)));
        assertEquals(List.of(), plugin.getPortalManager().getActivePortals());
        assertEquals(Material.AIR, world.getBlockAt(0, 65, 0).getType());

        // Stepping where the inside was, after the hold, is expected to leave Steve in the
        // overworld.
        steve.teleport(new Location(world, 0.5, 65, 0.5));
        waitOutTheHold();
        server.tick(20);
        assertEquals(world, steve.getLocation().getWorld());
    }
}
