/*
 * Detects block-breaking that is too fast, too far, off-aim, too regular or too dense, and
 * punishes it through a per-player violation level. Block damage and sneak events record
 * per-player state that the break handler reads. Each break then runs a fixed chain of checks in
 * which each failing check adds points and cancels the break. Two repeating tasks, started at
 * enable, reset the per-interval break counts and decay the levels. Settings and messages are
 * loaded into fields at enable and on reload, and `loadConfig` must run before `loadLanguageFile`
 * because the language name comes from the config.
 */
package me.project.nukerACSpigot121;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.project.nukerACSpigot121.commands.NukerACCommand;

import org.bstats.bukkit.Metrics;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDamageEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

/**
 * Acts as both the plugin and its own event listener, so every handler reads the same maps and
 * config fields directly. All tracking maps are keyed by player UUID and are concurrent maps
 * because the decay task touches `violationLevels` off the main thread.
 */
public class NukerACSpigot121 extends JavaPlugin implements Listener {

    /**
     * Holds the object returned by `getConfig()` and is replaced on each `loadConfig`;
     * `setDebugMode` writes back through it.
     */
    private FileConfiguration config;

    // General settings
    private boolean debugMode;
    private String bypassPermission;
    private boolean veinminerIntegrationEnabled;

    // Frequency check settings
    private int maxBlocksPerSecond;
    /**
     * Serves as both the period of the frequency task and the window that `maxBlocksPerSecond` is
     * compared against, so the limit applies per interval rather than per real second whenever the
     * two differ.
     */
    private long resetIntervalMs;

    // Reach check settings
    private double maxBreakReach;

    // Direction check settings
    private boolean directionCheckEnabled;
    /**
     * An angle in degrees between the look direction and the line from the eye to the block
     * centre; anything wider is flagged.
     */
    private double directionTolerance;

    // Direct Aim/Vector check settings
    private boolean directAimVectorCheckEnabled;
    private double directAimVectorThresholdDegrees;
    /**
     * Number of aligned breaks in a row needed before the direct-aim check starts adding points.
     */
    private int directAimVectorConsecutiveBlocks;

    // Area Break check settings
    private boolean areaBreakCheckEnabled;
    private int areaBreakRadius;
    private int maxBlocksInArea;
    /**
     * Breaks older than this many milliseconds are dropped from a player's area list before
     * counting.
     */
    private long areaBreakTimeWindowMs;

    // Violation thresholds
    private int warningViolationThreshold;
    private int cancelViolationThreshold;
    private int kickViolationThreshold;
    /**
     * Converted to ticks (divided by 50) only once when the task is scheduled, so a reload changes
     * the amount but not the period.
     */
    private long violationDecayIntervalMs;
    private int violationDecayAmount;

    // Fastbreak specific settings
    private double fastbreakToleranceMs;
    /**
     * A floor applied to the computed expected break time; 0 or less turns the floor off.
     */
    private double minExpectedBreakTimeMs;
    private boolean customBreakTimesEnabled;
    private boolean checkUnrecordedDamage; // Flags breaks without a recorded damage start
    private Map<Material, Double> defaultToolSpeeds;
    /**
     * Replaces the material's own hardness, but only while `customBreakTimesEnabled` is true.
     */
    private Map<Material, Double> blockHardnessOverrides;
    /**
     * When custom times are enabled, a value here skips the whole hardness and tool calculation
     * for that material.
     */
    private Map<Material, Long> fixedBreakTimesMs;

    private String langResourcePath; // Resource path of the configured language file
    private File langConfigFile;
    /**
     * Parsed language file; keys missing from it fall back to the bundled English file in
     * `getLocalizedMessage`.
     */
    private YamlConfiguration langConfig;

    // Cached localized messages to avoid repeated lookups
    private String msgNoPermission;
    private String msgDebugToggledOn;
    private String msgDebugToggledOff;
    private String msgConfigReloaded;
    private String msgUnknownSubcommand;
    private String msgHelpHeader;
    private String msgHelpDebug;
    private String msgHelpReload;
    private String msgHelpFooter;
    /**
     * Contains a `%type%` placeholder that `increaseViolationLevel` replaces with the check name.
     */
    private String msgKickReason;


    // Data structures for tracking player actions
    private final Map<UUID, Map<Block, Long>> blockDamageStartTimes = new ConcurrentHashMap<>();
    /**
     * Read only for debug output, as the time since the previous checked break.
     */
    private final Map<UUID, Long> lastBreakTimes = new ConcurrentHashMap<>();
    /**
     * Breaks counted since the last run of the frequency task, which reads and zeroes each entry.
     */
    private final Map<UUID, Integer> blockBreakCounts = new ConcurrentHashMap<>();
    /**
     * Eye location at the player's last checked break; the direct-aim check compares the current
     * eye position with it.
     */
    private final Map<UUID, Location> lastPlayerLocations = new ConcurrentHashMap<>();
    /**
     * Location of the block broken at the last checked break, the other endpoint of the direct-aim
     * comparison.
     */
    private final Map<UUID, Location> lastBlockLocations = new ConcurrentHashMap<>();
    private final Map<UUID, Location> playerEyeLocations = new ConcurrentHashMap<>();
    /**
     * Current streak of breaks whose eye movement followed the block-to-block line within the
     * threshold.
     */
    private final Map<UUID, Integer> directAimViolationCounts = new ConcurrentHashMap<>();

    /**
     * Accumulated violation points; raised by `increaseViolationLevel` and lowered by the decay
     * task, never below 0.
     */
    private final Map<UUID, Long> violationLevels = new ConcurrentHashMap<>();
    /**
     * Recent breaks with timestamps, appended per break and trimmed to the time window only while
     * the area check is enabled.
     */
    private final Map<UUID, LinkedList<BlockBreakData>> areaBreakData = new ConcurrentHashMap<>();
    /**
     * Last sneak state reported by the toggle event; a player with no entry counts as not
     * sneaking.
     */
    private final Map<UUID, Boolean> isSneaking = new ConcurrentHashMap<>();

