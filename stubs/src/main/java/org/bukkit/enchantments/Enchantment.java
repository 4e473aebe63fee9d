package org.bukkit.enchantments;

import org.bukkit.Server;

/** Stand-in written for this project: the one enchantment the plug-ins read, under both its names. */
public final class Enchantment {

    public static final Enchantment EFFICIENCY = new Enchantment("EFFICIENCY", "DIG_SPEED");

    private final String name;
    private final String olderName;

    private Enchantment(String name, String olderName) {
        this.name = name;
        this.olderName = olderName;
    }

    /** The enchantment of this name, or null; a 1.20 server knows only the older name. */
    public static Enchantment getByName(String name) {
        return Server.isNameOf(name, EFFICIENCY.name, EFFICIENCY.olderName) ? EFFICIENCY : null;
    }
}
