package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/**
 * Stand-in for Bukkit's FileConfiguration: a YAML file read by SnakeYAML, looked up by dotted
 * paths into its sections. A scalar reads as its text; a missing key or a value of another type
 * gives the default.
 */
public class FileConfiguration {

    private final Map<?, ?> root;

    public FileConfiguration(Map<?, ?> root) {
        this.root = root != null ? root : Collections.emptyMap();
    }

    /** Reads {@code in} (UTF-8) and closes it. */
    public static FileConfiguration load(InputStream in) throws IOException {
        try {
            return new FileConfiguration((Map<?, ?>) new Yaml().load(new InputStreamReader(in, "UTF-8")));
        } finally {
            in.close();
        }
    }

    /** An absent file reads as an empty configuration. */
    public static FileConfiguration load(File file) throws IOException {
        return file.isFile() ? load(new FileInputStream(file)) : new FileConfiguration(null);
    }

    public Object get(String path) {
        Object node = root;
        for (String key : path.split("\\.")) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value == null || value instanceof Map || value instanceof List ? def : String.valueOf(value);
    }

    public boolean getBoolean(String path, boolean def) {
        Object value = get(path);
        return value instanceof Boolean ? (Boolean) value : def;
    }

    public int getInt(String path, int def) {
        Object value = get(path);
        return value instanceof Number ? ((Number) value).intValue() : def;
    }

    /** The scalars of the list at {@code path}; empty when there is none. */
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<String>();
        Object value = get(path);
        if (value instanceof List) {
            for (Object item : (List<?>) value) {
                if (item != null && !(item instanceof Map) && !(item instanceof List)) out.add(String.valueOf(item));
            }
        }
        return out;
    }
}
