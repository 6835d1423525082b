/*
 * Holds the geometry and link state of one portal in a Bukkit world: an inner box for the opening
 * and an outer box that includes the frame, both given by corner Locations. The constructor copies
 * the corners into int fields, then precomputes the opening's block count, the keys of the chunks
 * the frame box covers, and a spawn point. The containment checks first compare worlds, then
 * compare block coordinates against those ints. Only the config, the linked portal id and the
 * broken flag can change after construction.
 */
package com.talnerex.manager;

import com.talnerex.config.PortalConfig;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;

public class ActivePortal {
    private final UUID id;
    private PortalConfig config;
    private final Location insideMin;
    private final Location insideMax;
    private final Location frameMin;
    private final Location frameMax;
    private final World world;
    
    /**
     * The containment checks read these block coordinates instead of the stored Location objects.
     */
    private final int insideMinX, insideMinY, insideMinZ;
    private final int insideMaxX, insideMaxY, insideMaxZ;
    private final int frameMinX, frameMinY, frameMinZ;
    private final int frameMaxX, frameMaxY, frameMaxZ;

    private final int volume;
    /**
     * Holds one key per chunk column that the frame box overlaps, in X-major order.
     */
    private final long[] chunkKeys;
    private Location cachedSpawnCenter;

    /**
     * Packs chunkX into the high 32 bits and chunkZ into the low 32 bits. The mask stops a
     * negative chunkZ from sign-extending over the X half, so chunkKey(1, -1) is
     * 0x00000001FFFFFFFF.
     */
    public static long chunkKey(int chunkX, int chunkZ) {
        return ((long) chunkX << 32) | (chunkZ & 0xFFFFFFFFL);
    }

    private final String axis; // "X" or "Z" or "Y" for horizontal
    private UUID linkedPortal;
    private boolean isBroken;

    public ActivePortal(UUID id, PortalConfig config, Location insideMin, Location insideMax, Location frameMin, Location frameMax, World world, String axis, UUID linkedPortal, boolean isBroken) {
        this.id = id;
        this.config = config;
        this.insideMin = insideMin;
        this.insideMax = insideMax;
        this.frameMin = frameMin;
        this.frameMax = frameMax;
        this.world = world;
        this.axis = axis;
        this.linkedPortal = linkedPortal;
        this.isBroken = isBroken;

        this.insideMinX = insideMin.getBlockX(); this.insideMinY = insideMin.getBlockY(); this.insideMinZ = insideMin.getBlockZ();
        this.insideMaxX = insideMax.getBlockX(); this.insideMaxY = insideMax.getBlockY(); this.insideMaxZ = insideMax.getBlockZ();
        this.frameMinX = frameMin.getBlockX(); this.frameMinY = frameMin.getBlockY(); this.frameMinZ = frameMin.getBlockZ();
        this.frameMaxX = frameMax.getBlockX(); this.frameMaxY = frameMax.getBlockY(); this.frameMaxZ = frameMax.getBlockZ();

        // Counts the blocks of the opening, with both corners included. For example, an opening
        // from (0,64,0) to (0,66,2) gives 1*3*3 = 9.
        this.volume = (insideMaxX - insideMinX + 1) * (insideMaxY - insideMinY + 1) * (insideMaxZ - insideMinZ + 1);

        // The arithmetic shift floors toward negative infinity, so block -1 lies in chunk -1 and
        // block 17 in chunk 1. A frame spanning x -3..17 therefore covers three chunk columns.
        int minChunkX = frameMinX >> 4, maxChunkX = frameMaxX >> 4;
        int minChunkZ = frameMinZ >> 4, maxChunkZ = frameMaxZ >> 4;
        int count = (maxChunkX - minChunkX + 1) * (maxChunkZ - minChunkZ + 1);
        this.chunkKeys = new long[count];
        int idx = 0;
        for (int cx = minChunkX; cx <= maxChunkX; cx++)
            for (int cz = minChunkZ; cz <= maxChunkZ; cz++)
                chunkKeys[idx++] = chunkKey(cx, cz);

        // This must run after the inside int fields are assigned, because it reads them.
        computeSpawnCenter();
    }

