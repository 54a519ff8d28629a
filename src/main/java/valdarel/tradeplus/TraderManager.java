/*
 * Spawns wandering traders with leashed llamas near an online player on a repeating timer, gives
 * them trades built from the trades config, and keeps each one in traders.yml under its UUID with
 * an absolute despawn time so it can be restored after a restart. startScheduledTask registers the
 * listener, restores saved traders through loadTraders, then starts the timer that calls
 * spawnTrader. spawnTrader builds recipes through setupTraderRecipes and getTradeItem, dresses
 * llamas through setupLlamaCarpet, and queues removal through scheduleDespawn. All of these share
 * one static Random and the traders config held by ConfigManager. They tag entities with
 * "tradeplusTrader" and "traderLlama" metadata, and the nested listener keys off those tags.
 */
package valdarel.tradeplus;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Llama;
import org.bukkit.entity.Player;
import org.bukkit.entity.WanderingTrader;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityMountEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MerchantRecipe;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

public class TraderManager {
    /**
     * One generator for every roll in the class: trade chances, spawn chance, distances, angles,
     * counts, llama offsets and carpet colours.
     */
    private static Random random = new Random();
    /**
     * Set to true after the first registration, so later calls to registerTraderLlamaListener do
     * not add a second copy of the listener with duplicate handlers.
     */
    private static boolean listenerRegistered = false;

    /**
     * Info messages go through here and print only when ConfigManager.logs is on. The warnings in
     * getTradeItem call the logger directly and always print.
     */
    private static void log(JavaPlugin plugin, String message) {
        if (ConfigManager.logs) {
            plugin.getLogger().info(message);
        }
    }

    public static void registerTraderLlamaListener(JavaPlugin plugin) {
        if (!listenerRegistered) {
            plugin.getServer().getPluginManager().registerEvents(new TraderLlamaListener(plugin), plugin);
            listenerRegistered = true;
            log(plugin, "TraderLlamaListener registered.");
        }
    }

