/*
 * Detects block breaking that is faster, farther, more precisely aimed or more concentrated than a
 * survival player manages, and raises a per-player violation level for each failure. onBlockDamage
 * and onPlayerToggleSneak record when mining of each block began and whether the player is
 * sneaking. onBlockBreak then runs the fastbreak, reach, direction, direct-aim and area checks in
 * turn, cancelling the break and calling increaseViolationLevel, which warns or kicks by
 * threshold. Two repeating tasks started in onEnable lower violation levels over time and turn
 * per-interval break counts into frequency violations. loadLanguageFile must run after loadConfig
 * because the language name comes from the main config.
 */
package me.project.nukerACSpigot120;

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

import me.project.nukerACSpigot120.commands.NukerACCommand;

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
 * Registers itself as the event listener in onEnable, so the handlers below all share the
 * per-player maps declared in this class.
 */
public class NukerACSpigot120 extends JavaPlugin implements Listener {

    /**
     * Held so setDebugMode can write the debug flag back and save it; replaced by loadConfig on
     * every load or reload.
     */
    private FileConfiguration config;
    private boolean debugMode;
    /**
     * Players holding this permission skip every check in onBlockBreak.
     */
    private String bypassPermission;
    private boolean veinminerIntegrationEnabled; // VeinMiner integration

    // Configuration Cache
    private int maxBlocksPerSecond;
    /**
     * Length of one frequency window in milliseconds; onEnable divides it by 50 to get a timer
     * period in ticks, so 1000 ms becomes 20 ticks and values under 50 give 0.
     */
    private long resetIntervalMs;
    /**
     * Largest allowed distance, in blocks, from the eye to the nearest point of the broken block.
     */
    private double maxBreakReach;

    private boolean directionCheckEnabled;
    /**
     * Largest allowed angle, in degrees, between the look direction and the line from the eye to
     * the block centre.
     */
    private double directionTolerance;

    private boolean directAimVectorCheckEnabled;
    /**
     * A break extends the streak when the eye's movement since the previous break lies within this
     * many degrees of the step from the previous block to this one.
     */
    private double directAimVectorThresholdDegrees;
    /**
     * Streak length at which each further aligned break adds violation level and is cancelled.
     */
    private int directAimVectorConsecutiveBlocks;

    private boolean areaBreakCheckEnabled;
    /**
     * Distance in blocks from the player's position within which recent breaks are counted.
     */
    private int areaBreakRadius;
    /**
     * The area check fails only when the count is strictly greater than this value.
     */
    private int maxBlocksInArea;
    /**
     * Breaks older than this many milliseconds are pruned from the per-player history before
     * counting.
     */
    private long areaBreakTimeWindowMs;

    /**
     * Violation levels at or above these three values send a warning message, a cancel message or
     * kick the player, tested from the highest down in increaseViolationLevel.
     */
    private int warningViolationThreshold;
    private int cancelViolationThreshold;
    private int kickViolationThreshold;
    /**
     * Period of the decay task; like resetIntervalMs it is divided by 50 to give ticks.
     */
    private long violationDecayIntervalMs;
    /**
     * Subtracted from each positive level per decay run, with the result clamped at zero.
     */
    private int violationDecayAmount;

    /**
     * Slack added to the measured break time before it is compared with the expected time.
     */
    private double fastbreakToleranceMs;
    /**
     * Floor for the expected break time; zero or below leaves the computed value unchanged.
     */
    private double minExpectedBreakTimeMs;
    private boolean customBreakTimesEnabled;
    /**
     * When true, a break with no recorded damage start is treated as a bypass, cancelled and
     * penalised.
     */
    private boolean checkUnrecordedDamage;

    /**
     * Per tool material multiplier applied to mining speed, used only when custom break times are
     * enabled.
     */
    private Map<Material, Double> defaultToolSpeeds;
    /**
     * Replaces the material's own hardness in the break time formula when custom break times are
     * enabled.
     */
    private Map<Material, Double> blockHardnessOverrides;
    /**
     * Break time in milliseconds returned as is for these materials, skipping the formula, when
     * custom break times are enabled.
     */
    private Map<Material, Long> fixedBreakTimesMs;

    // Language file config
    private String langResourcePath;
    /**
     * The file actually loaded; after a fallback it points to en_US.yml rather than the configured
     * language.
     */
    private File langConfigFile;
    /**
     * Null until loadLanguageFile runs, so getLocalizedMessage must not be called before that.
     */
    private YamlConfiguration langConfig;

