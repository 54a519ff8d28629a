// Stand-in for the Bukkit API: a section of a YAML file, addressed by dotted paths.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public Object get(String path) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            return values.get(path);
        }
        ConfigurationSection section = getConfigurationSection(path.substring(0, dot));
        return section == null ? null : section.get(path.substring(dot + 1));
    }

    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            String head = path.substring(0, dot);
            ConfigurationSection section = getConfigurationSection(head);
            if (section == null && value != null) {
                section = createSection(head);
            }
            if (section != null) {
                section.set(path.substring(dot + 1), value);
            }
        } else if (value == null) {
            values.remove(path);
        } else if (value instanceof Map<?, ?> map) {
            ConfigurationSection section = createSection(path);
            map.forEach((key, child) -> section.set(String.valueOf(key), child));
        } else {
            values.put(path, value);
        }
    }

    public ConfigurationSection createSection(String path) {
        ConfigurationSection section = new ConfigurationSection();
        set(path, section);
        return section;
    }

    public ConfigurationSection createSection(String path, Map<?, ?> map) {
        set(path, map);
        return getConfigurationSection(path);
    }

    /**
     * deep is ignored, so only this section's own values come back, with child sections as
     * objects; Bukkit also lists nested paths when deep is true.
     */
    public Map<String, Object> getValues(boolean deep) {
        return new LinkedHashMap<>(values);
    }

    public boolean contains(String path) {
        return get(path) != null;
    }

    /**
     * deep is ignored here; Bukkit also returns the dotted keys of child sections when it is true.
     */
    public Set<String> getKeys(boolean deep) {
        return new LinkedHashSet<>(values.keySet());
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    public boolean isConfigurationSection(String path) {
        return getConfigurationSection(path) != null;
    }

    public boolean isInt(String path) {
        return get(path) instanceof Integer;
    }

    public boolean isString(String path) {
        return get(path) instanceof String;
    }

    public boolean isList(String path) {
        return get(path) instanceof List;
    }

    public int getInt(String path) {
        return getInt(path, 0);
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number number ? number.intValue() : def;
    }

    public long getLong(String path) {
        return get(path) instanceof Number number ? number.longValue() : 0;
    }

    public double getDouble(String path) {
        return getDouble(path, 0);
    }

    public double getDouble(String path, double def) {
        return get(path) instanceof Number number ? number.doubleValue() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean bool ? bool : def;
    }

    public String getString(String path) {
        return getString(path, null);
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value == null ? def : value.toString();
    }

    public List<String> getStringList(String path) {
        List<String> list = new ArrayList<>();
        if (get(path) instanceof List<?> raw) {
            for (Object value : raw) {
                if (value instanceof String || value instanceof Number || value instanceof Boolean) {
                    list.add(String.valueOf(value));
                }
            }
        }
        return list;
    }

    /** The section as plain maps and lists, for writing it out. */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        values.forEach((key, value) -> map.put(key, value instanceof ConfigurationSection section ? section.toMap() : value));
        return map;
    }
}
