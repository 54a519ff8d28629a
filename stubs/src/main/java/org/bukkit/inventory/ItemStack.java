// Stand-in for the Bukkit API: a stack of items; its enchantments live in its meta, as on a server.
package org.bukkit.inventory;

import java.util.Map;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack {
    private final Material type;
    private final int amount;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
        if (type != Material.AIR) {
            meta = type == Material.ENCHANTED_BOOK ? new EnchantmentStorageMeta() : new ItemMeta();
        }
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    /** A copy of the meta, or null for AIR. */
    public ItemMeta getItemMeta() {
        return meta == null ? null : meta.clone();
    }

    public boolean setItemMeta(ItemMeta meta) {
        this.meta = meta == null ? null : meta.clone();
        return true;
    }

    public void addEnchantment(Enchantment enchantment, int level) {
        // Only the level bounds are checked here; Bukkit also throws when the enchantment cannot
        // go on this item's type.
        if (level < 1 || level > enchantment.getMaxLevel()) {
            throw new IllegalArgumentException("Enchantment level is either too low or too high (given " + level + ", bounds are 1 to " + enchantment.getMaxLevel() + ")");
        }
        meta.addEnchant(enchantment, level, true);
    }

    public Map<Enchantment, Integer> getEnchantments() {
        return meta == null ? Map.of() : meta.getEnchants();
    }

    @Override
    public String toString() {
        return amount + " x " + type + (meta == null ? "" : meta.toString());
    }
}
