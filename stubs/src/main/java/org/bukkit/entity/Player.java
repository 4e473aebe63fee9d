package org.bukkit.entity;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/** Stand-in written for this project: a player, whose messages and kick are printed. */
public class Player implements CommandSender {

    private final UUID uniqueId;
    private final String name;
    private final PrintStream out;
    private Location location;
    private GameMode gameMode = GameMode.SURVIVAL;
    private final Set<String> permissions = new HashSet<>();
    private final PlayerInventory inventory = new PlayerInventory();
    private final Map<PotionEffectType, PotionEffect> potionEffects = new HashMap<>();

    public Player(String name, Location location, PrintStream out) {
        // The id comes from the name alone, so two players of one name share it.
        this.uniqueId = UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
        this.name = name;
        this.location = location;
        this.out = out;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean hasPermission(String permission) {
        // Only added permissions count here; on a server, op status and permission defaults count
        // too.
        return permissions.contains(permission);
    }

    public void addPermission(String permission) {
        permissions.add(permission);
    }

    @Override
    public void sendMessage(String message) {
        out.println("[to " + name + "] " + message);
    }

    /** Prints the kick and takes the player out of the world, and so offline; throws off the primary thread. */
    public void kickPlayer(String reason) {
        if (!Bukkit.getServer().isPrimaryThread()) {
            throw new IllegalStateException("Asynchronous player kick!");
        }
        out.println(name + " was kicked: " + reason);
        getWorld().getPlayers().remove(this);
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameMode gameMode) {
        this.gameMode = gameMode;
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    public Collection<PotionEffect> getActivePotionEffects() {
        return potionEffects.values();
    }

    /** Replaces any effect of the same type. */
    public void addPotionEffect(PotionEffect effect) {
        potionEffects.put(effect.getType(), effect);
    }

    public World getWorld() {
        return location.getWorld();
    }

    /** A copy of where the feet are. */
    public Location getLocation() {
        return location.clone();
    }

    /** A copy of where the eyes are, 1.62 above the feet. */
    public Location getEyeLocation() {
        return location.clone().add(0, 1.62, 0);
    }

    /** Moves the player, into the other world's players where the world changes. */
    public void teleport(Location location) {
        getWorld().getPlayers().remove(this);
        location.getWorld().getPlayers().add(this);
        this.location = location;
    }
}
