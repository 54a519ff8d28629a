// Stand-in for the Bukkit API: a llama that can be leashed and wear a carpet.
package org.bukkit.entity;

import org.bukkit.Material;

public class Llama extends Entity {
    private Entity leashHolder;
    private Material decor;

    @Override
    public EntityType getType() {
        return EntityType.LLAMA;
    }

    public boolean setLeashHolder(Entity holder) {
        leashHolder = holder;
        return true;
    }

    public Entity getLeashHolder() {
        return leashHolder;
    }

    /** The carpet the llama wears, set by the host's data command. */
    public Material getDecor() {
        return decor;
    }

    public void setDecor(Material decor) {
        this.decor = decor;
    }
}