    @Override
    public void onEnable() {
        getLogger().info("NukerACSpigot121 has been enabled!");
        loadConfig();
        loadLanguageFile();
        getServer().getPluginManager().registerEvents(this, this);

        // Initialize bStats metrics
        new Metrics(this, 26395);

        // Register commands and tab completer
        NukerACCommand commandExecutor = new NukerACCommand(this);
        // `getCommand` returns null for a command not declared in the plugin descriptor, so
        // "nukerac" must be declared there; one object serves as both executor and tab completer.
        getCommand("nukerac").setExecutor(commandExecutor);
        getCommand("nukerac").setTabCompleter(commandExecutor); // Set the TabCompleter

        // Start a repeating async task to decay violation levels
        new BukkitRunnable() {
            @Override
            public void run() {
                // `oldLevel` is captured before `compute`, so the debug line can report the
                // change. With amount 1, a level of 7 becomes 6 on one run and reaches 0 after
                // seven runs; levels already at 0 are skipped.
                violationLevels.forEach((uuid, oldLevel) -> {
                    if (oldLevel > 0) {
                        // `Math.max` clamps at zero, so an amount larger than the level, such as 5
                        // from 3, yields 0 instead of going negative.
                        violationLevels.compute(uuid, (k, v) -> Math.max(0, v - violationDecayAmount));
                        long newLevel = violationLevels.get(uuid);
                        // An equal old and new level cannot happen here for positive levels with a
                        // positive amount, so the log line appears on every real decay.
                        if (debugMode && oldLevel != newLevel) {
                            getLogger().info("[NukerAC] [DEBUG] Player " + getServer().getOfflinePlayer(uuid).getName() + "'s VL decayed from " + oldLevel + " to " + newLevel + ".");
                        }
                    }
                });
            }
        }.runTaskTimerAsynchronously(this, violationDecayIntervalMs / 50, violationDecayIntervalMs / 50);

        // Start a repeating task for the frequency check (blocks per second), on the main thread
        // since it may kick players
        new BukkitRunnable() {
            @Override
            public void run() {
                // Each player with a count is checked and then zeroed. With the defaults of 20 per
                // 1000 ms, 25 breaks in one interval add 1 point, and exactly 20 add none because
                // the test is strictly greater.
                for (UUID playerUuid : blockBreakCounts.keySet()) {
                    int brokenBlocks = blockBreakCounts.getOrDefault(playerUuid, 0);
                    if (brokenBlocks > maxBlocksPerSecond) {
                        Player player = getServer().getPlayer(playerUuid);
                        // A player who logged off since breaking has no online Player, so no
                        // points are added, but the count is still reset below.
                        if (player != null) {
                            increaseViolationLevel(player, 1, "Frequency"); // Type for logging
                            debugMessage(player.getName() + " frequency violation: " + brokenBlocks + " blocks in " + resetIntervalMs + "ms");
                        }
                    }
                    blockBreakCounts.put(playerUuid, 0); // Reset count for the next interval
                }
            }
        }.runTaskTimer(this, resetIntervalMs / 50, resetIntervalMs / 50);
    }

    @Override
    public void onDisable() {
        getLogger().info("NukerACSpigot121 has been disabled!");
    }

    /**
     * Reads every setting into fields. Missing keys take the defaults given here, and bad material
     * names in the three maps are logged and skipped instead of aborting the load.
     */
    private void loadConfig() {
        // Writes the bundled config.yml into the data folder only when no file exists there, so
        // user edits survive.
        saveDefaultConfig();
        config = getConfig();

        debugMode = config.getBoolean("anti-nuker.debug-mode", false);
        bypassPermission = config.getString("anti-nuker.bypass-permission", "nukerac.bypass");
        veinminerIntegrationEnabled = config.getBoolean("anti-nuker.veinminer-integration.enabled", true);

        if (veinminerIntegrationEnabled) {
            if (getServer().getPluginManager().getPlugin("VeinMiner") != null) {
                getLogger().info("VeinMiner plugin detected. Integration enabled.");
            } else {
                getLogger().warning("VeinMiner integration is enabled in config, but VeinMiner plugin was not found. Disabling integration.");
                // Turning this off here, at enable and at every reload, means the sneak bypass in
                // `onBlockBreak` never applies without VeinMiner.
                veinminerIntegrationEnabled = false; // Disable if VeinMiner is not found
            }
        } else {
            getLogger().info("VeinMiner integration is disabled in config.");
        }

        // Compared per `resetIntervalMs` window, so with a 500 ms interval and 20 here a player
        // may break up to 20 blocks per half second.
        maxBlocksPerSecond = config.getInt("anti-nuker.frequency-check.max-blocks-per-second", 20);
        resetIntervalMs = config.getLong("anti-nuker.frequency-check.reset-interval-ms", 1000);

        // Load reach-check settings
        maxBreakReach = config.getDouble("anti-nuker.reach-check.max-break-reach", 4.5);

        // Load direction-check settings
        directionCheckEnabled = config.getBoolean("anti-nuker.direction-check.enabled", true);
        directionTolerance = config.getDouble("anti-nuker.direction-check.tolerance", 15.0);

        directAimVectorCheckEnabled = config.getBoolean("anti-nuker.direct-aim-vector-check.enabled", false);
        directAimVectorThresholdDegrees = config.getDouble("anti-nuker.direct-aim-vector-check.threshold-degrees", 5.0);
        directAimVectorConsecutiveBlocks = config.getInt("anti-nuker.direct-aim-vector-check.consecutive-blocks", 3);

        areaBreakCheckEnabled = config.getBoolean("anti-nuker.area-break-check.enabled", false);
        areaBreakRadius = config.getInt("anti-nuker.area-break-check.radius", 3);
        maxBlocksInArea = config.getInt("anti-nuker.area-break-check.max-blocks-in-area", 10);
        areaBreakTimeWindowMs = config.getLong("anti-nuker.area-break-check.time-window-ms", 500);

        warningViolationThreshold = config.getInt("anti-nuker.violation-thresholds.warning", 5);
        cancelViolationThreshold = config.getInt("anti-nuker.violation-thresholds.cancel", 10);
        kickViolationThreshold = config.getInt("anti-nuker.violation-thresholds.kick", 20);
        violationDecayIntervalMs = config.getLong("anti-nuker.violation-decay.interval-ms", 1000);
        violationDecayAmount = config.getInt("anti-nuker.violation-decay.amount", 1);

        // Load fastbreak settings
        fastbreakToleranceMs = config.getDouble("anti-nuker.fastbreak-check.tolerance-ms", 50.0);
        minExpectedBreakTimeMs = config.getDouble("anti-nuker.fastbreak-check.min-expected-break-time-ms", 0.0);
        customBreakTimesEnabled = config.getBoolean("anti-nuker.fastbreak-check.custom-break-times.enabled", false);
        checkUnrecordedDamage = config.getBoolean("anti-nuker.fastbreak-check.check-unrecorded-damage", true);

        defaultToolSpeeds = new HashMap<>();
        ConfigurationSection defaultToolSpeedsSection = config.getConfigurationSection("anti-nuker.fastbreak-check.custom-break-times.default-tool-speeds");
        if (defaultToolSpeedsSection != null) {
            // `getKeys(false)` returns only direct children, so each key must be a material name
            // with a numeric value directly below the section.
            defaultToolSpeedsSection.getKeys(false).forEach(key -> {
                try {
                    // Keys are upper-cased before lookup, so "stone" and "STONE" both map to the
                    // same Material.
                    defaultToolSpeeds.put(Material.valueOf(key.toUpperCase()), defaultToolSpeedsSection.getDouble(key));
                } catch (IllegalArgumentException e) {
                    getLogger().warning("Invalid Material in default-tool-speeds config: " + key);
                }
            });
        }

        blockHardnessOverrides = new HashMap<>();
        ConfigurationSection blockHardnessSection = config.getConfigurationSection("anti-nuker.fastbreak-check.custom-break-times.block-hardness-overrides");
        if (blockHardnessSection != null) {
            blockHardnessSection.getKeys(false).forEach(key -> {
                try {
                    blockHardnessOverrides.put(Material.valueOf(key.toUpperCase()), blockHardnessSection.getDouble(key));
                } catch (IllegalArgumentException e) {
                    getLogger().warning("Invalid Material in block-hardness-overrides config: " + key);
                }
            });
        }

        fixedBreakTimesMs = new HashMap<>();
        ConfigurationSection fixedBreakTimesSection = config.getConfigurationSection("anti-nuker.fastbreak-check.custom-break-times.fixed-break-times-ms");
        if (fixedBreakTimesSection != null) {
            fixedBreakTimesSection.getKeys(false).forEach(key -> {
                try {
                    fixedBreakTimesMs.put(Material.valueOf(key.toUpperCase()), fixedBreakTimesSection.getLong(key));
                } catch (IllegalArgumentException e) {
                    getLogger().warning("Invalid Material in fixed-break-times-ms config: " + key);
                }
            });
        }
        // Logged on every load, whether or not debug mode is on.
        getLogger().info("[NukerAC] [DEBUG] Loaded max-break-reach from config: " + maxBreakReach);
        getLogger().info("[NukerAC] [DEBUG] Loaded check-unrecorded-damage from config: " + checkUnrecordedDamage);
    }