    // Player-related data maps (thread-safe)
    private final Map<UUID, Map<Block, Long>> blockDamageStartTimes = new ConcurrentHashMap<>();
    /**
     * Time of each player's last counted break, used only in debug output for breaks without a
     * damage record.
     */
    private final Map<UUID, Long> lastBreakTimes = new ConcurrentHashMap<>();
    /**
     * Breaks per player in the current frequency window; the reset task zeroes each entry rather
     * than removing it.
     */
    private final Map<UUID, Integer> blockBreakCounts = new ConcurrentHashMap<>();
    /**
     * Eye location and block location of each player's last processed break, the reference pair
     * for the direct aim check.
     */
    private final Map<UUID, Location> lastPlayerLocations = new ConcurrentHashMap<>();
    private final Map<UUID, Location> lastBlockLocations = new ConcurrentHashMap<>();
    private final Map<UUID, Location> playerEyeLocations = new ConcurrentHashMap<>();
    /**
     * Current streak of aligned breaks per player; reset to zero whenever a break fails to align
     * or cannot be compared.
     */
    private final Map<UUID, Integer> directAimViolationCounts = new ConcurrentHashMap<>();
    /**
     * Accumulated violation level per player, raised by increaseViolationLevel and lowered by the
     * decay task.
     */
    private final Map<UUID, Long> violationLevels = new ConcurrentHashMap<>();
    /**
     * Recent breaks per player, pruned to the area time window on each break.
     */
    private final Map<UUID, LinkedList<BlockBreakData>> areaBreakData = new ConcurrentHashMap<>();
    /**
     * Read only by the VeinMiner bypass; a player with no entry counts as not sneaking.
     */
    private final Map<UUID, Boolean> isSneaking = new ConcurrentHashMap<>(); // To track sneaking status


    // Location and time of a broken block, used by the area break check
    private static class BlockBreakData {
        /**
         * Where the block was broken, measured against the player's current position in the area
         * check.
         */
        Location location;
        /**
         * Break time in epoch milliseconds, compared with the current time when pruning old
         * entries.
         */
        long timestamp;

        public BlockBreakData(Location location, long timestamp) {
            this.location = location;
            this.timestamp = timestamp;
        }
    }

    // Pre-loaded localized messages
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
     * increaseViolationLevel replaces any %type% in this text with the name of the check that
     * triggered the kick.
     */
    private String msgKickReason;
    // Other messages are fetched live from langConfig.


    @Override
    public void onEnable() {
        getLogger().info("NukerACSpigot120 has been enabled!");
        loadConfig(); // Load main config first
        loadLanguageFile(); // Then load language files that depend on main config

        getServer().getPluginManager().registerEvents(this, this);
        NukerACCommand commandExecutor = new NukerACCommand(this);
        getCommand("nukerac").setExecutor(commandExecutor);
        getCommand("nukerac").setTabCompleter(commandExecutor);

        // VL Decay Task
        new BukkitRunnable() {
            @Override
            public void run() {
                // Runs off the main thread; each level above zero drops by violationDecayAmount
                // but never below zero, so a level of 3 with amount 1 becomes 2 after one interval
                // and 0 after three.
                violationLevels.forEach((uuid, oldLevel) -> {
                    if (oldLevel > 0) {
                        violationLevels.compute(uuid, (k, v) -> Math.max(0, v - violationDecayAmount));
                        // Read back after compute so the debug line reports the value actually
                        // stored.
                        long newLevel = violationLevels.get(uuid);
                        // Logged only when the level changed, so a decay amount of 0 produces no
                        // output.
                        if (debugMode && oldLevel != newLevel) {
                            getLogger().info("[NukerAC] [DEBUG] Player " + getServer().getOfflinePlayer(uuid).getName() + "'s VL decayed from " + oldLevel + " to " + newLevel + ".");
                        }
                    }
                });
            }
        }.runTaskTimerAsynchronously(this, violationDecayIntervalMs / 50L, violationDecayIntervalMs / 50L);

        // Frequency Check Reset Task (runs on the main thread since it may kick players)
        new BukkitRunnable() {
            @Override
            public void run() {
                // The count covers one reset interval, so the limit means blocks per second only
                // with the default 1000 ms interval; 25 breaks in the window against a limit of 20
                // adds one level.
                for (UUID playerUuid : blockBreakCounts.keySet()) {
                    int brokenBlocks = blockBreakCounts.getOrDefault(playerUuid, 0);
                    if (brokenBlocks > maxBlocksPerSecond) {
                        // An offline player gets no violation, but the count is still zeroed
                        // below.
                        Player player = getServer().getPlayer(playerUuid);
                        if (player != null) {
                            increaseViolationLevel(player, 1, "Frequency");
                            debugMessage(player.getName() + " frequency violation: " + brokenBlocks + " blocks in " + resetIntervalMs + "ms");
                        }
                    }
                    // Zeroing rather than removing keeps each key, so the loop visits every player
                    // who has broken a block since enable.
                    blockBreakCounts.put(playerUuid, 0);
                }
            }
        }.runTaskTimer(this, resetIntervalMs / 50L, resetIntervalMs / 50L);
    }

    @Override
    public void onDisable() {
        getLogger().info("NukerACSpigot120 has been disabled!");
        // No explicit saves needed here as config changes are saved immediately by setDebugMode,
        // and language file is read-only.
    }

