/*
 * Moves players and non-player entities that stand inside active custom portals to a linked world,
 * and blocks vanilla portal travel, some damage and dismounts while they are inside. A repeating
 * task started in the constructor runs every 10 ticks. It gives players a warm-up with nausea,
 * unless they are riding, gliding or flying, and sends mobs at once. Cooldowns and holds live in
 * UUID maps and sets that this task and the event handlers share. Each teleport loads the target
 * chunk, finds ground at the same x and z, uses the nearest linked portal or builds one, then
 * moves the vehicle, passengers and leashed mobs and re-mounts or re-leashes them two ticks later.
 */
package com.talnerex.listener;

import com.talnerex.TalneRexPlugin;
import com.talnerex.manager.ActivePortal;
import com.talnerex.util.VersionHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityPortalEvent;
import org.bukkit.event.entity.EntityTeleportEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;
import org.spigotmc.event.entity.EntityDismountEvent;

/**
 * Each instance registers its own event handlers and starts its own scan timer in the constructor,
 * so each instance keeps its own separate state.
 */
public class PortalTeleportListener implements Listener {

    private final TalneRexPlugin plugin;
    
    /**
     * Wall-clock start time of each player's current warm-up; while an entry exists, the warm-up
     * sound and nausea are not applied again.
     */
    private final Map<UUID, Long> teleportWarmups = new HashMap<>();
    /**
     * Last teleport time in milliseconds for players and entities alike. Players are skipped for
     * 5000 ms after it and entities for 2000 ms, and the timer drops entries older than 10000 ms.
     */
    private final Map<UUID, Long> recentTeleports = new HashMap<>();
    /**
     * Players who just teleported or joined inside a portal; they cannot trigger a portal again
     * until a scan finds them outside every portal.
     */
    private final Set<UUID> holdPlayers = new HashSet<>();
    /**
     * Non-player entities blocked from triggering again; an entity is released once it is outside
     * all portals and its last teleport is at least 3000 ms old.
     */
    private final Set<UUID> holdEntities = new HashSet<>();
    /**
     * Players who got nausea from a warm-up, so leaving a portal only removes nausea this class
     * applied.
     */
    private final Set<UUID> nauseaPlayers = new HashSet<>();

    /**
     * Vehicles this class is ejecting itself; onEntityDismount lets their dismounts through even
     * inside a portal.
     */
    private final Set<UUID> forcedEjects = new HashSet<>();
    /**
     * Entities in the middle of a teleport started here, so onEntityTeleport does not cancel this
     * class's own moves out of a portal.
     */
    private final Set<UUID> teleportingEntities = new HashSet<>();

    /**
     * Counts timer runs. At 10 ticks per run, 60 runs make 600 ticks, which is about 30 seconds at
     * 20 ticks per second.
     */
    private int pruneCounter = 0;

