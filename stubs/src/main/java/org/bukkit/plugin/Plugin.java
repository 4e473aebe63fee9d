package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

/** Stand-in written for this project: what bStats reads of a plug-in. */
public interface Plugin {

    File getDataFolder();

    Logger getLogger();

    PluginDescriptionFile getDescription();

    boolean isEnabled();
}
