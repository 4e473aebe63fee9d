/*
 * Drives a Bukkit Server from console lines: load registers each plug-in, enable turns them all on
 * afterwards, and console turns each line into a world change, a fired event or a command
 * dispatch, then prints a result line to the shared stream. Time moves only inside sleep and
 * main's loop, and both run every 50 ms TickScheduler tick that has come due, so scheduled plug-in
 * tasks run on the calling thread between lines. main feeds standard input through a queue filled
 * by a daemon reader thread, which adds "stop" when input ends.
 */
package me.project.standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDamageEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Stand-in written for this project: the host program of the stand-in Minecraft server. It loads
 * the plug-in jars named on its command line, enables them, then runs console lines from standard
 * input between ticks of 50 ms until "stop" or the end of input.
 */
public class StandInServer {

    private static final long TICK_MS = 50;

    private final PrintStream out;
    private final TickScheduler scheduler = new TickScheduler();
    private final Server server;
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private long nextTick = System.currentTimeMillis() + TICK_MS;

    /** The console holds every permission. */
    private final CommandSender console = new CommandSender() {
        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public void sendMessage(String message) {
            out.println(message);
        }
    };

    /** A server whose plugins folder is in the given folder, printing to out. */
    public StandInServer(File folder, PrintStream out) {
        this.out = out;
        this.server = new Server(new File(folder, "plugins"), out, scheduler);
        Bukkit.setServer(server);
    }

    /** Loads a plug-in jar, or a folder of classes holding a plugin.yml. */
    public void load(File file) throws Exception {
        plugins.add(server.getPluginManager().loadPlugin(file));
    }

    /** Enables every loaded plug-in, once all are loaded. */
    public void enable() {
        plugins.forEach(plugin -> plugin.setEnabled(true));
    }

    public void stop() {
        plugins.forEach(plugin -> plugin.setEnabled(false));
    }

    /** Runs one console line; false for "stop". */
    public boolean console(String consoleLine) throws Exception {
        String line = consoleLine.stripLeading();
        String[] words = line.trim().split(" +");
        if (line.isBlank() || line.startsWith("#")) {
            return true;
        }
        switch (words[0]) {
            case "stop":
                return false;
            case "sleep":
                sleep(Long.parseLong(words[1]));
                break;
            case "tab":
                dispatch(console, line.substring(4), true);
                break;
            case "as":
                dispatch(player(words[1]), line.trim().split(" +", 3)[2], false);
                break;
            case "join":
                server.join(words[1]);
                out.println(words[1] + " joined the world at 0.5 64 0.5");
                break;
            case "tp":
                Location from = player(words[1]).getLocation();
                player(words[1]).teleport(new Location(from.getWorld(), number(words[2]), number(words[3]), number(words[4]),
                    words.length > 6 ? (float) number(words[5]) : from.getYaw(), words.length > 6 ? (float) number(words[6]) : from.getPitch()));
                out.println(words[1] + " is at " + String.join(" ", Arrays.copyOfRange(words, 2, words.length)));
                break;
            case "portal":
                Location at = player(words[1]).getLocation();
                at.setWorld(server.getPortalTarget(at.getWorld()));
                player(words[1]).teleport(at);
                out.println(words[1] + " went through a portal into the " + (at.getWorld() == server.getWorld() ? "main world" : "nether"));
                break;
            case "setblock":
                server.getWorld().setType(integer(words[1]), integer(words[2]), integer(words[3]), Material.valueOf(words[4]));
                out.println("Set " + words[1] + " " + words[2] + " " + words[3] + " to " + words[4]);
                break;
            case "give":
                ItemStack item = new ItemStack(Material.valueOf(words[2]));
                if (words.length > 3) {
                    item.addEnchantment(Enchantment.EFFICIENCY, integer(words[3]));
                }
                player(words[1]).getInventory().setItemInMainHand(item);
                out.println(words[1] + " holds " + String.join(" ", Arrays.copyOfRange(words, 2, words.length)));
                break;
            case "effect":
                player(words[1]).addPotionEffect(new PotionEffect((PotionEffectType) PotionEffectType.class.getField(words[2]).get(null), integer(words[3])));
                out.println(words[1] + " has " + words[2] + " " + words[3]);
                break;
            case "gamemode":
                player(words[2]).setGameMode(GameMode.valueOf(words[1].toUpperCase()));
                out.println(words[2] + " is in " + words[1]);
                break;
            case "perm":
                player(words[1]).addPermission(words[2]);
                out.println(words[1] + " has " + words[2]);
                break;
            case "sneak":
                server.getPluginManager().callEvent(new PlayerToggleSneakEvent(player(words[1]), Boolean.parseBoolean(words[2])));
                out.println(words[1] + (Boolean.parseBoolean(words[2]) ? " sneaks" : " stands"));
                break;
            case "damage":
                server.getPluginManager().callEvent(new BlockDamageEvent(player(words[1]), block(words)));
                out.println(words[1] + " starts digging " + block(words).getType());
                break;
            case "break":
                Block block = block(words);
                Material type = block.getType();
                BlockBreakEvent event = new BlockBreakEvent(block, player(words[1]));
                server.getPluginManager().callEvent(event);
                if (!event.isCancelled()) {
                    block.getWorld().setType(integer(words[2]), integer(words[3]), integer(words[4]), Material.AIR);
                }
                out.println(words[1] + (event.isCancelled() ? " was stopped from breaking " : " broke ") + type
                    + " at " + words[2] + " " + words[3] + " " + words[4]);
                break;
            default:
                dispatch(console, line.trim(), false);
        }
        return true;
    }

