// Stand-in for the Minecraft server's console, written from TalneRex's callers: not a real server.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/**
 * The server program: it loads the plugin jar given as its argument into a server in the folder
 * server/, with the worlds world and world_nether, runs 20 ticks a second and takes one command a
 * line from standard input until stop or the end of input.
 */
public final class ServerConsole {
    private static final long TICK_NANOS = 50_000_000L;

    private final Server server;
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            System.out.println("[Console] " + message);
        }

        @Override
        public boolean hasPermission(String node) {
            return true;
        }
    };

    private ServerConsole(Server server) {
        this.server = server;
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.out.println("Usage: java -jar <stand-in server jar> <plugin jar>");
            System.exit(2);
        }
        Server server = new Server(new File("server"), "world", "world_nether");
        server.enablePlugin(new URLClassLoader(new URL[]{new File(args[0]).toURI().toURL()}, ServerConsole.class.getClassLoader()));
        new ServerConsole(server).run();
        server.disablePlugins();
        System.exit(0);
    }

    /** Ticks in real time; between ticks, runs the lines read so far, holding them back while a wait lasts. */
    private void run() throws InterruptedException {
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) lines.add(line);
            } catch (IOException e) {
                System.out.println("Cannot read the console: " + e);
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        long tick = 0;
        long waitUntil = 0;
        long next = System.nanoTime();
        while (true) {
            for (String line; tick >= waitUntil && (line = lines.poll()) != null; ) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                if (line.equals("stop")) return;
                waitUntil = tick + execute(line.split("\\s+"));
            }
            next += TICK_NANOS;
            long sleep = next - System.nanoTime();
            if (sleep > 0) Thread.sleep(sleep / 1_000_000, (int) (sleep % 1_000_000));
            server.tick(1);
            tick++;
        }
    }

    /** Runs one command and returns how many ticks to wait before the next. */
    private long execute(String[] a) {
        try {
            switch (a[0]) {
                case "setblock" -> block(world(a[1]), a, 2).setType(Material.valueOf(a[5]));
                case "fill" -> fill(world(a[1]), a);
                case "join" -> server.join(a[1], location(a, 2));
                case "quit" -> server.quit(player(a[1]));
                case "perm" -> player(a[1]).addPermission(a[2]);
                case "gamemode" -> player(a[1]).setGameMode(GameMode.valueOf(a[2]));
                case "give" -> player(a[1]).getInventory().setItemInMainHand(
                        new ItemStack(Material.valueOf(a[2]), a.length > 3 ? Integer.parseInt(a[3]) : 1));
                case "use" -> {
                    Player player = player(a[1]);
                    server.getPluginManager().callEvent(new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK,
                            player.getInventory().getItemInMainHand(), block(player.getLocation().getWorld(), a, 2),
                            BlockFace.valueOf(a[5]), EquipmentSlot.HAND));
                }
                case "break" -> {
                    Block block = block(player(a[1]).getLocation().getWorld(), a, 2);
                    BlockBreakEvent event = new BlockBreakEvent(block);
                    server.getPluginManager().callEvent(event);
                    if (!event.isCancelled()) block.setType(Material.AIR);
                }
                // Every mob is a plain LivingEntity here: the type is only a word.
                case "summon" -> new LivingEntity(a[2], location(a, 3));
                case "ride" -> entity(a[2]).addPassenger(entity(a[1]));
                case "leash" -> ((LivingEntity) entity(a[1])).setLeashHolder(entity(a[2]));
                case "tp" -> entity(a[1]).teleport(location(a, 2));
                case "wait" -> {
                    return Long.parseLong(a[1]);
                }
                case "run" -> server.dispatchCommand(a[1].equals("console") ? console : player(a[1]), a[2], Arrays.copyOfRange(a, 3, a.length));
                case "block" -> System.out.println(block(world(a[1]), a, 2).getType());
                case "where" -> {
                    Location at = entity(a[1]).getLocation();
                    System.out.println(a[1] + " is in " + at.getWorld().getName() + " at " + at.getBlockX() + " " + at.getBlockY() + " " + at.getBlockZ());
                }
                case "hand" -> {
                    ItemStack item = player(a[1]).getInventory().getItemInMainHand();
                    System.out.println(a[1] + " holds " + (item == null ? "nothing" : item.getType() + " x" + item.getAmount()));
                }
                default -> System.out.println("Unknown command: " + a[0]);
            }
        } catch (RuntimeException e) {
            System.out.println("Cannot run '" + String.join(" ", a) + "': " + e);
        }
        return 0;
    }

    private void fill(World world, String[] a) {
        int x1 = Integer.parseInt(a[2]), y1 = Integer.parseInt(a[3]), z1 = Integer.parseInt(a[4]);
        int x2 = Integer.parseInt(a[5]), y2 = Integer.parseInt(a[6]), z2 = Integer.parseInt(a[7]);
        Material type = Material.valueOf(a[8]);
        for (int x = Math.min(x1, x2); x <= Math.max(x1, x2); x++) {
            for (int y = Math.min(y1, y2); y <= Math.max(y1, y2); y++) {
                for (int z = Math.min(z1, z2); z <= Math.max(z1, z2); z++) world.getBlockAt(x, y, z).setType(type);
            }
        }
    }

    private World world(String name) {
        World world = server.getWorld(name);
        if (world == null) throw new IllegalArgumentException("no world " + name);
        return world;
    }

    private Block block(World world, String[] a, int from) {
        return world.getBlockAt(Integer.parseInt(a[from]), Integer.parseInt(a[from + 1]), Integer.parseInt(a[from + 2]));
    }

    private Location location(String[] a, int from) {
        return new Location(world(a[from]), Double.parseDouble(a[from + 1]), Double.parseDouble(a[from + 2]), Double.parseDouble(a[from + 3]));
    }

    private Entity entity(String name) {
        Entity entity = server.findEntity(e -> e.getName().equals(name));
        if (entity == null) throw new IllegalArgumentException("no player or mob named " + name);
        return entity;
    }

    private Player player(String name) {
        if (!(entity(name) instanceof Player player)) throw new IllegalArgumentException(name + " is not a player");
        return player;
    }
}
