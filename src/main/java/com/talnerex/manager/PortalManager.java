/*
 * Tracks the plugin's portals in memory: a master list, per-chunk and per-config indexes, and a
 * map from each link target to the portals that point at it. Portals enter through frame detection
 * in tryCreatePortal, through generateBasicPortal, or from storage via loadActivePortal. Each of
 * these paths places the inside blocks, except for a loaded portal that is broken, and updates the
 * indexes in the same step. Creation and removal call markDirty, and a repeating 30-second task
 * writes the list out only when that flag is set. A second repeating task draws dust particles
 * inside loaded, unbroken portals.
 */
package com.talnerex.manager;

import com.talnerex.TalneRexPlugin;
import com.talnerex.config.PortalConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Axis;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Orientable;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Both repeating tasks are scheduled with runTaskTimer, which runs on the main server thread, so
 * the lists, maps and dirty flag are read and written there without locks.
 */
public class PortalManager {

    private final TalneRexPlugin plugin;
    /**
     * Master list in registration order. It is what gets saved and what the particle task walks,
     * and it also keeps broken portals that still take part in a link.
     */
    private final List<ActivePortal> activePortals = new ArrayList<ActivePortal>();

    // Indices for O(1) lookups
    private final Map<Long, List<ActivePortal>> portalsByChunk = new HashMap<Long, List<ActivePortal>>();
    /**
     * Keyed by config id. relinkConfigs rebuilds it from scratch, and an id is dropped once its
     * list empties.
     */
    private final Map<String, List<ActivePortal>> portalsByConfig = new HashMap<String, List<ActivePortal>>();
    /**
     * Lets removePortal tell whether some other portal still targets this one; if so, the portal
     * is only flagged broken.
     */
    private final Map<UUID, Set<UUID>> reverseLinks = new HashMap<UUID, Set<UUID>>(); // targetId -> set of sourceIds

    // Debounce Save Task
    private boolean dirty = false;

    /**
     * Both repeating tasks start here and nothing in this class cancels them, so they run for as
     * long as the plugin's scheduler keeps them.
     */
    public PortalManager(TalneRexPlugin plugin) {
        this.plugin = plugin;
        startParticleTask();
        startSaveTask();
    }

    /**
     * Converts to the containing block, so fractional coordinates are floored.
     */
    public ActivePortal getPortalAtInsideBlock(Location loc) {
        return getPortalAtInsideBlock(loc.getBlock());
    }

    public ActivePortal getPortalAtInsideBlock(Block block) {
        // Shifting right by 4 gives the 16-block chunk coordinate and floors negatives: x = -1
        // maps to chunk -1, x = 15 to chunk 0, and x = 31 to chunk 1.
        long key = ActivePortal.chunkKey(block.getX() >> 4, block.getZ() >> 4);
        List<ActivePortal> candidates = portalsByChunk.get(key);
        if (candidates != null) {
            // The first portal whose inside box holds the block wins. The result is null when the
            // chunk has no indexed portal or none of them matches.
            for (int i = 0, size = candidates.size(); i < size; i++) {
                ActivePortal portal = candidates.get(i);
                if (portal.containsInsideBlock(block.getWorld(), block.getX(), block.getY(), block.getZ())) {
                    return portal;
                }
            }
        }
        return null;
    }

    public ActivePortal getPortalAtFrameBlock(Location loc) {
        return getPortalAtFrameBlock(loc.getBlock());
    }

    /**
     * Same chunk lookup as getPortalAtInsideBlock, but it tests the frame bounds instead of the
     * inside.
     */
    public ActivePortal getPortalAtFrameBlock(Block block) {
        long key = ActivePortal.chunkKey(block.getX() >> 4, block.getZ() >> 4);
        List<ActivePortal> candidates = portalsByChunk.get(key);
        if (candidates != null) {
            for (int i = 0, size = candidates.size(); i < size; i++) {
                ActivePortal portal = candidates.get(i);
                if (portal.containsFrameBlock(block.getWorld(), block.getX(), block.getY(), block.getZ())) {
                    return portal;
                }
            }
        }
        return null;
    }

