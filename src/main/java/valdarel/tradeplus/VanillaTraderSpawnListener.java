package valdarel.tradeplus;

import org.bukkit.entity.EntityType;
import org.bukkit.entity.WanderingTrader;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;

public class VanillaTraderSpawnListener implements Listener {

    @EventHandler
    public void onCreatureSpawn(CreatureSpawnEvent e) {
        // The flag is read on each event, so changing it takes effect without re-registering this
        // listener.
        if (ConfigManager.removeVanilla && e.getEntityType() == EntityType.WANDERING_TRADER) {
            if (e.getEntity() instanceof WanderingTrader && e.getSpawnReason() != CreatureSpawnEvent.SpawnReason.CUSTOM) {
                // Cancelling stops every wandering trader spawn but the plugin's own (CUSTOM)
                // while ConfigManager.removeVanilla is true.
                e.setCancelled(true);
            }
        }
    }

}
