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

    public Location toLocation(World world) {
        return new Location(world, x, y, z);
    }
}
