package com.talnerex.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffectType;

/**
 * Utility class for API differences across Minecraft versions.
 * Provides version-safe wrappers for operations that vary between
 * server versions.
 */
public final class VersionHelper {

    private static PotionEffectType nauseaEffect;
    private static Method teleportAsyncMethod;
    private static Method getChunkAtAsyncMethod;
    private static boolean initialized = false;

    private VersionHelper() {}

    /**
     * Initialize the helper by probing available APIs. Later calls do nothing.
     */
    public static void init(Plugin plugin) {
        if (initialized) return;
        // The flag is set before probing, so later calls do nothing, even with a different plugin.
        // There is no locking, so this relies on init being called once from one thread.
        initialized = true;

        // Resolve the nausea/confusion PotionEffectType
        nauseaEffect = resolveNauseaEffect(plugin);

        // Detect Paper's async teleport API
        try {
            // Looking the method up by reflection keeps this class loadable on servers whose
            // Entity lacks it. A null method selects the fallback.
            teleportAsyncMethod = Entity.class.getMethod("teleportAsync", Location.class);
            plugin.getLogger().info("[VersionHelper] Paper teleportAsync detected.");
        } catch (NoSuchMethodException e) {
            teleportAsyncMethod = null;
            plugin.getLogger().info("[VersionHelper] teleportAsync not available — using synchronous teleport.");
        }

        // Detect Paper's async chunk loading API
        try {
            getChunkAtAsyncMethod = World.class.getMethod("getChunkAtAsync", int.class, int.class);
            plugin.getLogger().info("[VersionHelper] Paper getChunkAtAsync detected.");
        } catch (NoSuchMethodException e) {
            getChunkAtAsyncMethod = null;
            plugin.getLogger().info("[VersionHelper] getChunkAtAsync not available — using synchronous chunk loading.");
        }
    }

    /**
     * Returns the nausea/confusion potion effect type for this server version.
     * Tries NAUSEA first (1.20+), falls back to CONFUSION (pre-1.20).
     */
    public static PotionEffectType getNauseaEffect() {
        // This is null before init, or when neither field exists, so callers must handle null.
        return nauseaEffect;
    }

    /**
     * Teleports an entity to the given location, using Paper's async API if available,
     * otherwise falling back to synchronous teleport.
     *
     * @param entity   the entity to teleport
     * @param location the destination
     * @param plugin   the plugin instance (for logging and scheduling)
     * @param callback callback with true on success
     */
    public static void teleportEntity(Entity entity, Location location, Plugin plugin, Consumer<Boolean> callback) {
        if (teleportAsyncMethod != null) {
            try {
                @SuppressWarnings("unchecked")
                CompletableFuture<Boolean> future = (CompletableFuture<Boolean>)
                        teleportAsyncMethod.invoke(entity, location);
                // The callback is not moved to the main thread here, so it runs on whatever thread
                // completes the future. If the future completes exceptionally, the callback is
                // never called.
                future.thenAccept(callback);
                return;
            } catch (Exception e) {
                plugin.getLogger().log(Level.WARNING, "[VersionHelper] teleportAsync failed, falling back to sync", e);
            }
        }

        // Fallback: synchronous teleport on main thread
        Bukkit.getScheduler().runTask(plugin, () -> {
            boolean success = entity.teleport(location);
            callback.accept(success);
        });
    }

    /**
     * Gets or loads a chunk asynchronously, or falls back to synchronous loading
     * if async is not available.
     *
     * @param world  the world
     * @param chunkX chunk X coordinate
     * @param chunkZ chunk Z coordinate
     * @param plugin the plugin instance
     * @param callback callback when chunk is loaded (called on main thread)
     */
    public static void getChunkAtAsync(World world, int chunkX, int chunkZ, Plugin plugin, Runnable callback) {
        if (getChunkAtAsyncMethod != null) {
            try {
                @SuppressWarnings("unchecked")
                CompletableFuture<?> future = (CompletableFuture<?>)
                        getChunkAtAsyncMethod.invoke(world, chunkX, chunkZ);
                // The loaded chunk is ignored. The callback is moved onto the main thread. If the
                // future completes exceptionally, the callback never runs.
                future.thenAccept(chunk -> Bukkit.getScheduler().runTask(plugin, callback));
                return;
            } catch (Exception e) {
                plugin.getLogger().log(Level.WARNING, "[VersionHelper] getChunkAtAsync failed, falling back to sync", e);
            }
        }

        // Fallback: synchronous load, then callback on main thread
        world.getChunkAt(chunkX, chunkZ);
        // The chunk is already loaded on the calling thread. The callback still waits for a later
        // tick, matching the async path.
        Bukkit.getScheduler().runTask(plugin, callback);
    }

    // ─── Private Helpers ───

    private static PotionEffectType resolveNauseaEffect(Plugin plugin) {
        // Try 1.20+ first: NAUSEA
        PotionEffectType effect = tryGetField("NAUSEA");
        // NAUSEA is checked first, so it wins if both fields exist.
        if (effect != null) {
            plugin.getLogger().info("[VersionHelper] Using PotionEffectType.NAUSEA (1.20+).");
            return effect;
        }

        // Fall back to pre-1.20: CONFUSION
        effect = tryGetField("CONFUSION");
        if (effect != null) {
            plugin.getLogger().info("[VersionHelper] Using PotionEffectType.CONFUSION (pre-1.20).");
            return effect;
        }

        plugin.getLogger().warning("[VersionHelper] Could not resolve nausea PotionEffectType!");
        return null;
    }

    private static PotionEffectType tryGetField(String fieldName) {
        try {
            Field field = PotionEffectType.class.getField(fieldName);
            // A null receiver works because the constant is a static field.
            return (PotionEffectType) field.get(null);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            return null;
        }
    }
}