    /**
     * Picks `<default-language>.yml` under the data folder's lang directory and copies it out of
     * the JAR if it is absent. If the JAR lacks it as well, it switches to en_US.yml. It then
     * parses the file and caches every fixed message string.
     */
    private void loadLanguageFile() {
        // With the default "en_US" this yields "en_US.yml" and, below, the resource path
        // "lang/en_US.yml".
        String langFileName = config.getString("anti-nuker.default-language", "en_US") + ".yml";

        // Set the resource path for potential saving later
        langResourcePath = "lang/" + langFileName;

        File langDir = new File(getDataFolder(), "lang");
        if (!langDir.exists()) {
            langDir.mkdirs();
        }
        langConfigFile = new File(langDir, langFileName);
        getLogger().info("[NukerAC] [DEBUG] Attempting to load language file: " + langConfigFile.getAbsolutePath());

        // An existing file on disk is used as is; the JAR copy is consulted only when the file is
        // missing.
        if (!langConfigFile.exists()) {
            // Check if the selected language file exists inside the JAR
            try (InputStream configuredLangStream = getResource(langResourcePath)) {
                if (configuredLangStream != null) {
                    // The `false` flag leaves any existing file alone; the stream opened above
                    // only proves that the resource exists.
                    saveResource(langResourcePath, false);
                    getLogger().info(langFileName + " not found in data folder, created default.");
                } else {
                    getLogger().severe("Configured language file " + langFileName + " not found inside plugin JAR! Messages will be broken.");
                    // From here on the loader targets en_US.yml whether or not that file can be
                    // saved.
                    langConfigFile = new File(langDir, "en_US.yml"); // Fall back to default English

                    // Try to save the fallback if it doesn't exist
                    try (InputStream enUsStream = getResource("lang/en_US.yml")) {
                        if (enUsStream != null) {
                            saveResource("lang/en_US.yml", false);
                            getLogger().warning("Falling back to en_US.yml as " + langFileName + " was not found in JAR.");
                        } else {
                            getLogger().severe("en_US.yml also not found inside plugin JAR! Messages will be broken.");
                        }
                    } catch (IOException e) {
                        getLogger().severe("Error checking/saving default en_US language file: " + e.getMessage());
                    }
                }
            } catch (IOException e) {
                getLogger().severe("Error checking/saving configured language file: " + e.getMessage());
            }
        }

        // A missing or unreadable file yields an empty configuration, so each lookup below then
        // goes through the JAR fallback in `getLocalizedMessage`.
        langConfig = YamlConfiguration.loadConfiguration(langConfigFile);
        // Cache all message strings here
        msgNoPermission = getLocalizedMessage("messages.no-permission");
        msgDebugToggledOn = getLocalizedMessage("messages.debug-toggled-on");
        msgDebugToggledOff = getLocalizedMessage("messages.debug-toggled-off");
        msgConfigReloaded = getLocalizedMessage("messages.config-reloaded");
        msgUnknownSubcommand = getLocalizedMessage("messages.unknown-subcommand");
        msgHelpHeader = getLocalizedMessage("messages.help-header");
        msgHelpDebug = getLocalizedMessage("messages.help-debug");
        msgHelpReload = getLocalizedMessage("messages.help-reload");
        msgHelpFooter = getLocalizedMessage("messages.help-footer");
        msgKickReason = getLocalizedMessage("messages.kick-reason");
    }