    /** The online player of this name. */
    private Player player(String name) {
        return server.getOnlinePlayers().stream().filter(p -> p.getName().equals(name)).findFirst()
            .orElseThrow(() -> new IllegalArgumentException("No player " + name + " is online"));
    }

    /** The block in the player's world at the coordinates that follow the player's name. */
    private Block block(String[] words) {
        return player(words[1]).getWorld().getBlockAt(integer(words[2]), integer(words[3]), integer(words[4]));
    }

    private static double number(String word) {
        return Double.parseDouble(word);
    }

    private static int integer(String word) {
        return Integer.parseInt(word);
    }

    /** Runs, or with tab completes, the plug-in command that a line names. */
    private void dispatch(CommandSender sender, String commandLine, boolean tab) {
        String[] words = commandLine.split(" ", -1);
        Command command = server.getPluginManager().getCommand(words[0]);
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        if (command == null) {
            sender.sendMessage("Unknown command: " + words[0]);
        } else if (tab) {
            out.println(command.tabComplete(sender, words[0], args));
        } else {
            command.execute(sender, words[0], args);
        }
    }

    /** Lets time pass while the scheduler goes on ticking. */
    private void sleep(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        for (long now = System.currentTimeMillis(); now < end; now = System.currentTimeMillis()) {
            runDueTicks();
            Thread.sleep(Math.min(nextTick, end) - now);
        }
        runDueTicks();
    }

    private void runDueTicks() {
        while (System.currentTimeMillis() >= nextTick) {
            scheduler.tick();
            nextTick += TICK_MS;
        }
    }

    public static void main(String[] args) throws Exception {
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        StandInServer host = new StandInServer(new File("").getAbsoluteFile(), out);
        for (String jar : args) {
            host.load(new File(jar));
        }
        host.enable();
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.add(line);
                }
            } catch (Exception e) {
                out.println("Console closed: " + e);
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        for (boolean running = true; running; ) {
            String line = lines.poll(Math.max(0, host.nextTick - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
            host.runDueTicks();
            try {
                running = line == null || host.console(line);
            } catch (Exception e) {
                out.println("Error: " + e);
            }
        }
        host.stop();
        System.exit(0);
    }
}
