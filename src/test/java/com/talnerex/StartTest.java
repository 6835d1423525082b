/*
 * Checks what the plugin loads on start. With no portals folder, it should write a default type
 * file, hold that one type and index it under the water bucket. With type files present, each file
 * should become a type keyed by its file name and indexed by its lighter, and no default file
 * should be written.
 */
package com.talnerex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talnerex.util.VersionHelper;

import java.io.File;
import java.util.List;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

class StartTest extends PluginTest {

    @Test
    void startWritesTheDefaultTypeWhenThePortalsFolderIsMissing() throws Exception {
        start();
        assertTrue(new File(folder, "plugins/TalneRex/portals/default.yml").isFile());
        assertEquals(Set.of("default"), plugin.getPortalConfigs().keySet());
        // The written default type is expected to be lit with a water bucket.
        assertEquals(List.of(plugin.getPortalConfigs().get("default")), plugin.getConfigsForLighter(Material.WATER_BUCKET));
        // Also expects the nausea effect to be resolved to PotionEffectType.NAUSEA.
        assertEquals(PotionEffectType.NAUSEA, VersionHelper.getNauseaEffect());
    }

    @Test
    void startReadsEachTypeFileAndIndexesItByLighter() throws Exception {
        // The lighter is written in lower case, yet it is expected to be indexed under
        // FLINT_AND_STEEL.
        type("ice", "Portal:\n  LighterMaterial: flint_and_steel\n");
        type("lava", "Portal:\n  InsideMaterial: LAVA\n");
        start();
        assertEquals(Set.of("ice", "lava"), plugin.getPortalConfigs().keySet());
        assertFalse(new File(folder, "plugins/TalneRex/portals/default.yml").exists());
        assertEquals(List.of(plugin.getPortalConfigs().get("ice")), plugin.getConfigsForLighter(Material.FLINT_AND_STEEL));
        // lava names no lighter, so it is expected under the water bucket, like the default type.
        assertEquals(List.of(plugin.getPortalConfigs().get("lava")), plugin.getConfigsForLighter(Material.WATER_BUCKET));
    }
}
