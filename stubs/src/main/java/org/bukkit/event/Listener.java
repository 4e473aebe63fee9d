package org.bukkit.event;

/** Stand-in written for this project: a class whose event handlers the server calls. */
public interface Listener {
}
