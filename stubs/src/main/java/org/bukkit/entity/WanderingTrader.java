// Stand-in for the Bukkit API: a wandering trader, which comes with one vanilla trade.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MerchantRecipe;

public class WanderingTrader extends Entity {
    private List<MerchantRecipe> recipes = new ArrayList<>();

    public WanderingTrader() {
        // Every trader starts with this one fixed trade, while the real game gives wandering
        // traders a random set of trades.
        MerchantRecipe vanilla = new MerchantRecipe(new ItemStack(Material.OAK_LOG, 8), 4);
        vanilla.addIngredient(new ItemStack(Material.EMERALD));
        recipes.add(vanilla);
    }

    @Override
    public EntityType getType() {
        return EntityType.WANDERING_TRADER;
    }

    public List<MerchantRecipe> getRecipes() {
        return new ArrayList<>(recipes);
    }

    public void setRecipes(List<MerchantRecipe> recipes) {
        this.recipes = new ArrayList<>(recipes);
    }
}
