/*
 * Enables the portal plugin: it reads each .yml file in the portals data folder as a portal type,
 * indexed by id and by lighter material, then builds the persistent-data helper and portal
 * manager, loads the stored portals and sets up the creation and teleport listeners. The /reload
 * subcommand rebuilds both indexes and passes the new id map to the manager's relinkConfigs. The
 * debug subcommand toggles a per-player flag held by UUID, which isDebugEnabled reads. On disable
 * the manager is told to forceSave.
 */
package com.talnerex;

import com.talnerex.config.PortalConfig;
import com.talnerex.listener.PortalCreationListener;
import com.talnerex.listener.PortalTeleportListener;
import com.talnerex.manager.PersistentDataHelper;
import com.talnerex.manager.PortalManager;
import com.talnerex.util.VersionHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class TalneRexPlugin extends JavaPlugin {

    private Map<String, PortalConfig> portalConfigs;
    /**
     * Each lighter material maps to every portal type that uses it, in the order the files were
     * listed.
     */
    private Map<Material, List<PortalConfig>> configsByLighter;
    private final Set<UUID> debugPlayers = new HashSet<>();
    private PersistentDataHelper dataHelper;
    private PortalManager portalManager;

    @Override
    public void onEnable() {
        VersionHelper.init(this);
        loadPortalConfigs();

        dataHelper = new PersistentDataHelper(this);
        portalManager = new PortalManager(this);
        dataHelper.loadPortals();

        Bukkit.getPluginManager().registerEvents(new PortalCreationListener(this), this);
        new PortalTeleportListener(this);
        getLogger().info("[TalneRex] Enabled with " + portalConfigs.size() + " portal types and "
                + portalManager.getActivePortals().size() + " portals.");
    }

    @Override
    public void onDisable() {
        // portalManager is still null if onEnable stopped before creating it.
        if (portalManager != null) {
            portalManager.forceSave();
        }
    }

    // Each portals/*.yml file is a portal type; the default one is written when the folder is missing
    private void loadPortalConfigs() {
        File folder = new File(getDataFolder(), "portals");
        if (!folder.exists()) {
            saveResource("portals/default.yml", false);
        }
        // New maps are filled and assigned only at the end, so if a PortalConfig throws during a
        // reload the old types stay in place.
        Map<String, PortalConfig> configs = new HashMap<>();
        Map<Material, List<PortalConfig>> byLighter = new HashMap<>();
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".yml"));
        // listFiles gives null if the folder is not a directory or cannot be read, and then no
        // types load; a folder that exists but is empty also gives none.
        if (files != null) {
            for (File file : files) {
                PortalConfig config = new PortalConfig(file, getLogger());
                // A later file with the same id replaces the earlier one in this map, while both
                // stay in the lighter index.
                configs.put(config.getId(), config);
                byLighter.computeIfAbsent(config.getLighterMaterial(), k -> new ArrayList<>()).add(config);
            }
        }
        portalConfigs = configs;
        configsByLighter = byLighter;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length != 1) return false;
        if (args[0].equalsIgnoreCase("reload")) {
            loadPortalConfigs();
            // Relink runs after loadPortalConfigs because it is given the freshly replaced map.
            portalManager.relinkConfigs(portalConfigs);
            sender.sendMessage("§a[TalneRex] Reloaded " + portalConfigs.size() + " portal types.");
            return true;
        }
        if (args[0].equalsIgnoreCase("debug")) {
            if (!(sender instanceof Player)) {
                sender.sendMessage("§cOnly a player can toggle debug.");
                return true;
            }
            UUID id = ((Player) sender).getUniqueId();
            // Set.add is false when the UUID is already there, so a second call removes it: the
            // first call turns debug on, the next turns it off.
            boolean enabled = debugPlayers.add(id);
            if (!enabled) {
                debugPlayers.remove(id);
            }
            sender.sendMessage("§e[TalneRex] Debug is now " + (enabled ? "on" : "off") + ".");
            return true;
        }
        return false;
    }

    public Map<String, PortalConfig> getPortalConfigs() {
        return portalConfigs;
    }

    public List<PortalConfig> getConfigsForLighter(Material lighter) {
        return configsByLighter.getOrDefault(lighter, Collections.emptyList());
    }

    public PortalManager getPortalManager() {
        return portalManager;
    }

    public PersistentDataHelper getDataHelper() {
        return dataHelper;
    }

    public boolean isDebugEnabled(Player player) {
        return debugPlayers.contains(player.getUniqueId());
    }
}
