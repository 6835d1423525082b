/*
 * Checks the plugin's scheduled work. Dust particles should be spawned over ticks in lit portals,
 * except for a type with particles off. Portals should be saved to data.yml on a timer and on
 * disable. A later start should restore them filled, warn about a portal in a world that is not
 * loaded, skip it and keep it in the file.
 */
package com.talnerex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.List;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class TasksTest extends PluginTest {

    @Test
    void dustIsSpawnedInAPortalUnlessItsTypeTurnsParticlesOff() throws Exception {
        // The default type gets red dust. The dark type, lit with flint and steel, turns particles
        // off.
        type("default", "Portal:\n  ParticlesColor: 255;0;0\n");
        type("dark", "Portal:\n  LighterMaterial: FLINT_AND_STEEL\n  EnableParticles: false\n");
        start();
        Player steve = player("Steve", 5, 64, 3);
        light(steve, world, 1, Material.WATER_BUCKET);
        // The second portal is in the nether, so each world's particle count comes from one type
        // only.
        light(steve, nether, 1, Material.FLINT_AND_STEEL);
        // 40 ticks is two seconds at 20 ticks a second.
        server.tick(40);
        assertTrue(world.getParticleCount(Particle.REDSTONE) > 0);
        assertEquals(0, nether.getParticleCount(Particle.REDSTONE));
    }

    /**
     * Counts the entries under portals in the saved file. A file without that section would fail
     * here with a NullPointerException.
     */
    int savedPortals(File data) {
        return YamlConfiguration.loadConfiguration(data).getConfigurationSection("portals").getKeys(false).size();
    }

    @Test
    void portalsAreSavedAndRestoredFilledAndThoseOfAMissingWorldSkippedButKept() throws Exception {
        start();
        Player steve = player("Steve", 5, 64, 3);
        light(steve, world, 1, Material.WATER_BUCKET);
        File data = new File(folder, "plugins/TalneRex/data.yml");
        // 600 ticks (30 seconds) is expected to bring a timed save while only one portal exists.
        server.tick(600);
        assertEquals(1, savedPortals(data));
        light(steve, world, 11, Material.WATER_BUCKET);
        // Disabling is expected to save the portal lit after the timed save.
        server.disablePlugins();
        assertEquals(2, savedPortals(data));

        YamlConfiguration saved = YamlConfiguration.loadConfiguration(data);
        // A random UUID key avoids colliding with the two saved entries. The entry points at
        // world_the_end, which start() never creates.
        String gone = "portals." + UUID.randomUUID() + ".";
        saved.set(gone + "configId", "default");
        for (String key : List.of("insideMin", "insideMax", "frameMin", "frameMax")) saved.set(gone + key, "world_the_end,1,65,0");
        saved.save(data);
        // The server's logger prints to System.out, so output is captured to read the warning. The
        // finally block restores it even if start() throws.
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true));
        try {
            // A new server in the same folder makes the plugin read the data.yml written above.
            start();
        } finally {
            System.setOut(out);
        }
        assertEquals(2, plugin.getPortalManager().getActivePortals().size());
        // 2,67,0 is the top east block of the first inside, and 11,65,0 is the bottom west block
        // of the second, so both are expected refilled.
        assertEquals(Material.WATER, world.getBlockAt(2, 67, 0).getType());
        assertEquals(Material.WATER, world.getBlockAt(11, 65, 0).getType());
        assertTrue(log.toString().contains("[WARNING] [TalneRex] World 'world_the_end' is not loaded."), log::toString);

        light(player("Kim", 5, 64, 3), world, 21, Material.WATER_BUCKET);
        server.disablePlugins();
        // Four entries: the two restored portals, the one in the missing world kept, and the
        // portal just lit.
        assertEquals(4, savedPortals(data));
    }
}
