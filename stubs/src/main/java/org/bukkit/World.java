package org.bukkit;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;

/** Stand-in written for this project: a world of blocks, all AIR until set, and its players. */
public class World {

    private final Map<String, Material> blocks = new ConcurrentHashMap<>();
    private final List<Player> players = new CopyOnWriteArrayList<>();

    /** The players in this world; joining and leaving change this list. */
    public List<Player> getPlayers() {
        return players;
    }

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    public Material getType(int x, int y, int z) {
        return blocks.getOrDefault(x + "," + y + "," + z, Material.AIR);
    }

    public void setType(int x, int y, int z, Material type) {
        blocks.put(x + "," + y + "," + z, type);
    }
}
