package com.sylatro.utils;

import java.util.HashSet;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.type.Chest;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

/**
 * Static helpers for stratagem explosions: block selection, entity damage, sounds and particles.
 * Most methods return silently when the location has no world.
 */
public class StratagemUtils {
    
    /**
     * Gets all blocks in an explosion radius
     * Excludes air, void air and bedrock blocks
     * Includes both halves of double chests
     */
    public static Set<Block> getAffectedBlocks(Location center, double radius) {
        // Set semantics matter here. A double-chest half may be added both as a neighbor and on
        // its own turn in the loop, but appears only once.
        Set<Block> blocks = new HashSet<>();
        World world = center.getWorld();
        
        // With no world an empty set is returned, never null, so callers can iterate without
        // checking.
        if (world == null) return blocks;
        
        // Get center coordinates as integers for block iteration
        int centerX = center.getBlockX();
        // The block coordinates come from floor, so the cube is centered on the block that
        // contains the center point.
        int centerY = center.getBlockY();
        int centerZ = center.getBlockZ();
        
        // Use int radius for cube bounds
        int radiusInt = (int) Math.ceil(radius);
        
        // Loop through all blocks in the radius cube
        for (int x = centerX - radiusInt; x <= centerX + radiusInt; x++) {
            // The cube spans 2·ceil(radius)+1 blocks per axis. Radius 3 scans 7×7×7 = 343
            // positions before the sphere test.
            for (int y = centerY - radiusInt; y <= centerY + radiusInt; y++) {
                for (int z = centerZ - radiusInt; z <= centerZ + radiusInt; z++) {
                    // The distance is measured from the block's minimum corner, not its middle.
                    // The sphere is therefore offset by half a block.
                    Location blockLocation = new Location(world, x, y, z);
                    
                    // Check if block is within the radius
                    if (blockLocation.distance(center) <= radius) {
                        Block block = world.getBlockAt(x, y, z);
                        
                        // Don't break air, bedrock, or void air blocks
                        if (block.getType() != Material.AIR && 
                            block.getType() != Material.BEDROCK &&
                            block.getType() != Material.VOID_AIR) {
                            
                            // The listed air and bedrock types are excluded here, but liquids,
                            // barriers and other materials are kept.
                            blocks.add(block);
                            
                            // If it's a chest, check if it's part of a double chest
                            if (isDoubleChest(block)) {
                                // The other half may lie outside the sphere. It is still included,
                                // so a double chest is never split by the blast.
                                Block otherHalf = getDoubleChestOtherHalf(block);
                                if (otherHalf != null) {
                                    blocks.add(otherHalf);
                                    // This prints to standard output, not the plugin logger, once
                                    // for each double-chest half the scan visits.
                                    System.out.println("[StratagemUtils] Double chest detected! Included both halves at " + 
                                        block.getLocation() + " and " + otherHalf.getLocation());
                                }
                            }
                        }
                    }
                }
            }
        }
        
        return blocks;
    }
    
    /**
     * Checks if a block is a chest and if it's part of a double chest
     * @param block The block to check
     * @return True if this is a chest and part of a double chest
     */
    private static boolean isDoubleChest(Block block) {
        // Check if it's a chest type
        Material type = block.getType();
        // Only plain and trapped chests can form double chests. Ender chests and other containers
        // fall through as false.
        if (type != Material.CHEST && type != Material.TRAPPED_CHEST) {
            return false;
        }
        
        // Check if it's a double chest using Chest block data
        if (block.getBlockData() instanceof Chest chestData) {
            // LEFT and RIGHT both mean the chest is paired. Only SINGLE means it stands alone.
            return chestData.getType() != Chest.Type.SINGLE;
        }
        
        return false;
    }
    
    /**
     * Gets the other half of a double chest
     * @param chestBlock One half of the double chest
     * @return The other half of the chest, or null if not found
     */
    private static Block getDoubleChestOtherHalf(Block chestBlock) {
        // This guard also guarantees the cast on the next line succeeds.
        if (!isDoubleChest(chestBlock)) {
            return null;
        }
        
        Chest chestData = (Chest) chestBlock.getBlockData();
        BlockFace facing = chestData.getFacing();
        
        Location otherLocation = null;
        
        // Calculate the other half location based on facing direction and chest type
        if (chestData.getType() == Chest.Type.LEFT) {
            // Left side, other half is to the right (relative to facing)
            switch (facing) {
                // For a LEFT half the partner is one block to the viewer's right when looking at
                // the chest's front. Facing north, that is +X.
                case NORTH:
                    otherLocation = chestBlock.getLocation().add(1, 0, 0);
                    break;
                case SOUTH:
                    otherLocation = chestBlock.getLocation().add(-1, 0, 0);
                    break;
                case WEST:
                    otherLocation = chestBlock.getLocation().add(0, 0, -1);
                    break;
                case EAST:
                    otherLocation = chestBlock.getLocation().add(0, 0, 1);
                    break;
            }
        } else if (chestData.getType() == Chest.Type.RIGHT) {
            // Right side, other half is to the left (relative to facing)
            switch (facing) {
                // A RIGHT half mirrors the LEFT table. Each offset is the negation of the matching
                // LEFT case.
                case NORTH:
                    otherLocation = chestBlock.getLocation().add(-1, 0, 0);
                    break;
                case SOUTH:
                    otherLocation = chestBlock.getLocation().add(1, 0, 0);
                    break;
                case WEST:
                    otherLocation = chestBlock.getLocation().add(0, 0, 1);
                    break;
                case EAST:
                    otherLocation = chestBlock.getLocation().add(0, 0, -1);
                    break;
            }
        }
        
        // Facings other than the four horizontal ones leave this null, and the method returns
        // null.
        if (otherLocation != null) {
            Block otherBlock = otherLocation.getBlock();
            // Verify the other block is also a chest of the same type
            if (otherBlock.getType() == chestBlock.getType() && isDoubleChest(otherBlock)) {
                return otherBlock;
            }
        }
        
        return null;
    }
    