    /**
     * Copies the bundled config.yml into the data folder if absent, then reads every setting into
     * the cached fields, using the shown defaults for absent keys; the three material maps are
     * rebuilt from scratch so a reload drops removed entries.
     */
    private void loadConfig() {
        saveDefaultConfig();
        config = getConfig();

        debugMode = config.getBoolean("anti-nuker.debug-mode", false);
        bypassPermission = config.getString("anti-nuker.bypass-permission", "nukerac.bypass");
        veinminerIntegrationEnabled = config.getBoolean("anti-nuker.veinminer-integration.enabled", true);

        // VeinMiner integration check
        if (veinminerIntegrationEnabled) {
            // The integration stays on only if a plugin named VeinMiner is loaded at the moment
            // the config is read.
            if (getServer().getPluginManager().getPlugin("VeinMiner") != null) {
                getLogger().info("VeinMiner plugin detected. Integration enabled.");
            } else {
                getLogger().warning("VeinMiner integration is enabled in config, but VeinMiner plugin was not found. Disabling integration.");
                // Overrides the config value only in memory; the file on disk is not changed.
                veinminerIntegrationEnabled = false; // Disable if plugin not found
            }
        } else {
            getLogger().info("VeinMiner integration is disabled in config.");
        }

        maxBlocksPerSecond = config.getInt("anti-nuker.frequency-check.max-blocks-per-second", 20);
        resetIntervalMs = config.getLong("anti-nuker.frequency-check.reset-interval-ms", 1000);
        maxBreakReach = config.getDouble("anti-nuker.reach-check.max-break-reach", 4.5);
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

        fastbreakToleranceMs = config.getDouble("anti-nuker.fastbreak-check.tolerance-ms", 50.0);
        minExpectedBreakTimeMs = config.getDouble("anti-nuker.fastbreak-check.min-expected-break-time-ms", 0.0);
        customBreakTimesEnabled = config.getBoolean("anti-nuker.fastbreak-check.custom-break-times.enabled", false);
        checkUnrecordedDamage = config.getBoolean("anti-nuker.fastbreak-check.check-unrecorded-damage", true);

        // Load default tool speeds
        defaultToolSpeeds = new HashMap<>();
        ConfigurationSection defaultToolSpeedsSection = config.getConfigurationSection("anti-nuker.fastbreak-check.custom-break-times.default-tool-speeds");
        if (defaultToolSpeedsSection != null) {
            // Keys are upper-cased to match Material constant names, so oak_log and OAK_LOG both
            // resolve; a key naming no Material is logged and skipped without stopping the rest.
            defaultToolSpeedsSection.getKeys(false).forEach(key -> {
                try {
                    defaultToolSpeeds.put(Material.valueOf(key.toUpperCase()), defaultToolSpeedsSection.getDouble(key));
                } catch (IllegalArgumentException e) {
                    getLogger().warning("Invalid Material in default-tool-speeds config: " + key);
                }
            });
        }

        // Load block hardness overrides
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

        // Load fixed break times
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
        // Logged at info level whether or not debug mode is on.
        getLogger().info("[NukerAC] [DEBUG] Loaded max-break-reach from config: " + maxBreakReach); // Debug output for reach
        getLogger().info("[NukerAC] [DEBUG] Loaded check-unrecorded-damage from config: " + checkUnrecordedDamage);
    }

