/*
 * Starts the plug-in in a new temporary folder, drives it with console lines through
 * StandInServer, and checks the printed text and the files written. Each test must call start or
 * startWith first, because run and dig use the server that call builds. configure writes settings
 * that take effect at the next start, or after a "nukerac reload" line. All printing goes to one
 * byte buffer: start returns everything printed since the server was built, while run clears the
 * buffer first and returns only what its own lines printed.
 */
package me.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import me.project.standin.StandInServer;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.yaml.snakeyaml.Yaml;

/**
 * Runs the plug-in whose plugin.yml is on the class path in the stand-in server, through console
 * lines, and reads what the server printed. Both plug-in modules run these tests.
 */
class NukerACTest {

    /**
     * Exact help text from the default English language file, with the § codes that are printed;
     * languageFallsBackToEnglish replaces only its first line.
     */
    private static final String HELP = "§6--- Anti-nuker help ---\n§e/nukerac debug §7- toggle debug mode\n"
        + "§e/nukerac reload §7- reload the configuration\n§6-----------------------\n";

    /**
     * JUnit gives each test a new empty folder, so no config.yml or language file exists until the
     * test or the plug-in writes one.
     */
    @TempDir
    File folder;

    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    /**
     * Read from the plugin.yml on the test class path, so the same tests fit whichever module runs
     * them; it names the data folder and appears in the enable message.
     */
    private final String name = YamlConfiguration.loadConfiguration(
        new InputStreamReader(getClass().getResourceAsStream("/plugin.yml"), StandardCharsets.UTF_8)).getString("name");
    private StandInServer server;

    /** Writes any settings to config.yml, starts the server with the plug-in, and returns what that printed. */
    private String start(String... settings) throws Exception {
        return startWith(new File[0], settings);
    }

    /** The same, with these plug-in jars loaded too. */
    private String startWith(File[] jars, String... settings) throws Exception {
        // With no settings, no config.yml is written here and the plug-in starts from the file it
        // writes itself.
        if (settings.length > 0) {
            configure(settings);
        }
        server = new StandInServer(folder, new PrintStream(output, true, StandardCharsets.UTF_8));
        // plugin.yml sits at the root of the compiled classes, so its parent folder is the first
        // plug-in loaded.
        server.load(new File(getClass().getResource("/plugin.yml").toURI()).getParentFile());
        for (File jar : jars) {
            server.load(jar);
        }
        // Enabling only after every jar is loaded lets the plug-in already see a loaded VeinMiner
        // when it is enabled.
        server.enable();
        // The buffer is not cleared here, so the result includes the enable message.
        return output.toString(StandardCharsets.UTF_8);
    }

    /** Sets "path: value" settings under anti-nuker in the data folder's config.yml. */
    private void configure(String... settings) throws Exception {
        File file = dataFile("config.yml");
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        for (String setting : settings) {
            // The limit of 2 splits only at the first ": ", so a value such as "{DIRT: 1000}"
            // stays whole; SnakeYAML then turns it into a map, number or boolean, so the setting
            // is saved as a typed value rather than as text.
            String[] pathAndValue = setting.split(": ", 2);
            config.set("anti-nuker." + pathAndValue[0], new Yaml().load(pathAndValue[1]));
        }
        // Saving does not reach a plug-in that is already running, so the tests follow each later
        // configure with "nukerac reload".
        config.save(file);
    }

    private File dataFile(String path) {
        return new File(folder, "plugins/" + name + "/" + path);
    }

    /** Runs console lines and returns what they printed. */
    private String run(String... lines) throws Exception {
        output.reset();
        for (String line : lines) {
            server.console(line);
        }
        return output.toString(StandardCharsets.UTF_8);
    }

    /** Player p digs a block of this type in front of it for some time, then breaks it. */
    private String dig(String type, int ms) throws Exception {
        // The damage line records when digging began, and sleep lets that time pass before the
        // break; 0 65 2 lies ahead of a player who joined at 0.5 64 0.5.
        return run("setblock 0 65 2 " + type, "damage p 0 65 2", "sleep " + ms, "break p 0 65 2");
    }

    private static void assertPrinted(String output, String part) {
        assertTrue(output.contains(part), () -> "expected \"" + part + "\" in:\n" + output);
    }

    private static void assertNotPrinted(String output, String part) {
        assertFalse(output.contains(part), () -> "did not expect \"" + part + "\" in:\n" + output);
    }

    @Test
    void enablingWritesConfigAndLanguageFiles() throws Exception {
        assertPrinted(start(), name + " has been enabled!");
        assertPrinted(Files.readString(dataFile("config.yml").toPath()), "max-break-reach: 4.5");
        assertPrinted(Files.readString(dataFile("lang/en_US.yml").toPath()), "help-header:");
        // The bStats config file is expected to exist only when the module is NukerACSpigot121.
        assertEquals(name.equals("NukerACSpigot121"), new File(folder, "plugins/bStats/config.yml").isFile());
    }

