package org.bukkit.configuration.file;

/** Stand-in written for this project: the header and the defaults of a YAML file. */
public class YamlConfigurationOptions {

    private final YamlConfiguration configuration;
    private String header;

    YamlConfigurationOptions(YamlConfiguration configuration) {
        this.configuration = configuration;
    }

    String header() {
        return header;
    }

    /** The comment written at the top of the file. */
    public YamlConfigurationOptions header(String header) {
        this.header = header;
        return this;
    }

    /** With true, every default that is not set is copied into the configuration. */
    public YamlConfigurationOptions copyDefaults(boolean value) {
        // Defaults are copied once, at this call, so later ones are not; Bukkit instead keeps a
        // flag.
        if (value) {
            configuration.copyDefaults();
        }
        return this;
    }
}
