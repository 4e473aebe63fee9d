package me.project.standin.veinminer;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Stand-in written for this project: VeinMiner is another program, which the anti-nuker plug-ins
 * only look up by name. This empty plug-in carries that name.
 */
public class VeinMiner extends JavaPlugin {
}
