package com.sylatro.utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.FallingBlock;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

/**
 * Static helpers that spawn short-lived debris visuals for an explosion. Every effect schedules
 * its own repeating task on the given plugin, so all methods must be called from the main server
 * thread.
 */
public class ExplosionEffectsUtils {
    
    /**
     * Shared by every effect and by the scheduled tasks. Those tasks run on the main thread, so
     * this instance is not used concurrently.
     */
    private static final Random random = new Random();
    
    /**
     * Creates visual debris flying effect when blocks are destroyed
     * @param center Center of explosion
     * @param destroyedBlocks Blocks that were destroyed
     * @param explosionPower Power of explosion
     * @param plugin Plugin instance
     */
    public static void createBlockBlastEffect(Location center, Set<Block> destroyedBlocks, 
                                            double explosionPower, JavaPlugin plugin) {
        // A location with no world can't spawn anything. In that case the method returns before
        // scheduling any cleanup or particle task.
        World world = center.getWorld();
        if (world == null) return;
        
        // Number of debris particles based on explosion power
        int debrisCount = (int) (explosionPower * 8 + random.nextInt((int) (explosionPower * 4)));
        // The cap bounds the entity count however large the power gets. Power 10 gives 80 plus up
        // to 39, then clamps to 100.
        debrisCount = Math.min(debrisCount, 100); // Cap
        
        // Get materials from destroyed blocks
        List<Material> materialTypes = getDebrisMaterials(destroyedBlocks);
        
        // Create falling blocks with initial upward velocity
        List<FallingBlock> debrisBlocks = new ArrayList<>();
        
        // Each iteration spawns a real falling-block entity. This is why the cap above matters for
        // server load.
        for (int i = 0; i < debrisCount; i++) {
            // Random position within explosion radius
            double spawnRadius = explosionPower * 0.3; // Closer to center
            // The offset is a unit direction scaled by a uniform fraction of the spawn radius.
            // Power 5 places debris up to 1.5 blocks from the center.
            Vector randomOffset = getRandomVector().multiply(spawnRadius * random.nextDouble());
            // The center is cloned because Location.add mutates the receiver. Without the clone
            // the center would drift with every piece of debris.
            Location spawnLocation = center.clone().add(randomOffset);
            
            // Select random material
            Material debrisMaterial = materialTypes.get(random.nextInt(materialTypes.size()));
            
            // Spawn falling block
            FallingBlock fallingBlock = world.spawnFallingBlock(spawnLocation, 
                    debrisMaterial.createBlockData());
            
            // Configure falling block properties
            configureFallingBlockForVisualEffect(fallingBlock);
            
            // Calculate debris trajectory
            Vector velocity = calculateDebrisVelocity(center, spawnLocation, explosionPower);
            // Velocity is set after configuration, so the block never moves in a state where it
            // could drop items or hurt entities.
            fallingBlock.setVelocity(velocity);
            
            // The list keeps a reference to every spawned block, so the cleanup task can later
            // remove ones that are still in flight.
            debrisBlocks.add(fallingBlock);
        }
        
        // Schedule periodic cleanup of the debris
        scheduleDebrisCleanup(debrisBlocks, plugin);
        
        // Add additional particle effects
        createAdditionalDebrisParticles(center, explosionPower, world, plugin);
    }
    
    /**
     * Configures falling block to not drop items or hurt entities
     */
    private static void configureFallingBlockForVisualEffect(FallingBlock fallingBlock) {
        // The drop, hurt and cancel-drop flags together keep the debris purely visual. It neither
        // leaves items nor damages anyone when it lands.
        fallingBlock.setDropItem(false);
        fallingBlock.setHurtEntities(false);
        // Cancelling the drop stops the block from placing itself on landing. Without this, debris
        // would rebuild terrain around the crater.
        fallingBlock.setCancelDrop(true);
        
        // Set hidden custom name for identification
        fallingBlock.setCustomName("§7Debris");
        // The name is hidden but still set. Code that scans entities can tell this debris apart
        // from ordinary falling sand or gravel.
        fallingBlock.setCustomNameVisible(false);
    }
    