    /**
     * Each saved trader is handled in turn. An expired entry is deleted and saved at once.
     * Otherwise the trader is found again or respawned, its metadata is set again (server metadata
     * is held only in memory), its despawn is rescheduled for the remaining time, and each of its
     * llamas gets the same treatment.
     */
    public static void loadTraders(JavaPlugin plugin) {
        ConfigurationSection tradersSection = ConfigManager.getTradersConfig().getConfigurationSection("traders");
        if (tradersSection == null) {
            log(plugin, "No traders found in traders.yml to load.");
            return;
        }
        // Each direct child key is a trader UUID string. A key that isn't a valid UUID makes
        // UUID.fromString throw further down.
        for (String traderUUID : tradersSection.getKeys(false)) {
            ConfigurationSection traderData = tradersSection.getConfigurationSection(traderUUID);
            if (traderData == null) continue;
            String worldName = traderData.getString("world");
            World world = Bukkit.getWorld(worldName);
            if (world == null) {
                log(plugin, "World " + worldName + " not found for trader " + traderUUID);
                continue;
            }
            double x = traderData.getDouble("x");
            double y = traderData.getDouble("y");
            double z = traderData.getDouble("z");
            Location loc = new Location(world, x, y, z);
            // Stored as wall-clock milliseconds. An entry without the key reads as 0, which is
            // always in the past, so it is removed as expired.
            long despawnTime = traderData.getLong("despawn_time");
            long currentTime = System.currentTimeMillis();
            if (despawnTime <= currentTime) {
                log(plugin, "Trader " + traderUUID + " despawn time has passed. Removing from config.");
                tradersSection.set(traderUUID, null);
                ConfigManager.saveTradersConfig();
                continue;
            }
            // The stored spawn coordinates only choose which chunk to scan when the trader isn't
            // already loaded. A trader that has walked out of that chunk is not found, and a new
            // one is spawned.
            WanderingTrader trader = (WanderingTrader) findEntity(world, loc, UUID.fromString(traderUUID));
            if (trader == null || trader.isDead()) {
                log(plugin, "Trader " + traderUUID + " not found in world. Spawning new trader at " + loc);
                // A respawned trader gets a new UUID, so its entry moves to that key, which its
                // despawn task and its death then clear.
                trader = world.spawn(loc, WanderingTrader.class);
                // The llama count passed in is the size of the stored llama list, so "$lama"
                // requirements are judged against the llamas on record.
                setupTraderRecipes(trader, traderData.getStringList("llamas").size());
                tradersSection.set(traderUUID, null);
                traderUUID = trader.getUniqueId().toString();
                // Copies the old entry's direct values (world, coordinates, despawn_time, llamas)
                // under the new UUID key. traderData now points at the new section, and the llama
                // list update below lands there.
                traderData = tradersSection.createSection(traderUUID, traderData.getValues(false));
            } else {
                log(plugin, "Trader " + traderUUID + " found in world at " + trader.getLocation());
            }
            trader.setMetadata("tradeplusTrader", new FixedMetadataValue(plugin, true));
            // At 20 ticks per second a tick is 50 ms. For example, 90,500 ms left gives 1810
            // ticks, because integer division drops the remaining 0 to 49 ms.
            long ticksRemaining = (despawnTime - currentTime) / 50; // Convert ms to ticks
            // traderUUID is the new key if the trader was respawned, so the despawn task clears
            // the right entry.
            scheduleDespawn(plugin, trader, ticksRemaining, traderUUID);
            List<String> llamaUUIDs = traderData.getStringList("llamas");
            for (String llamaUUIDStr : llamaUUIDs) {
                UUID llamaUUID = UUID.fromString(llamaUUIDStr);
                // The search uses the trader's current location, since the llamas are leashed to
                // it and stay close.
                Llama llama = (Llama) findEntity(world, trader.getLocation(), llamaUUID);
                if (llama == null || llama.isDead()) {
                    log(plugin, "Llama " + llamaUUID + " not found. Spawning new llama near trader.");
                    // Each of x and z gets nextInt(7) - 3, a whole-block offset from -3 to 3, and
                    // y stays at the trader's level.
                    Location llamaLoc = trader.getLocation().clone().add(random.nextInt(7) - 3, 0, random.nextInt(7) - 3);
                    llama = world.spawn(llamaLoc, Llama.class);
                    llama.setLeashHolder(trader);
                    setupLlamaCarpet(plugin, llama);
                    // Replaces the old UUID string in place with the new llama's UUID. The list
                    // keeps its order and length and is written back after the loop.
                    llamaUUIDs.set(llamaUUIDs.indexOf(llamaUUIDStr), llama.getUniqueId().toString());
                } else {
                    log(plugin, "Llama " + llamaUUID + " found in world at " + llama.getLocation());
                }
                llama.setMetadata("traderLlama", new FixedMetadataValue(plugin, true));
                // Every llama of a trader is given the same tick count as the trader, so they all
                // go together.
                scheduleDespawn(plugin, llama, ticksRemaining, traderUUID); // Use same remaining time
            }
            traderData.set("llamas", llamaUUIDs);
        }
        // Saves once more after the loop, which writes the entries of respawned traders and llamas.
        ConfigManager.saveTradersConfig();
    }

    /**
     * Finds a loaded entity by UUID, or else looks for it in the chunk at the location, which loads
     * that chunk's entities.
     */
    private static Entity findEntity(World world, Location loc, UUID uuid) {
        // getEntity only finds entities that are already loaded. The fallback scans only the chunk
        // containing loc and returns null if the entity isn't there.
        Entity entity = world.getEntity(uuid);
        if (entity == null) {
            for (Entity loaded : loc.getChunk().getEntities()) {
                if (loaded.getUniqueId().equals(uuid)) entity = loaded;
            }
        }
        return entity;
    }

