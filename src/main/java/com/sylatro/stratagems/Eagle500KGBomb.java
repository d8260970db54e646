/*
 * Runs one 500KG bomb strike as a chain of Bukkit scheduler tasks that all capture the same target
 * location and calling player. execute plays the activation phase, and after the stratagem delay
 * onImpact animates the falling bomb. Fifteen ticks later the embed step stores the area for
 * regeneration, registers item-drop zones and opens a small crater. Twenty ticks after that the
 * detonation layers three explosions, a random crater, zoned damage and particles. A static,
 * per-strike counted map of block locations is shared by every instance, read through
 * shouldPreventItemDrop, and cleared 400 ticks after detonation.
 */
package com.sylatro.stratagems;

import com.sylatro.Main;
import com.sylatro.enums.StratagemType;
import com.sylatro.managers.BlockRegenerationManager;
import com.sylatro.utils.ExplosionEffectsUtils;
import com.sylatro.utils.StratagemUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

/**
 * For a delay of D ticks the timeline is: activation at 0, falling trail at D, embed at D + 15,
 * main detonation at D + 35 and drop-zone cleanup at D + 435.
 */
public class Eagle500KGBomb extends AbstractStratagem {
    private final BlockRegenerationManager blockRegenerationManager;
    /**
     * Besides the power of the primary explosion, this sets the crater's top y offset (24), the
     * debris scatter scale and the peak shockwave damage.
     */
    private static final double EXPLOSION_POWER = 24.0;
    private static final double DAMAGE_MULTIPLIER = 8.0;
    /**
     * Height in blocks above the target where the falling-bomb particles start.
     */
    private static final int STRIKE_HEIGHT = 80;
    /**
     * Ticks between the embed step and the main detonation. The four charging beeps, one every 5
     * ticks, span the same 20 ticks.
     */
    private static final int EMBED_DELAY_TICKS = 20;
    private static final double INNER_RADIUS = 10.0;  // Core destruction zone
    private static final double OUTER_RADIUS = 25.0;  // Primary damage zone
    private static final double SHOCKWAVE_RADIUS = 35.0; // Secondary shockwave zone
    private static final double CRATER_DEPTH = 8.0;   // Depth of the crater below the impact point

    /**
     * Static, so every bomb instance shares one map. Each strike adds 59 x 59 x 59 = 205,379
     * block-grid locations (offsets -29..29 on each axis), each with the number of strikes holding
     * it, and the same offsets are recomputed on cleanup so Location equality finds and counts
     * them down.
     */
    private static final Map<Location, Integer> itemDropPreventionZones = new HashMap<>();

    /**
     * Because of the cast, the plugin passed in must be a Main instance, or the constructor throws
     * ClassCastException.
     */
    public Eagle500KGBomb(JavaPlugin plugin) {
        super(plugin, StratagemType.EAGLE_500KG_BOMB);
        this.blockRegenerationManager = ((Main) plugin).getBlockRegenerationManager();
    }

    @Override
    public void execute(Location location, Player player) {
        // onActivation runs at once. The impact waits getDelayMillis() / 50 ticks since a tick is
        // 50 ms, so 5000 ms gives 100 ticks; integer division drops any remainder below 50 ms.
        onActivation(location, player);

        // Schedule the massive bomb impact
        new BukkitRunnable() {
            @Override
            public void run() {
                onImpact(location, player);
            }
        }.runTaskLater(plugin, getDelayMillis() / 50);
    }

    @Override
    protected void onActivation(Location location, Player player) {
        World world = location.getWorld();
        if (world == null) return;

        // Activation sounds
        world.playSound(location, Sound.ENTITY_ENDER_DRAGON_FLAP, 3.0F, 0.6F);
        world.playSound(location, Sound.ENTITY_WITHER_SPAWN, 1.0F, 1.8F);
        world.playSound(location, Sound.BLOCK_ANVIL_LAND, 0.8F, 0.3F);

        // Create massive targeting visualization
        createMassiveTargeting(location, player);

        // Warn nearby players
        broadcastMassiveWarning(location, player);

        // The ETA is whole seconds by integer division, so 5500 ms shows 5.
        player.sendMessage(Component.text("INCOMING MASSIVE ORDNANCE! 500KG BOMB ETA " +
                (getDelayMillis() / 1000) + " SECONDS!")
                .color(NamedTextColor.DARK_RED).decorate(TextDecoration.BOLD));
    }