    /**
     * Looks up a key in the active language file and, if it is absent, in the bundled English
     * resource, finally producing an inline error text; the result always has '&' colour codes
     * translated.
     */
    public String getLocalizedMessage(String key) {
        // Only a null result triggers the fallback; a key present with an empty string is returned
        // as is.
        String message = langConfig.getString(key);
        if (message == null) {
            // Fallback to the bundled en_US file if key is missing in configured language
            try (InputStream defaultLangStream = getResource("lang/en_US.yml")) {
                if (defaultLangStream != null) {
                    YamlConfiguration defaultMessagesConfig = YamlConfiguration.loadConfiguration(
                        new InputStreamReader(defaultLangStream, StandardCharsets.UTF_8)
                    );
                    // The bundled file is reopened and parsed on every missing key, so a key
                    // absent from both files costs a JAR read each time it is requested.
                    message = defaultMessagesConfig.getString(key, "&cError: Message key '" + key + "' not found in language files.");
                } else {
                    message = "&cError: Message key '" + key + "' not found and default language file lang/en_US.yml is missing from JAR.";
                }
            } catch (IOException e) {
                getLogger().severe("Could not read default messages for fallback: " + e.getMessage());
                message = "&cError: Message key '" + key + "' not found and default language file cannot be read.";
            }
        }
        // Turns '&' followed by a colour code into the section-sign form that clients render, for
        // both found and error texts.
        return ChatColor.translateAlternateColorCodes('&', message);
    }


    @EventHandler
    public void onPlayerToggleSneak(PlayerToggleSneakEvent event) {
        // Stored on every toggle, so the map always holds the latest state the server reported.
        isSneaking.put(event.getPlayer().getUniqueId(), event.isSneaking());
    }

    @EventHandler
    public void onBlockDamage(BlockDamageEvent event) {
        Player player = event.getPlayer();
        Block block = event.getBlock();
        // A later damage event on the same block overwrites the earlier start, so the fastbreak
        // check measures from the most recent hit.
        blockDamageStartTimes.computeIfAbsent(player.getUniqueId(), k -> new ConcurrentHashMap<>()).put(block, System.currentTimeMillis());
    }