    /**
     * Picks <default-language>.yml under lang in the data folder, copying it from the plugin jar
     * the first time; if the jar lacks it, switches to en_US.yml and copies that when the jar has
     * it.
     */
    private void loadLanguageFile() {
        // en_US is used when the key is absent, so a value of de_DE leads to lang/de_DE.yml.
        String langFileName = config.getString("anti-nuker.default-language", "en_US") + ".yml";
        langResourcePath = "lang/" + langFileName; // Update resource path

        File langDir = new File(getDataFolder(), "lang");
        if (!langDir.exists()) {
            langDir.mkdirs();
        }
        langConfigFile = new File(langDir, langFileName);

        getLogger().info("[NukerAC] [DEBUG] Attempting to load language file: " + langConfigFile.getAbsolutePath());

        // A file already in the data folder is used as is and never overwritten, so edits there
        // survive restarts and reloads.
        if (!langConfigFile.exists()) {
            // Try to save the configured language file from JAR resources
            try (InputStream configuredLangStream = getResource(langResourcePath)) {
                // The stream is opened only to test whether the jar contains the file;
                // saveResource does the copy, its false argument leaving any existing file
                // untouched.
                if (configuredLangStream != null) {
                    saveResource(langResourcePath, false);
                    getLogger().info(langFileName + " not found in data folder, created default.");
                } else {
                    // Fallback to en_US.yml if the configured lang file is not available in JAR
                    getLogger().severe("Configured language file " + langFileName + " not found inside plugin JAR! Messages will be broken.");
                    // Set fallback path to en_US.yml and attempt to save it
                    langConfigFile = new File(langDir, "en_US.yml");
                    // langConfigFile now points at en_US.yml, so that file is loaded below whether
                    // or not this copy succeeds.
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
        // If the chosen file still does not exist, the resulting configuration has no keys and
        // every lookup falls through to the jar's en_US.yml in getLocalizedMessage.
        langConfig = YamlConfiguration.loadConfiguration(langConfigFile);

        // Pre-load frequently used messages after langConfig is loaded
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
     * Looks the key up in the loaded language file, then in the en_US.yml bundled in the jar, and
     * finally builds an error text naming the key, so the result is never null; & colour codes are
     * converted to Minecraft colour codes, e.g. &c becomes red.
     */
    public String getLocalizedMessage(String key) {
        String message = langConfig.getString(key);
        if (message == null) {
            // Fallback to default English if key not found in the selected language file
            try (InputStream defaultLangStream = getResource("lang/en_US.yml")) {
                if (defaultLangStream != null) {
                    // The bundled file is read again for every missing key; nothing is cached
                    // between calls.
                    YamlConfiguration defaultMessagesConfig = YamlConfiguration.loadConfiguration(new InputStreamReader(defaultLangStream, StandardCharsets.UTF_8));
                    message = defaultMessagesConfig.getString(key, "&cError: Message key '" + key + "' not found in language files.");
                } else {
                    message = "&cError: Message key '" + key + "' not found and default language file lang/en_US.yml is missing from JAR.";
                }
            } catch (IOException e) {
                getLogger().severe("Could not read default messages for fallback: " + e.getMessage());
                message = "&cError: Message key '" + key + "' not found and default language file cannot be read.";
            }
        }
        return ChatColor.translateAlternateColorCodes('&', message);
    }

    @EventHandler
    public void onPlayerToggleSneak(PlayerToggleSneakEvent event) {
        // Stores the state on both press and release, so the map holds the current state of every
        // player who has toggled since joining.
        isSneaking.put(event.getPlayer().getUniqueId(), event.isSneaking());
    }


    @EventHandler
    public void onBlockDamage(BlockDamageEvent event) {
        Player player = event.getPlayer();
        Block block = event.getBlock();
        // A later damage event on the same block overwrites the start, so restarting mining
        // restarts the measured time; entries stay until that player breaks the block.
        blockDamageStartTimes.computeIfAbsent(player.getUniqueId(), k -> new ConcurrentHashMap<>()).put(block, System.currentTimeMillis());
    }

    @EventHandler
    public void onBlockBreak(BlockBreakEvent event) {
        // Look up the breaking player among the players in the block's world
        Player player = event.getBlock().getWorld().getPlayers().stream()
            .filter(p -> p.getUniqueId().equals(event.getPlayer().getUniqueId()))
            .findFirst().orElse(null);

        // A player not found among the block's world players skips all checks.
        if (player == null) return;

        UUID playerUuid = player.getUniqueId();
        long currentTime = System.currentTimeMillis();

        // These players skip everything below, including the break counter and the stored
        // locations.
        if (player.hasPermission(bypassPermission) || player.getGameMode().equals(GameMode.CREATIVE) || player.getGameMode().equals(GameMode.ADVENTURE)) {
            return;
        }

        // VeinMiner integration check: Bypass all checks if sneaking and mining ore/wood
        if (veinminerIntegrationEnabled && isSneaking.getOrDefault(playerUuid, false) && isOreOrWood(event.getBlock().getType())) {
            // Returns before anything is recorded, so these breaks neither count toward frequency
            // nor start or end a direct aim streak.
            debugMessage(player.getName() + " bypassed all anti-nuker checks due to VeinMiner integration (mining " + event.getBlock().getType().name() + ").");
            return;
        }

        // A damage start recorded for this exact block selects the timed fastbreak check;
        // otherwise the unrecorded-damage branch applies.
        if (blockDamageStartTimes.containsKey(playerUuid) && blockDamageStartTimes.get(playerUuid).containsKey(event.getBlock())) {
            long startTime = blockDamageStartTimes.get(playerUuid).get(event.getBlock());
            long actualBreakTime = currentTime - startTime;

            // Skip fastbreak check for very fast breaks
            if (actualBreakTime < 2) {
                // Breaks under 2 ms are only logged, never judged.
                debugMessage(player.getName() + " broke " + event.getBlock().getType().name() + " in " + actualBreakTime + "ms (skipping fastbreak check due to very fast break).");
            } else {
                double expectedBreakTime = calculateExpectedBreakTime(player, event.getBlock());
                // The floor applies only when configured above zero; a computed 50 ms with a 100
                // ms floor is judged against 100 ms.
                if (minExpectedBreakTimeMs > 0 && expectedBreakTime < minExpectedBreakTimeMs) {
                    expectedBreakTime = minExpectedBreakTimeMs;
                }

                debugMessage(player.getName() + " broke " + event.getBlock().getType().name() + " in " + actualBreakTime + "ms (expected " + String.format("%.2f", expectedBreakTime) + "ms)");

                // Violation if the block broke faster than expected even with the tolerance added
                if (actualBreakTime + fastbreakToleranceMs < expectedBreakTime) {
                    // Both conditions must hold: with expected 225 ms and 50 ms tolerance, 100 ms
                    // fails both (150 < 225 and 100 < 168.75) and costs 2 levels, while 170 ms
                    // fails only the first (170 >= 168.75) and goes unpunished.
                    if (actualBreakTime < expectedBreakTime * 0.75) { // If actualBreakTime is less than 75% of expected time
                        increaseViolationLevel(player, 2, "Fastbreak");
                        debugMessage(player.getName() + " fastbreak violation: actual " + actualBreakTime + "ms, expected " + String.format("%.2f", expectedBreakTime) + "ms");
                        // Cancelling keeps the block in place, but the later checks still run and
                        // may add more levels for the same break.
                        event.setCancelled(true);
                    }
                }
            }
        } else {
            // No BlockDamageEvent was recorded for this block
            if (checkUnrecordedDamage) {
                // Costs 3 levels per break, the largest single penalty in this method.
                increaseViolationLevel(player, 3, "Fastbreak Bypass");
                event.setCancelled(true);
                // The time printed is since the player's last counted break, or 0 for a first
                // break.
                debugMessage(player.getName() + " broke " + event.getBlock().getType().name() + " in " + (currentTime - lastBreakTimes.getOrDefault(playerUuid, currentTime)) + "ms (unrecorded damage, Fastbreak Bypass check active).");
            } else {
                debugMessage(player.getName() + " broke " + event.getBlock().getType().name() + " in " + (currentTime - lastBreakTimes.getOrDefault(playerUuid, currentTime)) + "ms (unrecorded damage, Fastbreak Bypass check disabled).");
            }
        }

        // Counted after the fastbreak decision, even when this break was cancelled.
        blockBreakCounts.compute(playerUuid, (uuid, count) -> (count == null) ? 1 : count + 1);
        lastBreakTimes.put(playerUuid, currentTime);

        // Reach Check, to the nearest point of the block, where the player can aim at its face
        Vector blockCorner = event.getBlock().getLocation().toVector();
        // Clamps each eye coordinate into the block's unit cube, from its corner to corner plus
        // one, giving the cube point nearest the eye; an eye at (0.5, 65.6, 0.5) and a block at
        // (3, 64, 0) give the point (3, 65, 0.5) and a distance of about 2.57.
        double distance = player.getEyeLocation().distance(Vector.getMaximum(blockCorner, Vector.getMinimum(player.getEyeLocation().toVector(), new Vector(1, 1, 1).add(blockCorner))).toLocation(player.getWorld()));
        if (distance > maxBreakReach) {
            increaseViolationLevel(player, 1, "Reach");
            debugMessage(player.getName() + " reach violation: " + String.format("%.2f", distance) + " blocks");
            event.setCancelled(true);
        }

        // Direction Check
        if (directionCheckEnabled) {
            Location playerLoc = player.getEyeLocation();
            // The body location carries the same yaw and pitch as the eye, so its direction is the
            // look direction.
            Vector playerLookDir = player.getLocation().getDirection().normalize();
            // Aims at the block centre, so a block targeted near its edge can show an angle well
            // above zero.
            Vector blockVector = event.getBlock().getLocation().toVector().add(new Vector(0.5, 0.5, 0.5)).subtract(playerLoc.toVector()).normalize();

            // Vector.angle returns radians between 0 and pi, converted here to degrees for the
            // tolerance test.
            double angle = Math.toDegrees(playerLookDir.angle(blockVector));
            debugMessage(player.getName() + " calculated direction angle: " + String.format("%.2f", angle));
            if (angle > directionTolerance) {
                increaseViolationLevel(player, 1, "Direction");
                debugMessage(player.getName() + " direction violation: angle " + String.format("%.2f", angle));
                event.setCancelled(true);
            }
        }

        // Direct Aim Vector Check
        if (directAimVectorCheckEnabled && lastPlayerLocations.containsKey(playerUuid) && lastBlockLocations.containsKey(playerUuid)) {
            // Runs only once a previous break by this player has been stored, so the first
            // processed break never counts.
            Location prevPlayerLoc = lastPlayerLocations.get(playerUuid);
            Location prevBlockLoc = lastBlockLocations.get(playerUuid);

            // Consecutive breaks at most 1.5 blocks apart (face or edge neighbours) in one world are
            // compared; a larger jump, or one into another world, resets the streak.
            if (prevBlockLoc.getWorld().equals(event.getBlock().getWorld()) && prevBlockLoc.distance(event.getBlock().getLocation()) <= 1.5) {
                // Centre of the previous block to centre of this one; for face neighbours this is
                // a unit step along one axis.
                Vector expectedAimVector = event.getBlock().getLocation().toVector().add(new Vector(0.5, 0.5, 0.5)).subtract(prevBlockLoc.toVector().add(new Vector(0.5, 0.5, 0.5)));
                // Movement of the eye since the previous break; a player who has not moved yields
                // a zero vector, caught by the length test below.
                Vector actualMovementVector = player.getEyeLocation().toVector().subtract(prevPlayerLoc.toVector());

                // Squared lengths under 0.0001, meaning lengths under 0.01 blocks, are treated as
                // zero because a zero vector has no direction to compare.
                if (expectedAimVector.lengthSquared() > 0.0001 && actualMovementVector.lengthSquared() > 0.0001) {
                    double angleDeviation = Math.toDegrees(expectedAimVector.normalize().angle(actualMovementVector.normalize()));
                    debugMessage(player.getName() + " direct aim deviation: " + String.format("%.2f", angleDeviation));

                    // An angle under the threshold extends the streak; with threshold 5 and 3
                    // consecutive blocks, the third aligned break in a row is the first cancelled
                    // and charged 2 levels, and each further one until the streak resets.
                    if (angleDeviation < directAimVectorThresholdDegrees) {
                        directAimViolationCounts.put(playerUuid, directAimViolationCounts.getOrDefault(playerUuid, 0) + 1);
                        if (directAimViolationCounts.get(playerUuid) >= directAimVectorConsecutiveBlocks) {
                            increaseViolationLevel(player, 2, "Direct Aim");
                            debugMessage(player.getName() + " direct aim violation: consecutive " + directAimViolationCounts.get(playerUuid));
                            event.setCancelled(true);
                        }
                    } else {
                        directAimViolationCounts.put(playerUuid, 0);
                    }
                } else {
                    // Zero-length vector: the angle cannot be computed, so reset the count
                    directAimViolationCounts.put(playerUuid, 0);
                    debugMessage(player.getName() + " direct aim deviation: Zero vector detected, resetting count.");
                }
            } else {
                // Breaks more than 1.5 blocks apart or in another world end the streak.
                directAimViolationCounts.put(playerUuid, 0);
            }
        }

        // Area Break Check
        if (areaBreakCheckEnabled) {
            // The current break is added before pruning and counting, so it always counts toward
            // the total.
            areaBreakData.computeIfAbsent(playerUuid, k -> new LinkedList<>()).add(new BlockBreakData(event.getBlock().getLocation(), currentTime));
            // Entries exactly the window old are kept; with a 500 ms window one from 500 ms ago
            // stays and one from 501 ms ago is dropped.
            areaBreakData.get(playerUuid).removeIf(data -> (currentTime - data.timestamp) > areaBreakTimeWindowMs);

            int blocksInRadius = 0;
            // Entries are counted against the current player position, so earlier breaks far from
            // where the player now stands, or in another world, do not count.
            Location playerCenter = player.getLocation().add(0.5, 0.5, 0.5); // Use player's center for radius calculation
            // Distance runs from the player's feet position shifted half a block on each axis to
            // each stored block corner location.
            for (BlockBreakData data : areaBreakData.get(playerUuid)) {
                // The world test comes first because Location.distance throws when the two
                // locations are in different worlds.
                if (data.location.getWorld().equals(playerCenter.getWorld()) && data.location.distance(playerCenter) <= areaBreakRadius) {
                    blocksInRadius++;
                }
            }

            debugMessage(player.getName() + " blocks in area: " + blocksInRadius + " (max " + maxBlocksInArea + ")");

            // Strictly more: with the default 10, the eleventh in-range break within the window is
            // the first violation.
            if (blocksInRadius > maxBlocksInArea) {
                increaseViolationLevel(player, 2, "Area Break");
                debugMessage(player.getName() + " area break violation: " + blocksInRadius + " blocks in radius " + areaBreakRadius);
                event.setCancelled(true);
            }
        }

        // Stored even for cancelled breaks, so the next break is compared against this one.
        lastPlayerLocations.put(playerUuid, player.getEyeLocation());
        lastBlockLocations.put(playerUuid, event.getBlock().getLocation());

        // Drops the damage start for the broken block, and the player's whole map once empty, so
        // only blocks still being mined or abandoned remain.
        if (blockDamageStartTimes.containsKey(playerUuid)) {
            blockDamageStartTimes.get(playerUuid).remove(event.getBlock());
            if (blockDamageStartTimes.get(playerUuid).isEmpty()) {
                blockDamageStartTimes.remove(playerUuid);
            }
        }
    }

    /**
     * Returns milliseconds: a configured fixed time wins outright; otherwise hardness times 1.5
     * for a correct tool or 5.0 otherwise, divided by the combined speed, clamped to at least one
     * tick and multiplied by 50 ms per tick. Negative hardness returns Double.MAX_VALUE, so any
     * break of such a block fails the fastbreak test in onBlockBreak.
     */
    private double calculateExpectedBreakTime(Player player, Block block) {
        // Use fixed break times if custom breaking times are enabled and exist for the block
        if (customBreakTimesEnabled && fixedBreakTimesMs.containsKey(block.getType())) {
            return fixedBreakTimesMs.get(block.getType());
        }

        // Block hardness calculation
        // Use overridden hardness if available
        double blockHardness = block.getType().getHardness();
        if (customBreakTimesEnabled && blockHardnessOverrides.containsKey(block.getType())) {
            blockHardness = blockHardnessOverrides.get(block.getType());
        }

        if (blockHardness < 0) { // Bedrock and similar blocks
            return Double.MAX_VALUE;
        }

        // Only the main hand item counts; an empty hand has material AIR and falls into the bare
        // hand branch.
        ItemStack tool = player.getInventory().getItemInMainHand();
        Material toolType = tool.getType();
        double[] toolCorrectnessAndBaseSpeed = getToolCorrectnessAndBaseSpeed(toolType, block.getType());
        boolean isToolActuallyCorrect = (toolCorrectnessAndBaseSpeed[0] == 1.0);
        double baseSpeedMultiplier = toolCorrectnessAndBaseSpeed[1];

        double hasteEffect = 0.0;
        double fatigueEffect = 0.0;
        // A 1.20 server knows Haste, Mining Fatigue and Efficiency only by their older names.
        for (PotionEffect effect : player.getActivePotionEffects()) {
            // Each Haste level adds 0.2, so Haste II (amplifier 1) gives 0.4 and a speed factor of
            // 1.4; Mining Fatigue adds the same 0.2 per level but is applied as a divisor below.
            if (PotionEffectType.getByName("FAST_DIGGING") != null && effect.getType().equals(PotionEffectType.getByName("FAST_DIGGING"))) {
                hasteEffect += (effect.getAmplifier() + 1) * 0.2;
            } else if (PotionEffectType.getByName("SLOW_DIGGING") != null && effect.getType().equals(PotionEffectType.getByName("SLOW_DIGGING"))) {
                fatigueEffect += (effect.getAmplifier() + 1) * 0.2;
            }
        }

        double miningFatigueMultiplier = 1.0;
        if (fatigueEffect > 0) {
            miningFatigueMultiplier = 1.0 / (1.0 + fatigueEffect * 20.0);
        }

        double speed = baseSpeedMultiplier;
        // Efficiency adds level squared plus one, only with a correct tool; Efficiency II on a
        // pickaxe breaking stone gives 1 + 5 = 6, so hardness 1.5 needs 1.5 * 1.5 / 6 = 0.375
        // ticks, clamped to 1 tick or 50 ms.
        if (isToolActuallyCorrect && Enchantment.getByName("DIG_SPEED") != null && tool.containsEnchantment(Enchantment.getByName("DIG_SPEED"))) {
            int efficiencyLevel = tool.getEnchantmentLevel(Enchantment.getByName("DIG_SPEED"));
            speed += (efficiencyLevel * efficiencyLevel + 1);
        }
        // The configured tool speed multiplies the result after Efficiency, so it scales the
        // enchantment bonus too.
        if (customBreakTimesEnabled && defaultToolSpeeds.containsKey(toolType)) {
            speed *= defaultToolSpeeds.get(toolType);
        }

        speed *= (1.0 + hasteEffect);
        speed *= miningFatigueMultiplier;

        double ticksToBreak;
        if (player.getGameMode() == GameMode.CREATIVE) {
            ticksToBreak = 0;
        } else {
            // Worked example: hardness 3.0 with a correct tool, no effects, no enchantment and no
            // tool speed gives 3.0 * 1.5 / 1.0 = 4.5 ticks, which is 225 ms.

            if (speed <= 0) speed = 0.0001; // Avoid invalid division with min speed

            // A wrong tool uses the larger factor, so the same hardness and speed give 5.0 / 1.5,
            // about 3.3 times, the expected time.
            double breakFactor = isToolActuallyCorrect ? 1.5 : 5.0;
            ticksToBreak = (blockHardness * breakFactor) / speed;

            // Never under one tick, so any block with non-negative hardness, even 0, is expected
            // to take at least 50 ms.
            if (ticksToBreak < 1) ticksToBreak = 1;
        }
        return ticksToBreak * 50.0;
    }

    /**
     * Returns a two element array: index 0 is 1.0 when the tool suits the block and 0.0 otherwise,
     * index 1 is the base speed, 1.0 for a suited tool or a listed hand-breakable block and 0.3
     * for everything else; tool families are matched by substrings of the material name.
     */
    private double[] getToolCorrectnessAndBaseSpeed(Material toolType, Material blockType) {
        boolean isToolActuallyCorrect = false;
        double baseSpeedMultiplier = 1.0;

        // Tested before AXE because every PICKAXE name also contains AXE; swapping the branches
        // would treat pickaxes as axes.
        if (toolType.name().contains("PICKAXE")) {
            // STONE matches any material whose name contains it, not only plain stone.
            if (blockType.name().contains("_ORE") || blockType.name().contains("STONE") ||
                blockType.name().contains("DEEPSLATE") || blockType == Material.COBBLESTONE ||
                blockType == Material.OBSIDIAN || blockType == Material.ANVIL ||
                blockType == Material.SPAWNER || blockType == Material.ENDER_CHEST ||
                blockType == Material.NETHERRACK || blockType == Material.BASALT ||
                blockType == Material.BLACKSTONE || blockType == Material.END_STONE ||
                blockType == Material.PURPUR_BLOCK || blockType == Material.FURNACE ||
                blockType == Material.ANCIENT_DEBRIS) {
                isToolActuallyCorrect = true;
                baseSpeedMultiplier = 1.0;
            } else {
                baseSpeedMultiplier = 0.3; // Still slower even with a pickaxe for non-tool blocks
            }
        } else if (toolType.name().contains("AXE")) {
            if (blockType.name().contains("_LOG") || blockType.name().contains("_WOOD") ||
                blockType.name().contains("PLANKS") || blockType == Material.CHEST ||
                blockType == Material.CRAFTING_TABLE || blockType == Material.TRAPPED_CHEST ||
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
            if (blockType.name().contains("_WOOL") || blockType.name().contains("_LEAVES") ||
                blockType == Material.COBWEB || blockType == Material.VINE ||
                blockType == Material.TALL_GRASS || blockType == Material.FERN) {
                isToolActuallyCorrect = true;
                baseSpeedMultiplier = 1.0;
            } else {
                baseSpeedMultiplier = 0.3;
            }
        } else { // Hands or other tools
            // Fast breaks for blocks easily broken by hand
            if (blockType == Material.COBWEB || blockType == Material.VINE ||
                blockType == Material.TALL_GRASS || blockType == Material.FERN ||
                blockType == Material.PUMPKIN || blockType == Material.MELON) {
                // This branch never sets the correct-tool flag, so even these blocks use the 5.0
                // factor and get no Efficiency bonus.
                baseSpeedMultiplier = 1.0; // Break by hand quickly
            } else {
                baseSpeedMultiplier = 0.3; // Break by hand much slower for other blocks
            }
        }
        return new double[]{isToolActuallyCorrect ? 1.0 : 0.0, baseSpeedMultiplier};
    }

    // Helper method to check if the block is an ore or a wood/log type
    private boolean isOreOrWood(Material material) {
        // Matches by name fragments plus a fixed list of storage blocks; _LOG and _STEM also cover
        // stripped variants.
        String name = material.name();
        // Ores
        if (name.contains("_ORE") || name.contains("ANCIENT_DEBRIS") || name.contains("NETHER_GOLD_ORE") ||
            material == Material.COAL_BLOCK || material == Material.IRON_BLOCK || material == Material.GOLD_BLOCK ||
            material == Material.DIAMOND_BLOCK || material == Material.EMERALD_BLOCK || material == Material.LAPIS_BLOCK ||
            material == Material.REDSTONE_BLOCK) {
            return true;
        }
        // Wood/Logs
        if (name.contains("_LOG") || name.contains("_WOOD") || name.contains("_STEM")) {
            return true;
        }
        return false;
    }


    /**
     * Writes to the server log, not to players, and only while debug mode is on.
     */
    public void debugMessage(String message) {
        if (debugMode) {
            getLogger().info("[NukerAC] [DEBUG] " + message);
        }
    }

    /**
     * Adds amount to the player's level, starting from zero for a new player, then acts on the
     * highest threshold reached; with defaults 5, 10 and 20, a level of 9 raised by 2 becomes 11
     * and sends the cancel message. Cancelling the event is left to the caller.
     */
    public void increaseViolationLevel(Player player, int amount, String violationType) {
        // merge inserts the amount for a missing key and otherwise sums, atomically per key on the
        // concurrent map.
        long newVL = violationLevels.merge(player.getUniqueId(), (long) amount, Long::sum);

        if (newVL >= kickViolationThreshold) {
            // The level is not reset on kick, so a returning player keeps it until decay lowers
            // it.
            player.kickPlayer(msgKickReason.replace("%type%", violationType));
            debugMessage(player.getName() + " kicked for VL: " + newVL + " (Type: " + violationType + ")");
        } else if (newVL >= cancelViolationThreshold) {
            player.sendMessage(getLocalizedMessage("messages.cancel-violation"));
            debugMessage(player.getName() + " violated (cancel): " + newVL + " (Type: " + violationType + ")");
        } else if (newVL >= warningViolationThreshold) {
            player.sendMessage(getLocalizedMessage("messages.warning-violation"));
            debugMessage(player.getName() + " violated (warning): " + newVL + " (Type: " + violationType + ")");
        }
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    /**
     * Writes the flag to config.yml at once through saveConfig.
     */
    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
        config.set("anti-nuker.debug-mode", debugMode);
        saveConfig();
    }

    public void toggleDebugMode() {
        setDebugMode(!debugMode);
    }

    /**
     * reloadConfig must come first so loadConfig reads the file from disk; the repeating tasks
     * keep the periods fixed in onEnable, so interval changes apply only after a restart.
     */
    public void reloadPluginConfig() {
        reloadConfig();
        loadConfig();
        loadLanguageFile(); // Reload language file too
        getLogger().info("NukerACSpigot120 configuration reloaded.");
    }

    // Helper method to get the hardness of a block
    private double getBlockHardness(Material blockType) {
        if (blockType.name().contains("CONCRETE") && !blockType.name().contains("POWDER")) {
            return 1.8;
        } else if (blockType.name().contains("CONCRETE_POWDER")) {
            return 0.5;
        }

        switch (blockType) {
            case STONE: return 1.5;
            case COBBLESTONE: return 2.0;
            case BEDROCK: return -1.0;
            case OBSIDIAN: return 50.0;
            case DIRT: case GRASS_BLOCK: case SAND: case GRAVEL:
            case CLAY: case SOUL_SAND: case SOUL_SOIL: case FARMLAND:
            case COARSE_DIRT: case PODZOL: return 0.5;
            case OAK_PLANKS: case SPRUCE_PLANKS: case BIRCH_PLANKS:
            case JUNGLE_PLANKS: case ACACIA_PLANKS: case DARK_OAK_PLANKS:
            case CRIMSON_PLANKS: case WARPED_PLANKS: return 2.0;
            case GLASS: return 0.3;
            case COAL_ORE: case COPPER_ORE: case DEEPSLATE_COAL_ORE: case DEEPSLATE_COPPER_ORE: return 3.0;
            case IRON_ORE: case DEEPSLATE_IRON_ORE: return 4.5;
            case GOLD_ORE: case DEEPSLATE_GOLD_ORE: return 3.0;
            case DIAMOND_ORE: case DEEPSLATE_DIAMOND_ORE: return 3.0;
            case EMERALD_ORE: case DEEPSLATE_EMERALD_ORE: return 3.0;
            case LAPIS_ORE: case DEEPSLATE_LAPIS_ORE: return 3.0;
            case REDSTONE_ORE: case DEEPSLATE_REDSTONE_ORE: return 3.0;
            case NETHER_GOLD_ORE: return 3.0;
            case ANCIENT_DEBRIS: return 8.0;
            case NETHERRACK: return 0.4;
            case BASALT: return 1.25;
            case BLACKSTONE: return 1.5;
            case GLOWSTONE: return 0.3;
            case NETHER_BRICKS: return 2.0;
            case END_STONE: return 3.0;
            case PURPUR_BLOCK: return 1.5;
            case TERRACOTTA: return 1.25;
            case ACACIA_LOG: case BIRCH_LOG: case DARK_OAK_LOG:
            case JUNGLE_LOG: case OAK_LOG: case SPRUCE_LOG:
            case CRIMSON_STEM: case WARPED_STEM: return 2.0;
            case CHEST: case TRAPPED_CHEST: return 2.5;
            case CRAFTING_TABLE: return 2.5;
            case FURNACE: return 3.5;
            case ANVIL: return 5.0;
            case COBWEB: return 4.0;
            case SPAWNER: return 5.0;
            case ENDER_CHEST: return 22.5;
            case DRAGON_EGG: return 3.0;
            case BARRIER: return 3600000.0;
            default: return 1.0;
        }
    }
}
