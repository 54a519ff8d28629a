/*
 * Writes traders.yml by hand before enabling, with three entries. The first is a trader and llama
 * spawned into chunk 0,0, which is then unloaded. The second is an id with no entity, whose time
 * runs out two seconds later, and the third is an entry whose time has already passed. The tests
 * check that the plugin drops the past entry, spawns the missing trader again at its stored spot
 * under a new id, and keeps protecting the unloaded pair.
 */
package valdarel.tradeplus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Llama;
import org.bukkit.entity.WanderingTrader;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * traders.yml from an earlier run: a trader and llama still in the world in a chunk that is not
 * loaded, a trader that has to come back, and one whose time has passed.
 */
class PersistenceTest {
    /**
     * Random ids that match no entity in either world.
     */
    static final UUID RESPAWNED = UUID.randomUUID();
    static final UUID EXPIRED = UUID.randomUUID();
    @TempDir
    static File dir;
    static TestServer host;
    static WanderingTrader kept;
    static Llama keptLlama;

    @BeforeAll
    static void enable() throws Exception {
        host = new TestServer(dir);
        kept = host.world.spawn(new Location(host.world, 0, 64, 0), WanderingTrader.class);
        keptLlama = host.world.spawn(new Location(host.world, 1, 64, 0), Llama.class);
        // Chunk 0,0 spans x 0 to 15, so both the trader at x 0 and the llama at x 1 are unloaded.
        host.world.unloadChunk(0, 0);
        host.write("config.yml", """
                appearance: {time: {hours: 1}}
                number_of_llamas: {min: 3, max: 3}
                trades:
                  vanilla_trades: true
                  one_llama:
                    requirements: [$lama:1]
                    buy: {type: EMERALD}
                    sell: {type: BOW}
                """);
        // Despawn times are epoch milliseconds: the kept entry is a minute ahead, the respawned
        // one two seconds ahead and the expired one a second behind.
        long now = System.currentTimeMillis();
        YamlConfiguration stored = new YamlConfiguration();
        store(stored, kept.getUniqueId(), 0, now + 60_000, keptLlama.getUniqueId());
        store(stored, RESPAWNED, 10, now + 2_000, UUID.randomUUID());
        store(stored, EXPIRED, 20, now - 1_000);
        stored.save(new File(host.dataFolder, "traders.yml"));
        host.addPlayer();
        host.enable();
    }

    static void store(YamlConfiguration stored, UUID trader, int x, long despawnTime, UUID... llamas) {
        String path = "traders." + trader;
        stored.set(path + ".world", "world");
        stored.set(path + ".x", x);
        stored.set(path + ".y", 64);
        stored.set(path + ".z", 0);
        stored.set(path + ".despawn_time", despawnTime);
        // The expired entry passes no llamas, so it stores an empty list.
        stored.set(path + ".llamas", List.of(llamas).stream().map(UUID::toString).toList());
    }

    @Test
    void liveTradersComeBackUntilTheirTimeAndExpiredOnesAreDropped() {
        assertFalse(host.stored().contains("traders." + EXPIRED));
        // Found by its stored x of 10, since the trader comes back under a new id.
        WanderingTrader back = host.traders().stream().filter(trader -> trader.getLocation().getX() == 10).findFirst().orElseThrow();
        List<Llama> llamas = host.llamasOf(back);
        // The config sets number_of_llamas to 3, yet the trader comes back with the one llama its
        // entry listed. That single llama is also what lets the one-llama BOW trade apply.
        assertEquals(1, llamas.size());
        assertFalse(host.stored().contains("traders." + RESPAWNED));
        assertEquals(List.of(llamas.get(0).getUniqueId().toString()), host.stored().getStringList("traders." + back.getUniqueId() + ".llamas"));
        assertTrue(back.getRecipes().stream().anyMatch(recipe -> recipe.getResult().getType() == Material.BOW));
        // At 20 ticks per second, 41 ticks pass the two seconds the entry had left.
        host.ticks(41);
        assertFalse(back.isValid());
        assertFalse(llamas.get(0).isValid());
        assertFalse(host.stored().contains("traders." + back.getUniqueId()));
    }

    @Test
    void aStoredTraderAndLlamaStillInTheWorldAreProtected() {
        assertTrue(kept.isValid() && keptLlama.isValid());
        // The console is not a player, so the server uses the first online player for the
        // interaction.
        host.console("use " + keptLlama.getUniqueId());
        assertTrue(host.log.contains("Use was cancelled"));
        host.console("kill " + kept.getUniqueId());
        assertFalse(host.stored().contains("traders." + kept.getUniqueId()));
    }
}
