// Stand-in for the Bukkit API: an entity is about to mount another.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Event;

public class EntityMountEvent extends Event {
    private final Entity mount;

    public EntityMountEvent(Entity mount) {
        this.mount = mount;
    }

    public Entity getMount() {
        return mount;
    }
}
