/*
 * Loads and saves portals in data.yml in the plugin's data folder, one section per portal UUID.
 * Each section holds the type id, an optional linked portal, four block corners, the axis and a
 * broken flag. Loading rebuilds each entry as an ActivePortal and hands it to the portal manager.
 * Saving rewrites the whole file from the given portals plus every entry that failed to load, so
 * portals whose world or type is missing are written back unchanged.
 */
package com.talnerex.manager;

import com.talnerex.TalneRexPlugin;
import com.talnerex.config.PortalConfig;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public class PersistentDataHelper {
    private final TalneRexPlugin plugin;
    private final File dataFile;
    // Stored portals that were not loaded (world not loaded, type missing): saved again as they were
    private final Map<String, Object> skippedPortals = new LinkedHashMap<>();

    public PersistentDataHelper(TalneRexPlugin plugin) {
        this.plugin = plugin;
        this.dataFile = new File(plugin.getDataFolder(), "data.yml");
    }

    public void loadPortals() {
        if (!dataFile.exists()) return;

        YamlConfiguration data = YamlConfiguration.loadConfiguration(dataFile);
        ConfigurationSection portalsSection = data.getConfigurationSection("portals");
        if (portalsSection == null) return;

        for (String idString : portalsSection.getKeys(false)) {
            // The raw entry is recorded before parsing and removed only after loadActivePortal, so
            // any continue or exception leaves it for savePortals.
            skippedPortals.put(idString, portalsSection.get(idString));
            try {
                UUID id = UUID.fromString(idString);
                String configId = portalsSection.getString(idString + ".configId");
                PortalConfig config = plugin.getPortalConfigs().get(configId);
                // An unknown type id, such as one from a removed frost.yml, skips the portal
                // without a warning but keeps its entry.
                if (config == null) continue;

                Location insideMin = parseLocation(portalsSection.getString(idString + ".insideMin"));
                Location insideMax = parseLocation(portalsSection.getString(idString + ".insideMax"));
                Location frameMin = parseLocation(portalsSection.getString(idString + ".frameMin"));
                Location frameMax = parseLocation(portalsSection.getString(idString + ".frameMax"));

                // A null corner comes from a missing or malformed value or an unloaded world. The
                // portal's world is then taken from insideMin alone.
                if (insideMin == null || insideMax == null || frameMin == null || frameMax == null) continue;

                World world = insideMin.getWorld();
                UUID linkedPortal = null;
                if (portalsSection.contains(idString + ".linkedPortal")) {
                    // A malformed UUID throws here; the catch below logs the ID and keeps the raw
                    // entry.
                    linkedPortal = UUID.fromString(portalsSection.getString(idString + ".linkedPortal"));
                }
                String axis = portalsSection.getString(idString + ".axis", "X");
                boolean isBroken = portalsSection.getBoolean(idString + ".isBroken", false);

                ActivePortal portal = new ActivePortal(id, config, insideMin, insideMax, frameMin, frameMax, world, axis, linkedPortal, isBroken);
                plugin.getPortalManager().loadActivePortal(portal);
                skippedPortals.remove(idString);
            } catch (Exception e) {
                plugin.getLogger().warning("Failed to load portal data for ID " + idString);
            }
        }
    }

    public void savePortals(List<ActivePortal> activePortals) {
        // A fresh document means a portal that is in neither activePortals nor skippedPortals
        // disappears from the file.
        YamlConfiguration data = new YamlConfiguration();
        ConfigurationSection portalsSection = data.createSection("portals");
        for (Map.Entry<String, Object> skipped : skippedPortals.entrySet()) {
            portalsSection.set(skipped.getKey(), skipped.getValue());
        }

        for (ActivePortal portal : activePortals) {
            String path = portal.getId().toString() + ".";
            portalsSection.set(path + "configId", portal.getConfig().getId());
            // Written only when present, which matches the contains check in loadPortals.
            if (portal.getLinkedPortal() != null) {
                portalsSection.set(path + "linkedPortal", portal.getLinkedPortal().toString());
            }
            portalsSection.set(path + "insideMin", formatLocation(portal.getInsideMin()));
            portalsSection.set(path + "insideMax", formatLocation(portal.getInsideMax()));
            portalsSection.set(path + "frameMin", formatLocation(portal.getFrameMin()));
            portalsSection.set(path + "frameMax", formatLocation(portal.getFrameMax()));
            portalsSection.set(path + "axis", portal.getAxis());
            portalsSection.set(path + "isBroken", portal.isBroken());
        }

        try {
            data.save(dataFile);
        } catch (IOException e) {
            plugin.getLogger().severe("Could not save portals data!");
            e.printStackTrace();
        }
    }

    private Location parseLocation(String s) {
        if (s == null || s.isEmpty()) return null;
        String[] parts = s.split(",");
        // Expects world,x,y,z. Any other part count returns null, and a non-integer coordinate
        // throws NumberFormatException up to loadPortals.
        if (parts.length != 4) return null;
        World w = Bukkit.getWorld(parts[0]);
        if (w == null) {
            plugin.getLogger().warning("[TalneRex] World '" + parts[0] + "' is not loaded. Portal bounding box skipped. If this world loads later, the portal will not load.");
            return null;
        }
        return new Location(w, Integer.parseInt(parts[1]), Integer.parseInt(parts[2]), Integer.parseInt(parts[3]));
    }

    private String formatLocation(Location loc) {
        if (loc == null || loc.getWorld() == null) return "";
        // Coordinates are floored to blocks, so x = -0.5 is stored as -1. A null location or world
        // gives an empty string, which parseLocation reads back as null.
        return loc.getWorld().getName() + "," + loc.getBlockX() + "," + loc.getBlockY() + "," + loc.getBlockZ();
    }
}
