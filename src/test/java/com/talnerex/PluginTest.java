package com.talnerex;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.io.TempDir;

/** Starts the stand-in server in a fresh folder and enables the plugin from its plugin.yml, as a server does. */
abstract class PluginTest {
    /**
     * Each test gets an empty folder, so no type or data file carries over.
     */
    @TempDir
    File folder;
    Server server;
    TalneRexPlugin plugin;
    World world;
    World nether;

    /** Writes a portal type file before the start. */
    void type(String id, String yaml) throws IOException {
        // The plugin reads its types from plugins/TalneRex/portals in the server folder.
        File file = new File(folder, "plugins/TalneRex/portals/" + id + ".yml");
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), yaml);
    }

    void start() throws Exception {
        server = new Server(folder, "world", "world_nether");
        // The plugin is enabled through this class loader, so the test can cast to its real class.
        plugin = (TalneRexPlugin) server.enablePlugin(getClass().getClassLoader());
        world = server.getWorld("world");
        nether = server.getWorld("world_nether");
    }

    /** A frame along X around an inside of width by height, whose lowest inside block on the west is x, y, z. */
    static void frame(World world, Material material, int x, int y, int z, int width, int height) {
        frame(world, material, x, y, z, width, height, false);
    }

    /** The same frame, along Z when alongZ, the inside then going south from x, y, z. */
    static void frame(World world, Material material, int x, int y, int z, int width, int height, boolean alongZ) {
        // w and dy run one block past each side. For example, width 2 and height 3 give a 4 by 5
        // ring around 2 by 3 of air.
        for (int w = -1; w <= width; w++) {
            for (int dy = -1; dy <= height; dy++) {
                boolean inside = w >= 0 && w < width && dy >= 0 && dy < height;
                // The inside is set to air so that ground or an earlier portal there cannot block
                // it.
                world.getBlockAt(alongZ ? x : x + w, y + dy, alongZ ? z + w : z).setType(inside ? Material.AIR : material);
            }
        }
    }

    /** A player who may light every type. */
    Player player(String name, double x, double y, double z) {
        Player player = server.join(name, new Location(world, x, y, z));
        // The wildcard covers every type, but no use permission.
        player.addPermission("talnerex.light.*");
        return player;
    }

    /** Right-clicks that face of the block with the item, then lets the plugin fill the portal and use up the item. */
    void use(Player player, ItemStack item, Block clicked, BlockFace face) {
        player.getInventory().setItemInMainHand(item);
        server.getPluginManager().callEvent(new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, item, clicked, face, EquipmentSlot.HAND));
        // Two ticks let work scheduled during the event run before the caller checks the world.
        server.tick(2);
    }

    /** A 2 by 3 glowstone frame along X whose inside starts at x, 65, 0, lit by the player with the lighter. */
    void light(Player player, World world, int x, Material lighter) {
        frame(world, Material.GLOWSTONE, x, 65, 0, 2, 3);
        // The top face of the block under the west inside column, so the lighter lands at x, 65,
        // 0.
        use(player, new ItemStack(lighter), world.getBlockAt(x, 64, 0), BlockFace.UP);
    }
}