    private void computeSpawnCenter() {
        // Averages the X and Z block coordinates over the opening's column grid. If min exceeds
        // max on an axis, count stays 0 and the spawn center stays null.
        double sumX = 0, sumZ = 0;
        int count = 0;
        for (int x = insideMinX; x <= insideMaxX; x++)
            for (int z = insideMinZ; z <= insideMaxZ; z++) {
                sumX += x; sumZ += z; count++;
            }
        if (count > 0) {
            double yOffset = axis.equalsIgnoreCase("Y") ? 1.0 : 0.0;
            // Adding 0.5 moves to the middle of a block: an opening spanning x 10..12 averages to
            // 11, giving 11.5. Portals with axis "Y", compared case-insensitively, spawn one block
            // above the opening's lowest Y.
            cachedSpawnCenter = new Location(world, sumX / count + 0.5, insideMinY + yOffset, sumZ / count + 0.5);
        }
    }

    public UUID getId() { return id; }
    public PortalConfig getConfig() { return config; }
    public void setConfig(PortalConfig config) { this.config = config; }
    public Location getInsideMin() { return insideMin; }
    public Location getInsideMax() { return insideMax; }
    public Location getFrameMin() { return frameMin; }
    public Location getFrameMax() { return frameMax; }
    public World getWorld() { return world; }
    public String getAxis() { return axis; }

    public int getInsideMinX() { return insideMinX; }
    public int getInsideMinY() { return insideMinY; }
    public int getInsideMinZ() { return insideMinZ; }
    public int getInsideMaxX() { return insideMaxX; }
    public int getInsideMaxY() { return insideMaxY; }
    public int getInsideMaxZ() { return insideMaxZ; }
    public int getVolume() { return volume; }
    public long[] getChunkKeys() { return chunkKeys; }
    public Location getCachedSpawnCenter() { return cachedSpawnCenter; }

    public boolean containsInsideBlock(Location loc) {
        // Rejects other worlds before reading coordinates; the overload repeats the check for
        // direct callers.
        if (!loc.getWorld().equals(this.world)) return false;
        return containsInsideBlock(loc.getWorld(), loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
    }

    public boolean containsInsideBlock(World w, int x, int y, int z) {
        if (!w.equals(this.world)) return false;
        return x >= insideMinX && x <= insideMaxX &&
               y >= insideMinY && y <= insideMaxY &&
               z >= insideMinZ && z <= insideMaxZ;
    }

    public boolean containsFrameBlock(Location loc) {
        if (!loc.getWorld().equals(this.world)) return false;
        return containsFrameBlock(loc.getWorld(), loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
    }

    /**
     * A frame block lies inside the outer box but outside the inner box. For example, with frame x
     * 0..3 and inside x 1..2, x=0 counts as frame and x=1 does not.
     */
    public boolean containsFrameBlock(World w, int x, int y, int z) {
        if (!w.equals(this.world)) return false;
        // Must be in the outer box, but must not be in the inner box
        boolean inOuterBounds = x >= frameMinX && x <= frameMaxX && y >= frameMinY && y <= frameMaxY && z >= frameMinZ && z <= frameMaxZ;
        if (!inOuterBounds) return false;
        boolean inInnerBounds = x >= insideMinX && x <= insideMaxX && y >= insideMinY && y <= insideMaxY && z >= insideMinZ && z <= insideMaxZ;
        return !inInnerBounds;
    }

    public UUID getLinkedPortal() { return linkedPortal; }
    public void setLinkedPortal(UUID linkedPortal) { this.linkedPortal = linkedPortal; }

    /**
     * The class only stores this flag and never reads it in its own checks.
     */
    public boolean isBroken() { return isBroken; }
    public void setBroken(boolean broken) { isBroken = broken; }
}
