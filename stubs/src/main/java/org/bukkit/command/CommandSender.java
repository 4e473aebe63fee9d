package org.bukkit.command;

/** Stand-in written for this project: whoever runs a command, the console or a player. */
public interface CommandSender {

    String getName();

    boolean hasPermission(String permission);

    void sendMessage(String message);
}