    /**
     * Calculates realistic velocity for debris
     * Debris flies outward and upward from explosion center
     */
    private static Vector calculateDebrisVelocity(Location explosionCenter, Location debrisLocation, 
                                                double explosionPower) {
        // Direction from center to debris
        Vector direction = debrisLocation.toVector().subtract(explosionCenter.toVector());
        
        // If debris is at center (edge case), give random direction
        if (direction.lengthSquared() < 0.01) {
            // A direction shorter than 0.1 blocks is too small to normalize reliably. A fresh
            // random unit vector is used instead.
            direction = getRandomVector();
        } else {
            direction = direction.normalize();
        }
        
        // Add random spread for more natural effect
        direction.add(getRandomVector().multiply(0.3));
        // The result is normalized again after adding the up to 0.3 jitter, so speed depends only
        // on the velocity factor below.
        direction = direction.normalize();
        
        // Velocity based on explosion power with random variation
        double baseVelocity = 0.5 + explosionPower * 0.15;
        // The speed is 50–100% of the base. Power 4 gives a base of 1.1, so the speed falls
        // between 0.55 and 1.1.
        double velocityVariation = baseVelocity * (0.5 + random.nextDouble() * 0.5);
        
        // Ensure upward component (debris shouldn't all go down)
        direction.setY(Math.max(direction.getY(), 0.2));
        
        // Y is raised to at least 0.2 before scaling, so every piece leaves with some upward
        // motion even when spawned below the center.
        return direction.multiply(velocityVariation);
    }
    
    /**
     * Extracts suitable debris materials from destroyed blocks
     */
    private static List<Material> getDebrisMaterials(Set<Block> destroyedBlocks) {
        // Duplicates are kept on purpose. Materials that appear more often among the destroyed
        // blocks are picked proportionally more often.
        List<Material> materials = new ArrayList<>();
        
        for (Block block : destroyedBlocks) {
            Material material = block.getType();
            
            // Filter out materials that can't be falling blocks or look bad
            if (isGoodDebrisMaterial(material)) {
                materials.add(material);
            }
        }
        
        // If fewer than 3 good materials found, add common blocks
        if (materials.size() < 3) {
            // The fallbacks are added alongside any good materials found rather than replacing
            // them. This guarantees the random pick never sees an empty list.
            materials.add(Material.STONE);
            materials.add(Material.COBBLESTONE);
            materials.add(Material.DIRT);
            materials.add(Material.GRAVEL);
        }
        
        // Ensure we have at least one material
        if (materials.isEmpty()) {
            materials.add(Material.STONE);
        }
        
        return materials;
    }
    
    /**
     * Checks if material is suitable for debris effect
     */
    private static boolean isGoodDebrisMaterial(Material material) {
        // Exclude air, bedrock, and materials that look weird as falling blocks
        return material != Material.AIR 
            && material != Material.VOID_AIR
            && material != Material.BEDROCK
            && material != Material.BARRIER
            && material != Material.WATER
            && material != Material.LAVA
            && material != Material.FIRE
            && !material.name().contains("SIGN")
            && !material.name().contains("BANNER")
            && !material.name().contains("SKULL")
            && !material.name().contains("HEAD");
    }
    
    /**
     * Gets random vector in 3D space
     */
    private static Vector getRandomVector() {
        // Each axis is uniform in [-1, 1). Normalizing gives a unit direction, though not one
        // evenly spread over the sphere.
        double x = (random.nextDouble() - 0.5) * 2;
        double y = (random.nextDouble() - 0.5) * 2;
        double z = (random.nextDouble() - 0.5) * 2;
        return new Vector(x, y, z).normalize();
    }
    
