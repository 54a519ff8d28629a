/*
 * Enables the plugin once, on one TestServer in a temporary folder with a player added beforehand,
 * and every test works against that same instance. The tests check the files and command that
 * enabling sets up, that /tr reload reads config.yml and traders.yml again, the logs toggle, and
 * the usage fallback. The no-trades test puts the shipped config back in a finally block. The
 * reload test leaves remove_the_vanilla set to true for whichever tests run after it.
 */
package valdarel.tradeplus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.bukkit.entity.Player;
import org.bukkit.entity.WanderingTrader;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The plugin with the config.yml and random.yml it ships. */
class EnableTest {
    @TempDir
    static File dir;
    static TestServer host;
    static Player player;

    @BeforeAll
    static void enable() throws Exception {
        // The server registers itself with Bukkit as it is built, so it exists before the plugin
        // loads.
        host = new TestServer(dir);
        player = host.addPlayer();
        host.enable();
    }

    @Test
    void enableWritesItsFilesAndRegistersTr() {
        for (String name : new String[] {"config.yml", "random.yml", "traders.yml"}) {
            assertTrue(new File(host.dataFolder, name).isFile(), name);
        }
        // Only one plugin is loaded here, so index 0 is Tradeplus.
        assertInstanceOf(TraderCommand.class, host.server.getPluginManager().getPlugins().get(0).getCommand("tr").getExecutor());
        assertTrue(host.log.contains("[Tradeplus] Tradeplus enabled!"));
        host.console("stop");
        assertTrue(host.log.contains("[Tradeplus] Tradeplus disabled!"));
    }

    @Test
    void reloadReadsConfigAndTradersAgain() throws Exception {
        // The shipped config has remove_the_vanilla false, so a summoned vanilla trader gets
        // through.
        assertEquals(1, host.newTraders(() -> host.console("summon wandering_trader")).size());
        File config = new File(host.dataFolder, "config.yml");
        Files.writeString(config.toPath(), Files.readString(config.toPath()).replace("remove_the_vanilla: false", "remove_the_vanilla: true"));
        // The entry holds only a world, and the check at the end shows that reload read
        // traders.yml back in.
        host.write("traders.yml", "traders:\n  5e0c6a5e-0000-4000-8000-000000000001:\n    world: world\n");
        host.console("tr reload");
        assertEquals(0, host.newTraders(() -> host.console("summon wandering_trader")).size());
        assertTrue(ConfigManager.getTradersConfig().contains("traders.5e0c6a5e-0000-4000-8000-000000000001.world"));
    }

    @Test
    void aConfigWithNoTradesStillGivesTradersTheirLlamasAndEntries() throws Exception {
        String shipped = Files.readString(new File(host.dataFolder, "config.yml").toPath());
        // The file holds only a world list, so trades, times and llama counts all fall to the
        // plugin's defaults. Those defaults must still give one llama and a stored entry.
        host.write("config.yml", "world: [world]\n");
        host.console("tr reload");
        try {
            WanderingTrader trader = host.newTraders(() -> host.run(player, "tr spawn")).get(0);
            assertEquals(1, host.llamasOf(trader).size());
            assertTrue(host.stored().contains("traders." + trader.getUniqueId()));
        } finally {
            // Restored in finally, so later tests get the shipped config even when an assertion
            // fails.
            host.write("config.yml", shipped);
            host.console("tr reload");
        }
    }

    @Test
    void logsTurnsDetailedLoggingOnAndOff() {
        host.console("tr logs");
        assertTrue(ConfigManager.logs);
        assertTrue(host.log.contains("Tradeplus logs enabled."));
        host.console("tr logs");
        assertFalse(ConfigManager.logs);
        assertTrue(host.log.contains("Tradeplus logs disabled."));
    }

    @Test
    void trAloneOrUnknownShowsTheUsage() {
        host.console("tr");
        host.console("tr nothing");
        assertEquals(2, host.log.stream().filter("/tr <spawn|reload|logs>"::equals).count());
    }
}