    public void removePortal(ActivePortal portal) {
        // A portal that links somewhere, or that another portal targets, stays in the list flagged
        // broken so the link can still be resolved. Otherwise it leaves the list and both indexes.
        boolean usedForLinking = (portal.getLinkedPortal() != null) || reverseLinks.containsKey(portal.getId());
        
        // Remove inside material blocks if they still exist
        World world = portal.getWorld();
        if (world != null) {
            for (int x = portal.getInsideMinX(); x <= portal.getInsideMaxX(); x++) {
                for (int y = portal.getInsideMinY(); y <= portal.getInsideMaxY(); y++) {
                    for (int z = portal.getInsideMinZ(); z <= portal.getInsideMaxZ(); z++) {
                        Block b = world.getBlockAt(x, y, z);
                        // Only blocks still of the inside material are cleared, so anything else
                        // now standing in the opening is left alone. The clear uses setType with
                        // physics.
                        if (b.getType() == portal.getConfig().getInsideMaterial()) {
                            b.setType(Material.AIR);
                        }
                    }
                }
            }
        }

        if (usedForLinking) {
            portal.setBroken(true);
        } else {
            activePortals.remove(portal);
            removeFromIndex(portal);
            
            if (portal.getLinkedPortal() != null) {
                Set<UUID> links = reverseLinks.get(portal.getLinkedPortal());
                if (links != null) {
                    links.remove(portal.getId());
                    if (links.isEmpty()) {
                        reverseLinks.remove(portal.getLinkedPortal());
                    }
                }
            }
        }
        // Marks dirty on both branches, so the next save records either the broken flag or the
        // removal.
        markDirty();
    }

    /**
     * Tries the X-aligned vertical plane, then the Z-aligned one, then, only for horizontal
     * configs, a flat plane; the first valid opening wins. Messages from each failed attempt build
     * up in failures, so a call that finally succeeds can still leave earlier entries there.
     */
    public ActivePortal tryCreatePortal(Block clickedFrame, Block insideStart, PortalConfig config, Player player, List<String> failures) {
        // Check vertical plane along X
        Location[] insideX = findPortalInside(insideStart, BlockFace.WEST, BlockFace.EAST, BlockFace.DOWN, BlockFace.UP, config, failures);
        if (insideX != null) return activatePortal(insideX[0], insideX[1], config, "X");

        // Check vertical plane along Z
        Location[] insideZ = findPortalInside(insideStart, BlockFace.NORTH, BlockFace.SOUTH, BlockFace.DOWN, BlockFace.UP, config, failures);
        if (insideZ != null) return activatePortal(insideZ[0], insideZ[1], config, "Z");

        // Check horizontal floor/ceiling Y
        if (config.isHorizontal()) {
            // For the flat plane WEST/EAST span the width and NORTH/SOUTH take the place of
            // height, so minHeight/maxHeight bound the north-south extent.
            Location[] insideY = findPortalInside(insideStart, BlockFace.WEST, BlockFace.EAST, BlockFace.NORTH, BlockFace.SOUTH, config, failures);
            if (insideY != null) return activatePortal(insideY[0], insideY[1], config, "Y");
        }

        return null;
    }