    @EventHandler
    public void onBlockBreak(BlockBreakEvent event) {
        // Resolves the breaker by UUID among the players of the block's world; when none matches,
        // the handler exits before any check.
        Player player = event.getBlock().getWorld().getPlayers().stream()
                                .filter(p -> p.getUniqueId().equals(event.getPlayer().getUniqueId()))
                                .findFirst().orElse(null);
        if (player == null) return;

        UUID playerUuid = player.getUniqueId();
        long currentTime = System.currentTimeMillis();

        // Players with the bypass permission, or in creative or adventure mode, skip all checks
        // and leave every tracking map untouched, including their damage start times.
        if (player.hasPermission(bypassPermission) ||
            player.getGameMode().equals(GameMode.CREATIVE) ||
            player.getGameMode().equals(GameMode.ADVENTURE)) {
            return;
        }

        // The player IS sneaking AND VeinMiner integration is enabled
        if (veinminerIntegrationEnabled && isSneaking.getOrDefault(playerUuid, false) && isOreOrWood(event.getBlock().getType())) {
            debugMessage(player.getName() + " bypassed all anti-nuker checks due to VeinMiner integration (mining " + event.getBlock().getType().name() + ").");
            // This return also skips the bookkeeping at the end, so neither last locations nor
            // damage starts are updated for these breaks.
            return;
        }


        // Fastbreak check
        if (blockDamageStartTimes.containsKey(playerUuid) && blockDamageStartTimes.get(playerUuid).containsKey(event.getBlock())) {
            // A recorded start exists for this exact block, so the elapsed time since it was last
            // damaged can be compared to the expected time.
            long startTime = blockDamageStartTimes.get(playerUuid).get(event.getBlock());
            long actualBreakTime = currentTime - startTime;

            // Elapsed times of 0 or 1 ms are logged and accepted without comparison.
            if (actualBreakTime < 2) {
                debugMessage(player.getName() + " broke " + event.getBlock().getType().name() + " in " + actualBreakTime + "ms (skipping fastbreak check due to very fast break).");
            } else {
                double expectedBreakTime = calculateExpectedBreakTime(player, event.getBlock());
                // The floor only raises short expectations; with a floor of 200 ms, a computed
                // 112.5 ms becomes 200 ms.
                if (minExpectedBreakTimeMs > 0 && expectedBreakTime < minExpectedBreakTimeMs) {
                    expectedBreakTime = minExpectedBreakTimeMs;
                }
                debugMessage(player.getName() + " broke " + event.getBlock().getType().name() + " in " + actualBreakTime + "ms (expected " + String.format("%.2f", expectedBreakTime) + "ms)");

                // Flag if actual break time is significantly less than expected, minus tolerance,
                // and also below 75% of the expected time.
                if (actualBreakTime + fastbreakToleranceMs < expectedBreakTime && actualBreakTime < expectedBreakTime * 0.75) {
                    // Both conditions must hold. With the 50 ms tolerance and 1500 ms expected,
                    // 1000 ms is flagged (1050 < 1500 and 1000 < 1125) but 1200 ms is not (1200 ≥
                    // 1125); with 100 ms expected, 60 ms passes because 110 ≥ 100. The tolerance
                    // dominates below 200 ms expected and the 75% rule above it.
                    increaseViolationLevel(player, 2, "Fastbreak");
                    debugMessage(player.getName() + " fastbreak violation: actual " + actualBreakTime + "ms, expected " + String.format("%.2f", expectedBreakTime) + "ms");
                    event.setCancelled(true);
                }
            }
        } else {
            // No recorded damage start for this block; controlled by 'checkUnrecordedDamage'.
            if (checkUnrecordedDamage) {
                // Breaking a block with no recorded damage start costs 3 points and cancels the
                // break when the option is on.
                increaseViolationLevel(player, 3, "Fastbreak Bypass"); // Use specific type
                event.setCancelled(true);
                // On a player's first checked break there is no previous time, so the printed gap
                // is 0.
                debugMessage(player.getName() + " broke " + event.getBlock().getType().name() + " in " + (currentTime - lastBreakTimes.getOrDefault(playerUuid, currentTime)) + "ms (unrecorded damage, Fastbreak Bypass check active).");
            } else {
                debugMessage(player.getName() + " broke " + event.getBlock().getType().name() + " in " + (currentTime - lastBreakTimes.getOrDefault(playerUuid, currentTime)) + "ms (unrecorded damage, Fastbreak Bypass check disabled).");
            }
        }

        // Frequency check
        blockBreakCounts.compute(playerUuid, (uuid, count) -> (count == null) ? 1 : count + 1);
        // Counted here whether or not an earlier check cancelled the break, so cancelled attempts
        // still feed the frequency limit.
        lastBreakTimes.put(playerUuid, currentTime); // Update last break time for the next interval

        // Reach check, to the nearest point of the block, where the player can aim at its face
        Vector blockCorner = event.getBlock().getLocation().toVector();
        // Clamps the eye position into the block's unit cube, from its corner to corner + 1 on
        // each axis, to get the nearest point of the block. With the block at (10,64,10) and the
        // eye at (12.3,65.6,10.5), the point is (11,65,10.5) and the distance is √(1.3²+0.6²) ≈
        // 1.43.
        double distance = player.getEyeLocation().distance(Vector.getMaximum(blockCorner, Vector.getMinimum(player.getEyeLocation().toVector(), new Vector(1, 1, 1).add(blockCorner))).toLocation(player.getWorld()));
        // Measured to the block surface rather than its centre, so the limit is the gap the player
        // actually reaches across.
        if (distance > maxBreakReach) {
            increaseViolationLevel(player, 1, "Reach");
            debugMessage(player.getName() + " reach violation: " + String.format("%.2f", distance) + " blocks");
            event.setCancelled(true);
        }

        // Direction check
        if (directionCheckEnabled) {
            Location playerLoc = player.getEyeLocation();
            // The direction comes from the feet location, which carries the same yaw and pitch as
            // the eye; only the origin below uses the eye.
            Vector playerLookDir = player.getLocation().getDirection().normalize();
            // Points from the eye to the block centre, since Block locations are the block's
            // minimum corner.
            Vector blockVector = event.getBlock().getLocation().toVector().add(new Vector(0.5, 0.5, 0.5)).subtract(playerLoc.toVector()).normalize();

            // `angle` returns radians between the two unit vectors, so 0 means looking straight at
            // the centre and 180 means facing away.
            double angle = Math.toDegrees(playerLookDir.angle(blockVector));
            debugMessage(player.getName() + " calculated direction angle: " + String.format("%.2f", angle));
            if (angle > directionTolerance) {
                increaseViolationLevel(player, 1, "Direction");
                debugMessage(player.getName() + " direction violation: angle " + String.format("%.2f", angle));
                event.setCancelled(true);
            }
        }

        // Direct Aim/Vector check
        if (directAimVectorCheckEnabled && lastPlayerLocations.containsKey(playerUuid) && lastBlockLocations.containsKey(playerUuid)) {
            // Needs a previous checked break for the player, so the first break after joining
            // never counts toward a streak.
            Location prevPlayerLoc = lastPlayerLocations.get(playerUuid);
            Location prevBlockLoc = lastBlockLocations.get(playerUuid);

            // Compares only consecutive breaks within 1.5 blocks of each other in one world. Any
            // bigger gap, or a change of world, resets the streak.
            if (prevBlockLoc.getWorld().equals(event.getBlock().getWorld()) && prevBlockLoc.distance(event.getBlock().getLocation()) <= 1.5) {
                // Centre-to-centre vector between the previous and current block. The 1.5 limit
                // above admits face neighbours (1.0) and edge diagonals (√2 ≈ 1.41) but not corner
                // diagonals (√3 ≈ 1.73), and the world comparison runs first because a distance
                // between worlds cannot be computed.
                Vector expectedAimVector = event.getBlock().getLocation().toVector().add(new Vector(0.5, 0.5, 0.5)).subtract(prevBlockLoc.toVector().add(new Vector(0.5, 0.5, 0.5)));
                // How far the eye moved between the previous break and this one.
                Vector actualMovementVector = player.getEyeLocation().toVector().subtract(prevPlayerLoc.toVector());

                // Avoid NaN and unnecessary calculation for zero vectors
                if (expectedAimVector.lengthSquared() > 0.0001 && actualMovementVector.lengthSquared() > 0.0001) {
                    // The length-squared guard above, 0.0001 or a length of 0.01 blocks, keeps
                    // normalize from dividing by zero.
                    double angleDeviation = Math.toDegrees(expectedAimVector.normalize().angle(actualMovementVector.normalize()));
                    debugMessage(player.getName() + " direct aim deviation: " + String.format("%.2f", angleDeviation));

                    // Flags eye movement that follows the line between consecutive blocks almost exactly.
                    if (angleDeviation < directAimVectorThresholdDegrees) {
                        directAimViolationCounts.put(playerUuid, directAimViolationCounts.getOrDefault(playerUuid, 0) + 1);

                        // Once the streak reaches the limit, with 3 by default, the third aligned
                        // break and each further aligned break adds 2 points and is cancelled
                        // until a non-aligned break resets the count.
                        if (directAimViolationCounts.get(playerUuid) >= directAimVectorConsecutiveBlocks) {
                            increaseViolationLevel(player, 2, "Direct Aim");
                            debugMessage(player.getName() + " direct aim violation: consecutive " + directAimViolationCounts.get(playerUuid));
                            event.setCancelled(true);
                        }
                    } else {
                        // Any break whose movement strays from the line by the threshold or more
                        // ends the streak.
                        directAimViolationCounts.put(playerUuid, 0);
                    }
                } else {
                    // If vectors are degenerate, reset count to avoid false positives
                    directAimViolationCounts.put(playerUuid, 0);
                    debugMessage(player.getName() + " direct aim deviation: Zero vector detected, resetting count.");
                }
            } else {
                directAimViolationCounts.put(playerUuid, 0);
            }
        }

        // Area Break check
        if (areaBreakCheckEnabled) {
            // Record the broken block with its timestamp
            areaBreakData.computeIfAbsent(playerUuid, k -> new LinkedList<>()).add(new BlockBreakData(event.getBlock().getLocation(), currentTime));
            // Remove old entries that are outside the current time window
            areaBreakData.get(playerUuid).removeIf(data -> currentTime - data.timestamp > areaBreakTimeWindowMs);

            // Counted after trimming, so only breaks within the time window, including the one
            // just added, can count.
            int blocksInRadius = 0;
            // The standing location plus 0.5 on each axis is compared with the stored block
            // corners; entries outside the radius stay in the list until they age out.
            Location playerCenter = player.getLocation().add(0.5, 0.5, 0.5);
            // Iterate through recent block breaks for this player
            for (BlockBreakData data : areaBreakData.get(playerUuid)) {
                // Counts only recent breaks within the radius of where the player stands now, in the
                // same world. The block just broken is included.
                if (data.location.getWorld().equals(playerCenter.getWorld()) && data.location.distance(playerCenter) <= areaBreakRadius) {
                    blocksInRadius++;
                }
            }
            debugMessage(player.getName() + " blocks in area: " + blocksInRadius + " (max " + maxBlocksInArea + ")");
            // Strictly greater, so with the defaults 10 recent nearby breaks pass and the 11th
            // within 500 ms and 3 blocks is flagged.
            if (blocksInRadius > maxBlocksInArea) {
                increaseViolationLevel(player, 2, "Area Break");
                debugMessage(player.getName() + " area break violation: " + blocksInRadius + " blocks in radius " + areaBreakRadius);
                event.setCancelled(true); // Cancel event if area break limit is exceeded
            }
        }

        // Recorded after all checks, even for cancelled breaks, so the next direct-aim comparison
        // always starts from this break.
        lastPlayerLocations.put(playerUuid, player.getEyeLocation());
        lastBlockLocations.put(playerUuid, event.getBlock().getLocation());
        // Remove the block from damage start times as it has been broken
        if (blockDamageStartTimes.containsKey(playerUuid)) {
            // Removed even if a check cancelled the break, so breaking that block again needs a
            // fresh damage event or it counts as unrecorded.
            blockDamageStartTimes.get(playerUuid).remove(event.getBlock());
            // If the map for the player is empty, remove the player's entry
            if (blockDamageStartTimes.get(playerUuid).isEmpty()) {
                blockDamageStartTimes.remove(playerUuid);
            }
        }
    }

