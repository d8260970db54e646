package com.sylatro.stratagems;

import com.sylatro.Main;
import com.sylatro.enums.StratagemType;
import com.sylatro.managers.BlockRegenerationManager;
import com.sylatro.utils.ExplosionEffectsUtils;
import com.sylatro.utils.StratagemUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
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
import org.bukkit.block.TileState;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Damageable;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

public class OrbitalPrecisionStrike extends AbstractStratagem {

    private final BlockRegenerationManager blockRegenerationManager;
    private static final double EXPLOSION_POWER = 6.0;
    private static final double DAMAGE_MULTIPLIER = 5.0; // 5x damage intensity
    private static final int BEAM_HEIGHT = 50; // Height of targeting beam
    private static final int STRIKE_HEIGHT = 80; // Height of strike descent

    public OrbitalPrecisionStrike(JavaPlugin plugin) {
        super(plugin, StratagemType.ORBITAL_PRECISION_STRIKE);
        this.blockRegenerationManager = ((Main) plugin).getBlockRegenerationManager();
    }

    @Override
    public void execute(Location location, Player player) {
        // Immediate activation effects
        onActivation(location, player);

        // Schedule delayed impact
        new BukkitRunnable() {
            @Override
            public void run() {
                // Runs after getDelayMillis() converted to ticks (delay/50). Activation effects
                // use the same duration, so they are timed to last until about the strike.
                onImpact(location, player);
            }
        }.runTaskLater(plugin, getDelayMillis() / 50);
    }

    @Override
    protected void onActivation(Location location, Player player) {
        World world = location.getWorld();
        if (world == null)
            return;

        // Create intense targeting beam from sky
        createTargetingBeam(location);

        // Powerful activation sounds
        world.playSound(location, Sound.BLOCK_BEACON_ACTIVATE, 2f, 0.5f);

        // Targeting circle on ground
        showTargetingParticles(location);

        // Broadcast warning
        broadcastWarning(location, player);
    }

    /**
     * Drop suppression starts in the same tick as the block clearing. This ensures items from the
     * physics updates one tick later fall inside a protected area. The area lasts 60 ticks (3 s).
     */
    private void startItemDropPrevention(Location center, Set<Block> destroyedBlocks) {
        // Trigger physics updates around the destroyed blocks on the next tick
        new BukkitRunnable() {
            @Override
            public void run() {
                // Force physics update on destroyed blocks and their adjacent blocks
                for (Block block : destroyedBlocks) {
                    updatePhysicsAround(block.getLocation());
                }
            }
        }.runTaskLater(plugin, 1L);

        // Suppress item drops around the explosion center
        addToItemDropPrevention(center);

        // Schedule cleanup after physics settles
        new BukkitRunnable() {
            @Override
            public void run() {
                removeFromItemDropPrevention(center);
            }
        }.runTaskLater(plugin, 60L); // 3 seconds
    }

    /**
     * Sets each non-air face neighbour to air without physics, then restores its type and data
     * with physics on. This makes the neighbour and its surroundings re-check support, so blocks
     * like sand or torches react to the cleared space. Data is reapplied after the type because
     * setType resets the block state. A neighbour with a block entity (a chest, a sign) is left
     * alone, since the air step would lose its items or text.
     */
    private void updatePhysicsAround(Location location) {
        World world = location.getWorld();
        if (world == null) return;

        int[][] directions = {
                {0, 1, 0}, {0, -1, 0}, {1, 0, 0}, {-1, 0, 0}, {0, 0, 1}, {0, 0, -1}
        };

        for (int[] dir : directions) {
            Block neighbor = world.getBlockAt(
                    location.getBlockX() + dir[0],
                    location.getBlockY() + dir[1],
                    location.getBlockZ() + dir[2]
            );

            if (neighbor.getType() != Material.AIR && !(neighbor.getState() instanceof TileState)) {
                Material originalType = neighbor.getType();
                BlockData originalData = neighbor.getBlockData();

                neighbor.setType(Material.AIR, false);
                neighbor.setType(originalType, true);
                neighbor.setBlockData(originalData, true);
            }
        }
    }

    /**
     * Shared by every strike instance, one entry per active strike, so two strikes on the same
     * point are two entries. Entries are clones of the impact point, so later changes to the
     * caller's Location do not move them.
     */
    private static final List<Location> itemDropPreventionAreas = Collections.synchronizedList(new ArrayList<>());

    private void addToItemDropPrevention(Location center) {
        itemDropPreventionAreas.add(center.clone());
    }