    private void createMassiveTargeting(Location center, Player player) {
        World world = center.getWorld();
        if (world == null) return;

        new BukkitRunnable() {
            int ticks = 0;
            // This counts runs, not game ticks; the task repeats every 4 ticks, so the delay in
            // ticks is divided by 4.
            final int maxTicks = (int)(getDelayMillis() / 50 / 4);

            @Override
            public void run() {
                // With a 5000 ms delay, maxTicks is 5000 / 50 / 4 = 25 runs, so the targeting
                // stops at about the moment onImpact fires.
                if (ticks >= maxTicks) {
                    cancel();
                    return;
                }

                // Massive targeting beam
                for (int y = 0; y < 50; y++) {
                    // Each run draws a 50-block column of red dust and flame straight up from the
                    // target.
                    Location particleLocation = center.clone().add(0, y, 0);

                    world.spawnParticle(Particle.DUST, particleLocation, 8, 0.3, 0.3, 0.3, 0,
                            new Particle.DustOptions(Color.RED, 2.5f));
                    world.spawnParticle(Particle.FLAME, particleLocation, 3, 0.2, 0.2, 0.2, 0.05);
                }

                // Impact radius visualization
                createTargetingCircle(center, INNER_RADIUS, Color.RED, 2.0f);
                createTargetingCircle(center, OUTER_RADIUS, Color.ORANGE, 1.5f);
                createTargetingCircle(center, SHOCKWAVE_RADIUS, Color.YELLOW, 1.0f);

                // Periodic flash and sounds
                if (ticks % 20 == 0) {
                    // ticks counts runs, so this fires every 20 runs, which is every 80 game
                    // ticks. With 25 runs it fires on runs 0 and 20.
                    world.playSound(center, Sound.BLOCK_NOTE_BLOCK_BASS, 2.0F, 0.5F);
                    world.spawnParticle(Particle.FLASH, center, 1, 0, 0, 0, 0);
                }

                ticks++;
            }
        }.runTaskTimer(plugin, 0L, 4L);
    }

    private void createTargetingCircle(Location center, double radius, Color color, float size) {
        World world = center.getWorld();
        if (world == null) return;

        // Gives 40, 100 and 140 points for the 10, 25 and 35 radii. The spacing 2πr / 4r ≈ 1.57
        // blocks stays the same for any radius.
        int points = (int)(radius * 4); // Point count scales with the radius
        for (int i = 0; i < points; i++) {
            double angle = (2 * Math.PI * i) / points;
            double x = Math.cos(angle) * radius;
            double z = Math.sin(angle) * radius;
            Location circleLocation = center.clone().add(x, 0.5, z);

            world.spawnParticle(Particle.DUST, circleLocation, 2, 0.1, 0.1, 0.1, 0,
                    new Particle.DustOptions(color, size));
        }
    }

    @Override
    protected void onImpact(Location location, Player player) {
        World world = location.getWorld();
        if (world == null) return;

        // Create incoming bomb visual effect
        createIncomingMassiveBomb(location);

        // Schedule embed effect
        new BukkitRunnable() {
            @Override
            public void run() {
                // Runs 15 ticks after onImpact, the same span as the 15 one-tick runs of the
                // falling trail, so the trail ends as the embed starts.
                executeEmbedAndDetonate(location, player);
            }
        }.runTaskLater(plugin, 15L);
    }

