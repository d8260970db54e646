// Stand-in for the Paper server and its API: chest data, single or one half of a pair, with its facing.
package org.bukkit.block.data.type;

import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;

public class Chest extends BlockData {

    public enum Type { SINGLE, LEFT, RIGHT }

    private Type type = Type.SINGLE;
    private BlockFace facing = BlockFace.NORTH;

    public Chest(Material material) {
        super(material);
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public BlockFace getFacing() {
        return facing;
    }

    public void setFacing(BlockFace facing) {
        this.facing = facing;
    }
}
