// Stand-in for the Paper server and its API: an entity, such as a landing falling block, is about to change a block.
package org.bukkit.event.entity;

import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class EntityChangeBlockEvent extends Event implements Cancellable {

    private final Entity entity;
    private final Block block;
    private final BlockData blockData;
    private boolean cancelled;

    public EntityChangeBlockEvent(Entity entity, Block block, BlockData blockData) {
        this.entity = entity;
        this.block = block;
        this.blockData = blockData;
    }

    public Entity getEntity() {
        return entity;
    }

    public Block getBlock() {
        return block;
    }

    public BlockData getBlockData() {
        return blockData;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