    /**
     * Removes this strike's own entry only, by equality; overlapping strikes keep theirs.
     */
    private void removeFromItemDropPrevention(Location center) {
        itemDropPreventionAreas.remove(center);
    }

    /**
     * Meant to be called for each dropped item. An item counts as inside an area up to and at
     * exactly 12 blocks from its center (<=).
     */
    public static boolean shouldPreventItemDrop(Location itemLocation) {
        return itemDropPreventionAreas.stream()
                .anyMatch(center ->
                        center.getWorld().equals(itemLocation.getWorld()) &&
                                center.distance(itemLocation) <= 12
                );
    }

    @Override
    protected void onImpact(Location location, Player player) {
        World world = location.getWorld();
        if (world == null)
            return;

        // INCOMING STRIKE VISUAL
        createIncomingStrike(location);

        // IMPACT EFFECTS (after short delay)
        new BukkitRunnable() {
            @Override
            public void run() {
                // Get affected blocks BEFORE explosion
                Set<Block> affectedBlocks = StratagemUtils.getAffectedBlocks(location, EXPLOSION_POWER);

                // Store blocks for regeneration
                blockRegenerationManager.storeBlocksForRegeneration(affectedBlocks);

                // Create explosion
                createExplosion(location, player);

                // Massive destruction sounds
                playImpactSounds(location);

                // Impact particles
                createImpactParticles(location);
            }
        }.runTaskLater(plugin, 10L); // 0.5 second impact delay
    }

    private void createTargetingBeam(Location location) {
        World world = location.getWorld();
        if (world == null) return;

        new BukkitRunnable() {
            int ticks = 0;
            // Bukkit runs 20 ticks per second, so delay/50 turns milliseconds into ticks. The task
            // repeats every 2 ticks and counts runs, so the beam is drawn until the strike.
            final int maxTicks = (int) (getDelayMillis() / 50 / 2); // Convert ms to 2-tick runs

            @Override
            public void run() {
                if (ticks >= maxTicks) {
                    cancel();
                    return;
                }

                // Vertical beam from sky
                for (int y = 0; y < BEAM_HEIGHT; y++) {
                    Location particleLoc = location.clone().add(0, y, 0);
                    world.spawnParticle(Particle.DUST, particleLoc, 3, 0.1, 0.1, 0.1, 0,
                            new Particle.DustOptions(Color.RED, 1.5f));

                    if (y % 3 == 0) {
                        world.spawnParticle(Particle.FLAME, particleLoc, 1, 0.05, 0.05, 0.05, 0);
                    }
                }

                ticks++;
            }
        }.runTaskTimer(plugin, 0L, 2L);
    }

    private void showTargetingParticles(Location location) {
        World world = location.getWorld();
        if (world == null) return;

        // Targeting circle that grows and intensifies
        new BukkitRunnable() {
            int ticks = 0;
            // Counts runs, not ticks. With a 3-tick period the delay is a third as many runs, and
            // the radius grows 0.1 per run from 3.0.
            final int maxTicks = (int) (getDelayMillis() / 50 / 3);

            @Override
            public void run() {
                if (ticks >= maxTicks) {
                    cancel();
                    return;
                }

                double radius = 3.0 + (ticks * 0.1); // Growing circle
                int particleCount = 16;

                for (int i = 0; i < particleCount; i++) {
                    double angle = (2 * Math.PI * i) / particleCount;
                    double x = radius * Math.cos(angle);
                    double z = radius * Math.sin(angle);

                    Location particleLoc = location.clone().add(x, 0.5, z);
                    world.spawnParticle(Particle.DUST, particleLoc, 1, 0, 0, 0, 0,
                            new Particle.DustOptions(Color.ORANGE, 1.0f));
                }

                ticks++;
            }
        }.runTaskTimer(plugin, 0L, 3L);
    }

