/*
 * Calls in a napalm strike from an eagle: five bombs land in a row set across the thrower's
 * facing. execute keeps that facing in the target, shows markers at once, and after the
 * stratagem's delay runs onImpact, which drops the bombs 3 ticks apart. Each bomb stores the
 * blocks it will break for regeneration, then explodes and deals damage. It leaves a zone that
 * burns and ignites mobs for 200 ticks, places fire that is cleared later, and adds points to a
 * shared static map that shouldPreventItemDrop checks. Every step runs as a Bukkit scheduler task,
 * one-shot or repeating.
 */
package com.sylatro.stratagems;

import com.sylatro.Main;
import com.sylatro.enums.StratagemType;
import com.sylatro.managers.BlockRegenerationManager;
import com.sylatro.utils.ExplosionEffectsUtils;
import com.sylatro.utils.StratagemUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.type.Fire;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

/**
 * Every delay is measured in ticks of 50 ms. The object keeps no state per strike, so later steps
 * get locations passed to them or read the static maps.
 */
public class EagleNapalmAirstrike extends AbstractStratagem {
    /**
     * Taken from the plugin in the constructor and given every block set that a bomb breaks or
     * sets on fire, so those blocks can be restored later.
     */
    private final BlockRegenerationManager blockRegenerationManager;
    
    /**
     * Used as the explosion power and as the base for every radius below: damage 4.5, fire zone 4,
     * drop cube 5 and post-blast fire 3.
     */
    private static final double EXPLOSION_POWER = 3.0;
    private static final double DAMAGE_MULTIPLIER = 2.5;
    private static final int BOMB_COUNT = 5;
    /**
     * Five bombs 4 blocks apart span 16 blocks, so the outer bombs land 8 blocks either side of
     * the target.
     */
    private static final double BOMB_SPACING = 4.0;
    private static final int STRIKE_HEIGHT = 60;
    /**
     * The fire zone lasts this long, and placed fire is cleared this long after it is set: 200
     * ticks, or 10 seconds.
     */
    private static final int FIRE_DURATION_TICKS = 200;
    private static final double FIRE_DAMAGE = 3.0;
    private static final int FIRE_TICK_INTERVAL = 20;
    
    /**
     * Keys are every whole-block offset around each bomb, so one bomb adds 11 x 11 x 11 = 1331
     * locations, each with the number of bombs holding it. The map is static and shared by all
     * instances, and nothing here synchronizes it, so it relies on being touched only from
     * scheduler tasks on the main thread.
     */
    private static final Map<Location, Integer> itemDropPreventionZones = new HashMap<>();
    /**
     * Holds the cloned center of each live fire zone, set to FIRE_DURATION_TICKS. The zone's own
     * task removes the entry when it ends.
     */
    private static final Map<Location, Integer> fireZones = new HashMap<>();
    
    public EagleNapalmAirstrike(JavaPlugin plugin) {
        super(plugin, StratagemType.EAGLE_NAPALM_AIRSTRIKE);
        // The plugin must be the Main class, or this cast throws when the stratagem is built.
        this.blockRegenerationManager = ((Main) plugin).getBlockRegenerationManager();
    }
    
    @Override
    public void execute(Location location, Player player) {
        // The target keeps the thrower's facing at the throw, the one the markers are laid out
        // from now, so the bombs follow it at impact.
        Location target = location.clone();
        // location is cloned first, so setting the yaw and pitch here leaves the caller's Location
        // unchanged.
        target.setYaw(player.getLocation().getYaw());
        target.setPitch(player.getLocation().getPitch());
        onActivation(target, player);
        
        new BukkitRunnable() {
            @Override
            public void run() {
                onImpact(target, player);
            }
        }.runTaskLater(plugin, getDelayMillis() / 50);
    }
    @Override
    protected void onActivation(Location location, Player player) {
        World world = location.getWorld();
        // With no world there is nothing to play sounds in, so no markers or message appear
        // either.
        if (world == null) return;
        
        world.playSound(location, Sound.ENTITY_ENDER_DRAGON_FLAP, 2.0f, 0.8f);
        world.playSound(location, Sound.ENTITY_PHANTOM_FLAP, 1.5f, 1.2f);
        
        createTargetingLine(location, player);
        
        // Integer division rounds the shown ETA down, so a 2500 ms delay reads as 2 seconds.
        player.sendMessage(Component.text("Eagle Napalm inbound! ETA " + (getDelayMillis() / 1000) + " seconds!")
                .color(NamedTextColor.GOLD));
    }
    