    @Test
    void nukeracPrintsTheHelp() throws Exception {
        start();
        assertEquals(HELP, run("nukerac"));
    }

    @Test
    void debugTogglesAndIsSaved() throws Exception {
        start();
        assertPrinted(run("nukerac debug"), "§aAnti-nuker debug mode is now ON.");
        assertPrinted(Files.readString(dataFile("config.yml").toPath()), "debug-mode: true");
        assertPrinted(run("nukerac debug"), "§cAnti-nuker debug mode is now OFF.");
        assertPrinted(Files.readString(dataFile("config.yml").toPath()), "debug-mode: false");
    }

    @Test
    void reloadTakesUpTheEditedLanguageFile() throws Exception {
        start();
        // The edited file sets only help-header, yet the rest of the help still follows it.
        Files.writeString(dataFile("lang/en_US.yml").toPath(), "messages:\n  help-header: Edited header\n");
        assertPrinted(run("nukerac reload"), "§aAnti-nuker configuration reloaded.");
        assertTrue(run("nukerac").startsWith("Edited header\n§e/nukerac debug"));
        assertEquals("§cUnknown subcommand. Type /nukerac for help.\n", run("nukerac foo"));
    }

    @Test
    void tabCompletesTheSubcommands() throws Exception {
        start();
        // The trailing space gives an empty last argument, so every subcommand is offered; "de"
        // leaves only debug.
        assertEquals("[reload, debug]\n[debug]\n", run("tab nukerac ", "tab nukerac de"));
    }

    @Test
    void fastbreakExpectsTheBreakTimeOfBlockToolAndEffects() throws Exception {
        // A kick threshold of 1000 keeps the repeated too-fast digs from kicking p during the
        // test.
        start("debug-mode: true", "violation-thresholds.kick: 1000",
            "fastbreak-check.custom-break-times.fixed-break-times-ms: {DIRT: 1000}",
            "fastbreak-check.custom-break-times.block-hardness-overrides: {COBBLESTONE: 3}");
        run("join p");
        assertPrinted(dig("DIRT", 10), "p was stopped from breaking DIRT");
        assertPrinted(dig("DIRT", 450), "p broke DIRT");
        run("give p DIAMOND_PICKAXE");
        assertPrinted(dig("COBBLESTONE", 5), "(expected 150.00ms)");
        // Custom break times stay off until this reload, so the DIRT fixed time and the
        // COBBLESTONE override apply only from here; the override raises 150 to 225 ms.
        configure("fastbreak-check.custom-break-times.enabled: true");
        run("nukerac reload");
        assertPrinted(dig("DIRT", 5), "(expected 1000.00ms)");
        assertPrinted(dig("COBBLESTONE", 5), "(expected 225.00ms)");
        assertPrinted(dig("BEDROCK", 5), "p was stopped from breaking BEDROCK");
        run("give p AIR");
        // The expected times trace the factors: bare hand 41666.67 ms, a diamond pickaxe 3750,
        // Efficiency 2 625, Haste 0 gives 3750 / 1.2 = 3125, and Mining Fatigue 0 on top of that
        // gives 3125 × 5 = 15625.
        assertPrinted(dig("OBSIDIAN", 5), "(expected 41666.67ms)");
        run("give p DIAMOND_PICKAXE");
        assertPrinted(dig("OBSIDIAN", 5), "(expected 3750.00ms)");
        run("give p DIAMOND_PICKAXE 2");
        assertPrinted(dig("OBSIDIAN", 5), "(expected 625.00ms)");
        run("give p DIAMOND_PICKAXE", "effect p HASTE 0");
        assertPrinted(dig("OBSIDIAN", 5), "(expected 3125.00ms)");
        run("effect p MINING_FATIGUE 0");
        assertPrinted(dig("OBSIDIAN", 5), "(expected 15625.00ms)");
    }

    @Test
    void unrecordedDamageIsFlaggedUnlessDisabled() throws Exception {
        start();
        run("join p", "setblock 0 65 2 DIRT");
        // No damage line came before this break, so the check flags it by default.
        assertPrinted(run("break p 0 65 2"), "p was stopped from breaking DIRT");
        configure("fastbreak-check.check-unrecorded-damage: false");
        run("nukerac reload");
        assertPrinted(run("break p 0 65 2"), "p broke DIRT");
    }

