package org.bukkit.potion;

import org.bukkit.Server;

/** Stand-in written for this project: the two effects that change mining speed, under both their names. */
public final class PotionEffectType {

    public static final PotionEffectType HASTE = new PotionEffectType("HASTE", "FAST_DIGGING");
    public static final PotionEffectType MINING_FATIGUE = new PotionEffectType("MINING_FATIGUE", "SLOW_DIGGING");

    private final String name;
    private final String olderName;

    private PotionEffectType(String name, String olderName) {
        this.name = name;
        this.olderName = olderName;
    }

    /** The effect type of this name, or null; a 1.20 server knows only the older names. */
    public static PotionEffectType getByName(String name) {
        return Server.isNameOf(name, HASTE.name, HASTE.olderName) ? HASTE
            : Server.isNameOf(name, MINING_FATIGUE.name, MINING_FATIGUE.olderName) ? MINING_FATIGUE : null;
    }
}