    /**
     * Builds a fresh portal with loc as the minimum inside corner, overwriting whatever blocks are
     * there without physics updates. The result is unlinked and not broken.
     */
    public ActivePortal generateBasicPortal(Location loc, PortalConfig config) {
        // Fixed exit sizes apply only when exit portals are enabled and the size is positive;
        // otherwise the config minimum is used.
        int width = config.isExitPortalEnable() && config.getExitPortalFixedWidth() > 0 ? config.getExitPortalFixedWidth() : config.getMinWidth();
        int height = config.isExitPortalEnable() && config.getExitPortalFixedHeight() > 0 ? config.getExitPortalFixedHeight() : config.getMinHeight();
        Material frameMat = config.getFrameMaterial();
        Material insideMat = config.getInsideMaterial();
        World world = loc.getWorld();

        String axis;
        Location insideMin;
        Location insideMax;
        Location frameMin;
        Location frameMax;

        // The flat layout lays a floor one block below loc covering the inside plus a one-block
        // margin, then a frame ring at loc's height around the width x height inside blocks.
        if (config.isHorizontal()) {
            axis = "Y";
            Material floorMat = config.getFloorMaterial();
            // For width 2 and height 3, the floor spans x -1..2 and z -1..3, a 4 x 5 slab.
            for (int x = -1; x <= width; x++) {
                for (int z = -1; z <= height; z++) {
                    world.getBlockAt(loc.getBlockX() + x, loc.getBlockY() - 1, loc.getBlockZ() + z).setType(floorMat, false);
                }
            }
            // North and south frame rows run x -1..width including the corners; the side columns
            // below skip the corner cells already set.
            for (int x = -1; x <= width; x++) {
                world.getBlockAt(loc.getBlockX() + x, loc.getBlockY(), loc.getBlockZ() - 1).setType(frameMat, false);
                world.getBlockAt(loc.getBlockX() + x, loc.getBlockY(), loc.getBlockZ() + height).setType(frameMat, false);
            }
            for (int z = 0; z < height; z++) {
                world.getBlockAt(loc.getBlockX() - 1, loc.getBlockY(), loc.getBlockZ() + z).setType(frameMat, false);
                world.getBlockAt(loc.getBlockX() + width, loc.getBlockY(), loc.getBlockZ() + z).setType(frameMat, false);
                for (int x = 0; x < width; x++) {
                    Block in = world.getBlockAt(loc.getBlockX() + x, loc.getBlockY(), loc.getBlockZ() + z);
                    in.setType(insideMat, false);
                    setBlockAxis(in, axis);
                }
            }
            insideMin = loc.clone();
            insideMax = loc.clone().add(width - 1, 0, height - 1);
            frameMin = loc.clone().add(-1, 0, -1);
            frameMax = loc.clone().add(width, 0, height);
        } else {
            // Vertical generated portals always lie along X with z fixed. For width 2 and height
            // 3, the inside is x 0..1, y 0..2 and the frame spans x -1..2, y -1..3.
            axis = "X";
            // The bottom row sits at y - 1 and the top row at y + height, both including the
            // corners.
            for (int x = -1; x <= width; x++) {
                world.getBlockAt(loc.getBlockX() + x, loc.getBlockY() - 1, loc.getBlockZ()).setType(frameMat, false);
                world.getBlockAt(loc.getBlockX() + x, loc.getBlockY() + height, loc.getBlockZ()).setType(frameMat, false);
            }
            for (int y = 0; y < height; y++) {
                world.getBlockAt(loc.getBlockX() - 1, loc.getBlockY() + y, loc.getBlockZ()).setType(frameMat, false);
                world.getBlockAt(loc.getBlockX() + width, loc.getBlockY() + y, loc.getBlockZ()).setType(frameMat, false);
                for (int x = 0; x < width; x++) {
                    Block in = world.getBlockAt(loc.getBlockX() + x, loc.getBlockY() + y, loc.getBlockZ());
                    in.setType(insideMat, false);
                    setBlockAxis(in, axis);
                }
            }
            insideMin = loc.clone();
            insideMax = loc.clone().add(width - 1, height - 1, 0);
            frameMin = loc.clone().add(-1, -1, 0);
            frameMax = loc.clone().add(width, height, 0);
        }

        // Registered before returning so lookups find it at once; marked dirty so the periodic
        // save picks it up.
        ActivePortal portal = new ActivePortal(UUID.randomUUID(), config, insideMin, insideMax, frameMin, frameMax, world, axis, null, false);
        registerPortal(portal);
        markDirty();
        plugin.getLogger().info("[TalneRex] Generated return portal for " + config.getId() + 
                " at " + loc.getBlockX() + ", " + loc.getBlockY() + ", " + loc.getBlockZ());
        return portal;
    }