    private void createIncomingMassiveBomb(Location location) {
        World world = location.getWorld();
        if (world == null) return;

        // Incoming sounds
        world.playSound(location, Sound.ENTITY_ENDER_DRAGON_FLAP, 4.0F, 0.4F);
        world.playSound(location, Sound.ENTITY_WITHER_SHOOT, 2.0F, 0.3F);
        world.playSound(location, Sound.BLOCK_ANVIL_FALL, 3.0F, 0.2F);

        new BukkitRunnable() {
            int progress = 0;
            final int maxProgress = 15;

            @Override
            public void run() {
                if (progress >= maxProgress) {
                    cancel();
                    return;
                }

                // The height drops 80 / 15 ≈ 5.33 blocks per run: 80 at progress 0 and 5.33 at
                // progress 14. The run that would reach 0 cancels instead.
                double currentHeight = STRIKE_HEIGHT - (progress * (STRIKE_HEIGHT / (double)maxProgress));
                Location particleLocation = location.clone().add(0, currentHeight, 0);

                // Falling effect
                world.spawnParticle(Particle.FLAME, particleLocation, 15, 1.0, 1.0, 1.0, 0.2);
                world.spawnParticle(Particle.SMOKE, particleLocation, 10, 0.8, 0.8, 0.8, 0.1);
                world.spawnParticle(Particle.LARGE_SMOKE, particleLocation, 5, 0.5, 0.5, 0.5, 0.05);
                world.spawnParticle(Particle.FIREWORK, particleLocation, 8, 0.6, 0.6, 0.6, 0.1);
                world.spawnParticle(Particle.CLOUD, particleLocation, 12, 2.0, 2.0, 2.0, 0.3);

                progress++;
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    /**
     * The block capture, block blast, drop-zone registration and small crater all happen in one
     * tick, and the main detonation follows EMBED_DELAY_TICKS later.
     */
    private void executeEmbedAndDetonate(Location location, Player player) {
        World world = location.getWorld();
        if (world == null) return;

        // Get blocks to be destroyed
        Set<Block> affectedBlocks = StratagemUtils.getAffectedBlocks(location, OUTER_RADIUS + 1);

        // Store blocks for regeneration
        if (!affectedBlocks.isEmpty()) {
            // Storing comes before this method or either crater clears any block, so the stored
            // set reflects the area before the strike. The radius of 26 is OUTER_RADIUS + 1.
            blockRegenerationManager.storeBlocksForRegeneration(affectedBlocks);
            plugin.getLogger().info("Stored " + affectedBlocks.size() + " blocks for Eagle 500KG regeneration");
        }

        // Create immediate block blast effect
        ExplosionEffectsUtils.createIntenseBlockBlastEffect(location, affectedBlocks, EXPLOSION_POWER, 2.5, plugin);

        // Registered before the embed explosion and the later block-breaking explosions, so
        // shouldPreventItemDrop already matches near the impact while they run. Cleanup removes
        // the zones 400 ticks after detonation, which is 420 ticks after this call.
        addToItemDropPrevention(location);

        // Create embed impact effect
        createEmbedImpact(location);

        new BukkitRunnable() {
            @Override
            public void run() {
                createMassiveDetonation(location, player);
            }
        }.runTaskLater(plugin, EMBED_DELAY_TICKS);
    }

    private void createEmbedImpact(Location location) {
        World world = location.getWorld();
        if (world == null) return;

        // Embed sounds
        world.playSound(location, Sound.BLOCK_ANVIL_LAND, 3.0F, 0.1F);
        world.playSound(location, Sound.ENTITY_GENERIC_EXPLODE, 1.0F, 0.8F);
        world.playSound(location, Sound.BLOCK_STONE_BREAK, 2.0F, 0.5F);

        // Embed explosion
        world.createExplosion(location, 2.0F, false, false);

        // Embed particles
        world.spawnParticle(Particle.BLOCK, location, 30, 2.0, 1.0, 2.0, 0.2,
                Material.STONE.createBlockData());
        world.spawnParticle(Particle.LARGE_SMOKE, location, 15, 1.5, 0.5, 1.5, 0.1);
        world.spawnParticle(Particle.FLAME, location, 10, 1.0, 0.5, 1.0, 0.1);

        // Create initial crater
        createEmbedCrater(location);

        // Charge-up effect before main detonation
        createChargingEffect(location);
    }

    private void createEmbedCrater(Location location) {
        World world = location.getWorld();
        if (world == null) return;

        // Scans a 5 x 5 x 3 box from impact level down 2 blocks and keeps only points within 2.5
        // blocks. For example, (2, 0, 1) at √5 ≈ 2.24 is cleared and (2, 0, 2) at √8 ≈ 2.83 is
        // not.
        for (int x = -2; x <= 2; x++) {
            for (int z = -2; z <= 2; z++) {
                for (int y = 0; y >= -2; y--) {
                    Location blockLoc = location.clone().add(x, y, z);
                    double distance = blockLoc.distance(location);

                    if (distance <= 2.5) {
                        Block block = blockLoc.getBlock();
                        if (block.getType() != Material.AIR && block.getType() != Material.BEDROCK) {
                            // The false argument skips physics updates to neighbouring blocks.
                            block.setType(Material.AIR, false);
                        }
                    }
                }
            }
        }
    }

    private void createChargingEffect(Location location) {
        World world = location.getWorld();
        if (world == null) return;

        new BukkitRunnable() {
            int beeps = 0;
            final int maxBeeps = 4;

            @Override
            public void run() {
                if (beeps >= maxBeeps) {
                    cancel();
                    return;
                }

                // Pitch steps through 0.8, 0.9, 1.0 and 1.1 on runs at ticks 0, 5, 10 and 15; the
                // fifth run at tick 20 only cancels.
                float pitch = 0.8f + (beeps * 0.1f);
                world.playSound(location, Sound.BLOCK_NOTE_BLOCK_PLING, 1.0F, pitch);

                // Charging particles
                world.spawnParticle(Particle.DUST, location.clone().add(0, 0.5, 0), 5, 0.3, 0.1,
                        0.3, 0, new Particle.DustOptions(Color.RED, 1.5f));
                world.spawnParticle(Particle.FIREWORK, location.clone().add(0, 0.5, 0), 2, 0.2, 0.1, 0.2, 0.05);

                beeps++;
            }
        }.runTaskTimer(plugin, 0L, 5L);
    }

    /**
     * The crater, damage and particles run in the same tick as the primary explosion, before the
     * two delayed ones, and drop-zone cleanup is scheduled from here.
     */
    private void createMassiveDetonation(Location location, Player player) {
        World world = location.getWorld();
        if (world == null) return;

        // MASSIVE detonation sounds
        world.playSound(location, Sound.ENTITY_GENERIC_EXPLODE, 5.0F, 0.1F);
        world.playSound(location, Sound.ENTITY_LIGHTNING_BOLT_THUNDER, 4.0F, 0.3F);
        world.playSound(location, Sound.ENTITY_DRAGON_FIREBALL_EXPLODE, 5.0F, 0.2F);
        world.playSound(location, Sound.ENTITY_WITHER_BREAK_BLOCK, 3.0F, 0.1F);
        world.playSound(location, Sound.BLOCK_ANVIL_LAND, 2.0F, 0.05F);

        // Primary massive explosion
        world.createExplosion(location, (float)EXPLOSION_POWER, false, true);

        // Additional explosions at different heights
        new BukkitRunnable() {
            @Override
            public void run() {
                // Three ticks after the primary, 2 blocks up, with 0.8 x 24 = 19.2 power. The last
                // two arguments turn fire off and block breaking on.
                world.createExplosion(location.clone().add(0, 2, 0), (float)(EXPLOSION_POWER * 0.8), false, true);
                world.playSound(location, Sound.ENTITY_GENERIC_EXPLODE, 3.0F, 0.2F);
            }
        }.runTaskLater(plugin, 3L);

        new BukkitRunnable() {
            @Override
            public void run() {
                // Six ticks after the primary, 2 blocks down, with 0.6 x 24 = 14.4 power.
                world.createExplosion(location.clone().add(0, -2, 0), (float)(EXPLOSION_POWER * 0.6), false, true);
                world.playSound(location, Sound.ENTITY_GENERIC_EXPLODE, 2.0F, 0.3F);
            }
        }.runTaskLater(plugin, 6L);

        // Create massive crater
        createMassiveCrater(location);

        // Zoned damage
        damageEntitiesInZones(location, player);

        // Create massive particle effects
        createMassiveParticleEffects(location);

        // Schedule cleanup
        scheduleCleanup(location);
    }

    private void createMassiveCrater(Location location) {
        World world = location.getWorld();
        if (world == null) return;

        int blocksDestroyed = 0;

        // Create massive crater with varying depth based on distance from center
        for (int x = (int)-(OUTER_RADIUS + 2); x <= OUTER_RADIUS + 2; x++) {
            // x and z run from -27 to 27 and y from -8 to 24, with EXPLOSION_POWER as the top
            // bound, so 55 x 33 x 55 = 99,825 points are tested, each with its own random draw.
            for (int y = (int)-CRATER_DEPTH; y <= EXPLOSION_POWER; y++) {
                for (int z = (int)-(OUTER_RADIUS + 2); z <= OUTER_RADIUS + 2; z++) {
                    Location blockLocation = location.clone().add(x, y, z);
                    double distance = blockLocation.distance(location);

                    // Calculate destruction probability based on distance
                    double craterChance = 1.0 - (distance / (OUTER_RADIUS + 2));

                    // Deeper destruction at center
                    if (y < 0) {
                        // At distance 13.5 the chance is 1 - 13.5 / 27 = 0.5, raised to 0.75 below
                        // ground. At the centre it is 1.0 or 1.5, so those blocks always go.
                        craterChance *= 1.5; // More likely to destroy blocks below ground
                    }

                    // The 0.1 floor trims the edge: above ground, blocks past 24.3 blocks are
                    // never cleared, and below ground the cutoff moves out to 25.2 blocks.
                    if (craterChance > 0.1 && Math.random() < craterChance) {
                        Block block = blockLocation.getBlock();
                        if (block.getType() != Material.AIR &&
                                block.getType() != Material.BEDROCK &&
                                block.getType() != Material.VOID_AIR) {
                            block.setType(Material.AIR, false);
                            blocksDestroyed++;
                        }
                    }
                }
            }
        }

        plugin.getLogger().info("Eagle 500KG Bomb destroyed " + blocksDestroyed + " blocks in massive crater");
    }

    /**
     * Each StratagemUtils call gets its own radius, so an entity within 10 blocks lies inside both
     * the 10 and the 25 radius passed. The loop then handles only the shell between 25 and 35
     * blocks.
     */
    private void damageEntitiesInZones(Location location, Player player) {
        // Inner zone
        StratagemUtils.damageEntitiesInRadius(location, INNER_RADIUS, 120, player);

        // Outer zone - heavy damage
        StratagemUtils.damageEntitiesInRadius(location, OUTER_RADIUS, 64, player);

        // Shockwave zone - knockback and damage
        for (Entity entity : location.getWorld().getNearbyEntities(location, SHOCKWAVE_RADIUS, SHOCKWAVE_RADIUS, SHOCKWAVE_RADIUS)) {
            double distance = entity.getLocation().distance(location);
            // getNearbyEntities searches a box with half-size 35, and this check trims it to a
            // spherical shell. Entities at 25 blocks or less are left to the calls above, and the
            // caller is not excluded here.
            if (distance <= SHOCKWAVE_RADIUS && distance > OUTER_RADIUS) {
                if (entity instanceof LivingEntity livingEntity) {
                    // Massive knockback based on distance
                    double damageRatio = 1.0 - (distance / SHOCKWAVE_RADIUS);
                    // At 30 blocks the ratio is 1 - 30 / 35 ≈ 0.143, giving about 3.43 damage.
                    double damage = EXPLOSION_POWER * damageRatio;
                    livingEntity.damage(damage);

                    // The offset is never zero because the distance exceeds 25, so normalize
                    // always has a direction to keep.
                    Vector knockback = entity.getLocation().toVector()
                            .subtract(location.toVector()).normalize();
                    knockback.multiply(4.0 * damageRatio);
                    // Set after scaling, so the upward part is at least 1.0 even near the outer
                    // edge, where the horizontal push nears zero. At 30 blocks that push is 4 x
                    // 0.143 ≈ 0.57.
                    knockback.setY(Math.max(knockback.getY(), 1.0)); // Ensure upward force
                    // Added to the current velocity instead of replacing it. The 100 fire ticks
                    // set next last 5 seconds.
                    entity.setVelocity(entity.getVelocity().add(knockback));

                    // Fire effect for shockwave
                    entity.setFireTicks(100);
                }
            }
        }
    }

    private void createMassiveParticleEffects(Location location) {
        World world = location.getWorld();
        if (world == null) return;

        // Massive explosion particles
        world.spawnParticle(Particle.EXPLOSION_EMITTER, location, 10, 3.0, 3.0, 3.0, 0);
        world.spawnParticle(Particle.FIREWORK, location, 100, 8.0, 8.0, 8.0, 0.5);
        world.spawnParticle(Particle.FLASH, location, 20, 4.0, 4.0, 4.0, 0);
        world.spawnParticle(Particle.FLAME, location, 80, 6.0, 6.0, 6.0, 0.3);
        world.spawnParticle(Particle.LAVA, location, 50, 5.0, 3.0, 5.0, 0.2);
        world.spawnParticle(Particle.LARGE_SMOKE, location, 60, 8.0, 8.0, 8.0, 0.4);

        // Expanding shockwave rings
        new BukkitRunnable() {
            double radius = 0;
            final double maxRadius = SHOCKWAVE_RADIUS;

            @Override
            public void run() {
                // The radius grows by 1 per tick from 0 to 35, so the ring draws on 36 runs and
                // cancels at 36. The first run, at radius 0, draws no points.
                if (radius > maxRadius) {
                    cancel();
                    return;
                }

                // Eight points per block of radius gives 280 points at the full 35, with spacing
                // fixed at 2π / 8 ≈ 0.79 blocks.
                int points = (int)(radius * 8);
                for (int i = 0; i < points; i++) {
                    double angle = (2 * Math.PI * i) / points;
                    double x = Math.cos(angle) * radius;
                    double z = Math.sin(angle) * radius;
                    Location particleLocation = location.clone().add(x, 1, z);

                    world.spawnParticle(Particle.DUST, particleLocation, 3, 0.2, 0.2, 0.2, 0,
                            new Particle.DustOptions(Color.WHITE, 3.0f));
                    world.spawnParticle(Particle.LARGE_SMOKE, particleLocation, 2, 0.3, 0.3, 0.3, 0.2);
                    world.spawnParticle(Particle.FLAME, particleLocation, 1, 0.1, 0.1, 0.1, 0.05);
                }

                radius += 1.0;
            }
        }.runTaskTimer(plugin, 0L, 1L);

        // Debris rain effect
        new BukkitRunnable() {
            int ticks = 0;
            @Override
            public void run() {
                // Starts 20 ticks after detonation and repeats every 3 ticks. ticks counts runs,
                // so runs 0 to 300 make 301 runs, about 900 game ticks or 45 seconds.
                if (ticks > 300) {
                    cancel();
                    return;
                }

                // Falling debris particles
                for (int i = 0; i < 8; i++) {
                    // (random - 0.5) x 72 scatters debris up to 36 blocks either way on x and z,
                    // and 0 to 15 blocks up.
                    Location debrisLocation = location.clone().add(
                            (Math.random() - 0.5) * EXPLOSION_POWER * 3,
                            Math.random() * 15,
                            (Math.random() - 0.5) * EXPLOSION_POWER * 3
                    );

                    world.spawnParticle(Particle.BLOCK, debrisLocation, 8, 1.0, 1.0, 1.0, 0,
                            Material.STONE.createBlockData());
                    world.spawnParticle(Particle.LARGE_SMOKE, debrisLocation, 4, 0.5, 0.5, 0.5, 0.2);
                    world.spawnParticle(Particle.FLAME, debrisLocation, 2, 0.3, 0.3, 0.3, 0.1);
                }

                // Mushroom cloud formation (first 100 runs)
                if (ticks < 100) {
                    // The cloud rises 0.2 blocks per run, from 10 to 29.8 blocks above the impact
                    // across runs 0 to 99.
                    Location cloudLocation = location.clone().add(0, 10 + (ticks * 0.2), 0);
                    world.spawnParticle(Particle.LARGE_SMOKE, cloudLocation, 10, 3.0, 2.0, 3.0, 0.3);
                    world.spawnParticle(Particle.CLOUD, cloudLocation, 8, 4.0, 3.0, 4.0, 0.4);
                }

                ticks++;
            }
        }.runTaskTimer(plugin, 20L, 3L);
    }

    private void broadcastMassiveWarning(Location location, Player caller) {
        // The search box has half-size 100, a 200-block cube around the target. The caller, if
        // inside it, gets the warnings and the sound but not the "Called in by" line.
        location.getWorld().getNearbyEntities(location, 100, 100, 100).forEach(entity -> {
            if (entity instanceof Player player) {
                player.sendMessage(Component.text("\ud83d\udea8 DANGER! MASSIVE 500KG BOMB INCOMING! \ud83d\udea8")
                        .color(NamedTextColor.DARK_RED).decorate(TextDecoration.BOLD)
                        .decorate(TextDecoration.UNDERLINED));
                player.sendMessage(Component.text("CLEAR THE AREA IMMEDIATELY!")
                        .color(NamedTextColor.RED).decorate(TextDecoration.BOLD));

                if (!player.equals(caller)) {
                    player.sendMessage(Component.text("Called in by: " + caller.getName())
                            .color(NamedTextColor.YELLOW));
                }

                // Warning sound
                player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 2.0F, 2.0F);
            }
        });
    }

    /**
     * Offsets run -29 to 29 on each axis because OUTER_RADIUS + 4 = 29. merge stores 1 for a new
     * point or adds 1 when another strike already holds an equal location.
     */
    private void addToItemDropPrevention(Location center) {
        // Add all locations in the explosion zone to prevention set
        for (int x = (int)-(OUTER_RADIUS + 4); x <= OUTER_RADIUS + 4; x++) {
            for (int y = (int)-(OUTER_RADIUS + 4); y <= OUTER_RADIUS + 4; y++) {
                for (int z = (int)-(OUTER_RADIUS + 4); z <= OUTER_RADIUS + 4; z++) {
                    Location loc = center.clone().add(x, y, z);
                    itemDropPreventionZones.merge(loc, 1, Integer::sum);
                }
            }
        }
    }

    /**
     * Walks the same offsets as addToItemDropPrevention, so it must get the same center for keys
     * to match. A count above 1 drops by one, and a count of 1 is removed because returning null
     * from computeIfPresent deletes the entry; points never added are skipped.
     */
    private void removeFromItemDropPrevention(Location center) {
        for (int x = (int)-(OUTER_RADIUS + 4); x <= OUTER_RADIUS + 4; x++) {
            for (int y = (int)-(OUTER_RADIUS + 4); y <= OUTER_RADIUS + 4; y++) {
                for (int z = (int)-(OUTER_RADIUS + 4); z <= OUTER_RADIUS + 4; z++) {
                    Location loc = center.clone().add(x, y, z);
                    itemDropPreventionZones.computeIfPresent(loc, (point, holders) -> holders > 1 ? holders - 1 : null);
                }
            }
        }
    }

    /**
     * Scans every key, so the cost grows with the map, about 205,379 keys per active strike. Keys
     * reach 29 blocks from a centre and match within 27, so an item 50 blocks east at the same
     * height still matches the key at offset 29, which is 21 blocks away.
     */
    public static boolean shouldPreventItemDrop(Location itemLocation) {
        // Only compare locations in the same world; distance() throws across worlds
        return itemDropPreventionZones.keySet().stream()
                .anyMatch(preventLoc -> Objects.equals(preventLoc.getWorld(), itemLocation.getWorld())
                        && preventLoc.distance(itemLocation) <= OUTER_RADIUS + 2);
    }

    /**
     * Called from createMassiveDetonation, so removal happens 400 ticks after detonation. The same
     * center passed to addToItemDropPrevention comes back here, keeping the offset locations
     * equal.
     */
    private void scheduleCleanup(Location center) {
        new BukkitRunnable() {
            @Override
            public void run() {
                removeFromItemDropPrevention(center);
                plugin.getLogger().info("Eagle 500KG Bomb cleanup completed at " +
                        center.getBlockX() + ", " + center.getBlockY() + ", " + center.getBlockZ());
            }
        }.runTaskLater(plugin, 400L); // 20 seconds
    }
}
