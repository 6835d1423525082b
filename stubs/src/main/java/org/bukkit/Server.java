// Stand-in for the Minecraft server, written from TalneRex's callers: not a real server.
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/**
 * A server in a folder: its worlds, online players, scheduler and plugin manager. It loads a plugin
 * the way a server does, from the plugin.yml that the plugin's class loader holds, and runs the
 * commands that plugin.yml declares.
 */
public class Server {
    private final File folder;
    private final List<World> worlds = new ArrayList<>();
    private final List<Player> onlinePlayers = new ArrayList<>();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, Map<?, ?>> commands = new HashMap<>();
    private final Map<String, JavaPlugin> commandOwners = new HashMap<>();

    /** A server with those worlds, the first one the main world. Bukkit's static calls reach it from now on. */
    public Server(File folder, String... worldNames) {
        this.folder = folder;
        for (String name : worldNames) worlds.add(new World(name));
        Bukkit.setServer(this);
    }

    /** Creates the main class that plugin.yml names, gives it plugins/&lt;name&gt;/ and a logger, and enables it. */
    public JavaPlugin enablePlugin(ClassLoader loader) throws IOException, ReflectiveOperationException {
        Map<?, ?> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IOException("The plugin has no plugin.yml");
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main"), true, loader)
                .getDeclaredConstructor().newInstance();
        plugin.init(new File(folder, "plugins/" + name), printingLogger());
        Map<?, ?> declared = (Map<?, ?>) description.get("commands");
        if (declared != null) {
            declared.forEach((command, info) -> {
                commands.put((String) command, info instanceof Map ? (Map<?, ?>) info : Map.of());
                commandOwners.put((String) command, plugin);
            });
        }
        plugin.onEnable();
        plugins.add(plugin);
        return plugin;
    }

    private static Logger printingLogger() {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                System.out.println("[" + record.getLevel() + "] " + record.getMessage());
                if (record.getThrown() != null) record.getThrown().printStackTrace(System.out);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }

    public void disablePlugins() {
        for (JavaPlugin plugin : plugins) plugin.onDisable();
        plugins.clear();
    }

    /** Runs a command that a plugin declares, as the sender; without its permission, or when it returns false, the sender is told. */
    public void dispatchCommand(CommandSender sender, String label, String[] args) {
        Map<?, ?> info = commands.get(label);
        if (info == null) {
            sender.sendMessage("Unknown command: " + label);
        } else if (info.get("permission") != null && !sender.hasPermission(info.get("permission").toString())) {
            sender.sendMessage("§cYou do not have permission to use /" + label + ".");
        } else if (!commandOwners.get(label).onCommand(sender, new Command(label), label, args)) {
            sender.sendMessage(String.valueOf(info.get("usage")).replace("<command>", label));
        }
    }

    public Player join(String name, Location location) {
        Player player = new Player(name, location);
        onlinePlayers.add(player);
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void quit(Player player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        onlinePlayers.remove(player);
        player.getLocation().getWorld().getEntities().remove(player);
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) scheduler.tick();
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public List<Player> getOnlinePlayers() {
        return onlinePlayers;
    }

    public List<World> getWorlds() {
        return worlds;
    }

    public World getWorld(String name) {
        for (World world : worlds) {
            if (world.getName().equals(name)) return world;
        }
        return null;
    }

    /** The first entity in any world that matches, or null. */
    public Entity findEntity(Predicate<Entity> matches) {
        for (World world : worlds) {
            for (Entity entity : world.getEntities()) {
                if (matches.test(entity)) return entity;
            }
        }
        return null;
    }
}
