// Stand-in for the Bukkit API: an entity in a world, with its metadata.
package org.bukkit.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.metadata.FixedMetadataValue;

public abstract class Entity {
    private final UUID uniqueId = UUID.randomUUID();
    private final Map<String, FixedMetadataValue> metadata = new HashMap<>();
    private Location location;
    private boolean dead;

    public abstract EntityType getType();

    public UUID getUniqueId() {
        return uniqueId;
    }

    public Location getLocation() {
        return location.clone();
    }

    public World getWorld() {
        return location.getWorld();
    }

    public boolean teleport(Location location) {
        this.location = location.clone();
        return true;
    }

    public boolean isDead() {
        return dead;
    }

    public boolean isValid() {
        return !dead && getWorld().getEntity(uniqueId) == this;
    }

    public void remove() {
        dead = true;
        getWorld().removeEntity(this);
    }

    public void setMetadata(String key, FixedMetadataValue value) {
        // Keyed only by name, so a second value under the same key replaces the first; Bukkit
        // instead keeps one value per owning plugin.
        metadata.put(key, value);
    }

    public boolean hasMetadata(String key) {
        return metadata.containsKey(key);
    }

    @Override
    public String toString() {
        return uniqueId + " " + getType() + " " + location;
    }
}
