// Stand-in for the server API (Bukkit/Paper), which no registry here serves.
package org.bukkit;

/**
 * This stub has only a handful of constants, where Bukkit's Material lists every block and item.
 */
public enum Material {
    AIR(false), STONE(false), DIRT(false), SANDSTONE(false), SOUL_SAND(false), SOUL_SOIL(false), MOVING_PISTON(false),
    SAND(true), RED_SAND(true), GRAVEL(true), ANVIL(true), CHIPPED_ANVIL(true), DAMAGED_ANVIL(true),
    DRAGON_EGG(true), WHITE_CONCRETE_POWDER(true), RED_CONCRETE_POWDER(true), BLACK_CONCRETE_POWDER(true),
    SCAFFOLDING(true);

    private final boolean gravity;

    Material(boolean gravity) {
        this.gravity = gravity;
    }

    public boolean hasGravity() {
        return gravity;
    }
}
