package org.bukkit;

/** Stand-in written for this project: the game modes a player can be in. */
public enum GameMode {
    /**
     * Lacks Bukkit's SPECTATOR.
     */
    SURVIVAL, CREATIVE, ADVENTURE
}
