// Stand-in for the Bukkit API: an item's name, lore, flags and enchantments.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;

public class ItemMeta implements Cloneable {
    private String displayName;
    private List<String> lore;
    private EnumSet<ItemFlag> itemFlags = EnumSet.noneOf(ItemFlag.class);
    private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public List<String> getLore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    public void setLore(List<String> lore) {
        this.lore = lore == null ? null : new ArrayList<>(lore);
    }

    public void addItemFlags(ItemFlag... flags) {
        itemFlags.addAll(List.of(flags));
    }

    public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        // As with stored enchants, the level restriction flag is ignored and any level is kept
        // with a true result, unlike Bukkit, which rejects out-of-range levels unless the flag is
        // set.
        enchants.put(enchantment, level);
        return true;
    }

    public Map<Enchantment, Integer> getEnchants() {
        return new LinkedHashMap<>(enchants);
    }

    @Override
    public ItemMeta clone() {
        try {
            ItemMeta copy = (ItemMeta) super.clone();
            copy.itemFlags = itemFlags.clone();
            copy.enchants = new LinkedHashMap<>(enchants);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public String toString() {
        return (displayName == null ? "" : " named \"" + displayName + "\"") + (lore == null ? "" : " lore " + lore)
                + (itemFlags.isEmpty() ? "" : " flags " + itemFlags) + (enchants.isEmpty() ? "" : " enchanted " + enchants);
    }
}
