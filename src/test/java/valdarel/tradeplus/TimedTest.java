/*
 * Runs the plugin with a config that brings two traders every second, each seven blocks from the
 * player with two llamas and a three-second stay. It ticks three seconds before any player joins.
 * The tests then step whole cycles of 20 ticks and compare the traders before and after, so each
 * test depends on the state that earlier ones left. The chance test swaps in chance 50 and
 * restores the config in a finally block.
 */
package valdarel.tradeplus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Llama;
import org.bukkit.entity.Player;
import org.bukkit.entity.WanderingTrader;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Traders that come by themselves every second, three seconds each, first with no player online. */
class TimedTest {
    /**
     * The world list names world_nether first, yet every trader is expected in world, where the
     * player stands. Equal radius bounds pin the distance at 7.
     */
    static final String CONFIG = """
            appearance: {time: {seconds: 1}}
            despawn: {time: {seconds: 3}}
            radius: {min: 7, max: 7}
            world: [world_nether, world]
            limit: {min: 2, max: 2}
            number_of_llamas: {min: 2, max: 2}
            chance: 100
            remove_the_vanilla: true
            trades: {vanilla_trades: true}
            """;
    @TempDir
    static File dir;
    static TestServer host;
    static Player player;
    static int tradersWithoutPlayer;

    @BeforeAll
    static void enable() throws Exception {
        host = new TestServer(dir);
        host.write("config.yml", CONFIG);
        host.enable();
        // 60 ticks are three appearance cycles with nobody online, and the first test expects none
        // of them to spawn a trader.
        host.ticks(60);
        tradersWithoutPlayer = host.traders().size();
        player = host.addPlayer();
    }

    static List<WanderingTrader> nextCycle() {
        // 20 ticks match the appearance time of one second, so one cycle brings the next two
        // traders.
        return host.newTraders(() -> host.ticks(20));
    }

    @Test
    void timedCycleSpawnsTradersWithLlamasAroundThePlayer() {
        assertEquals(0, tradersWithoutPlayer);
        for (int cycle = 0; cycle < 10; cycle++) {
            List<WanderingTrader> traders = nextCycle();
            assertEquals(2, traders.size());
            YamlConfiguration stored = host.stored();
            for (WanderingTrader trader : traders) {
                Location at = trader.getLocation();
                assertSame(host.world, at.getWorld());
                // The player stands at 0, 64, 0, so the distance in x and z from the origin must
                // equal the radius of 7.
                assertEquals(7, Math.hypot(at.getX(), at.getZ()), 1e-9);
                assertEquals(64, at.getY());
                assertEquals(2, host.llamasOf(trader).size());
                assertEquals("world", stored.getString("traders." + trader.getUniqueId() + ".world"));
                assertEquals(2, stored.getStringList("traders." + trader.getUniqueId() + ".llamas").size());
            }
        }
    }

    @Test
    void despawnRemovesTradersTheirLlamasAndTheirEntries() {
        List<WanderingTrader> traders = nextCycle();
        List<Llama> llamas = new ArrayList<>();
        traders.forEach(trader -> llamas.addAll(host.llamasOf(trader)));
        assertEquals(4, llamas.size());
        // No player is near the traders and their llamas when their time is up.
        List<Entity> away = new ArrayList<>(llamas);
        away.addAll(traders);
        // Shifting a block coordinate right by 4 gives its chunk: x -7 lies in chunk -1 and x 7 in
        // chunk 0.
        away.forEach(entity -> host.world.unloadChunk(entity.getLocation().getBlockX() >> 4, entity.getLocation().getBlockZ() >> 4));
        // 60 ticks are the three-second stay. After them, the traders and llamas must be gone even
        // though their chunks are unloaded.
        host.ticks(60);
        for (WanderingTrader trader : traders) {
            assertTrue(trader.isDead());
            assertFalse(host.stored().contains("traders." + trader.getUniqueId()));
        }
        llamas.forEach(llama -> assertTrue(llama.isDead()));
    }

    @Test
    void vanillaTradersAreCancelledWhileThePluginsStillCome() {
        int before = host.traders().size();
        host.console("summon wandering_trader");
        // remove_the_vanilla is true, so the summon is cancelled and the count does not change.
        assertEquals(before, host.traders().size());
        assertTrue(host.log.contains("The spawn was cancelled"));
        assertEquals(2, nextCycle().size());
    }

    @Test
    void traderLlamasGetACarpetAndAreProtected() {
        WanderingTrader trader = nextCycle().get(0);
        Llama llama = host.llamasOf(trader).get(0);
        // The carpet is checked one tick later. The log shows it came through a console /data
        // merge command, which the server turns into the llama's decor.
        host.ticks(1);
        assertTrue(llama.getDecor().name().endsWith("_CARPET"));
        assertTrue(host.log.stream().anyMatch(line -> line.startsWith("CONSOLE issued server command: /data merge entity " + llama.getUniqueId())));
        host.run(player, "use " + llama.getUniqueId());
        host.console("ride " + llama.getUniqueId());
        assertTrue(host.log.containsAll(List.of("[to Steve] Use was cancelled", "Ride was cancelled")));
        host.console("kill " + llama.getUniqueId());
        // The server puts leather and the carpet into the drops before firing the death event.
        // Ending with only leather shows that the plugin took the carpet out.
        assertTrue(host.log.get(host.log.size() - 1).endsWith("drops [1 x LEATHER]"));
        host.console("kill " + trader.getUniqueId());
        assertFalse(host.stored().contains("traders." + trader.getUniqueId()));
    }

    @Test
    void aTimedCycleRollsTheChanceOnce() throws Exception {
        int[] spawned = {0};
        host.server.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void onSpawn(CreatureSpawnEvent event) {
                // Counts spawn events for wandering traders. The listener stays registered for any
                // later test.
                spawned[0] += event.getEntity() instanceof WanderingTrader ? 1 : 0;
            }
        }, null);
        host.write("config.yml", CONFIG.replace("chance: 100", "chance: 50"));
        host.console("tr reload");
        try {
            // 300 × 20 ticks are 300 one-second cycles.
            host.ticks(300 * 20);
        } finally {
            host.write("config.yml", CONFIG);
            host.console("tr reload");
        }
        // 300 cycles of two traders at 50% give about 300 traders; a second roll for each
        // trader would give about 150.
        assertTrue(spawned[0] > 225, spawned[0] + " traders");
    }
}
