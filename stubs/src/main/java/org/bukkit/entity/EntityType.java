// Stand-in for the Bukkit API: the kinds of entity the stand-in server knows.
package org.bukkit.entity;

public enum EntityType {
    PLAYER(Player.class),
    LLAMA(Llama.class),
    WANDERING_TRADER(WanderingTrader.class);

    private final Class<? extends Entity> entityClass;

    EntityType(Class<? extends Entity> entityClass) {
        this.entityClass = entityClass;
    }

    public Class<? extends Entity> getEntityClass() {
        return entityClass;
    }
}
