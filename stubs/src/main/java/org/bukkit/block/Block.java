// Stand-in for the Bukkit API, written from TalneRex's callers: not the real API.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

/** One block of a world, which keeps it once it was asked for. */
public class Block {
    private final World world;
    private final int x;
    private final int y;
    private final int z;
    private BlockData data;

    public Block(World world, int x, int y, int z, Material type) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.data = new BlockData(type);
    }

    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }

    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    public Material getType() {
        return data.getMaterial();
    }

    public void setType(Material type) {
        setType(type, true);
    }

    /** Physics do not run here, so applyPhysics changes nothing. */
    public void setType(Material type, boolean applyPhysics) {
        data = new BlockData(type);
    }

    public BlockData getBlockData() {
        return data;
    }

    public void setBlockData(BlockData data, boolean applyPhysics) {
        this.data = data;
    }

    public Block getRelative(BlockFace face) {
        return getRelative(face, 1);
    }

    public Block getRelative(BlockFace face, int distance) {
        return world.getBlockAt(x + face.modX * distance, y + face.modY * distance, z + face.modZ * distance);
    }
}