    /**
     * Schedules cleanup of debris blocks
     */
    private static void scheduleDebrisCleanup(List<FallingBlock> debrisBlocks, JavaPlugin plugin) {
        // Track debris for better management
        Set<FallingBlock> trackedDebris = new HashSet<>(debrisBlocks);
        
        // Multiple cleanup checks for better cleanup
        new BukkitRunnable() {
            // Anonymous-task state persists between runs, so this counter tracks how many checks
            // have happened.
            int checks = 0;
            final int maxChecks = 10; // 10 checks, one every 2 seconds
            
            @Override
            public void run() {
                // After 10 checks (about 22 seconds including the initial delay), any debris still
                // alive is removed unconditionally.
                if (checks >= maxChecks) {
                    // Final cleanup - remove any remaining
                    int finalCleanup = 0;
                    for (FallingBlock debris : trackedDebris) {
                        // Already-removed entities are skipped, so the logged count reflects only
                        // blocks this pass actually removed.
                        if (debris.isValid() && !debris.isDead()) {
                            debris.remove();
                            finalCleanup++;
                        }
                    }
                    if (finalCleanup > 0) {
                        plugin.getLogger().info("Final cleanup removed " + finalCleanup + " remaining debris blocks");
                    }
                    // Cancelling stops the timer. Without it the task would keep running and
                    // logging forever.
                    this.cancel();
                    return;
                }
                
                // Regular cleanup checks
                int removedCount = 0;
                // An explicit iterator is used so entries can be dropped during the loop without a
                // ConcurrentModificationException.
                Iterator<FallingBlock> iterator = trackedDebris.iterator();
                
                while (iterator.hasNext()) {
                    FallingBlock debris = iterator.next();
                    
                    // Remove if invalid, dead, or on ground
                    if (!debris.isValid() || debris.isDead() || debris.isOnGround()) {
                        // Smoke and removal only apply to live entities. Entries that are already
                        // dead or invalid are just forgotten.
                        if (debris.isValid() && !debris.isDead()) {
                            // Spawn smoke particles before removal
                            Location loc = debris.getLocation();
                            if (loc.getWorld() != null) {
                                loc.getWorld().spawnParticle(Particle.SMOKE, loc, 3, 0.1, 0.1, 0.1, 0.05);
                            }
                            debris.remove();
                        }
                        // An entry is forgotten whether or not it was removed, so later checks and
                        // the final sweep skip it.
                        iterator.remove();
                        removedCount++;
                    }
                }
                
                if (removedCount > 0) {
                    plugin.getLogger().info("Cleaned up " + removedCount + " explosion debris blocks (check " + (checks + 1) + ")");
                }
                
                // The counter advances after the log line, so the log shows checks as 1-based.
                checks++;
            }
        }.runTaskTimer(plugin, 40L, 40L); // Start after 2 seconds, check every 2 seconds
    }
    
    /**
     * Creates additional particle effects for realistic debris
     */
    private static void createAdditionalDebrisParticles(Location center, double explosionPower, 
                                                      World world, JavaPlugin plugin) {
        // This runs 40 times every 2 ticks after a 5-tick delay, so the dust lasts about 4
        // seconds.
        new BukkitRunnable() {
            int ticks = 0;
            final int maxTicks = 40; // 40 runs
            
            @Override
            public void run() {
                if (ticks >= maxTicks) {
                    this.cancel();
                    return;
                }
                
                // Create dust particles in explosion area
                for (int i = 0; i < 5; i++) {
                    // Dust spreads up to the full explosion power in blocks from the center, wider
                    // than where the debris spawns.
                    Vector offset = getRandomVector().multiply(explosionPower * random.nextDouble());
                    Location particleLocation = center.clone().add(offset);
                    
                    // Dust cloud effect
                    world.spawnParticle(Particle.DUST, particleLocation, 3, 
                        0.3, 0.3, 0.3, 
                        0.0, new Particle.DustOptions(Color.GRAY, 1.5f));
                    
                    // Small smoke particles
                    world.spawnParticle(Particle.SMOKE, particleLocation, 2,
                        0.2, 0.2, 0.2, 0.1);
                }
                
                // Larger debris particles (blocks)
                if (ticks % 5 == 0) { // Every 5th run
                    // Block fragments always appear at exactly 80% of the power from the center,
                    // tracing a shell rather than filling the volume.
                    Vector offset = getRandomVector().multiply(explosionPower * 0.8);
                    Location particleLocation = center.clone().add(offset);
                    
                    world.spawnParticle(Particle.BLOCK, particleLocation, 8,
                        0.5, 0.5, 0.5, 0.2,
                        Material.STONE.createBlockData());
                }
                
                ticks++;
            }
        }.runTaskTimer(plugin, 5L, 2L); // Start after 0.25s, every 0.1s
    }
    