    /**
     * Estimates break time in milliseconds from hardness, tool match, efficiency, haste and mining
     * fatigue, in ticks of 50 ms. Stone, hardness 1.5, with a plain matching pickaxe: speed 1, 1.5
     * × 1.5 / 1 = 2.25 ticks = 112.5 ms. By hand: speed 0.3, 1.5 × 5 / 0.3 = 25 ticks = 1250 ms.
     */
    private double calculateExpectedBreakTime(Player player, Block block) {
        // If fixed break times are enabled and specified for this material, return the fixed time
        if (customBreakTimesEnabled && fixedBreakTimesMs.containsKey(block.getType())) {
            // Returned before the hardness and tool logic; the caller still applies the minimum
            // floor to it.
            return fixedBreakTimesMs.get(block.getType());
        }

        // Taken from the Material's own hardness unless an override replaces it below.
        double blockHardness = block.getType().getHardness();
        // Override block hardness if custom overrides are enabled
        if (customBreakTimesEnabled && blockHardnessOverrides.containsKey(block.getType())) {
            blockHardness = blockHardnessOverrides.get(block.getType());
        }

        // Indestructible blocks
        if (blockHardness < 0) return Double.MAX_VALUE;

        // Only the main-hand item is considered; an empty hand yields an air item that takes the
        // hand branch of the tool lookup.
        ItemStack tool = player.getInventory().getItemInMainHand();
        Material toolType = tool.getType();

        // Get boolean for correct tool and base speed multiplier
        double[] toolCorrectnessAndBaseSpeed = getToolCorrectnessAndBaseSpeed(toolType, block.getType());
        // Decodes the flag packed as 1.0 or 0.0 by `getToolCorrectnessAndBaseSpeed`.
        boolean isToolActuallyCorrect = (toolCorrectnessAndBaseSpeed[0] == 1.0); // Convert back to boolean
        double baseSpeedMultiplier = toolCorrectnessAndBaseSpeed[1];

        double hasteEffect = 0;
        double fatigueEffect = 0;
        for (PotionEffect effect : player.getActivePotionEffects()) {
            if (effect.getType().equals(PotionEffectType.HASTE)) {
                // Each level adds 0.2, and amplifier 0 means level I, so Haste II (amplifier 1)
                // gives 0.4 and speed × 1.4 below.
                hasteEffect += (effect.getAmplifier() + 1) * 0.2;
            } else if (effect.getType().equals(PotionEffectType.MINING_FATIGUE)) {
                fatigueEffect += (effect.getAmplifier() + 1) * 0.2;
            }
        }

        double miningFatigueMultiplier = 1.0;
        if (fatigueEffect > 0) {
            miningFatigueMultiplier = 1.0 / (1.0 + fatigueEffect * 20);
        }

        double speed = baseSpeedMultiplier; // Starts as 1.0 or 0.3 based on the block/tool pair
        if (isToolActuallyCorrect && tool.containsEnchantment(Enchantment.EFFICIENCY)) {
            int efficiencyLevel = tool.getEnchantmentLevel(Enchantment.EFFICIENCY);
            // Efficiency counts only with a matching tool and adds level² + 1, so level V adds 26.
            // Speed 27 on stone gives 2.25/27 ≈ 0.08 ticks, which the one-tick floor below raises
            // to 50 ms.
            speed += (efficiencyLevel * efficiencyLevel + 1);
        }

        if (customBreakTimesEnabled && defaultToolSpeeds.containsKey(toolType)) {
            // A configured multiplier for the held tool type scales the speed after efficiency but
            // before potion effects.
            speed *= defaultToolSpeeds.get(toolType);
        }

        speed *= (1.0 + hasteEffect);
        speed *= miningFatigueMultiplier;

        double ticksToBreak;
        if (player.getGameMode() == GameMode.CREATIVE) {
            // The break handler already returns before any check for creative players, so this
            // branch is not reached from it.
            ticksToBreak = 0;
        } else {
            // A zero or negative speed, for example from a configured multiplier of 0, becomes
            // tiny, which makes the expected time very large instead of failing.
            if (speed <= 0) speed = 0.0001; // Prevent division by zero
            // A matching tool needs hardness × 1.5 worth of speed and any other item hardness × 5.
            double breakFactor = isToolActuallyCorrect ? 1.5 : 5.0;
            ticksToBreak = (blockHardness * breakFactor) / speed;
            // Enforces a minimum of one tick, so no break is expected to take less than 50 ms.
            if (ticksToBreak < 1) ticksToBreak = 1;
        }
        return ticksToBreak * 50; // Convert ticks to milliseconds (50ms per tick)
    }

