package org.bukkit;

import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Stand-in written for this project: the server that plug-ins see, with two worlds, the main one
 * and the nether that a portal leads to, their players, the plug-ins and the scheduler. Everything
 * it prints goes to one stream.
 */
public class Server {

    /** The Minecraft version played: 1.21, or the one that the system property standin.version names. */
    public static final String MINECRAFT_VERSION = System.getProperty("standin.version", "1.21");

    private final File pluginsFolder;
    private final PrintStream out;
    private final BukkitScheduler scheduler;
    private final PluginManager pluginManager = new PluginManager(this);
    private final World world = new World();
    private final World nether = new World();
    private final Thread primaryThread = Thread.currentThread();
    private final Map<UUID, Player> everJoined = new ConcurrentHashMap<>();

    public Server(File pluginsFolder, PrintStream out, BukkitScheduler scheduler) {
        this.pluginsFolder = pluginsFolder;
        this.out = out;
        this.scheduler = scheduler;
    }

    public File getPluginsFolder() {
        return pluginsFolder;
    }

    public PrintStream getOut() {
        return out;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public World getWorld() {
        return world;
    }

    /** The world that a portal in this one leads to: the main world and the nether lead to each other. */
    public World getPortalTarget(World from) {
        return from == world ? nether : world;
    }

    /** Whether the calling thread is the one that runs the console and the ticks; only it may kick. */
    public boolean isPrimaryThread() {
        return Thread.currentThread() == primaryThread;
    }

    /**
     * Whether a name asked for is one of a type's two names: a 1.20 server knows only the older
     * one, a 1.21 server also the newer one.
     */
    public static boolean isNameOf(String asked, String name, String olderName) {
        return asked.equals(olderName) || asked.equals(name) && !MINECRAFT_VERSION.equals("1.20");
    }

    /** A survival player joins the world at 0.5 64 0.5, looking along +z. */
    public Player join(String name) {
        Player player = new Player(name, new Location(world, 0.5, 64, 0.5), out);
        everJoined.put(player.getUniqueId(), player);
        world.getPlayers().add(player);
        return player;
    }

    public Collection<Player> getOnlinePlayers() {
        List<Player> players = new ArrayList<>(world.getPlayers());
        players.addAll(nether.getPlayers());
        return players;
    }

    /** The online player with this id, or null. */
    public Player getPlayer(UUID id) {
        return getOnlinePlayers().stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    /** Any player who has joined since the start, online or not. */
    public Player getOfflinePlayer(UUID id) {
        // Null for an id that never joined, unlike Bukkit, which returns an offline player for any
        // id.
        return everJoined.get(id);
    }
}
