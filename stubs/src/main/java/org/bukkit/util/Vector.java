package org.bukkit.util;

import org.bukkit.Location;
import org.bukkit.World;

/** Stand-in written for this project: a 3D vector whose operations change it and return it. */
public class Vector {

    private double x;
    private double y;
    private double z;

    public Vector(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vector add(Vector other) {
        x += other.x;
        y += other.y;
        z += other.z;
        return this;
    }

    public Vector subtract(Vector other) {
        x -= other.x;
        y -= other.y;
        z -= other.z;
        return this;
    }

    public double lengthSquared() {
        return x * x + y * y + z * z;
    }

    public Vector normalize() {
        double length = Math.sqrt(lengthSquared());
        x /= length;
        y /= length;
        z /= length;
        return this;
    }

    /** The angle to the other vector in radians. */
    public float angle(Vector other) {
        double cosine = (x * other.x + y * other.y + z * other.z) / Math.sqrt(lengthSquared() * other.lengthSquared());
        return (float) Math.acos(Math.max(-1, Math.min(1, cosine)));
    }

    /** A new vector of the smaller of each coordinate of the two. */
    public static Vector getMinimum(Vector one, Vector other) {
        return new Vector(Math.min(one.x, other.x), Math.min(one.y, other.y), Math.min(one.z, other.z));
    }

    /** A new vector of the larger of each coordinate of the two. */
    public static Vector getMaximum(Vector one, Vector other) {
        return new Vector(Math.max(one.x, other.x), Math.max(one.y, other.y), Math.max(one.z, other.z));
    }

    public Location toLocation(World world) {
        return new Location(world, x, y, z);
    }
}
