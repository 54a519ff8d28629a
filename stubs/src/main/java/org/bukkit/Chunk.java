// Stand-in for the Bukkit API: a 16 x 16 column of a world, found by block coordinates.
package org.bukkit;

import org.bukkit.entity.Entity;

public class Chunk {
    private final World world;
    private final int x;
    private final int z;

    Chunk(World world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    /** Loads the chunk's entities when it is unloaded; here they come back as the same objects. */
    public Entity[] getEntities() {
        return world.loadChunk(x, z);
    }
}
