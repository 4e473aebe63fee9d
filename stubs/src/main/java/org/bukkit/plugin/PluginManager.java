package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/** Stand-in written for this project: loads plug-ins, holds their commands and calls their events. */
public class PluginManager {

    private final Server server;
    private final Map<String, Plugin> plugins = new HashMap<>();
    private final Map<String, Command> commands = new HashMap<>();
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    public PluginManager(Server server) {
        this.server = server;
    }

    /**
     * Loads the plug-in in a jar, or in a folder of classes, from its plugin.yml: creates its main
     * class and its commands. It is enabled later.
     */
    public JavaPlugin loadPlugin(File file) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {file.toURI().toURL()}, getClass().getClassLoader());
        YamlConfiguration yml;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            yml = YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(yml.getString("main")).getDeclaredConstructor().newInstance();
        plugin.init(server, new PluginDescriptionFile(yml.getString("name"), yml.getString("version")), loader);
        ConfigurationSection commandSection = yml.getConfigurationSection("commands");
        if (commandSection != null) {
            commandSection.getKeys(false).forEach(name -> commands.put(name, new Command()));
        }
        plugins.put(plugin.getDescription().getName(), plugin);
        return plugin;
    }

    /** The loaded plug-in of this name, or null. */
    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    /** The command of this name that a plug-in declares, or null. */
    public Command getCommand(String name) {
        return commands.get(name);
    }

    /**
     * The plug-in is ignored here, while Bukkit ties handlers to it and refuses a disabled one.
     */
    public void registerEvents(Listener listener, Plugin plugin) {
        listeners.add(listener);
    }

    /** Calls every registered handler whose parameter takes this event. */
    public void callEvent(Object event) throws Exception {
        for (Listener listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(EventHandler.class) && method.getParameterTypes()[0].isInstance(event)) {
                    method.invoke(listener, event);
                }
            }
        }
    }
}
