// Stand-in for the Bukkit API, written from TalneRex's callers: not the real API.
package org.bukkit.block.data;

import org.bukkit.Material;

/** The state of one block: here only its material. */
public class BlockData {
    private final Material material;

    public BlockData(Material material) {
        this.material = material;
    }

    public Material getMaterial() {
        return material;
    }
}
