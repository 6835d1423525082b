package com.talnerex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class TravelTest extends PluginTest {

    /** A player may travel five seconds after joining or travelling. */
    static void waitOutTheHold() throws InterruptedException {
        Thread.sleep(5100);
    }

    @Test
    void breakingAFrameBlockRemovesThePortalEvenInTheNextChunk() throws Exception {
        type("default", "Options:\n  TeleportDelay: 0\n");
        start();
        Player steve = player("Steve", 5, 64, 3);
        frame(world, Material.GLOWSTONE, 0, 65, 0, 2, 3);
        use(steve, new ItemStack(Material.WATER_BUCKET), world.getBlockAt(0, 64, 0), BlockFace.UP);

        server.getPluginManager().callEvent(new BlockBreakEvent(world.getBlockAt(-1, 66, 0), steve));
        assertEquals(List.of(), plugin.getPortalManager().getActivePortals());
        assertEquals(Material.AIR, world.getBlockAt(0, 65, 0).getType());

        steve.teleport(new Location(world, 0.5, 65, 0.5));
        waitOutTheHold();
        server.tick(20);
        assertEquals(world, steve.getLocation().getWorld());
    }
}