    /**
     * Creates debris effect for intense explosions
     */
    public static void createIntenseBlockBlastEffect(Location center, Set<Block> destroyedBlocks, 
                                                   double explosionPower, double intensityMultiplier,
                                                   JavaPlugin plugin) {
        // Enhanced debris for intense explosions
        createBlockBlastEffect(center, destroyedBlocks, explosionPower * intensityMultiplier, plugin);
        
        // Additional waves of debris for very intense explosions
        if (intensityMultiplier > 1.5) {
            // A second wave 10 ticks later at 70% of the base power, not the multiplied power. It
            // reuses the same destroyed block set for its materials.
            new BukkitRunnable() {
                @Override
                public void run() {
                    // Second wave with slightly delayed timing
                    createBlockBlastEffect(center, destroyedBlocks, 
                                         explosionPower * 0.7, plugin);
                }
            }.runTaskLater(plugin, 10L);
            
            // This is nested inside the 1.5 check, so the third wave only happens above 2.0, 20
            // ticks after the first.
            if (intensityMultiplier > 2.0) {
                new BukkitRunnable() {
                    @Override
                    public void run() {
                        // Third wave for extreme explosions
                        createBlockBlastEffect(center, destroyedBlocks, 
                                             explosionPower * 0.5, plugin);
                    }
                }.runTaskLater(plugin, 20L);
            }
        }
        
        // Add intense particle effects
        createIntenseDebrisParticles(center, explosionPower, intensityMultiplier, plugin);
    }
    
    /**
     * Creates intense particle effects for more violent explosions
     */
    private static void createIntenseDebrisParticles(Location center, double explosionPower,
                                                   double intensityMultiplier, JavaPlugin plugin) {
        // This is the only guard on a missing world in the intense path. The debris calls above
        // have their own check.
        World world = center.getWorld();
        if (world == null) return;
        
        new BukkitRunnable() {
            int ticks = 0;
            // Duration scales with intensity. A multiplier of 2 gives 120 runs every 2 ticks,
            // about 12 seconds.
            final int maxTicks = (int) (60 * intensityMultiplier); // Extended duration for intense explosions
            
            @Override
            public void run() {
                if (ticks >= maxTicks) {
                    this.cancel();
                    return;
                }
                
                // Multiple particle layers
                int particleCount = (int) (8 * intensityMultiplier);
                
                for (int i = 0; i < particleCount; i++) {
                    Vector offset = getRandomVector().multiply(explosionPower * 1.5 * random.nextDouble());
                    Location particleLocation = center.clone().add(offset);
                    
                    // Dense debris cloud
                    world.spawnParticle(Particle.DUST, particleLocation, 5,
                        0.5, 0.5, 0.5,
                        0.0, new Particle.DustOptions(Color.GRAY, 2.0f));
                    
                    // Smoke and ash
                    world.spawnParticle(Particle.LARGE_SMOKE, particleLocation, 3,
                        0.3, 0.3, 0.3, 0.15);
                        
                    // Additional block fragments
                    world.spawnParticle(Particle.BLOCK, particleLocation, 4,
                        0.4, 0.4, 0.4, 0.1,
                        Material.STONE.createBlockData());
                }
                
                // Spiral effect for more dynamic visuals
                if (ticks % 3 == 0) {
                    // The angle advances 0.3 rad per tick but is sampled only every third tick.
                    // Successive spiral points are therefore 0.9 rad apart.
                    double angle = ticks * 0.3;
                    // Three rings at 0.5, 1 and 1.5 times the power in radius, raised 2, 4 and 6
                    // blocks above the center.
                    for (int ring = 1; ring <= 3; ring++) {
                        double radius = ring * explosionPower * 0.5;
                        double x = Math.cos(angle) * radius;
                        double z = Math.sin(angle) * radius;
                        double y = ring * 2;
                        
                        Location spiralLocation = center.clone().add(x, y, z);
                        world.spawnParticle(Particle.DUST, spiralLocation, 2,
                            0.2, 0.2, 0.2,
                            0.0, new Particle.DustOptions(Color.fromRGB(139, 69, 19), 1.5f));
                    }
                }
                
                ticks++;
            }
        }.runTaskTimer(plugin, 10L, 2L); // Start after 0.5s, every 0.1s
    }
}
