/*
 * Turns a right-click with a configured lighter item into a new portal, and removes a portal when
 * one of its frame blocks is broken. For each enabled portal type tied to the held item, the click
 * handler checks the clicked block and face and the player's permission. It then tries candidate
 * blocks through the portal manager until one creation succeeds. Success cancels the click, fills
 * the interior one tick later and uses up or damages the lighter. If nothing succeeds, permission
 * messages go to the player and creation failures go to the manager's debug output.
 */
package com.talnerex.listener;

import com.talnerex.TalneRexPlugin;
import com.talnerex.config.PortalConfig;
import com.talnerex.manager.ActivePortal;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;

public class PortalCreationListener implements Listener {

    private final TalneRexPlugin plugin;

    public PortalCreationListener(TalneRexPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onPlayerInteract(PlayerInteractEvent event) {
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        Block clickedBlock = event.getClickedBlock();
        if (clickedBlock == null) return;
        ItemStack item = event.getItem();
        if (item == null) return;

        // Insertion-ordered sets drop repeated messages across portal types while keeping
        // first-seen order, so two forbidden types sharing a display name give one message.
        Set<String> masterFailures = new LinkedHashSet<>();
        Set<String> permFailures = new LinkedHashSet<>();

        for (PortalConfig config : plugin.getConfigsForLighter(item.getType())) {
            if (!config.isEnabled()) continue;

            boolean isFrameClick = clickedBlock.getType() == config.getFrameMaterial();
            // For horizontal types, a click on the top face of a block of any material counts.
            boolean isFloorClick = config.isHorizontal() && event.getBlockFace() == BlockFace.UP;
            
            if (!isFrameClick && !isFloorClick) continue;

            Player player = event.getPlayer();
            // Either the wildcard node or the type node (talnerex.light.frost for frost.yml) is
            // enough. A failure moves on to the next type instead of ending the search.
            if (!player.hasPermission("talnerex.light.*") && !player.hasPermission("talnerex.light." + config.getId())) {
                permFailures.add("§cYou do not have permission to light the " + config.getDisplayName() + " portal.");
                continue;
            }

            // Candidates are the block beyond the clicked face and, for a horizontal type clicked
            // on its top or bottom, the clicked block's four side neighbours.
            List<Block> starts = new ArrayList<>();
            if (isFrameClick) {
                starts.add(clickedBlock.getRelative(event.getBlockFace()));
                if (config.isHorizontal() && (event.getBlockFace() == BlockFace.UP || event.getBlockFace() == BlockFace.DOWN)) {
                    starts.add(clickedBlock.getRelative(BlockFace.NORTH));
                    starts.add(clickedBlock.getRelative(BlockFace.SOUTH));
                    starts.add(clickedBlock.getRelative(BlockFace.EAST));
                    starts.add(clickedBlock.getRelative(BlockFace.WEST));
                }
            }
            if (isFloorClick) {
                starts.add(clickedBlock.getRelative(event.getBlockFace()));
            }

            for (Block start : starts) {
                // Solid blocks and blocks already inside a portal are never passed to the manager,
                // so a lit interior cannot start a second portal.
                if (!start.getType().isSolid() && plugin.getPortalManager().getPortalAtInsideBlock(start.getLocation()) == null) {
                    List<String> failures = new ArrayList<>();
                    // The manager returns null on failure and appends its reasons, which are kept
                    // only while no attempt succeeds.
                    ActivePortal portal = plugin.getPortalManager().tryCreatePortal(clickedBlock, start, config, event.getPlayer(), failures);
                    if (portal != null) {
                        event.setCancelled(true);
                        event.setUseInteractedBlock(Event.Result.DENY);
                        event.setUseItemInHand(Event.Result.DENY);

                        // One tick later, every interior block is set to the inside material
                        // without physics, and each block is resent to the player so the client
                        // matches the server after the denied interaction.
                        Bukkit.getScheduler().runTaskLater(plugin, () -> {
                            for (int x = portal.getInsideMin().getBlockX(); x <= portal.getInsideMax().getBlockX(); x++) {
                                for (int y = portal.getInsideMin().getBlockY(); y <= portal.getInsideMax().getBlockY(); y++) {
                                    for (int z = portal.getInsideMin().getBlockZ(); z <= portal.getInsideMax().getBlockZ(); z++) {
                                        Block b = portal.getWorld().getBlockAt(x, y, z);
                                        if (b.getType() != portal.getConfig().getInsideMaterial()) {
                                            b.setType(portal.getConfig().getInsideMaterial(), false);
                                        }
                                        event.getPlayer().sendBlockChange(b.getLocation(), b.getBlockData());
                                    }
                                }
                            }
                        }, 1L);

                        if (event.getPlayer().getGameMode() != GameMode.CREATIVE) {
                            Bukkit.getScheduler().runTask(plugin, () -> {
                                // A filled bucket is replaced with an empty one in the hand used.
                                // Otherwise an item takes one point of damage; for example, an
                                // item with a maximum durability of 64 at damage 63 reaches 64 and
                                // one item is removed. Items whose meta is not Damageable lose one
                                // from the stack.
                                if (item.getType().toString().contains("BUCKET") && item.getType() != Material.BUCKET) {
                                    event.getPlayer().getInventory().setItem(event.getHand(), new ItemStack(Material.BUCKET));
                                } else {
                                    if (item.getItemMeta() instanceof Damageable) {
                                        Damageable dmg = (Damageable) item.getItemMeta();
                                        dmg.setDamage(dmg.getDamage() + 1);
                                        item.setItemMeta(dmg);
                                        if (dmg.getDamage() >= item.getType().getMaxDurability()) {
                                            item.setAmount(item.getAmount() - 1);
                                        }
                                    } else {
                                        item.setAmount(item.getAmount() - 1);
                                    }
                                }
                            });
                        }
                        // The first success ends the handler, so no further candidates or types
                        // are tried and collected failures are dropped.
                        return;
                    }
                    masterFailures.addAll(failures);
                }
            }
        }

        for (String msg : permFailures) {
            event.getPlayer().sendMessage(msg);
        }
        for (String msg : masterFailures) {
            plugin.getPortalManager().debug(msg, event.getPlayer());
        }
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        // Only frame blocks trigger removal, and the break itself still goes ahead.
        ActivePortal portal = plugin.getPortalManager().getPortalAtFrameBlock(event.getBlock());
        if (portal != null) {
            plugin.getPortalManager().removePortal(portal);
        }
    }
}