    /**
     * Turns the bounds found by findPortalInside into a live portal. The frame box is the inside
     * box grown by one on the two in-plane axes and left unchanged along the thin axis.
     */
    private ActivePortal activatePortal(Location insideMin, Location insideMax, PortalConfig config, String axis) {
        World world = insideMin.getWorld();
        
        // Compute frame bounds
        Location frameMin = insideMin.clone();
        Location frameMax = insideMax.clone();
        // For X the plane lies along X with z fixed: an inside of x 10..11, y 64..66 gives a frame
        // of x 9..12, y 63..67.
        if (axis.equals("X")) {
            frameMin.add(-1, -1, 0);
            frameMax.add(1, 1, 0);
        } else if (axis.equals("Z")) {
            frameMin.add(0, -1, -1);
            frameMax.add(0, 1, 1);
        } else if (axis.equals("Y")) {
            frameMin.add(-1, 0, -1);
            frameMax.add(1, 0, 1);
        }

        // Registered before the inside is filled. Every inside block is then overwritten, whatever
        // it held, without physics updates.
        ActivePortal portal = new ActivePortal(UUID.randomUUID(), config, insideMin, insideMax, frameMin, frameMax, world, axis, null, false);
        registerPortal(portal);

        // Fill inside with the inside material
        for (int x = insideMin.getBlockX(); x <= insideMax.getBlockX(); x++) {
            for (int y = insideMin.getBlockY(); y <= insideMax.getBlockY(); y++) {
                for (int z = insideMin.getBlockZ(); z <= insideMax.getBlockZ(); z++) {
                    Block block = world.getBlockAt(x, y, z);
                    block.setType(config.getInsideMaterial(), false);
                    setBlockAxis(block, axis);
                }
            }
        }

        markDirty();
        plugin.getLogger().info("[TalneRex] Portal setup successfully: " + config.getId() +
            " at X:" + insideMin.getBlockX() + " Y:" + insideMin.getBlockY() + " Z:" + insideMin.getBlockZ() + " in world " + world.getName());
        return portal;
    }

    /**
     * Shared path for new portals; the reverse link is recorded only when the portal already has a
     * target.
     */
    private void registerPortal(ActivePortal portal) {
        activePortals.add(portal);
        addToIndex(portal);
        if (portal.getLinkedPortal() != null) {
            reverseLinks.computeIfAbsent(portal.getLinkedPortal(), k -> new HashSet<UUID>()).add(portal.getId());
        }
    }

    /**
     * Adds the portal under its config id and under every key from getChunkKeys. The lists are
     * plain ArrayLists, so indexing the same portal twice lists it twice.
     */
    private void addToIndex(ActivePortal portal) {
        portalsByConfig.computeIfAbsent(portal.getConfig().getId(), k -> new ArrayList<ActivePortal>()).add(portal);
        for (long key : portal.getChunkKeys()) {
            portalsByChunk.computeIfAbsent(key, k -> new ArrayList<ActivePortal>()).add(portal);
        }
    }

    /**
     * Mirror of addToIndex; emptied lists are removed so empty buckets don't linger in either map.
     */
    private void removeFromIndex(ActivePortal portal) {
        List<ActivePortal> list = portalsByConfig.get(portal.getConfig().getId());
        if (list != null) {
            list.remove(portal);
            if (list.isEmpty()) {
                portalsByConfig.remove(portal.getConfig().getId());
            }
        }
        for (long key : portal.getChunkKeys()) {
            List<ActivePortal> chunkList = portalsByChunk.get(key);
            if (chunkList != null) {
                chunkList.remove(portal);
                if (chunkList.isEmpty()) {
                    portalsByChunk.remove(key);
                }
            }
        }
    }

    /**
     * Returns the index's own list, so callers see later registrations and changes to it alter the
     * index. An unknown id yields an immutable empty list.
     */
    public List<ActivePortal> getPortalsByConfig(String configId) {
        return portalsByConfig.getOrDefault(configId, Collections.emptyList());
    }

