// Stand-in for the Bukkit API: a creature is about to come into a world.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.event.Event;

public class CreatureSpawnEvent extends Event {
    public enum SpawnReason {
        CUSTOM,
        COMMAND
    }

    private final Entity entity;
    private final SpawnReason spawnReason;

    public CreatureSpawnEvent(Entity entity, SpawnReason spawnReason) {
        this.entity = entity;
        this.spawnReason = spawnReason;
    }

    public Entity getEntity() {
        return entity;
    }

    public EntityType getEntityType() {
        return entity.getType();
    }

    public SpawnReason getSpawnReason() {
        return spawnReason;
    }
}
