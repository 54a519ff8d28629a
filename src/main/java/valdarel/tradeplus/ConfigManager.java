/*
 * Loads the plugin's main config into public static fields that other classes read directly, and
 * holds the traders.yml data. Time values become server ticks at 20 per second. init must run
 * before any field is read or saveTradersConfig is called, because it sets tradersFile and
 * tradersConfig. reload re-reads config.yml from disk and then runs init again.
 */
package valdarel.tradeplus;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class ConfigManager {
    /**
     * init never assigns this flag, so it keeps its value across reloads.
     * RandomPlaceholderManager.log checks it before writing info messages.
     */
    public static boolean logs = false;
    public static long appearanceTimeTicks;
    public static long despawnTimeTicks;

    public static int radiusMin;
    public static int radiusMax;

    public static List<String> worlds;

    public static int limitMin;
    public static int limitMax;

    public static int numberOfLlamasMin;
    public static int numberOfLlamasMax;

    public static int spawnChance;

    public static boolean removeVanilla;

    public static ConfigurationSection tradesSection;
    public static boolean vanillaTrades;

    private static File tradersFile;
    private static FileConfiguration tradersConfig;

    public static void init(JavaPlugin plugin) {
        FileConfiguration config = plugin.getConfig();

        // парсим время
        int appHours = config.getInt("appearance.time.hours");
        int appMinutes = config.getInt("appearance.time.minutes");
        int appSeconds = config.getInt("appearance.time.seconds");
        // Missing keys read as 0. Example: 1 h 2 min 3 s gives 3723 s, times 20 gives 74460 ticks.
        // The sum is computed as an int, and only the multiply by 20L makes the result long.
        appearanceTimeTicks = (appHours * 3600 + appMinutes * 60 + appSeconds) * 20L;

        int despHours = config.getInt("despawn.time.hours");
        int despMinutes = config.getInt("despawn.time.minutes");
        int despSeconds = config.getInt("despawn.time.seconds");
        despawnTimeTicks = (despHours * 3600 + despMinutes * 60 + despSeconds) * 20L;

        // The minimum radius is read from the key "radius.min", falling back to 1 when that key is
        // absent.
        radiusMin = config.getInt("radius.min", 1);
        radiusMax = config.getInt("radius.max", 60);

        worlds = config.getStringList("world");

        limitMin = config.getInt("limit.min", 1);
        limitMax = config.getInt("limit.max", 1);

        numberOfLlamasMin = config.getInt("number_of_llamas.min", 1);
        numberOfLlamasMax = config.getInt("number_of_llamas.max", 1);

        spawnChance = config.getInt("chance", 100);

        removeVanilla = config.getBoolean("remove_the_vanilla", false);

        tradesSection = config.getConfigurationSection("trades");
        // If there is no trades section, vanillaTrades keeps its previous value: false at first,
        // or the value from the last load.
        if (tradesSection != null) {
            vanillaTrades = tradesSection.getBoolean("vanilla_trades", false);
        }

        tradersFile = new File(plugin.getDataFolder(), "traders.yml");
        // If traders.yml is missing, an empty file is created. If creation fails, the error is
        // logged and loading still goes on, so tradersConfig is always assigned.
        if (!tradersFile.exists()) {
            try {
                tradersFile.createNewFile();
            } catch (IOException e) {
                plugin.getLogger().severe("Failed to create traders.yml: " + e.getMessage());
            }
        }
        tradersConfig = YamlConfiguration.loadConfiguration(tradersFile);
    }

    public static void reload(JavaPlugin plugin) {
        plugin.reloadConfig();
        init(plugin);
        // traders.yml is read from disk again, which discards any in-memory changes that were not
        // saved.
        tradersConfig = YamlConfiguration.loadConfiguration(tradersFile);
    }

    public static FileConfiguration getTradersConfig() {
        return tradersConfig;
    }

    /**
     * Writes the in-memory tradersConfig back to traders.yml. An IOException is logged through the
     * plugin instance, not thrown.
     */
    public static void saveTradersConfig() {
        try {
            tradersConfig.save(tradersFile);
        } catch (IOException e) {
            Tradeplus.getInstance().getLogger().severe("Failed to save traders.yml: " + e.getMessage());
        }
    }
}
