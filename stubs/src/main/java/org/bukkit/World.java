// Stand-in for the Bukkit API and server: a world that holds entities.
package org.bukkit;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Entity;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.CreatureSpawnEvent.SpawnReason;

/**
 * Every spawn and every cancelled spawn is written to the server log, which the real server does
 * not do.
 */
public class World {
    private final String name;
    private final Map<UUID, Entity> entities = new LinkedHashMap<>();
    private final Map<UUID, Entity> unloaded = new LinkedHashMap<>();

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Entity getEntity(UUID uuid) {
        return entities.get(uuid);
    }

    public List<Entity> getEntities() {
        return new ArrayList<>(entities.values());
    }

    public Chunk getChunkAt(Location location) {
        return new Chunk(this, location.getBlockX() >> 4, location.getBlockZ() >> 4);
    }

    /** Takes the chunk's entities out of the world, as when no player is near it any more. */
    public boolean unloadChunk(int x, int z) {
        for (Entity entity : inChunk(entities, x, z)) {
            unloaded.put(entity.getUniqueId(), entities.remove(entity.getUniqueId()));
        }
        return true;
    }

    Entity[] loadChunk(int x, int z) {
        for (Entity entity : inChunk(unloaded, x, z)) {
            entities.put(entity.getUniqueId(), unloaded.remove(entity.getUniqueId()));
        }
        return inChunk(entities, x, z).toArray(new Entity[0]);
    }

    private static List<Entity> inChunk(Map<UUID, Entity> from, int x, int z) {
        List<Entity> found = new ArrayList<>();
        for (Entity entity : from.values()) {
            Location at = entity.getLocation();
            if (at.getBlockX() >> 4 == x && at.getBlockZ() >> 4 == z) {
                found.add(entity);
            }
        }
        return found;
    }

    public <T extends Entity> T spawn(Location location, Class<T> clazz) {
        return spawn(location, clazz, SpawnReason.CUSTOM);
    }

    /**
     * Creates the entity and fires its CreatureSpawnEvent; a cancelled one is returned but is not
     * in the world.
     */
    public <T extends Entity> T spawn(Location location, Class<T> clazz, SpawnReason reason) {
        T entity;
        try {
            entity = clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot spawn " + clazz.getSimpleName(), e);
        }
        Location at = location.clone();
        at.setWorld(this);
        entity.teleport(at);
        entities.put(entity.getUniqueId(), entity);
        CreatureSpawnEvent event = new CreatureSpawnEvent(entity, reason);
        Bukkit.getServer().getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            entities.remove(entity.getUniqueId());
            Bukkit.getServer().getLogger().info("Spawn cancelled: " + entity);
        } else {
            Bukkit.getServer().getLogger().info("Spawned " + entity);
        }
        return entity;
    }

    public void removeEntity(Entity entity) {
        if (entities.remove(entity.getUniqueId()) != null) {
            Bukkit.getServer().getLogger().info("Removed " + entity);
        }
    }
}
