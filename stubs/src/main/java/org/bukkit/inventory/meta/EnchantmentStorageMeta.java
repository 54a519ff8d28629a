// Stand-in for the Bukkit API: the meta of an enchanted book, which stores enchantments.
package org.bukkit.inventory.meta;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.enchantments.Enchantment;

public class EnchantmentStorageMeta extends ItemMeta {
    private Map<Enchantment, Integer> storedEnchants = new LinkedHashMap<>();

    public boolean addStoredEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        // The ignoreLevelRestriction flag is ignored, so any level is stored and true is returned;
        // Bukkit refuses an out-of-range level and returns false when the flag is false.
        storedEnchants.put(enchantment, level);
        return true;
    }

    public Map<Enchantment, Integer> getStoredEnchants() {
        return new LinkedHashMap<>(storedEnchants);
    }

    @Override
    public EnchantmentStorageMeta clone() {
        EnchantmentStorageMeta copy = (EnchantmentStorageMeta) super.clone();
        copy.storedEnchants = new LinkedHashMap<>(storedEnchants);
        return copy;
    }

    @Override
    public String toString() {
        return super.toString() + " stores " + storedEnchants;
    }
}
