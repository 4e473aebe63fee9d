package org.bukkit.potion;

/** Stand-in written for this project: an effect on a player, which lasts until replaced. */
public class PotionEffect {

    private final PotionEffectType type;
    private final int amplifier;

    public PotionEffect(PotionEffectType type, int amplifier) {
        this.type = type;
        this.amplifier = amplifier;
    }

    public PotionEffectType getType() {
        return type;
    }

    /** Zero-based: amplifier 1 is level II. */
    public int getAmplifier() {
        return amplifier;
    }
}
