package org.bukkit.plugin;

import java.util.Map;

import org.bukkit.configuration.file.FileConfiguration;

/** Stand-in for Bukkit's PluginDescriptionFile: what a plug-in's plugin.yml declares. */
public final class PluginDescriptionFile {

    private final FileConfiguration yaml;

    public PluginDescriptionFile(FileConfiguration yaml) {
        this.yaml = yaml;
    }

    public String getName() {
        return yaml.getString("name", null);
    }

    public String getVersion() {
        return yaml.getString("version", null);
    }

    public String getMain() {
        return yaml.getString("main", null);
    }

    /** True when the {@code commands} section declares {@code name}. */
    public boolean hasCommand(String name) {
        Object commands = yaml.get("commands");
        return commands instanceof Map && ((Map<?, ?>) commands).containsKey(name);
    }
}
