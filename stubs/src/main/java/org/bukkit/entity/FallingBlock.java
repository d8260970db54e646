// Stand-in for the Paper server and its API: a falling block; without physics it never lands by itself.
package org.bukkit.entity;

import org.bukkit.block.data.BlockData;

public class FallingBlock extends Entity {

    private final BlockData blockData;
    private boolean dropItem = true;
    private boolean hurtEntities;
    private boolean cancelDrop;

    public FallingBlock(BlockData blockData) {
        this.blockData = blockData;
    }

    public void setDropItem(boolean dropItem) {
        this.dropItem = dropItem;
    }

    public void setHurtEntities(boolean hurtEntities) {
        this.hurtEntities = hurtEntities;
    }

    public void setCancelDrop(boolean cancelDrop) {
        this.cancelDrop = cancelDrop;
    }
}
