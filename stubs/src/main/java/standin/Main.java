// Stand-in for a Minecraft server's start: loads the plugin jar named on the command line, ticks 20
// times a second and runs console lines; a line starting with / is the player's command.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class Main {

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%1$tT %4$s]: %5$s%n");
        Server server = new Server(new File("plugins"));
        World world = server.createWorld("world");
        server.createWorld("world_nether");
        Player player = server.addPlayer("Steve", new Location(world, 0, 64, 0));
        // Only the one jar named by the first argument is loaded and enabled, unlike a Bukkit
        // server, which loads every plugin jar found in its plugins folder.
        JavaPlugin plugin = server.getPluginManager().loadPlugin(new File(args[0]));
        server.getPluginManager().enablePlugin(plugin);

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread console = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.add(line);
                }
            } catch (IOException e) {
                server.getLogger().warning("Console closed: " + e.getMessage());
            }
            lines.add("stop");
        });
        console.setDaemon(true);
        console.start();

        while (server.isRunning()) {
            long start = System.nanoTime();
            for (String line = lines.poll(); line != null && server.isRunning(); line = lines.poll()) {
                if (line.startsWith("/")) {
                    server.dispatchCommand(player, line.substring(1));
                } else if (!line.isBlank()) {
                    server.dispatchCommand(server.getConsoleSender(), line);
                }
            }
            server.tick();
            Thread.sleep(Math.max(0, 50 - (System.nanoTime() - start) / 1_000_000));
        }
    }
}
