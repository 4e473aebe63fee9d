package org.bukkit.potion;

/** Stand-in written for this project: the two effects that change mining speed. */
public final class PotionEffectType {

    public static final PotionEffectType HASTE = new PotionEffectType("HASTE");
    public static final PotionEffectType MINING_FATIGUE = new PotionEffectType("MINING_FATIGUE");

    private final String name;

    private PotionEffectType(String name) {
        this.name = name;
    }

    /** The effect type of this name, or null. */
    public static PotionEffectType getByName(String name) {
        return HASTE.name.equals(name) ? HASTE : MINING_FATIGUE.name.equals(name) ? MINING_FATIGUE : null;
    }
}
