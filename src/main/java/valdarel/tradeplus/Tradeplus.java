/*
 * Plugin entry point. onEnable sets the static instance first so the managers can reach it, loads
 * random.yml and config.yml, registers the "tr" command and the spawn listener, and then starts
 * the scheduled trader task.
 */
package valdarel.tradeplus;

import org.bukkit.plugin.java.JavaPlugin;

public final class Tradeplus extends JavaPlugin {

    private static Tradeplus instance;

    @Override
    public void onEnable() {
        instance = this;
        RandomPlaceholderManager.loadConfig(this);
        // config.yml is written to disk here if it is missing, before ConfigManager reads it.
        saveDefaultConfig();
        ConfigManager.init(this);
        getCommand("tr").setExecutor(new TraderCommand());


        getServer().getPluginManager().registerEvents(new VanillaTraderSpawnListener(), this);


        TraderManager.startScheduledTask(this);


        getLogger().info("Tradeplus enabled!");
    }

    @Override
    public void onDisable() {
        getLogger().info("Tradeplus disabled!");
    }

    public static Tradeplus getInstance() {
        return instance;
    }
}