    private void createTargetingLine(Location center, Player player) {
        World world = center.getWorld();
        if (world == null) return;
        
        // Uses the player's live facing when the markers are drawn. execute calls this straight
        // after saving that same facing into the target, so both agree.
        Vector direction = getPerpendicularDirection(player.getLocation().getDirection());
        Location[] bombPositions = calculateBombPositions(center, direction);
        
        new BukkitRunnable() {
            int ticks = 0;
            // The task runs every 4 ticks and counts runs, so the delay in ticks is divided by 4
            // and the markers last until the strike.
            final int maxTicks = (int)(getDelayMillis() / 50 / 4);
            
            @Override
            public void run() {
                // maxTicks counts runs, not game ticks, so this check ends the markers once the
                // delay has passed.
                if (ticks >= maxTicks) {
                    cancel();
                    return;
                }
                
                for (Location bombPos : bombPositions) {
                    // A red column of 25 points, one block apart, rises from each bomb spot.
                    for (int y = 0; y < 25; y++) {
                        Location particleLocation = bombPos.clone().add(0, y, 0);
                        world.spawnParticle(Particle.DUST, particleLocation, 2, 0.1, 0.1, 0.1, 0, 
                                         new Particle.DustOptions(Color.RED, 1.0f));
                    }
                    
                    // An orange ring of 16 points, 3 blocks across, is drawn half a block up
                    // around each spot.
                    for (int i = 0; i < 16; i++) {
                        double angle = (i * Math.PI * 2) / 16;
                        double radius = 3.0;
                        double x = Math.cos(angle) * radius;
                        double z = Math.sin(angle) * radius;
                        
                        Location circleLocation = bombPos.clone().add(x, 0.5, z);
                        world.spawnParticle(Particle.DUST, circleLocation, 1, 0, 0, 0, 0,
                                         new Particle.DustOptions(Color.ORANGE, 1.5f));
                    }
                }
                
                ticks++;
            }
        }.runTaskTimer(plugin, 0L, 4L);
    }
    
    private Vector getPerpendicularDirection(Vector playerDirection) {
        // Turns the horizontal part of the direction a quarter turn and drops its vertical part,
        // so the row stays level. Facing +Z (0, 0, 1) gives (-1, 0, 0).
        return new Vector(-playerDirection.getZ(), 0, playerDirection.getX()).normalize();
    }
    
    private Location[] calculateBombPositions(Location center, Vector direction) {
        Location[] positions = new Location[BOMB_COUNT];
        double totalLength = (BOMB_COUNT - 1) * BOMB_SPACING;
        
        // Steps back half the row's length from the center, so the center sits at the middle bomb.
        // The offsets along the direction are -8, -4, 0, 4 and 8.
        Location startPos = center.clone().subtract(direction.clone().multiply(totalLength / 2));
        
        for (int i = 0; i < BOMB_COUNT; i++) {
            // direction is cloned before each multiply because Vector.multiply changes the vector
            // it is called on.
            positions[i] = startPos.clone().add(direction.clone().multiply(i * BOMB_SPACING));
        }
        
        return positions;
    }
    
    @Override
    protected void onImpact(Location location, Player player) {
        World world = location.getWorld();
        if (world == null) return;
        
        // The facing kept in the target at the throw, so the bombs land on the line the targeting
        // markers showed even if the player has turned since.
        Vector direction = getPerpendicularDirection(location.getDirection());
        Location[] bombPositions = calculateBombPositions(location, direction);
        
        createIncomingEagle(bombPositions);
        
        for (int i = 0; i < bombPositions.length; i++) {
            final Location bombLocation = bombPositions[i];
            new BukkitRunnable() {
                @Override
                public void run() {
                    executeSingleBomb(bombLocation, player);
                }
            }.runTaskLater(plugin, i * 3L);
        }
    }
    
