package org.bukkit.command;

/** Stand-in written for this project: runs a plug-in's command. */
public interface CommandExecutor {

    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
