/*
 * Reads one portal type's settings from a YAML file into final fields. A missing key takes a
 * built-in default, and an unmatched material or a bad colour takes a fallback and logs a warning.
 * All loading happens in the constructor; afterwards the object only answers getters. Some
 * defaults depend on values read earlier (floor material on frame material, teleport message on
 * display name, return-message flag on the message flag), so the order of assignments in the
 * constructor matters.
 */
package com.talnerex.config;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.configuration.file.YamlConfiguration;

public class PortalConfig {
    private final String id;
    private final String displayName;
    private final Material frameMaterial;
    private final Material insideMaterial;
    private final Material lighterMaterial;
    private final Material floorMaterial;
    private final int particleR;
    private final int particleG;
    private final int particleB;
    /**
     * Built once from the final colour at size 1.0, so it always matches particleR, particleG and
     * particleB.
     */
    private final Particle.DustOptions dustOptions;
    private final int minWidth;
    private final int minHeight;
    private final int maxWidth;
    private final int maxHeight;
    private final boolean horizontal;
    private final boolean enabled;
    private final boolean enableParticles;
    private final int teleportDelay;
    private final String targetWorld;
    private final int linkDistance;
    private final String teleportMessage;
    private final boolean enableTeleportMessage;
    private final String returnTeleportMessage;
    private final boolean enableReturnTeleportMessage;
    private final String permission;
    private final boolean exitPortalEnable;
    private final int exitPortalFixedWidth;
    private final int exitPortalFixedHeight;

    public PortalConfig(File file, Logger logger) {
        // Every ".yml" occurrence is removed from the file name, so "frost.yml" gives the id
        // "frost". The id is set first because parseMaterial and the colour warning put it in
        // their messages.
        this.id = file.getName().replace(".yml", "");
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        this.enabled = config.getBoolean("Enable", true);
        this.displayName = config.getString("DisplayName", id);

        // The name is upper-cased before matching, and an unmatched name falls back to GLOWSTONE.
        String frameMatStr = config.getString("Portal.Frame.Material", "GLOWSTONE").toUpperCase();
        this.frameMaterial = parseMaterial(frameMatStr, Material.GLOWSTONE, logger);

        String insideMatStr = config.getString("Portal.InsideMaterial", "WATER").toUpperCase();
        this.insideMaterial = parseMaterial(insideMatStr, Material.WATER, logger);

        String lighterMatStr = config.getString("Portal.LighterMaterial", "WATER_BUCKET").toUpperCase();
        this.lighterMaterial = parseMaterial(lighterMatStr, Material.WATER_BUCKET, logger);

        // A missing floor key reuses the frame's raw name, and an unmatched floor name falls back
        // to the already parsed frame material. With a frame of "FOO" and no floor key, both fail
        // to match and both become GLOWSTONE, logging two warnings.
        String floorMatStr = config.getString("Portal.FloorMaterial", frameMatStr).toUpperCase();
        this.floorMaterial = parseMaterial(floorMatStr, this.frameMaterial, logger);

        String colorStr = config.getString("Portal.ParticlesColor", "72;175;254");
        String[] rgb = colorStr.split(";");
        int r = 72, g = 175, b = 254;
        // Only a value with exactly three semicolon-separated parts is parsed. "72,175,254" splits
        // into one part and keeps the default colour without any warning.
        if (rgb.length == 3) {
            try {
                r = Integer.parseInt(rgb[0]);
                g = Integer.parseInt(rgb[1]);
                b = Integer.parseInt(rgb[2]);
                // Called only to check the range. A non-number makes parseInt throw
                // NumberFormatException, and a channel such as 300 in "300;0;0" makes fromRGB
                // throw; both are IllegalArgumentException and are caught below.
                Color.fromRGB(r, g, b);
            } catch (IllegalArgumentException e) {
                logger.warning("Could not read particle colour: " + colorStr + " for portal " + this.id + ". Using default: 72;175;254");
                // All three channels are reset so that channels parsed before the failing part are
                // not mixed with defaults.
                r = 72;
                g = 175;
                b = 254;
            }
        }
        this.particleR = r;
        this.particleG = g;
        this.particleB = b;
        this.dustOptions = new Particle.DustOptions(Color.fromRGB(r, g, b), 1.0f);

        // Size bounds are taken as written; this constructor does not compare minimums with
        // maximums.
        this.minWidth = config.getInt("Portal.MinimumWidth", 2);
        this.minHeight = config.getInt("Portal.MinimumHeight", 3);
        this.maxWidth = config.getInt("Portal.MaximumWidth", 14);
        this.maxHeight = config.getInt("Portal.MaximumHeight", 15);
        this.horizontal = config.getBoolean("Portal.Horizontal", false);
        this.enableParticles = config.getBoolean("Portal.EnableParticles", true);
        this.teleportDelay = config.getInt("Options.TeleportDelay", 4);
        this.linkDistance = config.getInt("Options.LinkDistance", 100);
        // The default text embeds displayName, which must already be assigned.
        this.teleportMessage = config.getString("Options.TeleportMessage", "Teleported to " + this.displayName + "!");
        this.enableTeleportMessage = config.getBoolean("Options.EnableTeleportMessage", true);
        this.returnTeleportMessage = config.getString("Options.ReturnTeleportMessage", "Teleported to Overworld!");
        // An absent return flag follows the outgoing flag, so turning off only
        // EnableTeleportMessage silences both messages.
        this.enableReturnTeleportMessage = config.getBoolean("Options.EnableReturnTeleportMessage", this.enableTeleportMessage);
        this.permission = config.getString("Options.Permission", "");
        
        this.exitPortalEnable = config.getBoolean("Options.ExitPortal.Enable", false);
        this.exitPortalFixedWidth = config.getInt("Options.ExitPortal.FixedWidth", 4);
        this.exitPortalFixedHeight = config.getInt("Options.ExitPortal.FixedHeight", 5);

        this.targetWorld = config.getString("World.Name", "world_nether");
    }

