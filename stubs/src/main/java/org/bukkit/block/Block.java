package org.bukkit.block;

import java.util.Objects;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

/** Stand-in written for this project: the block at some coordinates of a world. */
public class Block {

    private final World world;
    private final int x;
    private final int y;
    private final int z;

    /**
     * Bukkit's Block is an interface got from a World, while this stub lets a caller build one
     * directly.
     */
    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Material getType() {
        return world.getType(x, y, z);
    }

    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    public World getWorld() {
        return world;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Block && ((Block) other).world == world
            && ((Block) other).x == x && ((Block) other).y == y && ((Block) other).z == z;
    }

    @Override
    public int hashCode() {
        return Objects.hash(world, x, y, z);
    }
}
