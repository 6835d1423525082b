// Stand-in for the Bukkit API, written from TalneRex's callers: not the real API.
package org.bukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;

/**
 * A world kept in memory: blocks below GROUND_Y are STONE and the rest AIR until set.
 * Every chunk is always loaded. Particles are counted, not shown.
 */
public class World {
    private static final int GROUND_Y = 64;
    private static final int MIN_Y = -64;
    private static final int MAX_Y = 320;

    private record Position(int x, int y, int z) {}

    private final String name;
    private final Map<Position, Block> blocks = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private final Map<Particle, Integer> particles = new EnumMap<>(Particle.class);

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Block getBlockAt(int x, int y, int z) {
        return blocks.computeIfAbsent(new Position(x, y, z), p -> new Block(this, x, y, z, y < GROUND_Y ? Material.STONE : Material.AIR));
    }

    /** The highest block in that column that is not air. */
    public Block getHighestBlockAt(int x, int z) {
        int y = MAX_Y - 1;
        while (y > MIN_Y && getBlockAt(x, y, z).getType() == Material.AIR) y--;
        return getBlockAt(x, y, z);
    }

    public Location getSpawnLocation() {
        // A fixed spawn at 0.5, 64, 0.5 in this stub, unlike Bukkit, where each world keeps its
        // own spawn point.
        return new Location(this, 0.5, GROUND_Y, 0.5);
    }

    public boolean isChunkLoaded(int chunkX, int chunkZ) {
        return true;
    }

    /** Chunks are always loaded here: there is nothing to load. */
    public void getChunkAt(int chunkX, int chunkZ) {
    }

    /** The live list of the entities in this world, players among them. */
    public List<Entity> getEntities() {
        return entities;
    }

    /** The entities within dx, dy and dz of the center on each axis. */
    public Collection<Entity> getNearbyEntities(Location center, double dx, double dy, double dz) {
        List<Entity> found = new ArrayList<>();
        for (Entity entity : entities) {
            Location at = entity.getLocation();
            if (Math.abs(at.getX() - center.getX()) <= dx && Math.abs(at.getY() - center.getY()) <= dy
                    && Math.abs(at.getZ() - center.getZ()) <= dz) {
                found.add(entity);
            }
        }
        return found;
    }

    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra) {
        particles.merge(particle, count, Integer::sum);
    }

    public <T> void spawnParticle(Particle particle, double x, double y, double z, int count,
                                  double offsetX, double offsetY, double offsetZ, double extra, T data) {
        particles.merge(particle, count, Integer::sum);
    }

    /** How many particles of that kind were spawned in this world. */
    public int getParticleCount(Particle particle) {
        return particles.getOrDefault(particle, 0);
    }
}