    /**
     * Returns a double array: {isToolActuallyCorrect, baseSpeedMultiplier}
     * isToolActuallyCorrect is 1.0 for true, 0.0 for false to fit in double array
     * baseSpeedMultiplier is 1.0 for a matching tool/block pair and 0.3 otherwise.
     */
    private double[] getToolCorrectnessAndBaseSpeed(Material toolType, Material blockType) {
        // Starts as "not correct, full speed", which only the hand branch keeps for its listed
        // blocks.
        boolean isToolActuallyCorrect = false;
        double baseSpeedMultiplier = 1.0;

        // The pickaxe test must come first because "PICKAXE" also contains "AXE"; reordering would
        // treat pickaxes as axes. Block matching uses substrings, so any name containing "_ORE",
        // "STONE" or "DEEPSLATE" counts for a pickaxe.
        if (toolType.name().contains("PICKAXE")) {
            if (blockType.name().contains("_ORE") || blockType.name().contains("STONE") || blockType.name().contains("DEEPSLATE") ||
                blockType == Material.COBBLESTONE || blockType == Material.OBSIDIAN || blockType == Material.ANVIL ||
                blockType == Material.SPAWNER || blockType == Material.ENDER_CHEST || blockType == Material.NETHERRACK ||
                blockType == Material.BASALT || blockType == Material.BLACKSTONE || blockType == Material.END_STONE ||
                blockType == Material.PURPUR_BLOCK || blockType == Material.FURNACE || blockType == Material.ANCIENT_DEBRIS) {

                isToolActuallyCorrect = true;
                baseSpeedMultiplier = 1.0;
            } else {
                baseSpeedMultiplier = 0.3;
            }
        } else if (toolType.name().contains("AXE")) {
            if (blockType.name().contains("_LOG") || blockType.name().contains("_WOOD") || blockType.name().contains("PLANKS") ||
                blockType == Material.CHEST || blockType == Material.CRAFTING_TABLE || blockType == Material.TRAPPED_CHEST ||
                blockType == Material.BOOKSHELF) {
                isToolActuallyCorrect = true;
                baseSpeedMultiplier = 1.0;
            } else {
                baseSpeedMultiplier = 0.3;
            }
        } else if (toolType.name().contains("SHOVEL")) {
            if (blockType == Material.DIRT || blockType == Material.GRASS_BLOCK || blockType == Material.SAND ||
                blockType == Material.GRAVEL || blockType == Material.CLAY || blockType == Material.SOUL_SAND ||
                blockType == Material.SOUL_SOIL || blockType == Material.FARMLAND || blockType == Material.COARSE_DIRT ||
                blockType == Material.PODZOL) {
                isToolActuallyCorrect = true;
                baseSpeedMultiplier = 1.0;
            } else {
                baseSpeedMultiplier = 0.3;
            }
        } else if (toolType == Material.SHEARS) {
            if (blockType.name().contains("_WOOL") || blockType.name().contains("_LEAVES") || blockType == Material.COBWEB ||
                blockType == Material.VINE || blockType == Material.TALL_GRASS || blockType == Material.FERN) {
                isToolActuallyCorrect = true;
                baseSpeedMultiplier = 1.0;
            } else {
                baseSpeedMultiplier = 0.3;
            }
        }
        // Any other item or an empty hand never counts as the correct tool.
        else { // Hand or unknown tool
            if (blockType == Material.COBWEB || blockType == Material.VINE || blockType == Material.TALL_GRASS ||
                blockType == Material.FERN || blockType == Material.PUMPKIN || blockType == Material.MELON) {
                // These blocks keep full speed by hand, but since the flag stays false they still
                // use the 5.0 break factor.
                baseSpeedMultiplier = 1.0;
            } else {
                baseSpeedMultiplier = 0.3;
            }
        }

        // Packs both results into one array; index 0 is the flag and index 1 the base speed.
        return new double[]{isToolActuallyCorrect ? 1.0 : 0.0, baseSpeedMultiplier};
    }


    /**
     * Decides whether a sneaking player's break skips every check. Names are matched as
     * substrings, so every material whose name contains "_ORE", "_LOG", "_WOOD" or "_STEM"
     * qualifies, plus the listed storage blocks.
     */
    private boolean isOreOrWood(Material material) {
        String name = material.name();
        if (name.contains("_ORE") || name.contains("ANCIENT_DEBRIS") || name.contains("NETHER_GOLD_ORE") ||
            material == Material.COAL_BLOCK || material == Material.IRON_BLOCK ||
            material == Material.GOLD_BLOCK || material == Material.DIAMOND_BLOCK ||
            material == Material.EMERALD_BLOCK || material == Material.LAPIS_BLOCK ||
            material == Material.REDSTONE_BLOCK) {
            return true;
        }

        if (name.contains("_LOG") || name.contains("_WOOD") || name.contains("_STEM")) {
            return true;
        }

        return false;
    }


    /**
     * Writes to the server log only while debug mode is on; nothing is sent to players.
     */
    public void debugMessage(String message) {
        if (debugMode) {
            getLogger().info("[NukerAC] [DEBUG] " + message);
        }
    }