    /**
     * Measures the opening around start by walking in each of the four in-plane directions until
     * it reaches the frame material. It then checks the size limits, the inside contents and every
     * non-corner border block. It returns the inside's min and max corners, or null after
     * appending one reason to failures.
     */
    private Location[] findPortalInside(Block start, BlockFace dir1, BlockFace dir2, BlockFace dir3, BlockFace dir4,
                                        PortalConfig config, List<String> failures) {
        int minH = 0, maxH = 0, minV = 0, maxV = 0;
        Material frameMat = config.getFrameMaterial();
        Material insideMat = config.getInsideMaterial();

        // Scan outwards to find frame borders
        Block curr = start;
        // Steps count the frame block itself, so minH is the distance to the frame. A solid
        // non-frame block ends the walk and fails just below. If start is itself frame material,
        // the count stays 0.
        while (curr.getType() != frameMat && !curr.getType().isSolid()) {
            curr = curr.getRelative(dir1);
            minH++;
            // Each walk is capped at maxWidth steps, so an open or unfinished frame doesn't scan
            // without bound.
            if (minH > config.getMaxWidth()) {
                failures.add("Creation failed: width exceeded maxWidth (" + config.getMaxWidth() + ") in direction " + dir1);
                return null;
            }
        }
        if (curr.getType() != frameMat) {
            failures.add("Creation failed: hit " + curr.getType() + " at edge, expected " + frameMat + " in direction " + dir1);
            return null;
        }

        curr = start;
        while (curr.getType() != frameMat && !curr.getType().isSolid()) {
            curr = curr.getRelative(dir2);
            maxH++;
            if (maxH > config.getMaxWidth()) {
                failures.add("Creation failed: width exceeded maxWidth (" + config.getMaxWidth() + ") in direction " + dir2);
                return null;
            }
        }
        if (curr.getType() != frameMat) {
            failures.add("Creation failed: hit " + curr.getType() + " at edge, expected " + frameMat + " in direction " + dir2);
            return null;
        }

        curr = start;
        while (curr.getType() != frameMat && !curr.getType().isSolid()) {
            curr = curr.getRelative(dir3);
            minV++;
            if (minV > config.getMaxHeight()) {
                failures.add("Creation failed: height exceeded maxHeight (" + config.getMaxHeight() + ") in vertical direction " + dir3);
                return null;
            }
        }
        if (curr.getType() != frameMat) {
            failures.add("Creation failed: hit " + curr.getType() + " at edge, expected " + frameMat + " in direction " + dir3);
            return null;
        }

        curr = start;
        while (curr.getType() != frameMat && !curr.getType().isSolid()) {
            curr = curr.getRelative(dir4);
            maxV++;
            if (maxV > config.getMaxHeight()) {
                failures.add("Creation failed: height exceeded maxHeight (" + config.getMaxHeight() + ") in vertical direction " + dir4);
                return null;
            }
        }
        if (curr.getType() != frameMat) {
            failures.add("Creation failed: hit " + curr.getType() + " at edge, expected " + frameMat + " in direction " + dir4);
            return null;
        }

        // Both walks count the start block, hence the minus one. A frame 2 blocks toward dir1 and
        // 1 block toward dir2 gives 2 + 1 - 1 = 2 inside blocks.
        int width = minH + maxH - 1;
        int height = minV + maxV - 1;

        if (width < config.getMinWidth() || width > config.getMaxWidth()) {
            failures.add("Creation failed: width " + width + " is out of range [" + config.getMinWidth() + " - " + config.getMaxWidth() + "]");
            return null;
        }
        if (height < config.getMinHeight() || height > config.getMaxHeight()) {
            failures.add("Creation failed: height " + height + " is out of range [" + config.getMinHeight() + " - " + config.getMaxHeight() + "]");
            return null;
        }

        // Top-left and bottom-right of inside plane
        Block topLeft = start.getRelative(dir1, minH - 1).getRelative(dir4, maxV - 1);
        Block bottomRight = start.getRelative(dir2, maxH - 1).getRelative(dir3, minV - 1);

        // Verify inside blocks are air, water or inside material
        for (int h = 0; h < width; h++) {
            for (int v = 0; v < height; v++) {
                Block block = topLeft.getRelative(dir2, h).getRelative(dir3, v);
                Material type = block.getType();
                if (type != Material.AIR && type != Material.CAVE_AIR && type != Material.VOID_AIR &&
                    type != Material.WATER && type != insideMat) {
                    failures.add("Creation failed: block at " + block.getX() + "," + block.getY() + "," + block.getZ() +
                            " is " + type + ", expected air/water/" + insideMat);
                    return null;
                }
            }
        }

        // Verify borders are all exact frame material
        for (int h = 0; h < width; h++) {
            // Border checks look one block past the inside on each side. The four corner blocks
            // are never examined, so they may be any material.
            if (topLeft.getRelative(dir2, h).getRelative(dir4).getType() != frameMat) {
                failures.add("Creation failed: top border at h=" + h + " is not " + frameMat);
                return null;
            }
            if (topLeft.getRelative(dir2, h).getRelative(dir3, height).getType() != frameMat) {
                failures.add("Creation failed: bottom border at h=" + h + " is not " + frameMat);
                return null;
            }
        }
        for (int v = 0; v < height; v++) {
            if (topLeft.getRelative(dir3, v).getRelative(dir1).getType() != frameMat) {
                failures.add("Creation failed: left border at v=" + v + " is not " + frameMat);
                return null;
            }
            if (topLeft.getRelative(dir3, v).getRelative(dir2, width).getType() != frameMat) {
                failures.add("Creation failed: right border at v=" + v + " is not " + frameMat);
                return null;
            }
        }

        // Calculate min & max inside blocks coordinates
        int minX = Math.min(topLeft.getX(), bottomRight.getX());
        // The corner order differs per plane, so each coordinate is sorted to give a true min and
        // max corner.
        int minY = Math.min(topLeft.getY(), bottomRight.getY());
        int minZ = Math.min(topLeft.getZ(), bottomRight.getZ());
        int maxX = Math.max(topLeft.getX(), bottomRight.getX());
        int maxY = Math.max(topLeft.getY(), bottomRight.getY());
        int maxZ = Math.max(topLeft.getZ(), bottomRight.getZ());

        Location minLoc = new Location(start.getWorld(), minX, minY, minZ);
        Location maxLoc = new Location(start.getWorld(), maxX, maxY, maxZ);

        return new Location[]{minLoc, maxLoc};
    }

