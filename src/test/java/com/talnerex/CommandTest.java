/*
 * Drives the plugin's talnerex command through dispatchCommand, sent by a player who holds
 * talnerex.admin. The first test expects reload to re-read the type files, drop the portals of a
 * type that is now disabled and empty their insides. The second expects debug to toggle, per
 * player, a message that says why lighting failed.
 */
package com.talnerex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class CommandTest extends PluginTest {

    @Test
    void reloadRemovesThePortalsOfATypeThatIsNowDisabledAndClearsThem() throws Exception {
        // type() only writes the file, so the same call after start() takes effect only when
        // reload reads the folder again.
        type("default", "Enable: true\n");
        start();
        Player admin = player("Admin", 5, 64, 3);
        admin.addPermission("talnerex.admin");
        light(admin, world, 1, Material.WATER_BUCKET);
        // light() at x 1 builds an inside spanning x 1 to 2, y 65 to 67 at z 0, so 1,65,0 is its
        // lowest west block.
        assertEquals(Material.WATER, world.getBlockAt(1, 65, 0).getType());

        // The file is overwritten before the command, so reload sees the default type turned off
        // while its portal is still lit.
        type("default", "Enable: false\n");
        server.dispatchCommand(admin, "talnerex", new String[]{"reload"});
        assertEquals(List.of(), plugin.getPortalManager().getActivePortals());
        assertEquals(Material.AIR, world.getBlockAt(1, 65, 0).getType());
        assertTrue(admin.getMessages().contains("§a[TalneRex] Reloaded 1 portal types."));
    }

    @Test
    void debugSendsThePlayerWhyLightingFailedOnlyWhileOn() throws Exception {
        start();
        // Width 1 gives a one-block-wide inside, below the lower bound that the expected message
        // quotes.
        frame(world, Material.GLOWSTONE, 1, 65, 0, 1, 3);
        Player steve = player("Steve", 5, 64, 3);
        steve.addPermission("talnerex.admin");
        server.dispatchCommand(steve, "talnerex", new String[]{"debug"});
        use(steve, new ItemStack(Material.WATER_BUCKET), world.getBlockAt(1, 64, 0), BlockFace.UP);
        assertTrue(steve.getMessages().contains("§e[TalneRex] Creation failed: width 1 is out of range [2 - 14]"), steve.getMessages()::toString);

        // The second debug is expected to switch the messages off again. Clearing the list means
        // only the next click's messages are checked.
        server.dispatchCommand(steve, "talnerex", new String[]{"debug"});
        steve.getMessages().clear();
        use(steve, new ItemStack(Material.WATER_BUCKET), world.getBlockAt(1, 64, 0), BlockFace.UP);
        assertEquals(List.of(), steve.getMessages());
    }
}
