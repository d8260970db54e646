// Stand-in for the Paper server and its API: a block's state, read live from the world, so update has nothing to write back.
package org.bukkit.block;

public class BlockState {

    private final Block block;

    public BlockState(Block block) {
        this.block = block;
    }

    public Block getBlock() {
        return block;
    }

    public boolean update() {
        return update(false, true);
    }

    public boolean update(boolean force, boolean applyPhysics) {
        // This always gives true here, while Bukkit gives false when the block's type changed and
        // force is false.
        return true;
    }
}
