// Stand-in for Paper's org.bukkit.Material: the materials the plug-in and its config name, plus a few blocks.
package org.bukkit;

public enum Material {
    // max stack size, hardness (-1: unbreakable), max durability
    AIR(0, 0, 0),
    STONE(64, 1.5f, 0), COBBLESTONE(64, 2, 0), DIRT(64, 0.5f, 0), BEDROCK(64, -1, 0),
    OAK_LOG(64, 2, 0), BIRCH_LOG(64, 2, 0), OAK_LEAVES(64, 0.2f, 0),
    CHEST(64, 2.5f, 0), SPAWNER(64, 5, 0), GOLD_BLOCK(64, 3, 0), BARRIER(64, -1, 0),
    RED_STAINED_GLASS_PANE(64, 0.3f, 0), GRAY_STAINED_GLASS_PANE(64, 0.3f, 0), GREEN_STAINED_GLASS_PANE(64, 0.3f, 0),
    BIRCH_SIGN(16, 1, 0),
    PAPER(64, 0, 0), WRITABLE_BOOK(1, 0, 0), ARROW(64, 0, 0), EMERALD(64, 0, 0),
    GOLD_INGOT(64, 0, 0), IRON_INGOT(64, 0, 0), DIAMOND(64, 0, 0), NETHERITE_INGOT(64, 0, 0),
    WHEAT(64, 0, 0), CARROT(64, 0, 0), POTATO(64, 0, 0), ENCHANTED_GOLDEN_APPLE(64, 0, 0),
    ELYTRA(1, 0, 432), NETHERITE_PICKAXE(1, 0, 2031), NETHERITE_AXE(1, 0, 2031);

    private final int maxStack;
    private final float hardness;
    private final short durability;

    Material(int maxStack, float hardness, int durability) {
        this.maxStack = maxStack; this.hardness = hardness; this.durability = (short) durability;
    }

    public boolean isAir() { return this == AIR; }
    public boolean isItem() { return this != AIR; }
    public int getMaxStackSize() { return maxStack; }
    /**
     * Bukkit's getHardness rejects a material that is not a block, while here items such as PAPER
     * just give 0.
     */
    public float getHardness() { return hardness; }
    public short getMaxDurability() { return durability; }
}