    public void increaseViolationLevel(Player player, int amount, String violationType) {
        // `merge` adds atomically and returns the new total, starting from the amount for a player
        // with no entry.
        long newVL = violationLevels.merge(player.getUniqueId(), (long) amount, Long::sum);

        // Only the highest reached tier acts, once per call. With defaults 5/10/20: 4 + 2 = 6
        // warns, 9 + 2 = 11 sends the cancel message, and 19 + 2 = 21 kicks. The level is not
        // reset on kick, so it decays from there.
        if (newVL >= kickViolationThreshold) {
            // Use the kick reason message, replacing %type% placeholder
            player.kickPlayer(msgKickReason.replace("%type%", violationType));
            debugMessage(player.getName() + " kicked for VL: " + newVL + " (Type: " + violationType + ")");
        } else if (newVL >= cancelViolationThreshold) {
            // This tier only sends a message; cancelling the break is done by the calling check.
            player.sendMessage(getLocalizedMessage("messages.cancel-violation"));
            debugMessage(player.getName() + " violated (cancel): " + newVL + " (Type: " + violationType + ")");
        } else if (newVL >= warningViolationThreshold) {
            player.sendMessage(getLocalizedMessage("messages.warning-violation"));
            debugMessage(player.getName() + " violated (warning): " + newVL + " (Type: " + violationType + ")");
        }
    }

    public boolean isDebugMode() { return debugMode; }

    /**
     * Besides the field, the flag is written into the loaded config and saved, so the choice
     * survives a restart.
     */
    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
        // Must run before `saveConfig`, which writes whatever the in-memory config holds.
        config.set("anti-nuker.debug-mode", debugMode); // Update the in-memory config
        saveConfig(); // Save the changes to disk
    }

    public void toggleDebugMode() { setDebugMode(!debugMode); }

    /**
     * One area-check entry: where a block was broken and the millisecond time of the break.
     */
    private static class BlockBreakData {
        Location location;
        long timestamp;

        public BlockBreakData(Location location, long timestamp) {
            this.location = location;
            this.timestamp = timestamp;
        }
    }

    // Reloads all plugin configurations
    public void reloadPluginConfig() {
        // Reload config.yml
        reloadConfig();
        // `reloadConfig` must reread the file first because `loadConfig` takes values from
        // `getConfig()`, and the language load must follow since it reads the language name from
        // the config. Repeating tasks keep the tick periods set at enable.
        loadConfig(); // Reloads all config variables from the new config object
        loadLanguageFile(); // Reloads all messages from lang file
        getLogger().info("NukerACSpigot121 configuration reloaded.");
    }

    // Static hardness table for common blocks; currently not used by the checks
    private double getBlockHardness(Material blockType) {
        // Concrete colours share name parts, so they are handled by name before the switch; the
        // POWDER test keeps powder out of the 1.8 case.
        if (blockType.name().contains("CONCRETE") && !blockType.name().contains("POWDER")) {
            return 1.8;
        }
        if (blockType.name().contains("CONCRETE_POWDER")) {
            return 0.5;
        }
        switch (blockType) {
            case STONE:
                return 1.5;
            case COBBLESTONE:
                return 2.0;
            case BEDROCK:
                return -1.0;
            case OBSIDIAN:
                return 50.0;
            case DIRT:
            case GRASS_BLOCK:
            case SAND:
            case GRAVEL:
            case CLAY:
            case SOUL_SAND:
            case SOUL_SOIL:
            case FARMLAND:
            case COARSE_DIRT:
            case PODZOL:
                return 0.5;
            case OAK_PLANKS:
            case SPRUCE_PLANKS:
            case BIRCH_PLANKS:
            case JUNGLE_PLANKS:
            case ACACIA_PLANKS:
            case DARK_OAK_PLANKS:
            case CRIMSON_PLANKS:
            case WARPED_PLANKS:
                return 2.0;
            case GLASS:
                return 0.3;
            case COAL_ORE:
            case COPPER_ORE:
            case DEEPSLATE_COAL_ORE:
            case DEEPSLATE_COPPER_ORE:
                return 3.0;
            case IRON_ORE:
            case DEEPSLATE_IRON_ORE:
                return 4.5;
            case GOLD_ORE:
            case DEEPSLATE_GOLD_ORE:
                return 3.0;
            case DIAMOND_ORE:
            case DEEPSLATE_DIAMOND_ORE:
                return 3.0;
            case EMERALD_ORE:
            case DEEPSLATE_EMERALD_ORE:
                return 3.0;
            case LAPIS_ORE:
            case DEEPSLATE_LAPIS_ORE:
                return 3.0;
            case REDSTONE_ORE:
            case DEEPSLATE_REDSTONE_ORE:
                return 3.0;
            case NETHER_GOLD_ORE:
                return 3.0;
            case ANCIENT_DEBRIS:
                return 8.0;
            case NETHERRACK:
                return 0.4;
            case BASALT:
                return 1.25;
            case BLACKSTONE:
                return 1.5;
            case GLOWSTONE:
                return 0.3;
            case NETHER_BRICKS:
                return 2.0;
            case END_STONE:
                return 3.0;
            case PURPUR_BLOCK:
                return 1.5;
            case TERRACOTTA:
                return 1.25;
            case ACACIA_LOG:
            case BIRCH_LOG:
            case DARK_OAK_LOG:
            case JUNGLE_LOG:
            case OAK_LOG:
            case SPRUCE_LOG:
            case CRIMSON_STEM:
            case WARPED_STEM:
                return 2.0;
            case CHEST:
            case TRAPPED_CHEST:
                return 2.5;
            case CRAFTING_TABLE:
                return 2.5;
            case FURNACE:
                return 3.5;
            case ANVIL:
                return 5.0;
            case COBWEB:
                return 4.0;
            case SPAWNER:
                return 5.0;
            case ENDER_CHEST:
                return 22.5;
            case DRAGON_EGG:
                return 3.0;
            case BARRIER:
                // A very large finite value rather than the negative marker used for bedrock.
                return 3600000.0;
            default:
                // Any material not named above gets 1.0.
                return 1.0;
        }
    }
}
