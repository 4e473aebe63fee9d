package org.bukkit;

import java.io.File;
import java.io.PrintStream;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Stand-in written for this project: the server that plug-ins see, with one world named world,
 * its players, the plug-ins and the scheduler. Everything it prints goes to one stream.
 */
public class Server {

    private final File pluginsFolder;
    private final PrintStream out;
    private final BukkitScheduler scheduler;
    private final PluginManager pluginManager = new PluginManager(this);
    private final World world = new World();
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

    /** A survival player joins the world at 0.5 64 0.5, looking along +z. */
    public Player join(String name) {
        Player player = new Player(name, new Location(world, 0.5, 64, 0.5), out);
        everJoined.put(player.getUniqueId(), player);
        world.getPlayers().add(player);
        return player;
    }

    public Collection<Player> getOnlinePlayers() {
        return world.getPlayers();
    }

    /** The online player with this id, or null. */
    public Player getPlayer(UUID id) {
        return world.getPlayers().stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    /** Any player who has joined since the start, online or not. */
    public Player getOfflinePlayer(UUID id) {
        return everJoined.get(id);
    }
}
