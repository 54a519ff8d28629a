// Stand-in for the Bukkit API: a handful of enchantments with their highest level.
package org.bukkit.enchantments;

import org.bukkit.NamespacedKey;

public enum Enchantment {
    SHARPNESS(5),
    POWER(5),
    EFFICIENCY(5),
    PROTECTION(4),
    UNBREAKING(3),
    FORTUNE(3),
    LOOTING(3),
    MENDING(1);

    private final int maxLevel;

    Enchantment(int maxLevel) {
        this.maxLevel = maxLevel;
    }

    public int getMaxLevel() {
        return maxLevel;
    }

    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name().toLowerCase());
    }

    public static Enchantment getByName(String name) {
        for (Enchantment enchantment : values()) {
            if (enchantment.name().equals(name)) {
                return enchantment;
            }
        }
        return null;
    }
}