    @Test
    void frequencyFlagsMoreBreaksThanTheLimitPerInterval() throws Exception {
        start("debug-mode: true", "fastbreak-check.check-unrecorded-damage: false",
            "frequency-check.max-blocks-per-second: 2", "frequency-check.reset-interval-ms: 200", "violation-thresholds.kick: 2");
        run("join p");
        // Each sleep outlasts the 200 ms interval, so each batch is counted on its own; with kick
        // set to 2, the third batch, the second violation, ends in the kick.
        assertNotPrinted(run("break p 0 65 2", "break p 0 65 2", "sleep 250"), "frequency violation");
        assertPrinted(run("break p 0 65 2", "break p 0 65 2", "break p 0 65 2", "sleep 250"),
            "p frequency violation: 3 blocks in 200ms");
        assertPrinted(run("break p 0 65 2", "break p 0 65 2", "break p 0 65 2", "sleep 250"),
            "p was kicked: §cKicked by the anti-nuker: Frequency");
    }

    @Test
    void reachFlagsBlocksBeyondTheMaximum() throws Exception {
        start("debug-mode: true", "fastbreak-check.check-unrecorded-damage: false");
        run("join p");
        // No block was set, so these breaks are of AIR; 0 65 5 passes, while 0 65 6 is reported at
        // 5.50 blocks, beyond the default of 4.5.
        assertPrinted(run("break p 0 65 5"), "p broke AIR");
        String output = run("break p 0 65 6");
        assertPrinted(output, "p reach violation: 5.50 blocks");
        assertPrinted(output, "p was stopped from breaking");
    }

    @Test
    void directionFlagsBlocksAwayFromTheLook() throws Exception {
        start("debug-mode: true", "fastbreak-check.check-unrecorded-damage: false");
        run("join p");
        assertPrinted(run("break p 0 65 2"), "p broke AIR");
        assertPrinted(run("break p 2 65 1"), "p direction violation: angle 63.");
        // Yaw 90 turns p to face -x, so the block at x -3 is ahead of p and the one at z 2 is now
        // to the side.
        run("tp p 0.5 64 0.5 90 0");
        assertPrinted(run("break p -3 65 0"), "p broke AIR");
        assertPrinted(run("break p 0 65 2"), "p was stopped from breaking");
    }

    @Test
    void directAimFlagsEyeMovementAlongTheBrokenRow() throws Exception {
        start("debug-mode: true", "fastbreak-check.check-unrecorded-damage: false", "direct-aim-vector-check.enabled: true");
        run("join p");
        // p steps one block along x and breaks the block ahead in the z 2 row each time; the
        // fourth such break reports 3 consecutive.
        assertNotPrinted(run("break p 0 65 2", "tp p 1.5 64 0.5", "break p 1 65 2", "tp p 2.5 64 0.5", "break p 2 65 2"), "stopped");
        assertPrinted(run("tp p 3.5 64 0.5", "break p 3 65 2"), "p direct aim violation: consecutive 3");
        // Moving to the z 3 row breaks the streak, and a portal into the nether clears it as well.
        assertNotPrinted(run("tp p 4.5 64 0.5", "break p 4 65 3", "tp p 5.5 64 0.5", "break p 5 65 3"), "stopped");
        assertPrinted(run("portal p", "break p 5 65 4"), "p broke AIR");
    }

    @Test
    void areaBreakFlagsTooManyBreaksInRadiusAndWindow() throws Exception {
        start("debug-mode: true", "fastbreak-check.check-unrecorded-damage: false",
            "area-break-check.enabled: true", "area-break-check.max-blocks-in-area: 2");
        run("join p");
        assertNotPrinted(run("break p 0 65 2", "break p 0 65 2", "break p 0 65 4"), "stopped");
        // After three unflagged breaks, this fourth one reports 3 blocks in radius 3, which is
        // over the limit of 2.
        assertPrinted(run("break p 0 65 2"), "p area break violation: 3 blocks in radius 3");
        // After 600 ms, or after a portal into the nether, only the new break is counted.
        assertPrinted(run("sleep 600", "break p 0 65 2"), "p blocks in area: 1 (max 2)");
        assertPrinted(run("portal p", "break p 0 65 2"), "p blocks in area: 1 (max 2)");
    }

    @Test
    void violationLevelsWarnCancelKickAndDecay() throws Exception {
        // None of these breaks has a damage line, so each one is a violation; a's four breaks step
        // through no message, a warning, a cancel and a kick.
        start("violation-thresholds.warning: 4", "violation-thresholds.cancel: 7", "violation-thresholds.kick: 10",
            "violation-decay.interval-ms: 300", "violation-decay.amount: 3");
        run("join a", "join b");
        assertNotPrinted(run("break a 0 65 2"), "[to a]");
        assertPrinted(run("break a 0 65 2"), "[to a] §eWarning: your block breaking looks suspicious.");
        assertPrinted(run("break a 0 65 2"), "[to a] §cYour block break was cancelled.");
        assertPrinted(run("break a 0 65 2"), "a was kicked: §cKicked by the anti-nuker: Fastbreak Bypass");
        // b's level decays by 3 every 300 ms, so after 400 ms its second break stays below the
        // warning.
        run("break b 0 65 2", "sleep 400");
        assertNotPrinted(run("break b 0 65 2"), "[to b]");
    }