    private void createIncomingEagle(Location[] bombPositions) {
        // Sounds come from the first bomb spot. All spots share one world, since they are all
        // offsets of one center.
        World world = bombPositions[0].getWorld();
        if (world == null) return;
        world.playSound(bombPositions[0], Sound.ENTITY_ENDER_DRAGON_FLAP, 3.0f, 1.2f);
        world.playSound(bombPositions[0], Sound.ENTITY_PHANTOM_FLAP, 2.0f, 1.5f);
        new BukkitRunnable() {
            int progress = 0;
            final int maxProgress = 8;
            
            @Override
            public void run() {
                if (progress >= maxProgress) {
                    cancel();
                    return;
                }
                
                for (Location bombPos : bombPositions) {
                    // Height falls by 60 / 8 = 7.5 each tick, from 60 at progress 0 down to 7.5 at
                    // progress 7. The task then stops before the trail reaches the ground.
                    double currentHeight = STRIKE_HEIGHT - (progress * (STRIKE_HEIGHT / (double)maxProgress));
                    Location particleLocation = bombPos.clone().add(0, currentHeight, 0);
                    
                    world.spawnParticle(Particle.FLAME, particleLocation, 5, 0.5, 0.5, 0.5, 0.1);
                    world.spawnParticle(Particle.SMOKE, particleLocation, 3, 0.3, 0.3, 0.3, 0.05);
                }
                
                progress++;
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }
    
    private void executeSingleBomb(Location location, Player player) {
        World world = location.getWorld();
        if (world == null) return;
        
        // The radius is one block more than the explosion power, so the saved set should cover
        // what the blast breaks.
        Set<Block> affectedBlocks = StratagemUtils.getAffectedBlocks(location, EXPLOSION_POWER + 1.0);
        
        if (!affectedBlocks.isEmpty()) {
            // The set is stored before the blast effect and createExplosion run, while the blocks
            // still have their state from before the blast.
            blockRegenerationManager.storeBlocksForRegeneration(affectedBlocks);
            plugin.getLogger().info("Stored " + affectedBlocks.size() + " blocks for Eagle Napalm regeneration");
        }
        ExplosionEffectsUtils.createBlockBlastEffect(location, affectedBlocks, EXPLOSION_POWER, plugin);
        addToItemDropPrevention(location);
        world.playSound(location, Sound.ENTITY_GENERIC_EXPLODE, 1.5f, 0.7f);
        world.playSound(location, Sound.BLOCK_FIRE_EXTINGUISH, 2.0f, 0.5f);
        world.playSound(location, Sound.ENTITY_BLAZE_SHOOT, 1.0f, 0.8f);
        // In Bukkit's createExplosion the flags are setFire false and breakBlocks true, so the
        // explosion itself adds no fire. Fire comes from placePostExplosionFire.
        world.createExplosion(location, (float)EXPLOSION_POWER, false, true);
        createNapalmImpactParticles(location);
        
        // Uses a radius of 4.5 and 10.0 as the amount, with the caller passed in as the source.
        // The fire zone's later ticks pass null instead.
        StratagemUtils.damageEntitiesInRadius(location, EXPLOSION_POWER + 1.5, 10.0, player);
        createFireZone(location);
        new BukkitRunnable() {
            @Override
            public void run() {
                placePostExplosionFire(location);
            }
        }.runTaskLater(plugin, 10L);
        // Removes this bomb's drop-prevention points 300 ticks (15 seconds) later, after the
        // 200-tick fire.
        scheduleCleanup(location);
    }
    
    private void createNapalmImpactParticles(Location location) {
        World world = location.getWorld();
        if (world == null) return;
        world.spawnParticle(Particle.EXPLOSION, location, 5, 2.0, 2.0, 2.0, 0);
        world.spawnParticle(Particle.FLAME, location, 50, 3.0, 3.0, 3.0, 0.3);
        world.spawnParticle(Particle.LAVA, location, 20, 2.0, 1.0, 2.0, 0.1);
        world.spawnParticle(Particle.SMOKE, location, 30, 4.0, 4.0, 4.0, 0.2);
        new BukkitRunnable() {
            double radius = 0;
            final double maxRadius = EXPLOSION_POWER + 2.0;
            
            @Override
            public void run() {
                // Radius grows by 0.5 per run from 0 while it is at most 5.0. That is 11 runs, 2
                // ticks apart, forming a ring of flame spreading outward.
                if (radius > maxRadius) {
                    cancel();
                    return;
                }
                
                for (int i = 0; i < 24; i++) {
                    double angle = (i * Math.PI * 2) / 24;
                    double x = Math.cos(angle) * radius;
                    double z = Math.sin(angle) * radius;
                    
                    Location particleLocation = location.clone().add(x, 0.5, z);
                    world.spawnParticle(Particle.FLAME, particleLocation, 3, 0.2, 0.1, 0.2, 0.05);
                    world.spawnParticle(Particle.SMOKE, particleLocation, 2, 0.1, 0.1, 0.1, 0.02);
                }
                
                radius += 0.5;
            }
        }.runTaskTimer(plugin, 0L, 2L);
        
        new BukkitRunnable() {
            int ticks = 0;
            
            @Override
            public void run() {
                // Starts 20 ticks after impact and counts up by 10 each run. It runs 21 times, for
                // 0 through 200, so the embers last about 10 more seconds.
                if (ticks > 200) {
                    cancel();
                    return;
                }
                
                for (int i = 0; i < 12; i++) {
                    // Points are spread at random within 3 blocks of the center on each side, and
                    // from 0 to 3 blocks up.
                    Location fireLocation = location.clone().add(
                        (Math.random() - 0.5) * EXPLOSION_POWER * 2,
                        Math.random() * 3,
                        (Math.random() - 0.5) * EXPLOSION_POWER * 2
                    );
                    
                    world.spawnParticle(Particle.FLAME, fireLocation, 2, 0.2, 0.2, 0.2, 0.03);
                    world.spawnParticle(Particle.LAVA, fireLocation, 1, 0.1, 0.1, 0.1, 0.01);
                    
                    // On average 40% of the points also give off smoke.
                    if (Math.random() < 0.4) {
                        world.spawnParticle(Particle.SMOKE, fireLocation, 1, 0.2, 0.3, 0.2, 0.02);
                    }
                }
                
                ticks += 10;
            }
        }.runTaskTimer(plugin, 20L, 10L);
    }
    
    private void createFireZone(Location center) {
        fireZones.put(center.clone(), FIRE_DURATION_TICKS);
        
        new BukkitRunnable() {
            int remainingTicks = FIRE_DURATION_TICKS;
            
            @Override
            public void run() {
                // Runs at 200, 180, ..., 20 ticks remaining deal damage, which is 10 in all. The
                // 11th run, at 0, only removes the zone.
                if (remainingTicks <= 0) {
                    fireZones.remove(center);
                    cancel();
                    return;
                }
                // The null source passes no player to the helper as the cause of these burn ticks.
                StratagemUtils.damageEntitiesInRadius(center, EXPLOSION_POWER + 1.0, FIRE_DAMAGE, null);
                // getNearbyEntities uses a box of half-size 4 around the center. Players are
                // skipped, so only other living entities are set alight, for 60 ticks each time.
                // The lighting repeats every 20 ticks.
                for (Entity entity : center.getWorld().getNearbyEntities(center, EXPLOSION_POWER + 1, EXPLOSION_POWER + 1, EXPLOSION_POWER + 1)) {
                    if (entity instanceof LivingEntity livingEntity && !(entity instanceof Player)) {
                        livingEntity.setFireTicks(60);
                    }
                }
                
                remainingTicks -= FIRE_TICK_INTERVAL;
            }
        }.runTaskTimer(plugin, 0L, FIRE_TICK_INTERVAL);
    }
    
    private void placePostExplosionFire(Location center) {
        World world = center.getWorld();
        if (world == null) return;
        
        Set<Block> fireBlocksPlaced = new HashSet<>();
        // (int) of 3.0 gives 3, so fire is set on a 7 x 7 grid at the height of the center only.
        int fireRadius = (int)(EXPLOSION_POWER);
        
        for (int x = -fireRadius; x <= fireRadius; x++) {
            for (int z = -fireRadius; z <= fireRadius; z++) {
                Location fireLocation = center.clone().add(x, 0, z);
                double distance = fireLocation.distance(center);
                
                if (distance <= fireRadius) {
                    // The chance falls off with distance. It is 0.8 at the center, about 0.53 at 1
                    // block, about 0.27 at 2 blocks and 0 at 3 blocks, so the edge of the circle
                    // never burns.
                    double fireChance = 0.8 * (1.0 - (distance / fireRadius));
                    
                    if (Math.random() < fireChance) {
                        Block block = fireLocation.getBlock();
                        Block blockBelow = fireLocation.clone().add(0, -1, 0).getBlock();
                        
                        // Fire goes only in air above a solid block that cannot burn. Bombs that
                        // land on flammable ground place no fire there.
                        if (block.getType() == Material.AIR && blockBelow.getType().isSolid() && 
                            !blockBelow.getType().isFlammable()) {
                            
                            fireBlocksPlaced.add(block);
                            block.setType(Material.FIRE);
                            if (block.getBlockData() instanceof Fire fireData) {
                                // Setting the age to two below the maximum makes each fire block
                                // start near the end of its life.
                                fireData.setAge(fireData.getMaximumAge() - 2);
                                block.setBlockData(fireData);
                            }
                        }
                    }
                }
            }
        }
        
        if (!fireBlocksPlaced.isEmpty()) {
            // The fire blocks are stored as air, as they are before being set alight, so
            // regeneration puts them back as air.
            blockRegenerationManager.storeBlocksForRegeneration(fireBlocksPlaced);
            plugin.getLogger().info("Placed " + fireBlocksPlaced.size() + " fire blocks for napalm effect");
        }
        
        new BukkitRunnable() {
            @Override
            public void run() {
                // Runs when the fire zone ends, 200 ticks after the fire was placed.
                cleanupRemainingFire(center, fireRadius);
            }
        }.runTaskLater(plugin, FIRE_DURATION_TICKS);
        
        plugin.getLogger().info("Placed post-explosion fire at " + 
            center.getBlockX() + ", " + center.getBlockY() + ", " + center.getBlockZ());
    }
    
    private void cleanupRemainingFire(Location center, int radius) {
        World world = center.getWorld();
        if (world == null) return;
        
        int cleanedBlocks = 0;
        
        for (int x = -radius; x <= radius; x++) {
            // Checks a box 7 wide, 5 tall and 7 deep, which is 245 blocks. Any fire inside it is
            // removed, including fire this strike did not place and fire that spread to it.
            for (int y = -2; y <= 2; y++) {
                for (int z = -radius; z <= radius; z++) {
                    Location checkLocation = center.clone().add(x, y, z);
                    Block block = checkLocation.getBlock();
                    
                    if (block.getType() == Material.FIRE) {
                        block.setType(Material.AIR);
                        cleanedBlocks++;
                    }
                }
            }
        }
        
        if (cleanedBlocks > 0) {
            plugin.getLogger().info("Cleaned up " + cleanedBlocks + " remaining fire blocks from napalm strike");
        }
    }
    
    private void addToItemDropPrevention(Location center) {
        // Each bound is -5 to 5, so both this loop and the removal loop make the same 11 x 11 x 11
        // points. Whole offsets from the bomb center keep its fractions, so the points match only
        // under exact equality.
        for (int x = -(int)(EXPLOSION_POWER + 2); x <= EXPLOSION_POWER + 2; x++) {
            for (int y = -(int)(EXPLOSION_POWER + 2); y <= EXPLOSION_POWER + 2; y++) {
                for (int z = -(int)(EXPLOSION_POWER + 2); z <= EXPLOSION_POWER + 2; z++) {
                    Location loc = center.clone().add(x, y, z);
                    // merge starts a point at 1 or adds 1 to it. Each bomb that covers the point
                    // adds to its count.
                    itemDropPreventionZones.merge(loc, 1, Integer::sum);
                }
            }
        }
    }
    
    /**
     * Recomputes the same offsets as addToItemDropPrevention and counts each point down by
     * equality. A point that overlapping zones from two bombs share stays until both have let go.
     */
    private void removeFromItemDropPrevention(Location center) {
        for (int x = -(int)(EXPLOSION_POWER + 2); x <= EXPLOSION_POWER + 2; x++) {
            for (int y = -(int)(EXPLOSION_POWER + 2); y <= EXPLOSION_POWER + 2; y++) {
                for (int z = -(int)(EXPLOSION_POWER + 2); z <= EXPLOSION_POWER + 2; z++) {
                    Location loc = center.clone().add(x, y, z);
                    // Returning null from computeIfPresent drops the entry. A point held by one
                    // bomb is removed, and one held by more is counted down by one.
                    itemDropPreventionZones.computeIfPresent(loc, (point, holders) -> holders > 1 ? holders - 1 : null);
                }
            }
        }
    }
    
    /**
     * Any stored point within 3 blocks in the same world counts, so the effective zone reaches past
     * the stored cube; the world check comes first because distance() throws across worlds.
     * This scans the whole set on every call, which costs up to 1331 distance checks per active
     * bomb.
     */
    public static boolean shouldPreventItemDrop(Location itemLocation) {
        // With no stored points the stream has nothing to match, so the check returns false.
        return itemDropPreventionZones.keySet().stream()
                .anyMatch(preventLoc -> preventLoc.getWorld().equals(itemLocation.getWorld())
                        && preventLoc.distance(itemLocation) <= 3.0);
    }
    
    private void scheduleCleanup(Location center) {
        new BukkitRunnable() {
            @Override
            public void run() {
                // Runs on the main thread, as the adds do, so the shared map is only changed from
                // scheduler tasks.
                removeFromItemDropPrevention(center);
                plugin.getLogger().info("Eagle Napalm cleanup completed at " + 
                    center.getBlockX() + ", " + center.getBlockY() + ", " + center.getBlockZ());
            }
        }.runTaskLater(plugin, 300L);
    }
}
