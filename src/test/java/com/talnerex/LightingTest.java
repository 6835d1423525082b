/*
 * Lights portals by simulated right-clicks and checks the result. Each test checks one of these:
 * which frames are accepted by block, size, orientation and permission; what fills the inside;
 * what happens to the lighter item; how bad values in a type file are read. Type files are written
 * with type() before start(), because the plugin reads them when it is enabled.
 */
package com.talnerex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talnerex.config.PortalConfig;
import com.talnerex.manager.ActivePortal;

import java.io.File;
import java.util.List;
import java.util.logging.Logger;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.junit.jupiter.api.Test;

class LightingTest extends PluginTest {

    @Test
    void waterBucketOnTheInnerFaceOfAGlowstoneFrameFillsItWithWater() throws Exception {
        start();
        Player steve = player("Steve", 5, 64, 3);
        // The click goes on the top face of the frame block just under the west end of the inside.
        light(steve, world, 1, Material.WATER_BUCKET);
        for (int x = 1; x <= 2; x++) {
            for (int y = 65; y <= 67; y++) assertEquals(Material.WATER, world.getBlockAt(x, y, 0).getType());
        }
        // In survival, the water bucket is expected to come back as an empty bucket.
        assertEquals(Material.BUCKET, steve.getInventory().getItemInMainHand().getType());
        assertEquals(1, plugin.getPortalManager().getActivePortals().size());
    }

    @Test
    void theFrameIsFoundAlongZAndFlatWhenTheTypeIsHorizontal() throws Exception {
        type("default", "Enable: true\n");
        // The pool type lights obsidian frames with flint and steel and is horizontal. The default
        // type, written explicitly, keeps its glowstone and water bucket.
        type("pool", "Portal:\n  Frame:\n    Material: OBSIDIAN\n  LighterMaterial: FLINT_AND_STEEL\n  Horizontal: true\n");
        start();
        Player steve = player("Steve", 5, 64, 3);
        // With alongZ, the inside spans x 1, z 0 to 1, y 65 to 67, so 1,67,1 is one of its blocks.
        frame(world, Material.GLOWSTONE, 1, 65, 0, 2, 3, true);
        use(steve, new ItemStack(Material.WATER_BUCKET), world.getBlockAt(1, 64, 0), BlockFace.UP);
        // Builds a flat 4 by 5 obsidian ring on y 64 (x 10 to 13, z 0 to 4) whose inside, x 11 to
        // 12 and z 1 to 3, is air.
        for (int x = 10; x <= 13; x++) {
            for (int z = 0; z <= 4; z++) {
                world.getBlockAt(x, 64, z).setType(x == 10 || x == 13 || z == 0 || z == 4 ? Material.OBSIDIAN : Material.AIR);
            }
        }
        // Clicking the top of the block under inside cell 11,64,1 puts the face into the flat
        // inside.
        use(steve, new ItemStack(Material.FLINT_AND_STEEL), world.getBlockAt(11, 63, 1), BlockFace.UP);

        // Expected in lighting order: the upright glowstone frame along Z first, then the flat
        // pool, reported as axis Y.
        assertEquals(List.of("Z", "Y"), plugin.getPortalManager().getActivePortals().stream().map(ActivePortal::getAxis).toList());
        assertEquals(Material.WATER, world.getBlockAt(1, 67, 1).getType());
        assertEquals(Material.WATER, world.getBlockAt(12, 64, 3).getType());
    }

    @Test
    void aFrameOfTheWrongSizeOrBlockOrAPlayerWithoutPermissionChangesNothing() throws Exception {
        start();
        Player steve = player("Steve", 5, 64, 3);
        // The guest joins through server.join rather than player(), so he lacks talnerex.light.*
        // and gets the permission message.
        Player guest = server.join("Guest", steve.getLocation());
        // Four frames: one 1 wide, one 16 high, one with a wrong block, and a good one that the
        // guest lights.
        frame(world, Material.GLOWSTONE, 1, 65, 0, 1, 3);
        frame(world, Material.GLOWSTONE, 10, 65, 0, 2, 16);
        frame(world, Material.GLOWSTONE, 20, 65, 0, 2, 3);
        // x 22 is the east column of the frame whose inside is x 20 to 21, so one of its blocks
        // becomes obsidian.
        world.getBlockAt(22, 66, 0).setType(Material.OBSIDIAN);
        frame(world, Material.GLOWSTONE, 30, 65, 0, 2, 3);
        for (int x : new int[]{1, 10, 20}) use(steve, new ItemStack(Material.WATER_BUCKET), world.getBlockAt(x, 64, 0), BlockFace.UP);
        use(guest, new ItemStack(Material.WATER_BUCKET), world.getBlockAt(30, 64, 0), BlockFace.UP);

        assertEquals(List.of(), plugin.getPortalManager().getActivePortals());
        for (int x : new int[]{1, 10, 20, 30}) assertEquals(Material.AIR, world.getBlockAt(x, 65, 0).getType());
        // The last item Steve used, at x 20, is expected back unspent, since no frame was lit.
        assertEquals(Material.WATER_BUCKET, steve.getInventory().getItemInMainHand().getType());
        assertEquals(List.of("§cYou do not have permission to light the default portal."), guest.getMessages());
    }

    @Test
    void flintAndSteelTakesDamageAndACreativePlayerKeepsTheItem() throws Exception {
        type("default", "Enable: true\n");
        // A second type, lit with flint and steel on obsidian, so both lighter kinds are tested
        // against one default.
        type("fire", "Portal:\n  Frame:\n    Material: OBSIDIAN\n  LighterMaterial: FLINT_AND_STEEL\n");
        start();
        Player steve = player("Steve", 5, 64, 3);
        frame(world, Material.OBSIDIAN, 1, 65, 0, 2, 3);
        ItemStack flint = new ItemStack(Material.FLINT_AND_STEEL);
        use(steve, flint, world.getBlockAt(1, 64, 0), BlockFace.UP);
        // Flint and steel is expected to stay at one item and only gain 1 damage, not be used up.
        assertEquals(1, flint.getAmount());
        assertEquals(1, ((Damageable) flint.getItemMeta()).getDamage());

        // In creative, the water bucket is expected to stay a water bucket after lighting a second
        // portal.
        steve.setGameMode(GameMode.CREATIVE);
        light(steve, world, 10, Material.WATER_BUCKET);
        assertEquals(2, plugin.getPortalManager().getActivePortals().size());
        assertEquals(Material.WATER_BUCKET, steve.getInventory().getItemInMainHand().getType());
    }

    @Test
    void anUnknownMaterialOrABadParticleColourFallsBackToTheDefault() throws Exception {
        // NOT_A_BLOCK names no material, and red is not in the R;G;B form used in TasksTest, for
        // example 255;0;0.
        type("odd", "Portal:\n  Frame:\n    Material: NOT_A_BLOCK\n  ParticlesColor: red\n");
        // The config is read straight from the file that type() wrote, without starting the
        // server.
        PortalConfig config = new PortalConfig(new File(folder, "plugins/TalneRex/portals/odd.yml"), Logger.getAnonymousLogger());
        assertEquals(Material.GLOWSTONE, config.getFrameMaterial());
        // Both bad values are expected to fall back: glowstone for the frame and 72, 175, 254 for
        // the dust colour.
        assertEquals(List.of(72, 175, 254), List.of(config.getParticleR(), config.getParticleG(), config.getParticleB()));
    }
}