    @Test
    void exemptPlayersAreNotChecked() throws Exception {
        start();
        run("join a", "perm a nukerac.bypass", "join c", "gamemode creative c", "join d", "gamemode adventure d",
            "join s", "sneak s true", "setblock 0 65 2 IRON_ORE");
        // The bypass permission, creative mode and adventure mode each exempt their player from
        // the checks.
        assertNotPrinted(run("break a 0 65 2", "break c 0 65 2", "break d 0 65 2"), "stopped");
        // a's break turned the ore to air, so the ore is set again; sneaking alone, with no
        // VeinMiner loaded, does not exempt s.
        assertPrinted(run("setblock 0 65 2 IRON_ORE", "break s 0 65 2"), "s was stopped from breaking IRON_ORE");
    }

    @Test
    void sneakingOnOresAndLogsIsNotCheckedWithVeinMiner() throws Exception {
        // The relative path is resolved against the working directory, so the VeinMiner jar must
        // already be built there.
        startWith(new File[] {new File("../stubs/target/VeinMiner.jar")});
        run("join s", "sneak s true");
        assertPrinted(run("setblock 0 65 2 IRON_ORE", "break s 0 65 2"), "s broke IRON_ORE");
        assertPrinted(run("setblock 0 65 2 OAK_LOG", "break s 0 65 2"), "s broke OAK_LOG");
        // With VeinMiner loaded, sneaking exempts s only on ores and logs; STONE, or an ore while
        // s is standing, is still stopped.
        assertPrinted(run("setblock 0 65 2 STONE", "break s 0 65 2"), "s was stopped from breaking STONE");
        assertPrinted(run("sneak s false", "setblock 0 65 2 IRON_ORE", "break s 0 65 2"), "s was stopped from breaking IRON_ORE");
    }

    @Test
    void nukeracChecksThePlayersPermissions() throws Exception {
        start();
        run("join p");
        // "as" runs the command with p as sender; the base command needs nukerac.command, and each
        // subcommand needs its own permission.
        assertEquals("[to p] §cYou do not have permission to do that.\n", run("as p nukerac"));
        run("perm p nukerac.command");
        assertPrinted(run("as p nukerac"), "[to p] §6--- Anti-nuker help ---");
        assertEquals("[to p] §cYou do not have permission to do that.\n", run("as p nukerac debug"));
        assertEquals("[to p] §cYou do not have permission to do that.\n", run("as p nukerac reload"));
        run("perm p nukerac.command.debug", "perm p nukerac.command.reload");
        assertPrinted(run("as p nukerac debug"), "[to p] §aAnti-nuker debug mode is now ON.");
        assertPrinted(run("as p nukerac reload"), "[to p] §aAnti-nuker configuration reloaded.");
    }

    @Test
    void languageFallsBackToEnglish() throws Exception {
        dataFile("lang").mkdirs();
        // Written before start; the help printed below shows that the plug-in reads this file and
        // keeps it.
        Files.writeString(dataFile("lang/en_US.yml").toPath(), "messages:\n  help-header: Own header\n");
        assertPrinted(start("default-language: xx_XX"), "Falling back to en_US.yml as xx_XX.yml was not found in JAR.");
        assertEquals("Own header\n" + HELP.substring(HELP.indexOf('\n') + 1), run("nukerac"));
    }

    @Test
    void configuredToolSpeedChangesTheExpectedTime() throws Exception {
        start("fastbreak-check.custom-break-times.enabled: true");
        run("join p", "give p DIAMOND_PICKAXE");
        assertPrinted(dig("OBSIDIAN", 10), "p was stopped from breaking OBSIDIAN");
        // A DIAMOND_PICKAXE speed of 100 makes 10 ms of digging OBSIDIAN enough after the reload.
        configure("fastbreak-check.custom-break-times.default-tool-speeds: {DIAMOND_PICKAXE: 100}");
        run("nukerac reload");
        assertPrinted(dig("OBSIDIAN", 10), "p broke OBSIDIAN");
    }

    @Test
    void reloadKeepsTheVeinMinerBypassOffWithoutVeinMiner() throws Exception {
        start();
        // The reload runs with no VeinMiner loaded, so sneaking on an ore must still be checked
        // afterwards.
        run("join p", "sneak p true", "setblock 0 65 2 IRON_ORE", "nukerac reload");
        assertPrinted(run("break p 0 65 2"), "p was stopped from breaking IRON_ORE");
    }
}
