package valdarel.tradeplus;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The plugin with the config.yml and random.yml it ships. */
class EnableTest {
    @TempDir
    static File dir;
    static TestServer host;

    @BeforeAll
    static void enable() throws Exception {
        host = new TestServer(dir);
        host.addPlayer();
        host.enable();
    }

    @Test
    void enableWritesItsFilesAndRegistersTr() {
        for (String name : new String[] {"config.yml", "random.yml", "traders.yml"}) {
            assertTrue(new File(host.dataFolder, name).isFile(), name);
        }
        assertInstanceOf(TraderCommand.class, host.server.getPluginManager().getPlugins().get(0).getCommand("tr").getExecutor());
        assertTrue(host.log.contains("[Tradeplus] Tradeplus enabled!"));
        host.console("stop");
        assertTrue(host.log.contains("[Tradeplus] Tradeplus disabled!"));
    }
}
