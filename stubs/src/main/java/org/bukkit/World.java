// Stand-in for the Paper server and its API: a flat world (bedrock at y 0, stone to y 63) with no physics and no mob AI.
package org.bukkit;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

public class World {

    private static final int MAX_HEIGHT = 320;

    private final String name;
    private final Map<Block, BlockData> blocks = new HashMap<>();
    private final Map<Block, ItemStack[]> containerSlots = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private final List<Location> explosions = new ArrayList<>();
    private final Map<Particle, Integer> particles = new EnumMap<>(Particle.class);
    private final Map<Sound, Integer> sounds = new EnumMap<>(Sound.class);

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public int getMaxHeight() {
        return MAX_HEIGHT;
    }

    private static Material flatGround(int y) {
        return y < 0 ? Material.VOID_AIR : y == 0 ? Material.BEDROCK : y < 64 ? Material.STONE : Material.AIR;
    }

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    public Block getBlockAt(Location location) {
        return getBlockAt(location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    public BlockData getBlockData(int x, int y, int z) {
        BlockData data = blocks.get(getBlockAt(x, y, z));
        return data != null ? data.clone() : flatGround(y).createBlockData();
    }

    /**
     * A block set to another material loses what its container held.
     */
    public void setBlockData(int x, int y, int z, BlockData data) {
        Block block = getBlockAt(x, y, z);
        if (getBlockData(x, y, z).getMaterial() != data.getMaterial()) {
            containerSlots.remove(block);
        }
        blocks.put(block, data.clone());
    }

    /**
     * The 27 slots a chest block holds, kept with the block.
     */
    public ItemStack[] getContainerSlots(Block block) {
        return containerSlots.computeIfAbsent(block, b -> new ItemStack[27]);
    }

    public int getHighestBlockYAt(int x, int z) {
        for (int y = MAX_HEIGHT - 1; y > 0; y--) {
            if (!getBlockData(x, y, z).getMaterial().isAir()) return y;
        }
        return 0;
    }

    public int getHighestBlockYAt(Location location) {
        return getHighestBlockYAt(location.getBlockX(), location.getBlockZ());
    }

    /**
     * How many blocks differ from the flat ground.
     */
    public int countChangedBlocks() {
        return (int) blocks.entrySet().stream()
            .filter(entry -> entry.getValue().getMaterial() != flatGround(entry.getKey().getY()))
            .count();
    }

    public <T extends Entity> T addEntity(T entity, Location location) {
        entity.teleport(location);
        entities.add(entity);
        return entity;
    }

    public <T extends Entity> T spawn(Location location, Class<T> type) {
        return spawn(location, type, null);
    }

    public <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> beforeAdding) {
        T entity;
        try {
            entity = type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot spawn " + type.getSimpleName(), e);
        }
        entity.teleport(location);
        if (beforeAdding != null) beforeAdding.accept(entity);
        entities.add(entity);
        return entity;
    }

    public FallingBlock spawnFallingBlock(Location location, BlockData data) {
        return addEntity(new FallingBlock(data), location);
    }

    public Arrow spawnArrow(Location location, Vector direction, float speed, float spread) {
        Arrow arrow = addEntity(new Arrow(), location);
        // The spread argument is ignored, so the velocity is exactly the normalized direction
        // times speed, while Bukkit randomises the direction by the spread.
        arrow.setVelocity(direction.clone().normalize().multiply(speed));
        return arrow;
    }

    /**
     * The entities still in the world; dead or removed ones are dropped.
     */
    public List<Entity> getEntities() {
        entities.removeIf(Entity::isDead);
        return new ArrayList<>(entities);
    }

    public List<Player> getPlayers() {
        List<Player> players = new ArrayList<>();
        for (Entity entity : getEntities()) {
            if (entity instanceof Player player) players.add(player);
        }
        return players;
    }

    public List<Entity> getNearbyEntities(Location center, double x, double y, double z) {
        List<Entity> nearby = new ArrayList<>();
        for (Entity entity : getEntities()) {
            Location at = entity.getLocation();
            // This tests only each entity's position against the box, while Bukkit returns
            // entities whose bounding boxes overlap it, so a wide entity whose centre lies just
            // outside is missed here.
            if (Math.abs(at.getX() - center.getX()) <= x && Math.abs(at.getY() - center.getY()) <= y
                    && Math.abs(at.getZ() - center.getZ()) <= z) {
                nearby.add(entity);
            }
        }
        return nearby;
    }

    /**
     * Recorded; with breakBlocks, every block but air and bedrock whose centre lies within power
     * blocks turns to air. Entities are not touched.
     */
    public boolean createExplosion(Location location, float power, boolean setFire, boolean breakBlocks) {
        // setFire is ignored, unlike Bukkit, which sets blocks around the blast on fire; the
        // result is always true, while Bukkit returns false for a cancelled explosion.
        explosions.add(location.clone());
        if (breakBlocks) {
            int reach = (int) Math.ceil(power);
            for (int x = location.getBlockX() - reach; x <= location.getBlockX() + reach; x++) {
                for (int y = location.getBlockY() - reach; y <= location.getBlockY() + reach; y++) {
                    for (int z = location.getBlockZ() - reach; z <= location.getBlockZ() + reach; z++) {
                        Material type = getBlockData(x, y, z).getMaterial();
                        if (!type.isAir() && type != Material.BEDROCK
                                && new Location(this, x + 0.5, y + 0.5, z + 0.5).distance(location) <= power) {
                            setBlockData(x, y, z, Material.AIR.createBlockData());
                        }
                    }
                }
            }
        }
        return true;
    }

    public boolean createExplosion(double x, double y, double z, float power, boolean setFire, boolean breakBlocks) {
        return createExplosion(new Location(this, x, y, z), power, setFire, breakBlocks);
    }

    public List<Location> getExplosions() {
        return explosions;
    }

    public void spawnParticle(Particle particle, Location location, int count,
                              double offsetX, double offsetY, double offsetZ, double extra) {
        // Only a running count per particle is kept, while Bukkit shows the particles to players.
        particles.merge(particle, count, Integer::sum);
    }

    public <T> void spawnParticle(Particle particle, Location location, int count,
                                  double offsetX, double offsetY, double offsetZ, double extra, T data) {
        spawnParticle(particle, location, count, offsetX, offsetY, offsetZ, extra);
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        // Only a count per sound is kept, while Bukkit plays the sound to nearby players.
        sounds.merge(sound, 1, Integer::sum);
    }

    public int getParticleCount(Particle particle) {
        return particles.getOrDefault(particle, 0);
    }

    public int getSoundCount(Sound sound) {
        return sounds.getOrDefault(sound, 0);
    }
}
