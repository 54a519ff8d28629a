/*
 * Turns placeholder strings in the form %random:type[:param]% into random values: Integer,
 * Enchantment, Material, ItemStack or Boolean, so callers must check the returned type. loadConfig
 * must run first. It reads random.yml, fills the shared static blacklists and builds the item and
 * block pools that the generators draw from. parsePlaceholder splits the string and dispatches to
 * one generator per type. Any other type is treated as a weighted option group in random.yml.
 * loadConfig adds to the lists without clearing them, so each call adds its entries again.
 */
package valdarel.tradeplus;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Manages random placeholders such as %random:number%, %random:enchanted%, etc.
 */
public class RandomPlaceholderManager {

    /**
     * A single generator is shared by every placeholder type.
     */
    private static final Random random = new Random();
    /**
     * Stays null until loadConfig runs. parseCustomItem throws if it is still null.
     */
    private static FileConfiguration customConfig;
    /**
     * Both pools are filled by loadConfig. parseItem and parseBlock also rebuild them if they find
     * them empty.
     */
    private static final List<Material> itemMaterials = new ArrayList<>();
    private static final List<Material> blockMaterials = new ArrayList<>();
    private static final List<String> blacklistItem = new ArrayList<>();
    private static final List<String> blacklistBlock = new ArrayList<>();
    private static final List<Integer> blacklistNumber = new ArrayList<>();
    private static final List<String> blacklistEnchanted = new ArrayList<>();

    /**
     * Helper to log only if ConfigManager.logs is true
     */
    private static void log(JavaPlugin plugin, String message) {
        if (ConfigManager.logs) {
            plugin.getLogger().info(message);
        }
    }

    /**
     * Loads custom config from "random.yml" in the plugin's data folder.
     * Also populates item/block lists minus blacklisted ones.
     *
     * @param plugin The JavaPlugin instance
     */
    public static void loadConfig(JavaPlugin plugin) {
        File file = new File(plugin.getDataFolder(), "random.yml");
        if (!file.exists()) {
            // The bundled default is copied only when the file is missing, so a user's edits are
            // kept.
            plugin.saveResource("random.yml", false);
        }
        customConfig = YamlConfiguration.loadConfiguration(file);

        // Load blacklist
        if (customConfig.isConfigurationSection("blacklist")) {
            ConfigurationSection blacklistSection = customConfig.getConfigurationSection("blacklist");

            blacklistItem.addAll(blacklistSection.getStringList("item"));
            blacklistBlock.addAll(blacklistSection.getStringList("block"));

            // Each entry is parsed as an int. Entries that fail to parse are logged as warnings
            // and skipped.
            for (String numStr : blacklistSection.getStringList("number")) {
                try {
                    blacklistNumber.add(Integer.parseInt(numStr));
                } catch (NumberFormatException e) {
                    plugin.getLogger().warning("Invalid blacklisted number: " + numStr);
                }
            }

            blacklistEnchanted.addAll(blacklistSection.getStringList("enchanted"));
        }

        // Build item & block lists (excluding blacklisted)
        for (Material m : Material.values()) {
            // Only items that are not blocks go into this pool. The next loop takes materials that
            // are both blocks and items.
            if (!m.isBlock() && m.isItem()) {
                if (!blacklistItem.contains(m.name().toLowerCase())) {
                    itemMaterials.add(m);
                }
            }
        }
        for (Material m : Material.values()) {
            if (m.isBlock() && m.isItem()) {
                if (!blacklistBlock.contains(m.name().toLowerCase())) {
                    blockMaterials.add(m);
                }
            }
        }
    }

    /**
     * Parses placeholders like %random:type% or %random:key%.
     *
     * @param value The string containing the placeholder
     * @return The generated object, the unchanged value if it is not a placeholder, or null for null input
     */
    public static Object parsePlaceholder(String value) {
        if (value == null) {
            return null;
        }
        // The prefix check is case-sensitive. Any other string, including a plain word, is
        // returned as it is.
        if (!(value.startsWith("%random:") && value.endsWith("%"))) {
            return value;
        }

        // Example: "%random:number:3-7%" becomes "number:3-7". The split limit of 2 gives type
        // "number" and param "3-7", and any later colons stay in param.
        String content = value.substring(8, value.length() - 1); // remove "%random:" and trailing "%"
        String[] parts = content.split(":", 2);
        // Type and param are lowercased, so matching is case-insensitive and custom keys are
        // looked up in lowercase.
        String type = parts[0].toLowerCase();
        String param = (parts.length > 1) ? parts[1].toLowerCase() : "";

        switch (type) {
            case "number":
                return parseNumber(param);

            case "enchanted":
                return parseEnchanted();

            case "item":
                return parseItem(param);

            case "block":
                return parseBlock();

            case "logical":
                return parseLogical();

            default:
                // custom key from random.yml
                return parseCustomItem(type);
        }
    }