    public PortalTeleportListener(TalneRexPlugin plugin) {
        this.plugin = plugin;

        Bukkit.getPluginManager().registerEvents(this, plugin);

        // Looked up once and may be null, so every nausea call below checks for null.
        final PotionEffectType nauseaType = VersionHelper.getNauseaEffect();

        // Runs on the main thread after 10 ticks, then every 10 ticks. Warm-ups are measured in
        // milliseconds, so the real delay rounds up to the next run.
        Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            long now = System.currentTimeMillis();

            pruneCounter++;
            // The longest window read from recentTeleports is 5000 ms, so dropping entries older
            // than 10000 ms never shortens a cooldown.
            if (pruneCounter >= 60) {
                pruneCounter = 0;
                long pruneThreshold = now - 10000;
                recentTeleports.entrySet().removeIf(entry -> entry.getValue() < pruneThreshold);
            }

            for (Player player : Bukkit.getOnlinePlayers()) {
                UUID playerId = player.getUniqueId();

                long lastTp = recentTeleports.getOrDefault(playerId, 0L);
                // Covers both a fresh arrival and a join, because onPlayerJoin also stamps this
                // map.
                if (now - lastTp < 5000) continue;

                Entity vehicle = player.getVehicle();
                // When riding, the vehicle's position decides whether the player is in a portal.
                Location pLoc = (vehicle != null) ? vehicle.getLocation() : player.getLocation();
                
                ActivePortal portal = plugin.getPortalManager().getPortalAtInsideBlock(pLoc);

                if (portal != null) {
                    Material insideMat = pLoc.getBlock().getType();
                    // The block must still be the configured inside material, so a portal whose
                    // inside blocks are gone does not fire.
                    if (insideMat != portal.getConfig().getInsideMaterial()) continue;

                    String perm = portal.getConfig().getPermission();
                    // A null or empty permission lets every player use the portal.
                    if (perm != null && !perm.isEmpty() && !player.hasPermission(perm)) continue;

                    if (holdPlayers.contains(playerId)) continue;

                    // Riding, gliding or flying skips the warm-up: the delay becomes 0 and no
                    // nausea is given.
                    boolean instant = (vehicle != null) || player.isGliding() || player.isFlying();
                    long delayMillis = instant ? 0 : portal.getConfig().getTeleportDelay() * 1000L;
                    
                    // The first scan inside a portal stores now and plays the start effects; later
                    // scans read that stored time. Example: a delay of 3 needs 3000 ms and gives
                    // nausea for 3*20+60 = 120 ticks.
                    long startTime = teleportWarmups.computeIfAbsent(playerId, k -> {
                        if (!instant) {
                            int ticks = portal.getConfig().getTeleportDelay() * 20;
                            if (nauseaType != null) {
                                player.addPotionEffect(new PotionEffect(nauseaType, ticks + 60, 1));
                            }
                            nauseaPlayers.add(playerId);
                        }
                        player.playSound(player.getLocation(), Sound.BLOCK_PORTAL_TRIGGER, 0.5f, 1f);
                        return now;
                    });

                    // With a zero delay this is true on the first scan, so the teleport happens in
                    // that same run.
                    if (now - startTime >= delayMillis) {
                        teleportWarmups.remove(playerId);
                        nauseaPlayers.remove(playerId);
                        if (nauseaType != null) player.removePotionEffect(nauseaType);
                        recentTeleports.put(playerId, now);
                        // The hold keeps the player from being sent straight back by the exit
                        // portal they arrive in.
                        holdPlayers.add(playerId);
                        teleportPlayer(player, portal);
                    }
                } else {
                    // Leaving a portal releases the hold and cancels any warm-up, so coming back
                    // in starts the full delay again.
                    holdPlayers.remove(playerId);
                    teleportWarmups.remove(playerId);
                    if (nauseaPlayers.remove(playerId) && nauseaType != null) {
                        player.removePotionEffect(nauseaType);
                    }
                }
            }

            // IDs of non-player entities found inside any portal during this run; the hold release
            // at the end of the run uses them.
            Set<UUID> currentlyInsideEntities = new HashSet<>();

            for (ActivePortal portal : plugin.getPortalManager().getActivePortals()) {
                if (portal.isBroken()) continue;
                World world = portal.getWorld();
                if (world == null) continue;

                // Each chunk key keeps the chunk x in its high 32 bits and the chunk z in its low
                // 32 bits. A portal with none of its chunks loaded is skipped.
                boolean anyChunkLoaded = false;
                for (long key : portal.getChunkKeys()) {
                    if (world.isChunkLoaded((int)(key >> 32), (int)key)) {
                        anyChunkLoaded = true;
                        break;
                    }
                }
                if (!anyChunkLoaded) continue;
                
                // These give the center and half-size of the inside box in block units. Example:
                // inside x from 10 to 12 gives cx 11.5 and ex 1.5, which spans 10.0 to 13.0 and
                // covers blocks 10, 11 and 12.
                double cx = (portal.getInsideMinX() + portal.getInsideMaxX()) / 2.0 + 0.5;
                double cy = (portal.getInsideMinY() + portal.getInsideMaxY()) / 2.0 + 0.5;
                double cz = (portal.getInsideMinZ() + portal.getInsideMaxZ()) / 2.0 + 0.5;
                double ex = (portal.getInsideMaxX() - portal.getInsideMinX()) / 2.0 + 0.5;
                double ey = (portal.getInsideMaxY() - portal.getInsideMinY()) / 2.0 + 0.5;
                double ez = (portal.getInsideMaxZ() - portal.getInsideMinZ()) / 2.0 + 0.5;
                
                Location center = new Location(world, cx, cy, cz);
                // The search box is one block wider on every side; containsInsideBlock below makes
                // the exact check.
                Collection<Entity> entities = world.getNearbyEntities(center, ex + 1.0, ey + 1.0, ez + 1.0);

                for (Entity entity : entities) {
                    // Players are handled above and items are never sent; riders are skipped
                    // because they travel with their vehicle.
                    if (entity instanceof Player || entity instanceof Item || entity.getVehicle() != null) continue;
                    // A mount that a player rides goes with that player, through the player's checks
                    if (entity.getPassengers().stream().anyMatch(passenger -> passenger instanceof Player)) continue;
                    if (portal.containsInsideBlock(entity.getLocation())) {
                        UUID id = entity.getUniqueId();
                        currentlyInsideEntities.add(id);

                        if (holdEntities.contains(id)) continue;

                        long lastTp = recentTeleports.getOrDefault(id, 0L);
                        // Entities have a shorter 2000 ms cooldown than players.
                        if (now - lastTp < 2000) continue; 

                        // The time is stamped before the teleport, so later runs skip this entity
                        // while its teleport is still pending.
                        recentTeleports.put(id, now);
                        holdEntities.add(id);
                        teleportNonPlayerEntity(entity, portal);
                    }
                }
            }

            // A held entity that is still inside a portal is never released, however old its
            // teleport is.
            holdEntities.removeIf(id -> {
                if (currentlyInsideEntities.contains(id)) return false;
                long lastTp = recentTeleports.getOrDefault(id, 0L);
                return now - lastTp >= 3000; 
            });

        }, 10L, 10L);
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // The stamp blocks teleports for 5000 ms after joining. Joining inside a portal also sets
        // a hold until the player steps out.
        recentTeleports.put(player.getUniqueId(), System.currentTimeMillis());
        Location loc = player.getLocation();
        ActivePortal portal = plugin.getPortalManager().getPortalAtInsideBlock(loc);
        if (portal != null) {
            holdPlayers.add(player.getUniqueId());
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Clears all per-player state kept by UUID, so a player who rejoins starts fresh.
        UUID uuid = event.getPlayer().getUniqueId();
        teleportWarmups.remove(uuid);
        recentTeleports.remove(uuid);
        holdPlayers.remove(uuid);
        nauseaPlayers.remove(uuid);
    }

    /**
     * True when either location lies in a portal's inside blocks; entityLoc may be null.
     */
    private boolean isInsideCustomPortal(Location eventLoc, Location entityLoc) {
        if (plugin.getPortalManager().getPortalAtInsideBlock(eventLoc) != null) return true;
        if (entityLoc != null && plugin.getPortalManager().getPortalAtInsideBlock(entityLoc) != null) return true;
        return false;
    }

    /**
     * Cancels vanilla nether, end and gateway teleports that start in a custom portal. HIGHEST
     * priority lets this cancel come after lower-priority handlers.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerTeleport(PlayerTeleportEvent event) {
        PlayerTeleportEvent.TeleportCause c = event.getCause();
        if (c == PlayerTeleportEvent.TeleportCause.END_PORTAL || c == PlayerTeleportEvent.TeleportCause.NETHER_PORTAL || c == PlayerTeleportEvent.TeleportCause.END_GATEWAY) {
            if (isInsideCustomPortal(event.getFrom(), event.getPlayer().getLocation())) {
                event.setCancelled(true);
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onEntityTeleport(EntityTeleportEvent event) {
        // Any other entity teleport that starts inside a custom portal is cancelled, whatever its
        // cause.
        if (teleportingEntities.contains(event.getEntity().getUniqueId())) return;
        if (isInsideCustomPortal(event.getFrom(), event.getEntity().getLocation())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onEntityDamage(EntityDamageEvent event) {
        EntityDamageEvent.DamageCause cause = event.getCause();
        // Entities standing in a portal's inside blocks take none of these kinds of damage, and
        // their fire is put out.
        if (cause == EntityDamageEvent.DamageCause.LAVA || 
            cause == EntityDamageEvent.DamageCause.FIRE || 
            cause == EntityDamageEvent.DamageCause.FIRE_TICK || 
            cause == EntityDamageEvent.DamageCause.DROWNING || 
            cause == EntityDamageEvent.DamageCause.HOT_FLOOR || 
            cause == EntityDamageEvent.DamageCause.SUFFOCATION) {
            
            if (isInsideCustomPortal(event.getEntity().getLocation(), null)) {
                event.setCancelled(true);
                event.getEntity().setFireTicks(0);
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerPortal(PlayerPortalEvent event) {
        // Vanilla portal travel by a player standing in a custom portal is cancelled.
        if (isInsideCustomPortal(event.getFrom(), event.getPlayer().getLocation())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onEntityPortal(EntityPortalEvent event) {
        // The same cancel as onPlayerPortal, for non-player entities.
        if (isInsideCustomPortal(event.getFrom(), event.getEntity().getLocation())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onEntityDismount(EntityDismountEvent event) {
        Entity vehicle = event.getDismounted();
        // Ejections started by this class pass. Any other dismount from a vehicle inside a portal
        // is cancelled, so riders stay seated.
        if (vehicle != null && forcedEjects.contains(vehicle.getUniqueId())) return;
        
        if (vehicle != null && isInsideCustomPortal(vehicle.getLocation(), null)) {
            event.setCancelled(true);
        }
    }

    /**
     * Returns null when the portal has no cached spawn center. It works on a copy so the cached
     * location is never changed, and keeps the caller's yaw and pitch.
     */
    private Location getPortalSpawnLocation(ActivePortal portal, Location currentLoc) {
        Location center = portal.getCachedSpawnCenter();
        if (center == null) return null;
        Location spawnLoc = center.clone();
        spawnLoc.setYaw(currentLoc.getYaw());
        spawnLoc.setPitch(currentLoc.getPitch());
        return spawnLoc;
    }

    /**
     * Walks down from the highest block, skipping non-solid blocks and leaves, logs, wood and
     * mushroom blocks, and returns the first solid block, water or lava. If none is found before y
     * -64, or an exception stops the walk, it returns the block it reached. Example: leaves at 80,
     * a log at 75 and grass at 70 return the grass block.
     */
    private Block getSafeTopBlock(World world, int x, int z) {
        Block block = world.getHighestBlockAt(x, z);
        try {
            while (block.getY() > -64) {
                Material type = block.getType();
                String name = type.name();
                
                if (type.isSolid() || type == Material.WATER || type == Material.LAVA) {
                    if (name.endsWith("_LEAVES") || name.endsWith("_LOG") || name.endsWith("_WOOD") || 
                        name.equals("MUSHROOM_STEM") || name.endsWith("_MUSHROOM_BLOCK")) {
                        block = world.getBlockAt(x, block.getY() - 1, z);
                        continue;
                    }
                    return block;
                }
                block = world.getBlockAt(x, block.getY() - 1, z);
            }
        } catch (Exception ignored) {}
        return block;
    }

    // Teleports the player together with their vehicle, its passengers and leashed entities
    private void teleportPlayer(Player player, ActivePortal portal) {
        // The target world is looked up by name; it is null when no loaded world has that name.
        World targetWorld = Bukkit.getWorld(portal.getConfig().getTargetWorld());
        Location currentLoc = player.getLocation();
        
        // A player already in the target world goes back to the first loaded world, the server's
        // main world.
        boolean isReturn = targetWorld != null && currentLoc.getWorld().equals(targetWorld);

        if (isReturn) {
            targetWorld = Bukkit.getWorlds().get(0);
        }

        if (targetWorld == null) {
            player.sendMessage("§cTarget world is not available. Show Admin");
            return;
        }

        // The exit uses the same block x and z as the entry, with no scaling.
        int targetX = currentLoc.getBlockX();
        int targetZ = currentLoc.getBlockZ();

        World finalTargetWorld = targetWorld;
        // The target chunk is loaded before searching it. The player may have left by the time the
        // callback runs.
        VersionHelper.getChunkAtAsync(finalTargetWorld, targetX >> 4, targetZ >> 4, plugin, () -> {
            if (!player.isOnline()) return;

            Block topBlock = getSafeTopBlock(finalTargetWorld, targetX, targetZ);
            Location targetLoc;
            // A y above -64 means ground was found, so the player goes one block above it,
            // centered on the block. Otherwise the world spawn is used.
            if (topBlock.getY() > -64) {
                targetLoc = topBlock.getLocation().add(0.5, 1.0, 0.5);
                targetLoc.setYaw(currentLoc.getYaw());
                targetLoc.setPitch(currentLoc.getPitch());
            } else {
                targetLoc = finalTargetWorld.getSpawnLocation();
            }

            ActivePortal targetPortal = null;
            int linkDist = portal.getConfig().getLinkDistance();
            double closestDistSq = Double.MAX_VALUE;
            
            // Looks for portals of the same config in the target world whose inside minimum corner
            // is within linkDist on each axis, and picks the closest by squared distance. Example:
            // linkDist 16, corner at (105,64,100), player at (100,70,100): dx 5, dy 6, dz 0 give
            // 61.
            for (ActivePortal p : plugin.getPortalManager().getPortalsByConfig(portal.getConfig().getId())) {
                if (p.isBroken() || !p.getWorld().equals(finalTargetWorld)) continue;
                
                double dx = Math.abs(p.getInsideMinX() - targetX);
                double dy = Math.abs(p.getInsideMinY() - currentLoc.getBlockY());
                double dz = Math.abs(p.getInsideMinZ() - targetZ);

                if (dx <= linkDist && dy <= linkDist && dz <= linkDist) {
                    double distSq = (dx*dx + dy*dy + dz*dz);
                    if (distSq < closestDistSq) {
                        closestDistSq = distSq;
                        targetPortal = p;
                    }
                }
            }

            if (targetPortal != null) {
                Location spawnLoc = getPortalSpawnLocation(targetPortal, currentLoc);
                if (spawnLoc != null) targetLoc = spawnLoc;
            } else {
                // With no portal to link to, one is built at the ground location and its spawn
                // center is used. If that center is null, the ground location stays.
                ActivePortal newP = plugin.getPortalManager().generateBasicPortal(targetLoc.getBlock().getLocation(), portal.getConfig());
                Location spawnLoc = getPortalSpawnLocation(newP, currentLoc);
                if (spawnLoc != null) targetLoc = spawnLoc;
            }

            player.playSound(player.getLocation(), Sound.BLOCK_PORTAL_TRAVEL, 0.5f, 1f);
            Location finalTargetLoc = targetLoc;

            List<LivingEntity> leashedEntities = new ArrayList<>();
            // Leashed mobs within 10 blocks are unleashed before the move and re-leashed after
            // they arrive.
            for (Entity e : player.getNearbyEntities(10, 10, 10)) {
                if (e instanceof LivingEntity) {
                    LivingEntity living = (LivingEntity) e;
                    if (living.isLeashed() && player.equals(living.getLeashHolder())) {
                        leashedEntities.add(living);
                        living.setLeashHolder(null);
                        // Held like a mob that went through, so it does not go back from the exit portal
                        recentTeleports.put(living.getUniqueId(), System.currentTimeMillis());
                        holdEntities.add(living.getUniqueId());
                    }
                }
            }

            Entity vehicle = player.getVehicle();
            if (vehicle != null) {
                // Velocity and passengers are read before eject, because eject empties the
                // passenger list.
                Vector velocity = vehicle.getVelocity();
                List<Entity> passengers = new ArrayList<>(vehicle.getPassengers());

                // Marking the vehicle lets onEntityDismount allow this eject, which would
                // otherwise be cancelled because the vehicle is inside a portal.
                forcedEjects.add(vehicle.getUniqueId());
                vehicle.eject();
                forcedEjects.remove(vehicle.getUniqueId());

                // Marking the vehicle keeps onEntityTeleport from cancelling the move, since it
                // starts inside the portal.
                teleportingEntities.add(vehicle.getUniqueId());
                
                VersionHelper.teleportEntity(vehicle, finalTargetLoc, plugin, vehicleSuccess -> {
                    teleportingEntities.remove(vehicle.getUniqueId());
                    
                    if (vehicleSuccess) {
                        Bukkit.getScheduler().runTask(plugin, () -> {
                            Entity mainEnt = vehicle;
                            // If the old reference is no longer valid after the move, the entity
                            // is found again by UUID.
                            if (!mainEnt.isValid()) {
                                Entity found = Bukkit.getEntity(vehicle.getUniqueId());
                                if (found != null && found.isValid()) mainEnt = found;
                            }
                            
                            if (mainEnt.isValid()) mainEnt.setVelocity(velocity);
                            
                            // Iterate and teleport passengers safely
                            for (Entity passenger : passengers) {
                                // Each passenger, the player included, is teleported on its own,
                                // then put back on the vehicle.
                                teleportingEntities.add(passenger.getUniqueId());
                                VersionHelper.teleportEntity(passenger, finalTargetLoc, plugin, pSuccess -> {
                                    teleportingEntities.remove(passenger.getUniqueId());
                                    
                                    if (pSuccess) {
                                        // Resolve the current vehicle and passenger instances and re-mount
                                        Bukkit.getScheduler().runTaskLater(plugin, () -> {
                                            Entity rEnt = vehicle;
                                            if (!rEnt.isValid()) {
                                                Entity f = Bukkit.getEntity(vehicle.getUniqueId());
                                                if (f != null && f.isValid()) rEnt = f;
                                            }

                                            Entity rPass = passenger;
                                            if (!rPass.isValid()) {
                                                Entity f = Bukkit.getEntity(passenger.getUniqueId());
                                                if (f != null && f.isValid()) rPass = f;
                                            }
                                            
                                            if (rEnt.isValid() && rPass.isValid()) {
                                                rEnt.addPassenger(rPass);
                                            }

                                            // Messaging / Particles specifically for the Player
                                            if (passenger.equals(player)) {
                                                player.playSound(player.getLocation(), Sound.BLOCK_PORTAL_TRAVEL, 0.5f, 1f);
                                                player.getLocation().getWorld().spawnParticle(Particle.PORTAL, player.getLocation(), 50, 0.5, 1.0, 0.5, 0.1);
                                                finalTargetLoc.getWorld().spawnParticle(Particle.PORTAL, finalTargetLoc, 50, 0.5, 1.0, 0.5, 0.1);

                                                if (isReturn) {
                                                    if (portal.getConfig().isEnableReturnTeleportMessage()) {
                                                        player.sendMessage("§a" + portal.getConfig().getReturnTeleportMessage());
                                                    }
                                                } else {
                                                    if (portal.getConfig().isEnableTeleportMessage()) {
                                                        player.sendMessage("§a" + portal.getConfig().getTeleportMessage());
                                                    }
                                                }
                                            }
                                        }, 2L);
                                    } else {
                                        if (passenger.equals(player)) player.sendMessage("§cPlayer teleport failed after vehicle teleport.");
                                    }
                                });
                            }

                            // Teleport leashed entities and re-attach them to the player
                            for (LivingEntity leashed : leashedEntities) {
                                // Leashed mobs are moved whatever the vehicle's result, and
                                // re-leashed two ticks later only if both the mob and the player
                                // are valid.
                                VersionHelper.teleportEntity(leashed, finalTargetLoc, plugin, s -> {
                                    Bukkit.getScheduler().runTaskLater(plugin, () -> {
                                        LivingEntity rLeashed = leashed;
                                        if (!rLeashed.isValid()) {
                                            Entity f = Bukkit.getEntity(leashed.getUniqueId());
                                            if (f instanceof LivingEntity && f.isValid()) rLeashed = (LivingEntity) f;
                                        }
                                        if (rLeashed.isValid() && player.isValid()) rLeashed.setLeashHolder(player);
                                    }, 2L);
                                });
                            }
                        });
                    } else {
                        player.sendMessage("§cVehicle teleport failed.");
                    }
                });

            } else {
                // A player without a vehicle is teleported directly and marked so onEntityTeleport
                // lets the move through.
                teleportingEntities.add(player.getUniqueId());
                
                VersionHelper.teleportEntity(player, finalTargetLoc, plugin, success -> {
                    teleportingEntities.remove(player.getUniqueId());
                    if (success) {
                        player.playSound(player.getLocation(), Sound.BLOCK_PORTAL_TRAVEL, 0.5f, 1f);
                        player.getLocation().getWorld().spawnParticle(Particle.PORTAL, player.getLocation(), 50, 0.5, 1.0, 0.5, 0.1);
                        finalTargetLoc.getWorld().spawnParticle(Particle.PORTAL, finalTargetLoc, 50, 0.5, 1.0, 0.5, 0.1);

                        // Here leashed mobs move only after the player's own teleport has
                        // succeeded.
                        for (LivingEntity leashed : leashedEntities) {
                            VersionHelper.teleportEntity(leashed, finalTargetLoc, plugin, s -> {
                                Bukkit.getScheduler().runTaskLater(plugin, () -> {
                                    LivingEntity rLeashed = leashed;
                                    if (!rLeashed.isValid()) {
                                        Entity f = Bukkit.getEntity(leashed.getUniqueId());
                                        if (f instanceof LivingEntity && f.isValid()) rLeashed = (LivingEntity) f;
                                    }
                                    if (rLeashed.isValid() && player.isValid()) rLeashed.setLeashHolder(player);
                                }, 2L);
                            });
                        }

                        if (isReturn) {
                            if (portal.getConfig().isEnableReturnTeleportMessage()) {
                                player.sendMessage("§a" + portal.getConfig().getReturnTeleportMessage());
                            }
                        } else {
                            if (portal.getConfig().isEnableTeleportMessage()) {
                                player.sendMessage("§a" + portal.getConfig().getTeleportMessage());
                            }
                        }
                    } else {
                        player.sendMessage("§cTeleport failed.");
                    }
                });
            }
        });
    }

    // Teleports a non-player entity together with its passengers and leashed entities
    private void teleportNonPlayerEntity(Entity entity, ActivePortal portal) {
        World targetWorld = Bukkit.getWorld(portal.getConfig().getTargetWorld());
        Location currentLoc = entity.getLocation();

        boolean isReturn = targetWorld != null && currentLoc.getWorld().equals(targetWorld);

        if (isReturn) {
            targetWorld = Bukkit.getWorlds().get(0);
        }

        // A target world that is not loaded means the entity just stays where it is.
        if (targetWorld == null) return;

        int targetX = currentLoc.getBlockX();
        int targetZ = currentLoc.getBlockZ();
        
        World finalTargetWorld = targetWorld;
        VersionHelper.getChunkAtAsync(finalTargetWorld, targetX >> 4, targetZ >> 4, plugin, () -> {
            // The entity may have despawned or died while the chunk was loading.
            if (!entity.isValid()) return;

            Block topBlock = getSafeTopBlock(finalTargetWorld, targetX, targetZ);
            Location targetLoc;
            if (topBlock.getY() > -64) {
                targetLoc = topBlock.getLocation().add(0.5, 1.0, 0.5);
                targetLoc.setYaw(currentLoc.getYaw());
                targetLoc.setPitch(currentLoc.getPitch());
            } else {
                targetLoc = finalTargetWorld.getSpawnLocation();
            }

            ActivePortal targetPortal = null;
            int linkDist = portal.getConfig().getLinkDistance();
            double closestDistSq = Double.MAX_VALUE;

            for (ActivePortal p : plugin.getPortalManager().getPortalsByConfig(portal.getConfig().getId())) {
                if (p.isBroken() || !p.getWorld().equals(finalTargetWorld)) continue;
                
                double dx = Math.abs(p.getInsideMinX() - targetX);
                double dy = Math.abs(p.getInsideMinY() - currentLoc.getBlockY());
                double dz = Math.abs(p.getInsideMinZ() - targetZ);

                if (dx <= linkDist && dy <= linkDist && dz <= linkDist) {
                    double distSq = (dx*dx + dy*dy + dz*dz);
                    if (distSq < closestDistSq) {
                        closestDistSq = distSq;
                        targetPortal = p;
                    }
                }
            }

            if (targetPortal != null) {
                Location spawnLoc = getPortalSpawnLocation(targetPortal, currentLoc);
                if (spawnLoc != null) targetLoc = spawnLoc;
            } else {
                ActivePortal newP = plugin.getPortalManager().generateBasicPortal(targetLoc.getBlock().getLocation(), portal.getConfig());
                Location spawnLoc = getPortalSpawnLocation(newP, currentLoc);
                if (spawnLoc != null) targetLoc = spawnLoc;
            }

            // Moves the landing point 1.5 blocks along the horizontal facing taken from the
            // entity's yaw. Example: yaw 0 faces +z, so z grows by 1.5. A facing straight up or
            // down has no horizontal part, so there is no shift.
            Vector dir = targetLoc.getDirection().setY(0);
            if (dir.lengthSquared() > 0) {
                targetLoc.add(dir.normalize().multiply(1.5));
            }

            Location finalTargetLoc = targetLoc;

            List<LivingEntity> leashedEntities = new ArrayList<>();
            for (Entity e : entity.getNearbyEntities(10, 10, 10)) {
                if (e instanceof LivingEntity) {
                    LivingEntity living = (LivingEntity) e;
                    // Only mobs leashed to this entity count, and their leashes are released
                    // before the move.
                    if (living.isLeashed() && entity.equals(living.getLeashHolder())) {
                        leashedEntities.add(living);
                        living.setLeashHolder(null); 
                    }
                }
            }

            // Passengers are copied before eject, and only an entity that has passengers is
            // ejected.
            List<Entity> passengers = new ArrayList<>(entity.getPassengers());
            if (!passengers.isEmpty()) {
                forcedEjects.add(entity.getUniqueId());
                entity.eject();
                forcedEjects.remove(entity.getUniqueId());
            }

            Vector velocity = entity.getVelocity();
            teleportingEntities.add(entity.getUniqueId());
            
            VersionHelper.teleportEntity(entity, finalTargetLoc, plugin, success -> {
                teleportingEntities.remove(entity.getUniqueId());
                if (success) {
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        Entity mainEnt = entity;
                        if (!mainEnt.isValid()) {
                            Entity found = Bukkit.getEntity(entity.getUniqueId());
                            if (found != null && found.isValid()) mainEnt = found;
                        }
                        if (mainEnt.isValid()) {
                            mainEnt.setVelocity(velocity);
                            mainEnt.getLocation().getWorld().spawnParticle(Particle.PORTAL, mainEnt.getLocation(), 30, 0.5, 1.0, 0.5, 0.1);
                        }

                        finalTargetLoc.getWorld().spawnParticle(Particle.PORTAL, finalTargetLoc, 30, 0.5, 1.0, 0.5, 0.1);
                        
                        for (Entity passenger : passengers) {
                            teleportingEntities.add(passenger.getUniqueId());
                            // Unlike the player branch, the re-mount is tried even when the
                            // passenger's teleport failed, if both entities are still valid.
                            VersionHelper.teleportEntity(passenger, finalTargetLoc, plugin, pSuccess -> {
                                teleportingEntities.remove(passenger.getUniqueId());
                                
                                // Resolve the current entity and passenger instances and re-mount
                                Bukkit.getScheduler().runTaskLater(plugin, () -> {
                                    Entity rEnt = entity;
                                    if (!rEnt.isValid()) {
                                        Entity f = Bukkit.getEntity(entity.getUniqueId());
                                        if (f != null && f.isValid()) rEnt = f;
                                    }

                                    Entity rPass = passenger;
                                    if (!rPass.isValid()) {
                                        Entity f = Bukkit.getEntity(passenger.getUniqueId());
                                        if (f != null && f.isValid()) rPass = f;
                                    }
                                    
                                    if (rEnt.isValid() && rPass.isValid()) {
                                        rEnt.addPassenger(rPass);
                                    }
                                }, 2L);
                            });
                        }

                        for (LivingEntity leashed : leashedEntities) {
                            // Each leashed mob is re-leashed to the moved entity, looked up again
                            // if its old reference is no longer valid.
                            VersionHelper.teleportEntity(leashed, finalTargetLoc, plugin, s -> {
                                Bukkit.getScheduler().runTaskLater(plugin, () -> {
                                    Entity rEnt = entity;
                                    if (!rEnt.isValid()) {
                                        Entity f = Bukkit.getEntity(entity.getUniqueId());
                                        if (f != null && f.isValid()) rEnt = f;
                                    }

                                    LivingEntity rLeashed = leashed;
                                    if (!rLeashed.isValid()) {
                                        Entity f = Bukkit.getEntity(leashed.getUniqueId());
                                        if (f instanceof LivingEntity && f.isValid()) rLeashed = (LivingEntity) f;
                                    }

                                    if (rLeashed.isValid() && rEnt.isValid()) rLeashed.setLeashHolder(rEnt);
                                }, 2L);
                            });
                        }
                    });
                }
            });
        });
    }
}