    /**
     * Returns def and logs a warning when Material.matchMaterial finds no match for name.
     */
    private Material parseMaterial(String name, Material def, Logger logger) {
        Material mat = Material.matchMaterial(name);
        if (mat == null) {
            logger.warning("Could not match material: " + name + " for portal " + this.id + ". Using default: " + def.name());
            return def;
        }
        return mat;
    }

    public String getId() { return id; }
    public String getDisplayName() { return displayName; }
    public Material getFrameMaterial() { return frameMaterial; }
    public Material getInsideMaterial() { return insideMaterial; }
    public Material getLighterMaterial() { return lighterMaterial; }
    public Material getFloorMaterial() { return floorMaterial; }
    public int getParticleR() { return particleR; }
    public int getParticleG() { return particleG; }
    public int getParticleB() { return particleB; }
    public Particle.DustOptions getDustOptions() { return dustOptions; }
    public int getMinWidth() { return minWidth; }
    public int getMinHeight() { return minHeight; }
    public int getMaxWidth() { return maxWidth; }
    public int getMaxHeight() { return maxHeight; }
    public boolean isHorizontal() { return horizontal; }
    public boolean isEnabled() { return enabled; }
    public boolean isEnableParticles() { return enableParticles; }
    public int getTeleportDelay() { return teleportDelay; }
    public String getTargetWorld() { return targetWorld; }
    public int getLinkDistance() { return linkDistance; }
    public String getTeleportMessage() { return teleportMessage; }
    public boolean isEnableTeleportMessage() { return enableTeleportMessage; }
    public String getReturnTeleportMessage() { return returnTeleportMessage; }
    public boolean isEnableReturnTeleportMessage() { return enableReturnTeleportMessage; }
    public boolean isExitPortalEnable() { return exitPortalEnable; }
    public int getExitPortalFixedWidth() { return exitPortalFixedWidth; }
    public int getExitPortalFixedHeight() { return exitPortalFixedHeight; }
    public String getPermission() { return permission; }
}
