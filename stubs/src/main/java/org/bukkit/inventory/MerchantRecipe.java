// Stand-in for the Bukkit API: one trade of a merchant.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;

public class MerchantRecipe {
    private final ItemStack result;
    private final int maxUses;
    private final List<ItemStack> ingredients = new ArrayList<>();
    private float priceMultiplier;

    public MerchantRecipe(ItemStack result, int maxUses) {
        this.result = result;
        this.maxUses = maxUses;
    }

    public void addIngredient(ItemStack item) {
        ingredients.add(item);
    }

    public List<ItemStack> getIngredients() {
        return new ArrayList<>(ingredients);
    }

    public ItemStack getResult() {
        return result;
    }

    public int getMaxUses() {
        return maxUses;
    }

    public float getPriceMultiplier() {
        return priceMultiplier;
    }

    public void setPriceMultiplier(float priceMultiplier) {
        this.priceMultiplier = priceMultiplier;
    }

    @Override
    public String toString() {
        return ingredients + " -> " + result + ", max uses " + maxUses + ", price multiplier " + priceMultiplier;
    }
}
