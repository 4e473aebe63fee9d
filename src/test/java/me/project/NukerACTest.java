package me.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.StringReader;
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

    private static final String HELP = "§6--- Anti-nuker help ---\n§e/nukerac debug §7- toggle debug mode\n"
        + "§e/nukerac reload §7- reload the configuration\n§6-----------------------\n";

    @TempDir
    File folder;

    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private final String name = YamlConfiguration.loadConfiguration(
        new InputStreamReader(getClass().getResourceAsStream("/plugin.yml"), StandardCharsets.UTF_8)).getString("name");
    private StandInServer server;

    /** Writes the settings to config.yml, starts the server with the plug-in and these jars, and returns what that printed. */
    private String start(String... settings) throws Exception {
        return startWith(new File[0], settings);
    }

    private String startWith(File[] jars, String... settings) throws Exception {
        configure(settings);
        server = new StandInServer(folder, new PrintStream(output, true, StandardCharsets.UTF_8));
        server.load(new File(getClass().getResource("/plugin.yml").toURI()).getParentFile());
        for (File jar : jars) {
            server.load(jar);
        }
        server.enable();
        return output.toString(StandardCharsets.UTF_8);
    }

    /** Sets "path: value" settings under anti-nuker in the data folder's config.yml. */
    private void configure(String... settings) throws Exception {
        File file = dataFile("config.yml");
        YamlConfiguration config = file.exists() ? YamlConfiguration.loadConfiguration(file) : YamlConfiguration.loadConfiguration(new StringReader(""));
        for (String setting : settings) {
            String[] pathAndValue = setting.split(": ", 2);
            config.set("anti-nuker." + pathAndValue[0], new Yaml().load(pathAndValue[1]));
        }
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
        assertTrue(dataFile("config.yml").isFile());
        assertTrue(dataFile("lang/en_US.yml").isFile());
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
        Files.writeString(dataFile("lang/en_US.yml").toPath(), "messages:\n  help-header: Edited header\n");
        assertPrinted(run("nukerac reload"), "§aAnti-nuker configuration reloaded.");
        assertTrue(run("nukerac").startsWith("Edited header\n§e/nukerac debug"));
        assertEquals("§cUnknown subcommand. Type /nukerac for help.\n", run("nukerac foo"));
    }

    @Test
    void tabCompletesTheSubcommands() throws Exception {
        start();
        assertEquals("[reload, debug]\n[debug]\n", run("tab nukerac ", "tab nukerac de"));
    }
}