    /**
     * Damages entities in a radius
     */
    public static void damageEntitiesInRadius(Location center, double radius, double damage, Player excludePlayer) {
        World world = center.getWorld();
        if (world == null) return;
        
        // getNearbyEntities searches a box. The distance check below trims it to a sphere.
        for (Entity entity : world.getNearbyEntities(center, radius, radius, radius)) {
            // The excluded player is matched with equals and may be null, in which case nobody is
            // excluded.
            if (entity instanceof LivingEntity livingEntity && !entity.equals(excludePlayer)) {
                // Calculate damage based on distance (closer = more damage)
                double distance = entity.getLocation().distance(center);
                if (distance <= radius) {
                    // Damage falls linearly from full at the center to half at the edge. Damage 10
                    // at radius 4 and distance 2 gives 7.5.
                    double actualDamage = damage * (1.0 - (distance / radius) * 0.5); // Up to 50% less at edge
                    
                    // Apply damage
                    livingEntity.damage(actualDamage);
                    
                    // Apply knockback
                    Vector knockback = entity.getLocation().subtract(center).toVector();
                    // An entity at the very center has no outward direction and only gets the
                    // upward push below.
                    if (knockback.lengthSquared() > 0) {
                        knockback.normalize();
                    }
                    knockback.multiply(0.8); // Knockback strength
                    // The vertical part is raised to at least 0.3 after scaling, so entities below
                    // the center are still lifted.
                    knockback.setY(Math.max(0.3, knockback.getY())); // Always some upward force
                    // This replaces the entity's velocity rather than adding to it, so its
                    // existing motion is discarded.
                    entity.setVelocity(knockback);
                }
            }
        }
    }
    
    /**
     * Creates an explosion at the location
     */
    public static void createExplosion(Location location, float power, boolean setFire, boolean breakBlocks) {
        World world = location.getWorld();
        if (world == null) return;
        
        // Use Bukkit's explosion
        world.createExplosion(location, power, setFire, breakBlocks);
    }
    
    /**
     * Plays basic explosion sound
     */
    public static void playExplosionSounds(Location location, float volume, float pitch) {
        World world = location.getWorld();
        if (world == null) return;
        
        world.playSound(location, Sound.ENTITY_GENERIC_EXPLODE, volume, pitch);
    }
    
    /**
     * Creates basic explosion particles
     */
    public static void createBasicExplosionParticles(Location location, int count) {
        World world = location.getWorld();
        if (world == null) return;
        
        // Large explosion cloud
        world.spawnParticle(Particle.EXPLOSION,
                location, count, 2, 2, 2, 0);
    }
    
    /**
     * Updates physics for all blocks around location and surrounding blocks
     */
    public static void updatePhysicsAround(Location location) {
        World world = location.getWorld();
        if (world == null) return;
        
        // Update blocks in a 2-block radius (125 total blocks)
        for (int x = -2; x <= 2; x++) {
            // Offsets from -2 to 2 on each axis give 5×5×5 = 125 positions around the location's
            // block.
            for (int y = -2; y <= 2; y++) {
                for (int z = -2; z <= 2; z++) {
                    Location updateLoc = location.clone().add(x, y, z);
                    Block block = updateLoc.getBlock();
                    
                    // Only update non-air blocks
                    if (block.getType() != Material.AIR) {
                        // Forcing the update with physics on makes neighbors re-check support, so
                        // floating sand or torches react after a blast.
                        block.getState().update(true, true);
                    }
                }
            }
        }
    }
    
    /**
     * Checks if material is not air, bedrock, void air or barrier
     */
    public static boolean shouldPreserveBlock(Material material) {
        // Despite the name, this returns true for ordinary blocks and false only for the four
        // listed materials.
        return material != Material.AIR
            && material != Material.BEDROCK
            && material != Material.VOID_AIR
            && material != Material.BARRIER;
    }
    
    /**
     * Creates particle circle effect
     */
    public static void createParticleCircle(Location center, Particle particle, double radius, 
                                          int points, Object data) {
        World world = center.getWorld();
        if (world == null) return;
        
        for (int i = 0; i < points; i++) {
            // The points are evenly spaced. With 8 points each step is π/4.
            double angle = 2 * Math.PI * i / points;
            double x = Math.cos(angle) * radius;
            double z = Math.sin(angle) * radius;
            
            // The ring is lifted half a block so the particles sit above the floor instead of
            // inside it.
            Location particleLocation = center.clone().add(x, 0.5, z);
            
            // Particles that need extra data, such as dust options or block data, take the data
            // overload. A null value uses the plain call.
            if (data != null) {
                world.spawnParticle(particle, particleLocation, 1, 0, 0, 0, 0, data);
            } else {
                world.spawnParticle(particle, particleLocation, 1, 0, 0, 0, 0);
            }
        }
    }
}
