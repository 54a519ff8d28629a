/*
 * Shares one test server across a test class. It writes YAML into the plugin folder before
 * enabling or between reloads, steps ticks and sends commands as a player or the console. It also
 * finds traders, and the llamas leashed to them, in both worlds. The log list holds only each
 * record's raw message, so tests match exact strings.
 */
package valdarel.tradeplus;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Llama;
import org.bukkit.entity.Player;
import org.bukkit.entity.WanderingTrader;
import org.bukkit.plugin.PluginManager;

/**
 * The stand-in server with worlds "world" and "world_nether", which loads the plugin through its
 * plugin.yml as a server does, and keeps every line it logs.
 */
final class TestServer {
    final Server server;
    final World world;
    final World nether;
    final File dataFolder;
    final List<String> log = new ArrayList<>();

    TestServer(File dir) {
        server = new Server(new File(dir, "plugins"));
        world = server.createWorld("world");
        nether = server.createWorld("world_nether");
        // This is where the tests expect the plugin's files: plugins/Tradeplus under the temporary
        // folder.
        dataFolder = new File(dir, "plugins/Tradeplus");
        // Keeps records away from the parent console handlers, so the list below is their only
        // output.
        server.getLogger().setUseParentHandlers(false);
        server.getLogger().addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                log.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    void write(String name, String yaml) throws IOException {
        // Tests write files before the plugin has run, so the folder may not exist yet.
        dataFolder.mkdirs();
        Files.writeString(new File(dataFolder, name).toPath(), yaml);
    }

    Player addPlayer() {
        return server.addPlayer("Steve", new Location(world, 0, 64, 0));
    }

    void enable() throws Exception {
        PluginManager plugins = server.getPluginManager();
        plugins.enablePlugin(plugins.loadPlugin(getClass().getClassLoader()));
    }

    void ticks(int count) {
        for (int i = 0; i < count; i++) {
            // Each tick steps the scheduler once; the tests count 20 ticks to a second.
            server.tick();
        }
    }

    void run(CommandSender sender, String commandLine) {
        server.dispatchCommand(sender, commandLine);
    }

    void console(String commandLine) {
        run(server.getConsoleSender(), commandLine);
    }

    List<Entity> entities() {
        List<Entity> entities = world.getEntities();
        entities.addAll(nether.getEntities());
        return entities;
    }

    List<WanderingTrader> traders() {
        List<WanderingTrader> traders = new ArrayList<>();
        for (Entity entity : entities()) {
            if (entity instanceof WanderingTrader) {
                traders.add((WanderingTrader) entity);
            }
        }
        return traders;
    }

    /** The traders that the action brings into the worlds. */
    List<WanderingTrader> newTraders(Runnable action) {
        List<WanderingTrader> before = traders();
        action.run();
        List<WanderingTrader> after = traders();
        // Everything present before is removed, so only entities added during the action are left,
        // in world-then-nether order.
        after.removeAll(before);
        return after;
    }

    List<Llama> llamasOf(Entity trader) {
        List<Llama> llamas = new ArrayList<>();
        for (Entity entity : entities()) {
            // Compared by identity: a llama counts only when its leash holder is this very trader
            // object.
            if (entity instanceof Llama && ((Llama) entity).getLeashHolder() == trader) {
                llamas.add((Llama) entity);
            }
        }
        return llamas;
    }

    YamlConfiguration stored() {
        // Read from disk on each call, so tests see what the plugin last saved. A missing file
        // gives an empty configuration.
        return YamlConfiguration.loadConfiguration(new File(dataFolder, "traders.yml"));
    }
}
