/*
 * Enables the plugin with chance 0, so no trader arrives on its own. The trades section has
 * entries that each test one rule, and random.yml has blacklists and one weighted custom key.
 * Traders come only from /tr spawn by the player at 0, 64, 0, and each one stays in the world, so
 * spawn() counts only what the command adds. The placeholder tests call
 * RandomPlaceholderManager.parsePlaceholder directly.
 */
package valdarel.tradeplus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.entity.WanderingTrader;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MerchantRecipe;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Traders spawned by /tr spawn with chance 0, their trades, and the random placeholders. */
class TradesTest {
    @TempDir
    static File dir;
    static TestServer host;
    static Player player;

    @BeforeAll
    static void enable() throws Exception {
        host = new TestServer(dir);
        // The sword uses a %random:number:5-5% count, a fixed min-max count and a price
        // multiplier. The other trades each check one rule: an enchanted book, an unknown
        // material, a disabled buy, no sell, chance 0, and two llama requirements.
        host.write("config.yml", """
                appearance: {time: {hours: 1}}
                despawn: {time: {hours: 1}}
                world: [world]
                number_of_llamas: {min: 1, max: 2}
                chance: 0
                trades:
                  vanilla_trades: false
                  sword:
                    requirements: [none]
                    buy: {type: EMERALD, count: '%random:number:5-5%', price_multiplier: 0.5}
                    buyB: {type: DIAMOND, count: {min: 2, max: 2}}
                    sell:
                      type: DIAMOND_SWORD
                      count: 3
                      max_uses: 7
                      display_name: Blade
                      lore: Sharp
                      enchanted: {type: SHARPNESS, level: 3}
                  book:
                    buy: {type: EMERALD}
                    sell: {type: ENCHANTED_BOOK, enchanted: {type: UNBREAKING, level: 2}}
                  unknown:
                    buy: {type: EMERALD}
                    sell: {type: NOT_A_MATERIAL}
                  disabled_buy:
                    buy: {enable: false, type: EMERALD}
                    sell: {type: BREAD}
                  no_sell:
                    buy: {type: EMERALD}
                  never:
                    chance: 0
                    buy: {type: EMERALD}
                    sell: {type: APPLE}
                  two_llamas:
                    requirements: [$lama:2]
                    buy: {type: EMERALD}
                    sell: {type: BOW}
                  one_llama:
                    requirements: ['$lama(min=1,max=1)']
                    buy: {type: EMERALD}
                    sell: {type: IRON_PICKAXE}
                """);
        // The blacklist keeps elytra, bedrock, the number 4 and mending out of random picks. The
        // gem key weighs emerald at 5 against diamond at 0.
        host.write("random.yml", """
                blacklist: {item: [elytra], block: [bedrock], number: [4], enchanted: [mending]}
                gem:
                  emerald: {chance: 5, count: 3, display_name: Gem, lore: [a, b]}
                  diamond: {chance: 0}
                """);
        player = host.addPlayer();
        host.enable();
    }

    static WanderingTrader spawn() {
        List<WanderingTrader> spawned = host.newTraders(() -> host.run(player, "tr spawn"));
        // Exactly one new trader comes per command, since chance 0 stops timed ones.
        assertEquals(1, spawned.size());
        return spawned.get(0);
    }

    static MerchantRecipe recipeFor(WanderingTrader trader, Material result) {
        // Null when no recipe has that result material.
        return trader.getRecipes().stream().filter(recipe -> recipe.getResult().getType() == result).findFirst().orElse(null);
    }

    @Test
    void spawnCommandSpawnsWhereThePlayerStandsButNotFromTheConsole() {
        int before = host.traders().size();
        host.console("tr spawn");
        // From the console nothing spawns, and the refusal message is logged instead.
        assertEquals(before, host.traders().size());
        assertTrue(host.log.contains("Only a player can spawn a trader."));
        WanderingTrader trader = spawn();
        assertEquals(0, trader.getLocation().getX());
        assertEquals(64, trader.getLocation().getY());
        assertEquals(0, trader.getLocation().getZ());
    }

    @Test
    void configuredTradeBecomesARecipe() {
        MerchantRecipe recipe = recipeFor(spawn(), Material.DIAMOND_SWORD);
        List<ItemStack> ingredients = recipe.getIngredients();
        assertEquals(Material.EMERALD, ingredients.get(0).getType());
        // The 5-5 range can only give 5.
        assertEquals(5, ingredients.get(0).getAmount());
        assertEquals(Material.DIAMOND, ingredients.get(1).getType());
        // A buyB count with min 2 and max 2 gives 2.
        assertEquals(2, ingredients.get(1).getAmount());
        assertEquals(1, recipe.getResult().getAmount());
        ItemMeta meta = recipe.getResult().getItemMeta();
        assertEquals("Blade", meta.getDisplayName());
        assertEquals(List.of("Sharp"), meta.getLore());
        // SHARPNESS 3 is put on the sword itself.
        assertEquals(Map.of(Enchantment.SHARPNESS, 3), recipe.getResult().getEnchantments());
        assertEquals(7, recipe.getMaxUses());
        // price_multiplier comes from the buy section.
        assertEquals(0.5f, recipe.getPriceMultiplier());
    }

