// Stand-in for the Bukkit API: a key in the minecraft namespace, such as sharpness.
package org.bukkit;

public final class NamespacedKey {
    private final String key;

    private NamespacedKey(String key) {
        this.key = key;
    }

    /**
     * No key check and no equals, unlike Bukkit's.
     */
    public static NamespacedKey minecraft(String key) {
        return new NamespacedKey(key);
    }

    public String getKey() {
        return key;
    }
}