    /**
     * Only acts when a player is given and has debug enabled. The message then goes both to the
     * server log and, with a yellow color code, to that player.
     */
    public void debug(String message, Player player) {
        if (player != null && plugin.isDebugEnabled(player)) {
            plugin.getLogger().info("[TalneRex] " + message);
            player.sendMessage("§e[TalneRex] " + message);
        }
    }

    /**
     * Runs every 5 ticks after a 20-tick delay. It draws dust in each portal that is not broken,
     * has particles enabled, and whose inside minimum corner is in a loaded chunk; the other
     * chunks of a large portal are not checked.
     */
    private void startParticleTask() {
        new BukkitRunnable() {
            @Override
            public void run() {
                ThreadLocalRandom r = ThreadLocalRandom.current();
                for (int i = 0, size = activePortals.size(); i < size; i++) {
                    ActivePortal portal = activePortals.get(i);
                    if (portal.isBroken() || !portal.getConfig().isEnableParticles()) continue;
                    
                    World w = portal.getWorld();
                    if (w == null || !w.isChunkLoaded(portal.getInsideMinX() >> 4, portal.getInsideMinZ() >> 4)) continue;
                    
                    Particle.DustOptions dustOptions = portal.getConfig().getDustOptions();
                    // Truncated 20% of the volume: a 2 x 3 portal (6) gives 1.2, so 1 particle,
                    // and a 4 x 5 portal gives 4.
                    int particlesPerTick = (int) (portal.getVolume() * 0.2); // Scales with portal volume

                    // Below 1, one particle is drawn with 20% probability. At 4 runs a second, a
                    // small portal averages about 0.8 particles per second.
                    if (particlesPerTick < 1) {
                        if (r.nextDouble() < 0.2) {
                            particlesPerTick = 1;
                        } else {
                            particlesPerTick = 0;
                        }
                    }

                    // Extents are inclusive, so the thin axis still measures 1 and particles
                    // spread through that one-block slab.
                    int width = portal.getInsideMaxX() - portal.getInsideMinX() + 1;
                    int height = portal.getInsideMaxY() - portal.getInsideMinY() + 1;
                    int depth = portal.getInsideMaxZ() - portal.getInsideMinZ() + 1;

                    for (int j = 0; j < particlesPerTick; j++) {
                        double ax = portal.getInsideMinX() + (r.nextDouble() * width);
                        double ay = portal.getInsideMinY() + (r.nextDouble() * height);
                        double az = portal.getInsideMinZ() + (r.nextDouble() * depth);
                        // One particle with zero offset and zero extra, tinted by the config's
                        // dust options.
                        w.spawnParticle(Particle.REDSTONE, ax, ay, az, 1, 0, 0, 0, 0, dustOptions);
                    }
                }
            }
        }.runTaskTimer(plugin, 20L, 5L);
    }

