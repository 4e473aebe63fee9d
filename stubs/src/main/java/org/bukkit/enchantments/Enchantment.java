package org.bukkit.enchantments;

/** Stand-in written for this project: the one enchantment the plug-ins read. */
public final class Enchantment {

    public static final Enchantment EFFICIENCY = new Enchantment("EFFICIENCY");

    private final String name;

    private Enchantment(String name) {
        this.name = name;
    }

    /** The enchantment of this name, or null. */
    public static Enchantment getByName(String name) {
        return EFFICIENCY.name.equals(name) ? EFFICIENCY : null;
    }
}
