/*
 * Serves the plugin's admin command for debug toggling and configuration reload, plus
 * first-argument tab completion. Replies are looked up by message key on the plugin given to the
 * constructor, which also owns the debug flag and the configuration these subcommands change.
 */
package me.project.nukerACSpigot121.commands;

import java.util.ArrayList;
import java.util.List;

import me.project.nukerACSpigot121.NukerACSpigot121;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

public class NukerACCommand implements CommandExecutor, TabCompleter {

    private final NukerACSpigot121 plugin;

    public NukerACCommand(NukerACSpigot121 plugin) {
        this.plugin = plugin;
    }

    /**
     * A sender lacking nukerac.command is stopped before any arguments are read; true is returned
     * on every path, so Bukkit's usage text never appears.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("nukerac.command")) {
            sender.sendMessage(plugin.getLocalizedMessage("messages.no-permission"));
            return true;
        }

        if (args.length == 0) {
            sender.sendMessage(plugin.getLocalizedMessage("messages.help-header"));
            sender.sendMessage(plugin.getLocalizedMessage("messages.help-debug"));
            sender.sendMessage(plugin.getLocalizedMessage("messages.help-reload"));
            sender.sendMessage(plugin.getLocalizedMessage("messages.help-footer"));
            return true;
        }

        switch (args[0].toLowerCase()) {
            case "debug":
                // This check comes in addition to nukerac.command, so a sender needs both
                // permissions to toggle debug; reload below follows the same two-level pattern.
                if (!sender.hasPermission("nukerac.command.debug")) {
                    sender.sendMessage(plugin.getLocalizedMessage("messages.no-permission"));
                    return true;
                }
                // Reading isDebugMode after the toggle makes both the reply and the log line
                // report the state now in effect, not the previous one.
                plugin.toggleDebugMode();
                if (plugin.isDebugMode()) {
                    sender.sendMessage(plugin.getLocalizedMessage("messages.debug-toggled-on"));
                } else {
                    sender.sendMessage(plugin.getLocalizedMessage("messages.debug-toggled-off"));
                }
                plugin.getLogger().info(sender.getName() + " toggled debug mode " + (plugin.isDebugMode() ? "ON" : "OFF") + ".");
                break;
            case "reload":
                if (!sender.hasPermission("nukerac.command.reload")) {
                    sender.sendMessage(plugin.getLocalizedMessage("messages.no-permission"));
                    return true;
                }
                plugin.reloadPluginConfig();
                sender.sendMessage(plugin.getLocalizedMessage("messages.config-reloaded"));
                plugin.getLogger().info(sender.getName() + " reloaded Anti-Nuker configuration.");
                break;
            default:
                sender.sendMessage(plugin.getLocalizedMessage("messages.unknown-subcommand"));
                break;
        }
        return true;
    }

    /**
     * The case-insensitive prefix match means "D" yields [debug] and an empty argument yields both
     * names, reload first; any other argument position returns null to let Bukkit complete it.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            List<String> completions = new ArrayList<>();
            String partialArg = args[0].toLowerCase();
            if ("reload".startsWith(partialArg)) {
                completions.add("reload");
            }
            if ("debug".startsWith(partialArg)) {
                completions.add("debug");
            }
            return completions;
        }
        return null;
    }
}
