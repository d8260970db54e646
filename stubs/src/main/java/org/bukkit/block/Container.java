// Stand-in for the Paper server and its API: a chest's state; a paired half answers both halves' 54 slots, the LEFT half's first.
package org.bukkit.block;

import org.bukkit.World;
import org.bukkit.block.data.type.Chest;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class Container extends BlockState implements TileState, InventoryHolder {

    public Container(Block block) {
        super(block);
    }

    @Override
    public Inventory getInventory() {
        Block block = getBlock();
        World world = block.getWorld();
        Block partner = getPartner();
        if (partner == null) {
            return new Inventory(this, world.getContainerSlots(block));
        }
        boolean left = ((Chest) block.getBlockData()).getType() == Chest.Type.LEFT;
        return new Inventory(this, world.getContainerSlots(left ? block : partner),
            world.getContainerSlots(left ? partner : block));
    }

    /**
     * The other half stands to the right of a LEFT half and to the left of a RIGHT half, seen
     * from the front, and must be its opposite half with the same facing.
     */
    private Block getPartner() {
        Block block = getBlock();
        if (!(block.getBlockData() instanceof Chest chest) || chest.getType() == Chest.Type.SINGLE) {
            return null;
        }
        int side = chest.getType() == Chest.Type.LEFT ? 1 : -1;
        BlockFace facing = chest.getFacing();
        Block other = block.getWorld().getBlockAt(block.getX() - facing.getModZ() * side, block.getY(),
            block.getZ() + facing.getModX() * side);
        if (other.getType() == block.getType() && other.getBlockData() instanceof Chest otherChest
                && otherChest.getFacing() == facing && otherChest.getType() != Chest.Type.SINGLE
                && otherChest.getType() != chest.getType()) {
            return other;
        }
        return null;
    }
}