    /**
     * Builds the custom trades for one trader. Each key in the trades config is rolled against its
     * chance, its "$lama" requirements are checked against llamaCount, and its items are built by
     * getTradeItem. Every recipe that passes is appended after the trader's existing recipes. When
     * vanilla trades are off, the existing list is emptied first, so only custom recipes remain.
     */
    private static void setupTraderRecipes(WanderingTrader trader, int llamaCount) {
        JavaPlugin plugin = Tradeplus.getInstance();
        if (!ConfigManager.vanillaTrades) {
            trader.setRecipes(new ArrayList<>());
        }
        List<MerchantRecipe> customRecipes = new ArrayList<>();
        // With no trades section the loop has nothing to do, and the trader keeps only what the
        // vanilla setting left.
        Set<String> keys = ConfigManager.tradesSection == null ? Set.of() : ConfigManager.tradesSection.getKeys(false);
        for (String key : keys) {
            // "vanilla_trades" is a setting stored among the trades, not a trade, so it is
            // skipped.
            if (key.equalsIgnoreCase("vanilla_trades")) continue;
            ConfigurationSection tradeSection = ConfigManager.tradesSection.getConfigurationSection(key);
            if (tradeSection == null) continue;
            // Percent chance, 100 by default. nextInt(100) returns 0 to 99. With chance 30, rolls
            // 0 to 29 keep the trade, which is 30 of the 100 outcomes. A chance of 0 never passes,
            // and 100 or more always does.
            int tradeChance = tradeSection.getInt("chance", 100);
            if (random.nextInt(100) >= tradeChance) continue;
            boolean requirementsMet = true;
            // Only a list is read. Entries that don't start with "$lama", and "none", put no
            // condition on the trade.
            if (tradeSection.isList("requirements")) {
                for (String req : tradeSection.getStringList("requirements")) {
                    if (req == null || req.equalsIgnoreCase("none")) continue;
                    if (req.startsWith("$lama")) {
                        // A "$lama" requirement is checked against the number of llamas the
                        // trader comes with.
                        if (req.contains("(")) {
                            // For "$lama(min=2,max=4)" the inner text is "min=2,max=4". A bound
                            // that is left out stays at 0 or Integer.MAX_VALUE. A trader with 1
                            // llama fails because 1 < 2.
                            String inner = req.substring(req.indexOf('(') + 1, req.indexOf(')'));
                            int min = 0, max = Integer.MAX_VALUE;
                            for (String part : inner.split(",")) {
                                part = part.trim();
                                if (part.startsWith("min=")) min = Integer.parseInt(part.replace("min=", ""));
                                else if (part.startsWith("max=")) max = Integer.parseInt(part.replace("max=", ""));
                            }
                            if (llamaCount < min || llamaCount > max) {
                                requirementsMet = false;
                                // The first failed requirement ends the check, and the rest of the
                                // list is not read.
                                break;
                            }
                        } else {
                            // For "$lama:3" the second part after splitting on ":" must be an
                            // integer, and the llama count has to equal it exactly.
                            String[] split = req.split(":");
                            int required = Integer.parseInt(split[1]);
                            if (llamaCount != required) {
                                requirementsMet = false;
                                break;
                            }
                        }
                    }
                }
            }
            if (!requirementsMet) {
                log(plugin, "Requirements not met for trade: " + key);
                continue;
            }
            // getTradeItem returns null for a missing section and AIR for one disabled by its
            // enable flag. buyB is optional.
            ItemStack buyItem = getTradeItem(tradeSection.getConfigurationSection("buy"));
            ItemStack buyBItem = getTradeItem(tradeSection.getConfigurationSection("buyB"));
            ItemStack sellItem = getTradeItem(tradeSection.getConfigurationSection("sell"));
            // A trade needs both a sell item and a first buy item. A missing or disabled one drops
            // only this trade.
            if (sellItem == null || sellItem.getType() == Material.AIR || buyItem == null || buyItem.getType() == Material.AIR) {
                log(plugin, "Invalid trade items for trade: " + key);
                continue;
            }
            // The sell section exists here because sellItem is not null. If max_uses is absent, 5
            // is used.
            int maxUses = tradeSection.getConfigurationSection("sell").getInt("max_uses", 5);
            MerchantRecipe recipe = new MerchantRecipe(sellItem, maxUses);
            // Read from the buy section, with a default of 0.
            double multiplier = tradeSection.getConfigurationSection("buy").getDouble("price_multiplier", 0);
            recipe.setPriceMultiplier((float) multiplier);
            if (buyItem != null && buyItem.getType() != Material.AIR) {
                recipe.addIngredient(buyItem);
                if (buyBItem != null && buyBItem.getType() != Material.AIR) recipe.addIngredient(buyBItem);
                customRecipes.add(recipe);
            } else {
                log(plugin, "Buy ingredient is empty for trade: " + key);
            }
        }
        // Copied into a new list so the custom recipes can be appended and the whole list set back
        // on the trader.
        List<MerchantRecipe> currentRecipes = new ArrayList<>(trader.getRecipes());
        currentRecipes.addAll(customRecipes);
        trader.setRecipes(currentRecipes);
    }

