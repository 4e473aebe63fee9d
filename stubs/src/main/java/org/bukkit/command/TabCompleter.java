package org.bukkit.command;

import java.util.List;

/** Stand-in written for this project: completes a plug-in's command line. */
public interface TabCompleter {

    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