    /**
     * Checks the flag every 600 ticks after an equal initial delay, so several changes within one
     * interval cost a single save.
     */
    private void startSaveTask() {
        new BukkitRunnable() {
            @Override
            public void run() {
                if (dirty) {
                    dirty = false;
                    plugin.getDataHelper().savePortals(activePortals);
                }
            }
        }.runTaskTimer(plugin, 600L, 600L); // Periodic automatic save every 30 seconds
    }

    /**
     * Only sets the flag; the write happens on the next periodic run or forceSave.
     */
    public void markDirty() {
        dirty = true;
    }

    /**
     * Same check as the timer, for callers that need pending changes written now. It does nothing
     * when no change is pending.
     */
    public void forceSave() {
        if (dirty) {
            dirty = false;
            plugin.getDataHelper().savePortals(activePortals);
        }
    }

    /**
     * Restores a stored portal. It indexes the portal and its reverse link like registerPortal,
     * then, unless the portal is broken, rewrites every inside block to the inside material and
     * re-applies the axis. It does not mark dirty.
     */
    public void loadActivePortal(ActivePortal portal) {
        activePortals.add(portal);
        addToIndex(portal);
        if (portal.getLinkedPortal() != null) {
            reverseLinks.computeIfAbsent(portal.getLinkedPortal(), k -> new HashSet<UUID>()).add(portal.getId());
        }
        if (portal.isBroken()) {
            return;
        }
        // Ensure inside blocks are restored in the world
        World world = portal.getWorld();
        if (world != null) {
            for (int x = portal.getInsideMinX(); x <= portal.getInsideMaxX(); x++) {
                for (int y = portal.getInsideMinY(); y <= portal.getInsideMaxY(); y++) {
                    for (int z = portal.getInsideMinZ(); z <= portal.getInsideMaxZ(); z++) {
                        Block block = world.getBlockAt(x, y, z);
                        if (block.getType() != portal.getConfig().getInsideMaterial()) {
                            block.setType(portal.getConfig().getInsideMaterial(), false);
                        }
                        // The axis is set even on blocks that already had the right type, which
                        // corrects their orientation.
                        setBlockAxis(block, portal.getAxis());
                    }
                }
            }
        }
    }

    /**
     * Swaps each portal's config for the one with the same id in newConfigs and rebuilds the
     * config and chunk indexes from scratch; reverseLinks and the master list are left as they
     * are. Portals whose id is gone, or whose new config is disabled, are collected and removed
     * afterwards, because removePortal edits activePortals and would break the for-each loop.
     */
    public void relinkConfigs(Map<String, PortalConfig> newConfigs) {
        portalsByConfig.clear();
        portalsByChunk.clear();
        List<ActivePortal> toRemove = new ArrayList<ActivePortal>();
        for (ActivePortal p : activePortals) {
            PortalConfig newConf = newConfigs.get(p.getConfig().getId());
            if (newConf != null) {
                p.setConfig(newConf);
                if (!newConf.isEnabled()) {
                    toRemove.add(p);
                } else {
                    addToIndex(p);
                }
            } else {
                // A portal with no matching id keeps its old config, so its removal clears blocks
                // of the old inside material.
                toRemove.add(p);
            }
        }
        // Linked portals among these stay in activePortals as broken but are not re-indexed, so
        // chunk and config lookups no longer find them.
        for (ActivePortal p : toRemove) {
            removePortal(p);
        }
    }

    /**
     * Returns the live list, not a copy; edits made through it bypass the indexes.
     */
    public List<ActivePortal> getActivePortals() {
        return activePortals;
    }

    /**
     * Applies the axis name to Orientable block data without physics and ignores other blocks. An
     * unknown axis name and an axis the block data rejects both raise IllegalArgumentException,
     * which is caught below.
     */
    private void setBlockAxis(Block block, String axis) {
        BlockData data = block.getBlockData();
        if (data instanceof Orientable) {
            Orientable orientable = (Orientable) data;
            try {
                orientable.setAxis(Axis.valueOf(axis.toUpperCase()));
                block.setBlockData(orientable, false);
            } catch (IllegalArgumentException e) {
                // Axis not supported by this block; leave it as is
            }
        }
    }
}
