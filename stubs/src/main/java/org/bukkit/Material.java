// Stand-in for the Bukkit API: a few materials, with whether each is a block and an item and how many stack.
package org.bukkit;

/**
 * Only these constants exist, so code looping over values() picks among a few, where Bukkit's enum
 * lists every material.
 */
public enum Material {
    AIR(true, false, 0),
    STONE(true, true, 64),
    DIRT(true, true, 64),
    OAK_LOG(true, true, 64),
    GLASS(true, true, 64),
    BEDROCK(true, true, 64),
    DIAMOND_BLOCK(true, true, 64),
    RED_CARPET(true, true, 64),
    BLUE_CARPET(true, true, 64),
    GREEN_CARPET(true, true, 64),
    YELLOW_CARPET(true, true, 64),
    PURPLE_CARPET(true, true, 64),
    BLACK_CARPET(true, true, 64),
    WATER(true, false, 0),
    LAVA(true, false, 0),
    FIRE(true, false, 0),
    EMERALD(false, true, 64),
    DIAMOND(false, true, 64),
    GOLD_INGOT(false, true, 64),
    LEATHER(false, true, 64),
    BREAD(false, true, 64),
    APPLE(false, true, 64),
    BOOK(false, true, 64),
    ENDER_PEARL(false, true, 16),
    ENCHANTED_BOOK(false, true, 1),
    DIAMOND_SWORD(false, true, 1),
    IRON_PICKAXE(false, true, 1),
    BOW(false, true, 1),
    SADDLE(false, true, 1),
    ELYTRA(false, true, 1);

    private final boolean block;
    private final boolean item;
    private final int maxStackSize;

    Material(boolean block, boolean item, int maxStackSize) {
        this.block = block;
        this.item = item;
        this.maxStackSize = maxStackSize;
    }

    public boolean isBlock() {
        return block;
    }

    public boolean isItem() {
        return item;
    }

    public int getMaxStackSize() {
        return maxStackSize;
    }
}
