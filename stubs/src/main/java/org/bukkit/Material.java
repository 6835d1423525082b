// Stand-in for the Bukkit API, written from TalneRex's callers: not the real API.
package org.bukkit;

public enum Material {
    AIR, CAVE_AIR, VOID_AIR, WATER, LAVA, BUCKET, WATER_BUCKET,
    STONE(true, 0), GLOWSTONE(true, 0), OBSIDIAN(true, 0), FLINT_AND_STEEL(false, 64);

    private final boolean solid;
    private final short maxDurability;

    Material() {
        this(false, 0);
    }

    Material(boolean solid, int maxDurability) {
        this.solid = solid;
        this.maxDurability = (short) maxDurability;
    }

    /** The material of that name in any case, or null. */
    public static Material matchMaterial(String name) {
        try {
            return valueOf(name.toUpperCase());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public boolean isSolid() {
        return solid;
    }

    public short getMaxDurability() {
        return maxDurability;
    }
}