    private void createIncomingStrike(Location location) {
        World world = location.getWorld();
        if (world == null) return;

        // Streak of light from sky to impact point
        new BukkitRunnable() {
            int progress = 0;
            final int maxProgress = 10; // 0.5 seconds

            @Override
            public void run() {
                if (progress >= maxProgress) {
                    cancel();
                    return;
                }

                // Top of the streak drops 8 blocks per tick: 80, 72 ... 8 over runs 0–9. Particles
                // fill every 2 blocks down to the impact point.
                double currentHeight = STRIKE_HEIGHT - (progress * 8);

                // Descending projectile
                for (double y = currentHeight; y >= 0; y -= 2) {
                    Location particleLoc = location.clone().add(0, y, 0);
                    world.spawnParticle(Particle.FIREWORK, particleLoc, 5, 0.2, 0.2, 0.2, 0.1);
                    world.spawnParticle(Particle.FLASH, particleLoc, 1, 0, 0, 0, 0);
                    world.spawnParticle(Particle.END_ROD, particleLoc, 2, 0.1, 0.1, 0.1, 0);
                }

                // Increasing whoosh sound
                float pitch = 0.5f + (progress * 0.1f);
                world.playSound(location, Sound.ENTITY_LIGHTNING_BOLT_THUNDER, 0.3f, pitch);

                progress++;
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    private void createExplosion(Location location, Player player) {
        World world = location.getWorld();
        if (world == null) return;

        // The two false flags turn off fire and block breaking. This explosion is only for visuals
        // and vanilla entity damage; blocks are removed by hand below.
        world.createExplosion(location.getX(), location.getY(), location.getZ(),
                (float) EXPLOSION_POWER, false, false);

        // Recomputed here because the vanilla explosion above breaks nothing, so the set matches
        // the one stored for regeneration.
        Set<Block> affectedBlocks = StratagemUtils.getAffectedBlocks(location, EXPLOSION_POWER);
        ExplosionEffectsUtils.createBlockBlastEffect(location, affectedBlocks, EXPLOSION_POWER, plugin);
        startItemDropPrevention(location, affectedBlocks);
        for (Block block : affectedBlocks) {
            if (block.getType() != Material.AIR && block.getType() != Material.BEDROCK) {
                // Cleared without physics. Neighbour updates are deferred to
                // startItemDropPrevention's next-tick task, after drop suppression is active.
                block.setType(Material.AIR, false);
            }
        }
        
        // MASSIVE damage with 5x multiplier
        double blastRadius = EXPLOSION_POWER * 1.5; // 9 block radius
        location.getWorld().getNearbyEntities(location, blastRadius, blastRadius, blastRadius)
                .forEach(entity -> {
                    if (!(entity instanceof Damageable))
                        return;

                    if (entity instanceof Player targetPlayer) {
                        double distance = entity.getLocation().distance(location);
                        // Falls linearly from 1 at the center to 0 at 9 blocks. Entities in the
                        // box corners beyond 9 blocks get 0.
                        double damageRatio = Math.max(0, 1 - (distance / blastRadius));

                        // Apply 5x damage multiplier
                        double damage = 10.0 * damageRatio * DAMAGE_MULTIPLIER;
                        damage = Math.min(damage, targetPlayer.getHealth() * 0.8);

                        // Passing the caller as source attributes the damage, and any kill, to
                        // them.
                        targetPlayer.damage(damage, player);

                        // Massive knockback
                        Vector knockback = targetPlayer.getLocation().toVector()
                                .subtract(location.toVector());
                        // A player at the very center has no outward direction and only gets the
                        // upward push.
                        if (knockback.lengthSquared() > 0) {
                            knockback.normalize();
                        }
                        // Horizontal push scales with closeness, up to 2.0 at the center. Y is
                        // then raised to at least 0.5, so every hit player is lifted.
                        knockback.multiply(2.0 * damageRatio);
                        knockback.setY(Math.max(knockback.getY(), 0.5)); // Extra upward force
                        // Added to the current velocity rather than replacing it.
                        targetPlayer.setVelocity(targetPlayer.getVelocity().add(knockback));

                    } else {
                        // Full destruction for mobs
                        double distance = entity.getLocation().distance(location);
                        double damageRatio = Math.max(0, 1 - (distance / blastRadius));

                        // Mobs get twice the player base and no health cap: 100 at the center, 50
                        // at 4.5 blocks.
                        double damage = 20.0 * damageRatio * DAMAGE_MULTIPLIER;
                        ((Damageable) entity).damage(damage);
                    }
                });
    }

    private void playImpactSounds(Location location) {
        World world = location.getWorld();
        if (world == null)
            return;

        // Massive layered explosions
        world.playSound(location, Sound.ENTITY_GENERIC_EXPLODE, 2f, 0.5f);
        world.playSound(location, Sound.ENTITY_LIGHTNING_BOLT_THUNDER, 2f, 0.8f);
        world.playSound(location, Sound.ENTITY_DRAGON_FIREBALL_EXPLODE, 2f, 0.3f);
        world.playSound(location, Sound.BLOCK_ANVIL_LAND, 0.5f, 0.1f);

        // Echo effects
        new BukkitRunnable() {
            @Override
            public void run() {
                world.playSound(location, Sound.ENTITY_GENERIC_EXPLODE, 1.5f, 0.3f);
            }
        }.runTaskLater(plugin, 5L);
    }

    private void createImpactParticles(Location location) {
        World world = location.getWorld();
        if (world == null)
            return;

        // MASSIVE explosion effects
        world.spawnParticle(Particle.EXPLOSION_EMITTER, location, 3, 1, 1, 1, 0);
        world.spawnParticle(Particle.FIREWORK, location, 50, 5, 5, 5, 0.3);
        world.spawnParticle(Particle.FLASH, location, 10, 2, 2, 2, 0);

        // Expanding shockwave
        new BukkitRunnable() {
            double radius = 0;
            // Grows 0.5 per tick, so the ring takes 25 runs (0 to 12 inclusive).
            final double maxRadius = 12.0; // 2x blast radius

            @Override
            public void run() {
                if (radius > maxRadius) {
                    cancel();
                    return;
                }

                // Ring of destruction
                int particleCount = 32;
                for (int i = 0; i < particleCount; i++) {
                    double angle = (2 * Math.PI * i) / particleCount;
                    double x = radius * Math.cos(angle);
                    double z = radius * Math.sin(angle);

                    Location particleLoc = location.clone().add(x, 0.5, z);
                    world.spawnParticle(Particle.DUST, particleLoc, 1, 0, 0, 0, 0,
                            new Particle.DustOptions(Color.WHITE, 2f));
                    world.spawnParticle(Particle.SMOKE, particleLoc, 2, 0.1, 0.1, 0.1, 0.1);
                }

                radius += 0.5;
            }
        }.runTaskTimer(plugin, 0L, 1L);

        // Persistent debris clouds
        new BukkitRunnable() {
            int ticks = 0;

            @Override
            public void run() {
                // Runs 101 times every 2 ticks, starting 10 ticks after impact, about 10 seconds
                // in total.
                if (ticks > 100) { // about 10 seconds at a 2-tick period
                    cancel();
                    return;
                }

                for (int i = 0; i < 3; i++) {
                    // Spread is ±EXPLOSION_POWER horizontally (±6) and 0–5 upward.
                    Location debrisLoc = location.clone().add(
                            (Math.random() - 0.5) * EXPLOSION_POWER * 2,
                            Math.random() * 5,
                            (Math.random() - 0.5) * EXPLOSION_POWER * 2
                    );

                    world.spawnParticle(Particle.BLOCK, debrisLoc, 5, 0.5, 0.5, 0.5, 0,
                            Material.STONE.createBlockData());
                    world.spawnParticle(Particle.LARGE_SMOKE, debrisLoc, 2, 0.2, 0.2, 0.2, 0.1);
                }

                ticks++;
            }
        }.runTaskTimer(plugin, 10L, 2L);
    }

    private Set<Block> getAffectedBlocks(Location center, double radius) {
        Set<Block> blocks = new HashSet<>();
        World world = center.getWorld();
        if (world == null)
            return blocks;

        int centerX = center.getBlockX();
        int centerY = center.getBlockY();
        int centerZ = center.getBlockZ();

        int radiusInt = (int) Math.ceil(radius);

        for (int x = centerX - radiusInt; x <= centerX + radiusInt; x++) {
            for (int y = centerY - radiusInt; y <= centerY + radiusInt; y++) {
                for (int z = centerZ - radiusInt; z <= centerZ + radiusInt; z++) {
                    Location blockLoc = new Location(world, x, y, z);
                    double distance = blockLoc.distance(center);

                    if (distance <= radius) {
                        Block block = world.getBlockAt(x, y, z);
                        if (block.getType() != Material.AIR &&
                                block.getType() != Material.BEDROCK &&
                                block.getType() != Material.VOID_AIR) {
                            blocks.add(block);
                        }
                    }
                }
            }
        }

        return blocks;
    }

    private void broadcastWarning(Location location, Player caller) {
        // Warning message to every player within 50 blocks
        location.getWorld().getNearbyEntities(location, 50, 50, 50)
                .forEach(entity -> {
                    if (entity instanceof Player player) {
                        player.sendMessage(Component.text("\u26a0 ORBITAL STRIKE INCOMING! \u26a0")
                                .color(NamedTextColor.RED)
                                .decorate(TextDecoration.BOLD));
                        // The caller gets only the warning; everyone else is also told who called
                        // it.
                        if (!player.equals(caller)) {
                            player.sendMessage(Component.text("Called in by: " + caller.getName())
                                    .color(NamedTextColor.YELLOW));
                        }
                    }
                });
    }
}