    /**
     * Handles %random:number:min-max%
     */
    private static int parseNumber(String param) {
        // A param that does not split into exactly two parts gives 0. For example, "" gives one
        // part, and "-5-5" gives three parts.
        String[] bounds = param.split("-");
        if (bounds.length == 2) {
            try {
                int min = Integer.parseInt(bounds[0]);
                int max = Integer.parseInt(bounds[1]);
                // A range whose every value is blacklisted gives 0.
                if (blacklistNumber.stream().filter(n -> n >= min && n <= max).distinct().count() == (long) max - min + 1) return 0;
                int num;
                // The value is redrawn until it is not blacklisted. The check above ensures at
                // least one value in the range is allowed.
                do {
                    // Inclusive range, e.g. 3-7 gives nextInt(5)+3; max less than min ends in the
                    // catch.
                    num = random.nextInt((max - min) + 1) + min;
                } while (blacklistNumber.contains(num));
                return num;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * Handles %random:enchanted%
     */
    private static Enchantment parseEnchanted() {
        // At least one enchantment must be off the blacklist, or this loop does not end.
        Enchantment[] enchants = Enchantment.values();
        // We'll pick a random index, skipping blacklisted
        // but we need a loop in case we pick blacklisted
        Enchantment chosen;
        do {
            chosen = enchants[random.nextInt(enchants.length)];
        } while (blacklistEnchanted.contains(chosen.getKey().getKey().toLowerCase()));
        return chosen;
    }

    /**
     * Handles %random:item% and %random:item:count%
     */
    private static Object parseItem(String param) {
        // The pool is rebuilt here if it is empty, for example when loadConfig has not run.
        if (itemMaterials.isEmpty()) {
            // build on the fly
            for (Material m : Material.values()) {
                if (!m.isBlock() && m.isItem() && !blacklistItem.contains(m.name().toUpperCase())) {
                    itemMaterials.add(m);
                }
            }
        }
        if (itemMaterials.isEmpty()) {
            log(Tradeplus.getInstance(), "No valid items found after filtering blacklist.");
            // AIR is returned when no item can be picked.
            return Material.AIR;
        }
        // pick random
        Material mat;
        // A random pool entry is drawn, and the draw repeats while the chosen name is on the
        // blacklist.
        do {
            mat = itemMaterials.get(random.nextInt(itemMaterials.size()));
            if (blacklistItem.contains(mat.name().toUpperCase())) {
                log(Tradeplus.getInstance(), "Found blacklisted item: " + mat + ". Replacing it with another item.");
            }
        } while (blacklistItem.contains(mat.name().toUpperCase()));

        // If param == "count" => random amount logic
        if ("count".equals(param)) {
            // The stack comes from a fresh random pick, as random as mat, and keeps its count.
            ItemStack stack = getRandomItemStack(true);
            log(Tradeplus.getInstance(), "%random:item:count% = " + stack.getType() + " (count " + stack.getAmount() + ")");
            return stack;
        } else {
            log(Tradeplus.getInstance(), "%random:item% = " + mat);
            // Without "count", the caller gets the Material itself, not a stack.
            return mat;
        }
    }

    /**
     * Handles %random:block%
     */
    private static Material parseBlock() {
        if (blockMaterials.isEmpty()) {
            for (Material m : Material.values()) {
                // This fallback only checks isBlock, so unlike loadConfig it also accepts blocks
                // that are not items.
                if (m.isBlock() && !blacklistBlock.contains(m.name().toUpperCase())) {
                    blockMaterials.add(m);
                }
            }
        }
        if (blockMaterials.isEmpty()) {
            log(Tradeplus.getInstance(), "No valid blocks found after filtering blacklist.");
            return Material.AIR;
        }
        Material mat;
        do {
            mat = blockMaterials.get(random.nextInt(blockMaterials.size()));
            if (blacklistBlock.contains(mat.name().toUpperCase())) {
                log(Tradeplus.getInstance(),
                        "Found blacklisted block: " + mat + ". Replacing it with another block.");
            }
        } while (blacklistBlock.contains(mat.name().toUpperCase()));

        log(Tradeplus.getInstance(), "%random:block% = " + mat);
        return mat;
    }

    /**
     * Handles %random:logical%
     */
    private static boolean parseLogical() {
        boolean boolVal = random.nextBoolean();
        log(Tradeplus.getInstance(), "%random:logical% = " + boolVal);
        return boolVal;
    }

    /**
     * For custom keys in random.yml
     */
    private static ItemStack parseCustomItem(String customKey) {
        // loadConfig must have been called first.
        if (customConfig == null) {
            throw new IllegalStateException("Custom configuration is not loaded!");
        }
        // An unknown key gives an AIR stack.
        if (!customConfig.isConfigurationSection(customKey)) {
            return new ItemStack(Material.AIR);
        }

        ConfigurationSection section = customConfig.getConfigurationSection(customKey);
        List<ConfigurationSection> options = new ArrayList<>();
        int totalChance = 0;

        // Each child section is an option with a weight read from its "chance" value. Non-section
        // children are skipped, and a missing chance counts as 0, so that option is never chosen.
        for (String key : section.getKeys(false)) {
            ConfigurationSection option = section.getConfigurationSection(key);
            if (option == null) {
                continue;
            }
            int chance = option.getInt("chance", 0);
            totalChance += chance;
            options.add(option);
        }
        // This avoids nextInt(0), which throws, when every weight is 0.
        if (options.isEmpty() || totalChance == 0) {
            return new ItemStack(Material.AIR);
        }

        // Weighted pick. Example: chances 10 and 30 give a total of 40. A draw of 0 to 9 picks the
        // first option, and 10 to 39 picks the second.
        int randomValue = random.nextInt(totalChance);
        int current = 0;
        ConfigurationSection selected = null;

        for (ConfigurationSection option : options) {
            current += option.getInt("chance", 0);
            if (randomValue < current) {
                selected = option;
                break;
            }
        }
        if (selected == null) {
            return new ItemStack(Material.AIR);
        }

        // The option's own key under the section is used as the material name.
        String materialName = null;
        for (String key : section.getKeys(false)) {
            ConfigurationSection option = section.getConfigurationSection(key);
            if (option == selected) {
                materialName = key;
                break;
            }
        }

        Material material;
        try {
            // Names are uppercased to match the enum constants. Any name that cannot be resolved
            // becomes STONE.
            material = Material.valueOf(materialName.toUpperCase());
        } catch (Exception e) {
            material = Material.STONE; // fallback if invalid
        }

        // Count is a plain int, or a min/max section such as min 2 and max 5, which gives
        // nextInt(4)+2, so 2 to 5. Otherwise it is 1.
        int count = 1;
        if (selected.isInt("count")) {
            count = selected.getInt("count");
        } else if (selected.isConfigurationSection("count")) {
            ConfigurationSection countSection = selected.getConfigurationSection("count");
            int min = countSection.getInt("min", 1);
            int max = countSection.getInt("max", 1);
            count = random.nextInt((max - min) + 1) + min;
        }
        // Items that cannot stack are always given a count of 1.
        if (material.getMaxStackSize() == 1) {
            count = 1;
        }

        ItemStack item = new ItemStack(material, count);
        ItemMeta meta = item.getItemMeta();

        // display_name
        if (selected.contains("display_name")) {
            Object displayObj = selected.get("display_name");
            if (displayObj instanceof String) {
                String displayName = (String) displayObj;
                // "none" or an empty string leaves the item's default name.
                if (!"none".equalsIgnoreCase(displayName) && !displayName.isEmpty()) {
                    meta.setDisplayName(displayName);
                }
            }
        }

        // lore
        if (selected.contains("lore")) {
            Object loreObj = selected.get("lore");
            if (loreObj instanceof String) {
                String loreStr = (String) loreObj;
                if (!"none".equalsIgnoreCase(loreStr) && !loreStr.isEmpty()) {
                    meta.setLore(Collections.singletonList(loreStr));
                }
            } else if (loreObj instanceof List<?>) {
                // A YAML list is set as the lore without checking its elements.
                meta.setLore((List<String>) loreObj);
            }
        }

        // Meta changes only reach the stack once they are set back on it.
        item.setItemMeta(meta);

        log(Tradeplus.getInstance(),
                "%random:" + customKey + "% = " + item.getType() + " (count " + item.getAmount() + ")");
        return item;
    }

    /**
     * Returns a random ItemStack, optionally using random count if useCount is true.
     */
    public static ItemStack getRandomItemStack(boolean useCount) {
        // The empty param makes parseItem return a Material, so the cast holds and there is no
        // loop back through the "count" branch.
        Material mat = (Material) parseItem("");
        int count = 1;
        if (useCount && mat.getMaxStackSize() > 1) {
            // The count is uniform from 1 to the stack size. For example, a stack size of 64 gives
            // nextInt(64)+1, so 1 to 64.
            count = random.nextInt(mat.getMaxStackSize()) + 1;
        }
        return new ItemStack(mat, count);
    }
}