    @Test
    void tradeRulesDecideWhichTradesComeAndWhatTheyHold() {
        WanderingTrader trader = spawn();
        assertNull(recipeFor(trader, Material.OAK_LOG));
        // That buy has enable false, so the BREAD trade is left out.
        assertNull(recipeFor(trader, Material.BREAD));
        // A trade chance of 0 never passes.
        assertNull(recipeFor(trader, Material.APPLE));
        // With one or two llamas, exactly one of the BOW and IRON_PICKAXE trades applies. So 4 is
        // that one plus the sword, the book and the STONE result.
        assertEquals(4, trader.getRecipes().size());
        assertNotNull(recipeFor(trader, Material.STONE));
        EnchantmentStorageMeta book = (EnchantmentStorageMeta) recipeFor(trader, Material.ENCHANTED_BOOK).getResult().getItemMeta();
        // On an enchanted book the level goes into the stored enchantments, not onto the item.
        assertEquals(Map.of(Enchantment.UNBREAKING, 2), book.getStoredEnchants());
    }

    @Test
    void lamaRequirementsAreCheckedAgainstTheTradersOwnLlamas() {
        for (int i = 0; i < 20; i++) {
            WanderingTrader trader = spawn();
            // number_of_llamas runs from 1 to 2, so 20 spawns are likely to try both counts.
            int llamas = host.llamasOf(trader).size();
            // $lama:2 needs two llamas and the min=1,max=1 form needs exactly one. Each trade must
            // appear exactly when its count matches.
            assertEquals(llamas == 2, recipeFor(trader, Material.BOW) != null);
            assertEquals(llamas == 1, recipeFor(trader, Material.IRON_PICKAXE) != null);
        }
    }

    @Test
    void placeholdersStayInTheirRangeAndSkipTheBlacklist() {
        for (int i = 0; i < 200; i++) {
            // The range 3 to 5, with 4 blacklisted, leaves 3 or 5.
            int number = (int) RandomPlaceholderManager.parsePlaceholder("%random:number:3-5%");
            assertTrue(number == 3 || number == 5, "number " + number);
            assertInstanceOf(Boolean.class, RandomPlaceholderManager.parsePlaceholder("%random:logical%"));
            Material item = (Material) RandomPlaceholderManager.parsePlaceholder("%random:item%");
            // item gives only non-block items and block gives only block items, each without its
            // blacklisted material.
            assertTrue(item.isItem() && !item.isBlock() && item != Material.ELYTRA, "item " + item);
            ItemStack counted = (ItemStack) RandomPlaceholderManager.parsePlaceholder("%random:item:count%");
            assertTrue(counted.getType().isItem() && counted.getType() != Material.ELYTRA, "item:count " + counted);
            // The amount runs from 1 to the material's stack size, so a sword's amount is always 1
            // and an emerald's goes up to 64.
            assertTrue(counted.getAmount() >= 1 && counted.getAmount() <= counted.getType().getMaxStackSize(), "item:count " + counted);
            Material block = (Material) RandomPlaceholderManager.parsePlaceholder("%random:block%");
            assertTrue(block.isItem() && block.isBlock() && block != Material.BEDROCK, "block " + block);
            // Mending is blacklisted under enchanted.
            assertNotEquals(Enchantment.MENDING, RandomPlaceholderManager.parsePlaceholder("%random:enchanted%"));
        }
    }

    @Test
    void customKeyGivesItsWeightedEntry() {
        // Diamond weighs 0, so emerald is picked every time, with the count, name and lore of its
        // entry.
        ItemStack gem = (ItemStack) RandomPlaceholderManager.parsePlaceholder("%random:gem%");
        assertEquals(Material.EMERALD, gem.getType());
        assertEquals(3, gem.getAmount());
        assertEquals("Gem", gem.getItemMeta().getDisplayName());
        assertEquals(List.of("a", "b"), gem.getItemMeta().getLore());
        // A key missing from random.yml gives an AIR stack.
        assertEquals(Material.AIR, ((ItemStack) RandomPlaceholderManager.parsePlaceholder("%random:missing%")).getType());
    }
}
