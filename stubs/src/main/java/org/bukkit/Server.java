// Stand-in for a Minecraft server (the host): worlds, players, plugins, the scheduler and commands.
package org.bukkit;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Llama;
import org.bukkit.entity.Player;
import org.bukkit.entity.WanderingTrader;
import org.bukkit.event.Event;
import org.bukkit.event.entity.CreatureSpawnEvent.SpawnReason;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityMountEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MerchantRecipe;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    private static final Pattern CARPET_ID = Pattern.compile("body_armor_item:\\{id:\"minecraft:([a-z_]+)\"");

    private final Logger logger = Logger.getLogger("Minecraft");
    private final File pluginsFolder;
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final List<Player> players = new ArrayList<>();
    private final PluginManager pluginManager = new PluginManager(this);
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    private boolean running = true;

    public Server(File pluginsFolder) {
        this.pluginsFolder = pluginsFolder;
        Bukkit.setServer(this);
    }

    public World createWorld(String name) {
        World world = new World(name);
        worlds.put(name, world);
        return world;
    }

    public World getWorld(String name) {
        return worlds.get(name);
    }

    public Player addPlayer(String name, Location location) {
        Player player = new Player(name);
        player.teleport(location);
        players.add(player);
        return player;
    }

    public Collection<? extends Player> getOnlinePlayers() {
        return new ArrayList<>(players);
    }

    public Logger getLogger() {
        return logger;
    }

    public File getPluginsFolder() {
        return pluginsFolder;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    public boolean isRunning() {
        return running;
    }

    public void tick() {
        scheduler.tick();
    }

    /** Runs a plugin command, showing its usage when the executor returns false, or a host command. */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        logger.info(sender.getName() + " issued server command: /" + commandLine);
        String[] words = commandLine.trim().split("\\s+");
        String label = words[0].toLowerCase();
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        for (JavaPlugin plugin : pluginManager.getPlugins()) {
            PluginCommand command = plugin.getCommand(label);
            if (command != null) {
                CommandExecutor executor = command.getExecutor();
                if (executor == null || !executor.onCommand(sender, command, label, args)) {
                    for (String line : command.getUsage().replace("<command>", label).split("\n")) {
                        sender.sendMessage(line);
                    }
                }
                return true;
            }
        }
        try {
            return runHostCommand(sender, label, args);
        } catch (RuntimeException e) {
            sender.sendMessage("Cannot run /" + commandLine + ": " + e.getMessage());
            return false;
        }
    }

    private boolean runHostCommand(CommandSender sender, String label, String[] args) {
        Player player = sender instanceof Player ? (Player) sender : players.isEmpty() ? null : players.get(0);
        switch (label) {
            case "data":
                Matcher carpet = CARPET_ID.matcher(String.join(" ", args));
                // Only a llama's carpet from body_armor_item is applied, where the game's /data
                // merge sets any entity data.
                if (findEntity(args[2]) instanceof Llama llama && carpet.find()) {
                    llama.setDecor(Material.valueOf(carpet.group(1).toUpperCase()));
                    sender.sendMessage("Modified entity data of " + llama);
                }
                return true;
            case "summon":
                // With no coordinates this uses the sender if it is a player, else the first
                // online player. The game's /summon uses the sender's own position.
                Location at = args.length < 4 ? player.getLocation()
                        : new Location(player.getWorld(), Double.parseDouble(args[1]), Double.parseDouble(args[2]), Double.parseDouble(args[3]));
                Entity summoned = at.getWorld().spawn(at, EntityType.valueOf(args[0].toUpperCase()).getEntityClass(), SpawnReason.COMMAND);
                sender.sendMessage(summoned.isValid() ? "Summoned new " + summoned : "The spawn was cancelled");
                return true;
            case "list":
                for (World world : worlds.values()) {
                    for (Entity entity : world.getEntities()) {
                        String extra = entity instanceof Llama llama
                                ? " leashed to " + (llama.getLeashHolder() == null ? null : llama.getLeashHolder().getUniqueId()) + ", carpet " + llama.getDecor() : "";
                        sender.sendMessage(entity + extra);
                    }
                }
                return true;
            case "trades":
                for (MerchantRecipe recipe : ((WanderingTrader) findEntity(args[0])).getRecipes()) {
                    sender.sendMessage(recipe.toString());
                }
                return true;
            case "use":
                return report(sender, new PlayerInteractEntityEvent(player, findEntity(args[0])), "Use");
            case "ride":
                return report(sender, new EntityMountEvent(findEntity(args[0])), "Ride");
            case "kill":
                Entity victim = findEntity(args[0]);
                List<ItemStack> drops = new ArrayList<>();
                if (victim instanceof Llama llama) {
                    // A killed llama always drops one leather here, where a game llama drops a
                    // random amount from zero to two.
                    drops.add(new ItemStack(Material.LEATHER));
                    if (llama.getDecor() != null) {
                        drops.add(new ItemStack(llama.getDecor()));
                    }
                }
                pluginManager.callEvent(new EntityDeathEvent(victim, drops));
                victim.remove();
                sender.sendMessage("Killed " + victim + ", drops " + drops);
                return true;
            case "stop":
                pluginManager.disablePlugins();
                // Only disables plugins and clears the running flag, where a real stop also saves
                // the worlds and shuts the server down.
                running = false;
                return true;
            default:
                sender.sendMessage("Unknown command: " + label);
                return false;
        }
    }

    private boolean report(CommandSender sender, Event event, String action) {
        pluginManager.callEvent(event);
        sender.sendMessage(action + (event.isCancelled() ? " was cancelled" : " was allowed"));
        return true;
    }

    private Entity findEntity(String id) {
        UUID uuid = UUID.fromString(id);
        for (World world : worlds.values()) {
            if (world.getEntity(uuid) != null) {
                return world.getEntity(uuid);
            }
        }
        throw new IllegalArgumentException("no entity " + id);
    }
}
