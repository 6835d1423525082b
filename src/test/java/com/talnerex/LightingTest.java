package com.talnerex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class LightingTest extends PluginTest {

    @Test
    void waterBucketOnTheInnerFaceOfAGlowstoneFrameFillsItWithWater() throws Exception {
        start();
        frame(world, Material.GLOWSTONE, 1, 65, 0, 2, 3);
        Player steve = player("Steve", 5, 64, 3);
        use(steve, new ItemStack(Material.WATER_BUCKET), world.getBlockAt(1, 64, 0), BlockFace.UP);
        for (int x = 1; x <= 2; x++) {
            for (int y = 65; y <= 67; y++) assertEquals(Material.WATER, world.getBlockAt(x, y, 0).getType());
        }
        assertEquals(Material.BUCKET, steve.getInventory().getItemInMainHand().getType());
        assertEquals(1, plugin.getPortalManager().getActivePortals().size());
    }
}