    /**
     * Picks one of six carpet colours and equips it as the llama's body armour one tick later,
     * through a console data-merge command that targets the llama's UUID.
     */
    private static void setupLlamaCarpet(JavaPlugin plugin, Llama llama) {
        Material[] carpets = {Material.RED_CARPET, Material.BLUE_CARPET, Material.GREEN_CARPET, Material.YELLOW_CARPET, Material.PURPLE_CARPET, Material.BLACK_CARPET};
        // The enum name in lower case, for example "red_carpet", forms the "minecraft:" item id in
        // the command.
        final String carpetName = carpets[random.nextInt(carpets.length)].name().toLowerCase();
        log(plugin, "Scheduling command to set carpet (" + carpetName + ") for llama at " + llama.getLocation());
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            String cmd = "data merge entity " + llama.getUniqueId() + " {body_armor_item:{id:\"minecraft:" + carpetName + "\",Count:1b}}";
            log(plugin, "Executing command: " + cmd);
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
        }, 1L);
    }

    /**
     * Each entity gets its own one-shot task. The traders.yml entry is removed only when the
     * trader's own task runs, whether or not the entity was still alive at that point. An entity
     * whose chunk was unloaded is looked up again by its UUID.
     */
    private static void scheduleDespawn(JavaPlugin plugin, Entity entity, long ticks, String traderUUID) {
        new BukkitRunnable() {
            @Override
            public void run() {
                // A captured entity that is no longer valid, for example after its chunk unloaded,
                // is searched for again by UUID near its last known location. A valid one is used
                // as it is.
                Entity current = entity != null && !entity.isValid() ? findEntity(entity.getWorld(), entity.getLocation(), entity.getUniqueId()) : entity;
                // Removes only an entity that exists, is alive and is valid, so a trader that
                // already died or was removed is skipped without error.
                if (current != null && !current.isDead() && current.isValid()) {
                    log(plugin, "Removing entity " + current.getUniqueId() + " at " + current.getLocation());
                    current.remove();
                }
                // If this is the trader, remove it from traders.yml
                if (entity instanceof WanderingTrader) {
                    ConfigurationSection tradersSection = ConfigManager.getTradersConfig().getConfigurationSection("traders");
                    if (tradersSection != null) {
                        tradersSection.set(traderUUID, null);
                        ConfigManager.saveTradersConfig();
                        log(plugin, "Removed trader " + traderUUID + " from traders.yml");
                    }
                }
            }
        }.runTaskLater(plugin, ticks);
    }

    /**
     * Order matters: the listener must be in place before restored and new entities need
     * protecting. The timer's first run and every later run are appearanceTimeTicks apart.
     */
    public static void startScheduledTask(JavaPlugin plugin) {
        registerTraderLlamaListener(plugin);
        loadTraders(plugin);
        log(plugin, "Starting scheduled task for trader spawning.");
        new BukkitRunnable() {
            @Override
            public void run() {
                // Without players there is no position to spawn near, so the cycle is skipped and
                // the timer keeps running.
                if (Bukkit.getOnlinePlayers().isEmpty()) {
                    log(plugin, "No online players found. Skipping spawn cycle.");
                    return;
                }
                // Spawn placement always uses the first online player's position, and only a
                // configured world that this player is in can be chosen, so the spawn lands near
                // them, at their y level.
                Player player = Bukkit.getOnlinePlayers().iterator().next();
                // A whole number from radiusMin to radiusMax inclusive. With 20 and 50,
                // nextInt(31) gives 0 to 30, plus 20.
                double distance = random.nextInt(ConfigManager.radiusMax - ConfigManager.radiusMin + 1) + ConfigManager.radiusMin;
                double angle = random.nextDouble() * 2 * Math.PI;
                Location base = player.getLocation();
                // Polar offset on the horizontal plane. For distance 30 and angle 0 the spawn
                // point is 30 blocks along +x.
                Location spawnLoc = base.clone().add(distance * Math.cos(angle), 0, distance * Math.sin(angle));
                log(plugin, "Calculated spawn location: " + spawnLoc);
                List<World> possibleWorlds = new ArrayList<>();
                for (String wName : ConfigManager.worlds) {
                    World w = Bukkit.getWorld(wName);
                    // Every world added equals the player's world, so the list is either empty or
                    // holds that one world, repeated if it is listed more than once.
                    if (w != null && w.equals(base.getWorld())) possibleWorlds.add(w);
                }
                if (!possibleWorlds.isEmpty()) {
                    World w = possibleWorlds.get(random.nextInt(possibleWorlds.size()));
                    spawnLoc.setWorld(w);
                    log(plugin, "Using world: " + w.getName());
                    // The spawn chance is rolled once here for the whole cycle, so spawnTrader is
                    // called with forced=true and does not roll it again.
                    if (random.nextInt(100) < ConfigManager.spawnChance) {
                        // A count from limitMin to limitMax inclusive. All the traders of one
                        // cycle spawn at the same point.
                        int count = random.nextInt(ConfigManager.limitMax - ConfigManager.limitMin + 1) + ConfigManager.limitMin;
                        log(plugin, "Spawning " + count + " trader(s) at location " + spawnLoc);
                        for (int i = 0; i < count; i++) {
                            spawnTrader(spawnLoc, true);
                        }
                    } else {
                        log(plugin, "Spawn chance did not succeed.");
                    }
                } else {
                    log(plugin, "No valid worlds found for spawning trader.");
                }
            }
        }.runTaskTimer(Tradeplus.getInstance(), ConfigManager.appearanceTimeTicks, ConfigManager.appearanceTimeTicks);
    }

    /**
     * Spawns one trader at loc and persists it. forced=false rolls the spawn chance first. Then
     * the world and coordinates are checked, and the trader is spawned, tagged and given recipes.
     * Its entry is written, its llamas are spawned, tagged and leashed, everything is saved once,
     * and despawn tasks are queued for the trader and each llama.
     */
    public static void spawnTrader(Location loc, boolean forced) {
        JavaPlugin plugin = Tradeplus.getInstance();
        log(plugin, "Attempting to spawn trader at " + loc + " (forced: " + forced + ")");
        if (!forced && random.nextInt(100) >= ConfigManager.spawnChance) {
            log(plugin, "Spawn chance failed (" + ConfigManager.spawnChance + "%), trader not spawned.");
            return;
        }
        World world = loc.getWorld();
        if (world == null) {
            log(plugin, "World is null at spawn location, trader not spawned.");
            return;
        }
        // Any NaN coordinate stops the spawn before an entity exists or any entry is written.
        if (Double.isNaN(loc.getX()) || Double.isNaN(loc.getY()) || Double.isNaN(loc.getZ())) {
            log(plugin, "Invalid spawn coordinates: " + loc + ", trader not spawned.");
            return;
        }
        log(plugin, "Spawning trader at " + loc);
        WanderingTrader trader;
        // If spawning throws, nothing is stored and no llamas are made.
        try {
            trader = world.spawn(loc, WanderingTrader.class);
        } catch (Exception e) {
            log(plugin, "Failed to spawn trader at " + loc + ": " + e.getMessage());
            return;
        }
        trader.setMetadata("tradeplusTrader", new FixedMetadataValue(plugin, true));
        log(plugin, "Trader spawned successfully with UUID: " + trader.getUniqueId());
        // The bound needs max >= min, or nextInt throws.
        int llamaCount = random.nextInt(ConfigManager.numberOfLlamasMax - ConfigManager.numberOfLlamasMin + 1) + ConfigManager.numberOfLlamasMin;
        // The recipes use the chosen count, not the number of llamas that actually spawn below.
        setupTraderRecipes(trader, llamaCount);

        // Store trader data
        String traderUUID = trader.getUniqueId().toString();
        ConfigurationSection tradersSection = ConfigManager.getTradersConfig().getConfigurationSection("traders");
        if (tradersSection == null) {
            tradersSection = ConfigManager.getTradersConfig().createSection("traders");
        }
        // The stored position is the spawn point, not where the trader later walks. loadTraders
        // uses it to pick the chunk to search.
        ConfigurationSection traderData = tradersSection.createSection(traderUUID);
        traderData.set("world", world.getName());
        traderData.set("x", loc.getX());
        traderData.set("y", loc.getY());
        traderData.set("z", loc.getZ());
        // Absolute time lets a restart work out how much is left. For example, despawnTimeTicks
        // 24000 adds 1,200,000 ms, which is 20 minutes.
        long despawnTime = System.currentTimeMillis() + (ConfigManager.despawnTimeTicks * 50L); // Ticks to ms
        traderData.set("despawn_time", despawnTime);
        log(plugin, "Trader data saved to traders.yml: UUID=" + traderUUID + ", despawn_time=" + despawnTime);

        // Spawn and link llamas
        log(plugin, "Spawning " + llamaCount + " trader llamas for trader at " + trader.getLocation());
        List<String> llamaUUIDs = new ArrayList<>();
        for (int i = 0; i < llamaCount; i++) {
            // Offset of -3 to 3 blocks on x and z, the same as for llamas restored in loadTraders.
            Location llamaLoc = trader.getLocation().clone().add(random.nextInt(7) - 3, 0, random.nextInt(7) - 3);
            log(plugin, "Spawning trader llama at " + llamaLoc);
            Llama llama;
            try {
                llama = world.spawn(llamaLoc, Llama.class);
            } catch (Exception e) {
                log(plugin, "Failed to spawn llama at " + llamaLoc + ": " + e.getMessage());
                // A llama that fails to spawn is left out of the list. On a later load, the stored
                // list size, not llamaCount, becomes the trader's count.
                continue;
            }
            llama.setMetadata("traderLlama", new FixedMetadataValue(plugin, true));
            llama.setLeashHolder(trader);
            llamaUUIDs.add(llama.getUniqueId().toString());
            log(plugin, "Llama spawned with UUID: " + llama.getUniqueId());
            setupLlamaCarpet(plugin, llama);
            // Schedule despawn for llamas based on trader's despawn time
            scheduleDespawn(plugin, llama, ConfigManager.despawnTimeTicks, traderUUID);
        }

        // Save llama UUIDs
        traderData.set("llamas", llamaUUIDs);
        // One save covers the trader entry and its llama list.
        ConfigManager.saveTradersConfig();
        log(plugin, "Saved trader " + traderUUID + " with " + llamaCount + " llamas to traders.yml");

        // Schedule trader despawn
        scheduleDespawn(plugin, trader, ConfigManager.despawnTimeTicks, traderUUID);
    }

    /**
     * Turns a trade item section into an ItemStack. The steps are, in order: the enable flag, the
     * material, the count, one optional enchantment, then the display name and lore. It returns
     * null for a missing section and AIR when disabled. An unknown or non-item material falls back
     * to STONE.
     */
    private static ItemStack getTradeItem(ConfigurationSection section) {
        if (section == null) return null;
        boolean enabled;
        if (section.isString("enable")) {
            String enableStr = section.getString("enable");
            // A "%random:...%" value is used only when the placeholder yields a Boolean. Otherwise
            // the flag is read with a default of true.
            if (enableStr.startsWith("%random:") && enableStr.endsWith("%")) {
                Object result = RandomPlaceholderManager.parsePlaceholder(enableStr);
                if (result instanceof Boolean) {
                    enabled = (boolean) result;
                    log(Tradeplus.getInstance(), "Parsed enable: " + enableStr + " = " + enabled);
                } else {
                    enabled = section.getBoolean("enable", true);
                }
            } else {
                enabled = section.getBoolean("enable", true);
            }
        } else {
            enabled = section.getBoolean("enable", true);
        }
        if (!enabled) {
            log(Tradeplus.getInstance(), "Trade disabled via enable flag.");
            return new ItemStack(Material.AIR);
        }
        // Tracing the default: "NONE" is not a Material constant, so valueOf throws and type
        // becomes AIR. AIR is not an item, so the check below turns it into STONE.
        String typeStr = section.getString("type", "NONE");
        Material type;
        if (typeStr.startsWith("%random:") && typeStr.endsWith("%")) {
            Object result = RandomPlaceholderManager.parsePlaceholder(typeStr);
            if (result instanceof Material) {
                type = (Material) result;
            } else if (result instanceof ItemStack) {
                type = ((ItemStack) result).getType();
            } else {
                Tradeplus.getInstance().getLogger().warning("Invalid result for type placeholder: " + typeStr);
                type = Material.AIR;
            }
        } else {
            try {
                type = Material.valueOf(typeStr.toUpperCase());
            } catch (Exception e) {
                Tradeplus.getInstance().getLogger().warning("Invalid material type: " + typeStr);
                type = Material.AIR;
            }
        }
        // Materials that can't exist as items, AIR included, are replaced with STONE, so an
        // enabled section always yields a real item.
        if (!type.isItem()) {
            Tradeplus.getInstance().getLogger().warning(type + " isn't a valid item. Using STONE instead.");
            type = Material.STONE;
        }
        int count = 1;
        // The count can be an integer, a numeric string, a "%random:...%" string, or a section
        // with min and max. Any other form leaves it at 1.
        if (section.isInt("count")) {
            count = section.getInt("count", 1);
        } else if (section.isString("count")) {
            String countStr = section.getString("count", "1");
            if (countStr.startsWith("%random:") && countStr.endsWith("%")) {
                Object countResult = RandomPlaceholderManager.parsePlaceholder(countStr);
                if (countResult instanceof Integer) {
                    count = (int) countResult;
                } else {
                    try {
                        // This parses the placeholder text itself, which isn't a number, so a
                        // placeholder that doesn't yield an Integer ends as a count of 1.
                        count = Integer.parseInt(countStr);
                    } catch (NumberFormatException e) {
                        count = 1;
                    }
                }
            } else {
                try {
                    count = Integer.parseInt(countStr);
                } catch (NumberFormatException e) {
                    count = 1;
                }
            }
        } else if (section.isConfigurationSection("count")) {
            ConfigurationSection countSection = section.getConfigurationSection("count");
            int min = countSection.getInt("min", 1);
            int max = countSection.getInt("max", 1);
            // Inclusive range: with min 2 and max 5, nextInt(4) gives 0 to 3, plus 2, so 2 to 5.
            count = random.nextInt(max - min + 1) + min;
        }
        // For example, a count of 3 on a sword, which stacks to 1, becomes 1.
        if (type.getMaxStackSize() == 1 && count != 1) {
            Tradeplus.getInstance().getLogger().info("Non-stackable item " + type + " forcing count to 1 (was " + count + ")");
            count = 1;
        }
        ItemStack item = new ItemStack(type, count);
        // The meta is taken again right after item.addEnchantment, so setItemMeta(meta) further
        // down keeps the enchantment; stored enchants on books live in this meta.
        ItemMeta meta = item.getItemMeta();
        if (section.isConfigurationSection("enchanted")) {
            ConfigurationSection enchantSection = section.getConfigurationSection("enchanted");
            String enchantTypeStr = enchantSection.getString("type", "NONE");
            int enchantLevel = enchantSection.getInt("level", 1);
            // "NONE" in any case, or a missing type, adds no enchantment.
            if (!enchantTypeStr.equalsIgnoreCase("NONE")) {
                if (enchantTypeStr.startsWith("%random:") && enchantTypeStr.endsWith("%")) {
                    Object enchantResult = RandomPlaceholderManager.parsePlaceholder(enchantTypeStr);
                    if (enchantResult instanceof Enchantment) {
                        // A placeholder that yields an Enchantment is replaced by its key string.
                        // That string is then upper-cased and looked up by name, and an unknown
                        // name returns null and adds nothing.
                        enchantTypeStr = ((Enchantment) enchantResult).getKey().getKey();
                    }
                }
                try {
                    Enchantment enchantment = Enchantment.getByName(enchantTypeStr.toUpperCase());
                    if (enchantment != null) {
                        // Enchanted books take the enchant as a stored enchant, with level limits
                        // ignored. Other items use addEnchantment, which throws for an enchantment
                        // or level the item doesn't accept; that is caught below and logged as a
                        // warning.
                        if (type == Material.ENCHANTED_BOOK && meta instanceof EnchantmentStorageMeta) {
                            ((EnchantmentStorageMeta) meta).addStoredEnchant(enchantment, enchantLevel, true);
                        } else {
                            item.addEnchantment(enchantment, enchantLevel);
                            meta = item.getItemMeta();
                        }
                    }
                } catch (Exception e) {
                    Tradeplus.getInstance().getLogger().warning("Invalid enchantment type: " + enchantTypeStr);
                }
            }
        }
        if (meta != null) {
            String displayName = section.getString("display_name", "none");
            // A custom name also hides the item's attribute lines.
            if (!"none".equalsIgnoreCase(displayName)) {
                if (displayName.startsWith("%random:") && displayName.endsWith("%")) {
                    Object result = RandomPlaceholderManager.parsePlaceholder(displayName);
                    if (result instanceof String) {
                        displayName = (String) result;
                    }
                }
                meta.setDisplayName(displayName);
                meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
            }
            String loreStr = section.getString("lore", "none");
            if (!"none".equalsIgnoreCase(loreStr)) {
                if (loreStr.startsWith("%random:") && loreStr.endsWith("%")) {
                    Object result = RandomPlaceholderManager.parsePlaceholder(loreStr);
                    if (result instanceof String) {
                        loreStr = (String) result;
                    }
                }
                // The lore is always a single line.
                List<String> lore = new ArrayList<>();
                lore.add(loreStr);
                meta.setLore(lore);
            }
            // The meta is written back only when the item has one, so the name, lore and stored
            // enchants take effect.
            item.setItemMeta(meta);
        }
        log(Tradeplus.getInstance(), "Final trade item: " + type + " with count " + count);
        return item;
    }

    /**
     * Keeps trader llamas from being used or ridden, and removes carpet drops when they die. It
     * also clears the config entry of a plugin trader that dies. All of these key off metadata
     * that the plugin sets when it spawns or restores its traders and llamas.
     */
    public static class TraderLlamaListener implements Listener {
        private final JavaPlugin plugin;
        /**
         * These must be the same six carpets setupLlamaCarpet picks from, so every carpet a trader
         * llama can wear is removed from its drops.
         */
        private final Material[] carpets = {Material.RED_CARPET, Material.BLUE_CARPET, Material.GREEN_CARPET, Material.YELLOW_CARPET, Material.PURPLE_CARPET, Material.BLACK_CARPET};

        public TraderLlamaListener(JavaPlugin plugin) {
            this.plugin = plugin;
        }

        @EventHandler(priority = EventPriority.HIGH)
        public void onPlayerInteractEntity(PlayerInteractEntityEvent event) {
            // Cancels any right-click on a tagged llama, whoever's player does it.
            if (event.getRightClicked() instanceof Llama) {
                Llama llama = (Llama) event.getRightClicked();
                if (llama.hasMetadata("traderLlama")) {
                    log(plugin, "Player " + event.getPlayer().getName() + " attempted to interact with trader llama.");
                    event.setCancelled(true);
                }
            }
        }

        @EventHandler(priority = EventPriority.HIGH)
        public void onEntityMount(EntityMountEvent event) {
            // Cancels mounting of a tagged llama by any entity.
            if (event.getMount() instanceof Llama) {
                Llama llama = (Llama) event.getMount();
                if (llama.hasMetadata("traderLlama")) {
                    log(plugin, "Entity mount event cancelled for trader llama.");
                    event.setCancelled(true);
                }
            }
        }

        @EventHandler(priority = EventPriority.HIGH)
        public void onEntityDeath(EntityDeathEvent event) {
            if (event.getEntity() instanceof Llama) {
                Llama llama = (Llama) event.getEntity();
                if (llama.hasMetadata("traderLlama")) {
                    log(plugin, "Trader llama died at " + llama.getLocation());
                    // Removes only drops whose type is one of the six carpets. Every other drop
                    // stays.
                    event.getDrops().removeIf(item -> {
                        Material type = item.getType();
                        for (Material carpet : carpets) {
                            if (carpet == type) return true;
                        }
                        return false;
                    });
                }
            } else if (event.getEntity() instanceof WanderingTrader) {
                WanderingTrader trader = (WanderingTrader) event.getEntity();
                // Only traders tagged by this plugin are cleared. The trader's despawn task still
                // runs later, finds no live entity, removes the missing key again and saves.
                if (trader.hasMetadata("tradeplusTrader")) {
                    log(plugin, "Trader died at " + trader.getLocation());
                    // Remove trader from traders.yml
                    ConfigurationSection tradersSection = ConfigManager.getTradersConfig().getConfigurationSection("traders");
                    if (tradersSection != null) {
                        tradersSection.set(trader.getUniqueId().toString(), null);
                        ConfigManager.saveTradersConfig();
                        log(plugin, "Removed trader " + trader.getUniqueId() + " from traders.yml due to death");
                    }
                }
            }
        }
    }
}
