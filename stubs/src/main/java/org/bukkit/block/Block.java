// Stand-in for the Paper server and its API: a view of one block position, equal by world and coordinates.
package org.bukkit.block;

import java.util.Objects;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Chest;

public final class Block {

    private final World world;
    private final int x;
    private final int y;
    private final int z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() {
        return world;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    public Material getType() {
        return getBlockData().getMaterial();
    }

    public void setType(Material type) {
        setType(type, true);
    }

    /**
     * The stand-in has no physics, so the flag changes nothing.
     */
    public void setType(Material type, boolean applyPhysics) {
        setBlockData(type.createBlockData());
    }

    public BlockData getBlockData() {
        return world.getBlockData(x, y, z);
    }

    public void setBlockData(BlockData data) {
        world.setBlockData(x, y, z, data);
    }

    public void setBlockData(BlockData data, boolean applyPhysics) {
        // The applyPhysics flag is ignored here, as it is in setType.
        setBlockData(data);
    }

    public BlockState getState() {
        // Only chest data gives a Container, so a DISPENSER block gets a plain BlockState, while
        // in Bukkit its state is a Container.
        return getBlockData() instanceof Chest ? new Container(this) : new BlockState(this);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Block other && other.world == world && other.x == x && other.y == y && other.z == z;
    }

    @Override
    public int hashCode() {
        return Objects.hash(System.identityHashCode(world), x, y, z);
    }

    @Override
    public String toString() {
        return "Block{" + x + "," + y + "," + z + "}";
    }
}
