// Stand-in for the Paper server and its API: the materials the plug-in names, with their block properties.
package org.bukkit;

import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Chest;
import org.bukkit.block.data.type.Fire;

/**
 * This stub defines only these constants, so Material.valueOf throws IllegalArgumentException for
 * any other Bukkit material name.
 */
public enum Material {
    AIR(false, false),
    VOID_AIR(false, false),
    BARRIER(true, false),
    BEDROCK(true, false),
    STONE(true, false),
    COBBLESTONE(true, false),
    DIRT(true, false),
    GRAVEL(true, false),
    GLASS(true, false),
    GLASS_PANE(true, false),
    GRAY_CONCRETE(true, false),
    IRON_BLOCK(true, false),
    DISPENSER(true, false),
    TNT(true, true),
    CHEST(true, true),
    TRAPPED_CHEST(true, true),
    FIRE(false, false),
    WATER(false, false),
    LAVA(false, false),
    REDSTONE_TORCH(false, false),
    SNOWBALL(false, false),
    FIRE_CHARGE(false, false),
    GUNPOWDER(false, false),
    IRON_INGOT(false, false),
    CROSSBOW(false, false),
    IRON_LEGGINGS(false, false);

    private final boolean solid;
    private final boolean flammable;

    Material(boolean solid, boolean flammable) {
        this.solid = solid;
        this.flammable = flammable;
    }

    public boolean isSolid() {
        return solid;
    }

    public boolean isFlammable() {
        return flammable;
    }

    public boolean isAir() {
        return this == AIR || this == VOID_AIR;
    }

    public BlockData createBlockData() {
        return switch (this) {
            case CHEST, TRAPPED_CHEST -> new Chest(this);
            case FIRE -> new Fire(this);
            default -> new BlockData(this);
        };
    }
}
