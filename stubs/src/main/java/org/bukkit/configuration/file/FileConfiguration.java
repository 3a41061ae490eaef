// Stand-in for the Bukkit API: configuration values by dotted path ("tpa.cost"), with defaults.
package org.bukkit.configuration.file;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class FileConfiguration {

    /** Nested maps with String keys, as SnakeYAML gives them. */
    protected final Map<String, Object> root = new LinkedHashMap<>();
    private FileConfiguration defaults;

    /** The defaults answer getX(path) for keys this configuration lacks. */
    public void setDefaults(FileConfiguration defaults) {
        this.defaults = defaults;
    }

    public Object get(String path) {
        return get(path, defaults == null ? null : defaults.get(path));
    }

    /** As in Bukkit, an explicit default wins over the defaults configuration. */
    @SuppressWarnings("unchecked")
    public Object get(String path, Object def) {
        Object node = root;
        for (String key : path.split("\\.")) {
            if (!(node instanceof Map)) {
                return def;
            }
            node = ((Map<String, Object>) node).get(key);
        }
        return node == null ? def : node;
    }

    public String getString(String path) {
        Object def = defaults == null ? null : defaults.get(path);
        return getString(path, def == null ? null : def.toString());
    }

    public String getString(String path, String def) {
        Object value = get(path, def);
        return value == null ? def : value.toString();
    }

    public int getInt(String path, int def) {
        return get(path, def) instanceof Number n ? n.intValue() : def;
    }

    public double getDouble(String path, double def) {
        return get(path, def) instanceof Number n ? n.doubleValue() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path, def) instanceof Boolean b ? b : def;
    }

    /** Strings, numbers and booleans of the list as text; an empty list when there is none. */
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object item : list) {
                if (item instanceof String || item instanceof Number || item instanceof Boolean
                        || item instanceof Character) {
                    result.add(String.valueOf(item));
                }
            }
        }
        return result;
    }
}
