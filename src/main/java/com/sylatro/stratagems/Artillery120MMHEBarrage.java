package com.sylatro.stratagems;

import com.sylatro.Main;
import com.sylatro.enums.StratagemType;
import com.sylatro.managers.BlockRegenerationManager;
import com.sylatro.utils.ExplosionEffectsUtils;
import com.sylatro.utils.StratagemUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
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
import org.bukkit.entity.Entity;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

/**
 * Artillery 120MM HE Barrage Stratagem
 * Rains down a sequence of destructive high-explosive artillery shells over the target area.
 */
public class Artillery120MMHEBarrage extends AbstractStratagem {
    
    // Core stratagem properties
    private final BlockRegenerationManager blockRegenerationManager;
    
    // Weapon damage and explosion scaling properties
    private static final double EXPLOSION_POWER = 4.5;
    private static final double DAMAGE_MULTIPLIER = 3.0;
    
    // Visual effect properties
    private static final int SHELL_COUNT = 10;
    private static final double BARRAGE_RADIUS = 18.0;
    private static final int BARRAGE_DURATION_TICKS = 160;
    private static final int SHELL_HEIGHT = 70;
    private static final double SHELL_DAMAGE_RADIUS = 6.0;
    
    // Visual effect colors
    private static final Particle.DustOptions TARGETING_BEAM_COLOR = new Particle.DustOptions(Color.fromRGB(255, 165, 0), 2.0f);
    
    // Prevention system: locations that should prevent item drops, each with the number of barrages holding it
    private static final Map<Location, Integer> itemDropPreventionZones = Collections.synchronizedMap(new HashMap<>());

    /**
     * The plugin must be the Main instance; any other JavaPlugin fails this cast with a
     * ClassCastException.
     */
    public Artillery120MMHEBarrage(JavaPlugin plugin) {
        super(plugin, StratagemType.ARTILLERY_120MM_HE_BARRAGE);
        this.blockRegenerationManager = ((Main) plugin).getBlockRegenerationManager();
    }

    /**
     * Executes the 120MM HE barrage at the given location.
     */
    @Override
    public void execute(Location location, Player player) {
        // Warning effects start at once; the impact waits for the stratagem's delay.
        onActivation(location, player);
        
        // Schedule the barrage execution after a short delay
        new BukkitRunnable() {
            @Override
            public void run() {
                // The delay is converted at 50 ms per tick and floored at 1, so a delay under 50
                // ms still fires on the next tick rather than with 0.
                onImpact(location, player);
            }
        }.runTaskLater(plugin, Math.max(1, getDelayMillis() / 50));
    }

    @Override
    protected void onActivation(Location location, Player player) {
        World world = location.getWorld();
        if (world == null) return;

        // Play activation sounds
        world.playSound(location, Sound.BLOCK_BEACON_ACTIVATE, 2.0f, 0.6f);
        world.playSound(location, Sound.ENTITY_LIGHTNING_BOLT_THUNDER, 1.0f, 1.5f);

        // Create bright orange targeting beam from sky to ground
        createBarrageTargeting(location, player);
        
        // Broadcast artillery warning
        broadcastBarrageWarning(location, player);
        
        // Message to player
        player.sendMessage(Component.text("120MM HE Barrage inbound - danger close!", NamedTextColor.RED));
    }

    @Override
    protected void onImpact(Location location, Player player) {
        World world = location.getWorld();
        if (world == null) return;

        // Add prevention zone for item drops
        addToItemDropPrevention(location);
        
        // Execute the artillery barrage
        executeArtilleryBarrage(location, player);
    }

    /**
     * Creates a bright orange targeting beam from sky to ground
     */
    private void createBarrageTargeting(Location center, Player player) {
        World world = center.getWorld();
        if (world == null) return;

        // Integer division drops any remainder below 50 ms; a delay under 50 ms gives 0, and the
        // beam task cancels on its first run.
        long delayTicks = getDelayMillis() / 50;
        
        new BukkitRunnable() {
            int ticks = 0;
            // This counter advances once per run, and the task runs every 4 ticks, so the delay
            // in ticks is divided by 4.
            final int maxTicks = (int) (delayTicks / 4);
            
            @Override
            public void run() {
                if (ticks >= maxTicks || world == null) {
                    cancel();
                    return;
                }

                // Create orange targeting beam from sky
                for (int y = 0; y < 40; y++) {
                    Location particleLoc = center.clone().add(0, y, 0);
                    world.spawnParticle(Particle.DUST, particleLoc, 5, 0.2, 0.2, 0.2, 0.0, TARGETING_BEAM_COLOR);
                    
                    // Add some flame particles for dramatic effect
                    if (y % 4 == 0) {
                        world.spawnParticle(Particle.FLAME, particleLoc, 2, 0.1, 0.1, 0.1, 0.02);
                    }
                }
                
                // Create targeting circles with different radii
                createTargetingCircle(center, BARRAGE_RADIUS * 0.6, Color.ORANGE, 1.8f);
                createTargetingCircle(center, BARRAGE_RADIUS, Color.RED, 1.4f);
                
                // Add particles at impact points
                for (int i = 0; i < 8; i++) {
                    double angle = Math.random() * Math.PI * 2;
                    double distance = Math.random() * BARRAGE_RADIUS * 0.8;
                    double x = Math.cos(angle) * distance;
                    double z = Math.sin(angle) * distance;
                    
                    Location impactPoint = center.clone().add(x, 0, z);
                    world.spawnParticle(Particle.DUST, impactPoint, 3, 0.2, 0.2, 0.2, 0.0, new Particle.DustOptions(Color.YELLOW, 1.0f));
                }

                // Periodic warning sounds
                if (ticks % 30 == 0) {
                    world.playSound(center, Sound.BLOCK_NOTE_BLOCK_BASS, 1.5f, 0.7f);
                    world.spawnParticle(Particle.FLASH, center, 1, 0.0, 0.0, 0.0, 0.0);
                }

                ticks++;
            }
        }.runTaskTimer(plugin, 0L, 4L);
    }

    /**
     * Creates a targeting circle with particles
     */
    private void createTargetingCircle(Location center, double radius, Color color, float size) {
        World world = center.getWorld();
        if (world == null) return;

        // Point count scales with radius. For example, 18 gives 72 points and 10.8 gives 43, so
        // spacing stays near a quarter block.
        int points = (int) (radius * 4);
        
        for (int i = 0; i < points; i++) {
            double angle = 2 * Math.PI * i / points;
            double x = Math.cos(angle) * radius;
            double z = Math.sin(angle) * radius;
            
            Location circleLoc = center.clone().add(x, 0, z);
            // Each point is lifted onto the highest block at that column, so the ring follows the
            // terrain instead of the center's height.
            circleLoc.setY(world.getHighestBlockYAt(circleLoc) + 0.1);
            
            world.spawnParticle(Particle.DUST, circleLoc, 2, 0.1, 0.1, 0.1, 0.0, new Particle.DustOptions(color, size));
        }
    }

    /**
     * Executes the main artillery barrage with staggered shell impacts
     */
    private void executeArtilleryBarrage(Location center, Player player) {
        World world = center.getWorld();
        if (world == null) return;

        // Play barrage start sound
        world.playSound(center, Sound.ENTITY_WITHER_SPAWN, 2.0f, 0.8f);
        
        // Generate shell impact locations
        List<Location> impactLocations = generateShellImpactLocations(center);
        
        // The task runs every 2 ticks after a 20-tick start. It stops after SHELL_COUNT shells or
        // 160 runs (320 game ticks), whichever comes first.
        new BukkitRunnable() {
            int shellsLaunched = 0;
            int tick = 0;
            
            @Override
            public void run() {
                if (shellsLaunched >= SHELL_COUNT || tick >= BARRAGE_DURATION_TICKS) {
                    if (player != null && player.isOnline()) {
                        player.sendMessage(Component.text("Artillery barrage complete.", NamedTextColor.GRAY));
                    }
                    cancel();
                    return;
                }
                
                // Launch shells at staggered intervals
                if (tick % 16 == 0 || (Math.random() < 0.3 && shellsLaunched < impactLocations.size())) {
                    // This guard keeps the index inside the list, even when the tick-16 branch
                    // fires after every location is used.
                    if (shellsLaunched < impactLocations.size()) {
                        Location impactLoc = impactLocations.get(shellsLaunched);
                        launchArtilleryShell(impactLoc, player);
                        shellsLaunched++;
                    }
                }
                
                tick++;
            }
        }.runTaskTimer(plugin, 20L, 2L); // Start after 1 second delay
    }

    /**
     * Generates random impact locations within the barrage radius
     */
    private List<Location> generateShellImpactLocations(Location center) {
        List<Location> locations = new ArrayList<>();
        Random random = new Random();
        
        for (int i = 0; i < SHELL_COUNT; i++) {
            double angle = random.nextDouble() * Math.PI * 2;
            // Using the square root spreads points evenly over the disc's area. A plain random
            // distance would crowd them near the center.
            double distance = Math.sqrt(random.nextDouble()) * BARRAGE_RADIUS; // Sqrt for more uniform distribution
            double x = Math.cos(angle) * distance;
            double z = Math.sin(angle) * distance;
            
            Location impactLoc = center.clone().add(x, 0, z);
            // Impacts land on the highest block of each column, not at the center's Y.
            impactLoc.setY(center.getWorld().getHighestBlockYAt(impactLoc));
            locations.add(impactLoc);
        }
        
        return locations;
    }

    /**
     * Launches an individual artillery shell
     */
    private void launchArtilleryShell(Location impactLocation, Player player) {
        World world = impactLocation.getWorld();
        if (world == null) return;

        // Sound effects for shell launch
        world.playSound(impactLocation.clone().add(0, SHELL_HEIGHT, 0), 
            Sound.ENTITY_FIREWORK_ROCKET_LAUNCH, 1.5f, 0.4f);
        
        // Create incoming shell effect
        createIncomingShellEffect(impactLocation);
        
        // Schedule impact
        new BukkitRunnable() {
            @Override
            public void run() {
                executeShellImpact(impactLocation, player);
            }
        }.runTaskLater(plugin, 40L); // 2 second flight time
    }

    /**
     * Creates visual effect for incoming shell
     */
    private void createIncomingShellEffect(Location impactLocation) {
        World world = impactLocation.getWorld();
        if (world == null) return;

        Location shellStart = impactLocation.clone().add(0, SHELL_HEIGHT, 0);
        
        // Create a falling shell entity (using iron block for shell)
        FallingBlock shell = world.spawnFallingBlock(shellStart, Material.IRON_BLOCK.createBlockData());
        shell.setVelocity(new Vector(0, -1.2, 0));
        // The shell must not drop an item or hurt entities. Damage comes only from
        // executeShellImpact.
        shell.setDropItem(false);
        shell.setHurtEntities(false);
        shell.customName(Component.text("artillery_shell", NamedTextColor.GRAY));
        shell.setCustomNameVisible(false);
        
        // Shell trail particles
        new BukkitRunnable() {
            int trails = 0;
            
            @Override
            public void run() {
                // The cap of 100 runs (200 game ticks) stops the trail even if the shell entity
                // stays valid.
                if (!shell.isValid() || trails > 100) {
                    cancel();
                    return;
                }
                
                Location shellLoc = shell.getLocation();
                world.spawnParticle(Particle.SMOKE, shellLoc, 8, 0.3, 0.3, 0.3, 0.05);
                world.spawnParticle(Particle.FLAME, shellLoc, 4, 0.2, 0.2, 0.2, 0.02);
                world.spawnParticle(Particle.CRIT, shellLoc, 3, 0.1, 0.1, 0.1, 0.1);
                
                // Shell whistling sound
                if (trails % 20 == 0) {
                    world.playSound(shellLoc, Sound.ENTITY_ARROW_SHOOT, 0.8f, 0.3f);
                }
                
                trails++;
            }
        }.runTaskTimer(plugin, 0L, 2L);
        
        // Remove shell when it would impact
        new BukkitRunnable() {
            @Override
            public void run() {
                // This runs 5 ticks after the 40-tick impact. If the falling block is still
                // present it is removed. An iron block at the impact point is cleared in case the
                // shell has already landed there.
                if (shell.isValid()) {
                    shell.remove();
                    // Remove the shell block
                    Block blockAtImpact = world.getBlockAt(impactLocation);
                    if (blockAtImpact.getType() == Material.IRON_BLOCK) {
                        blockAtImpact.setType(Material.AIR);
                    }
                }
            }
        }.runTaskLater(plugin, 45L);
    }

    /**
     * Executes the actual shell impact with explosion and effects
     */
    private void executeShellImpact(Location location, Player player) {
        World world = location.getWorld();
        if (world == null) return;

        // Get affected blocks and store for regeneration
        Set<Block> affectedBlocks = StratagemUtils.getAffectedBlocks(location, EXPLOSION_POWER);
        // Blocks are stored before anything is removed, so regeneration records their original
        // state.
        blockRegenerationManager.storeBlocksForRegeneration(affectedBlocks);

        // Create blast effect
        ExplosionEffectsUtils.createBlockBlastEffect(location, affectedBlocks, EXPLOSION_POWER, plugin);

        // Create explosion visual effect without breaking blocks
        world.createExplosion(location.getX(), location.getY(), location.getZ(), 
            (float) EXPLOSION_POWER, false, false);

        // Manually remove affected blocks (excluding bedrock)
        for (Block block : affectedBlocks) {
            if (block.getType() != Material.AIR && block.getType() != Material.BEDROCK) {
                // Passing false skips physics updates, so neighbouring blocks are not disturbed
                // while the crater is cleared.
                block.setType(Material.AIR, false);
            }
        }

        // Enhanced explosion sounds
        world.playSound(location, Sound.ENTITY_GENERIC_EXPLODE, 2.0f, 0.6f);
        world.playSound(location, Sound.BLOCK_ANVIL_LAND, 1.5f, 0.7f);
        world.playSound(location, Sound.ENTITY_LIGHTNING_BOLT_THUNDER, 1.0f, 1.2f);

        // Enhanced explosion particles
        createShellImpactParticles(location);

        // Apply damage to nearby entities
        StratagemUtils.damageEntitiesInRadius(location, SHELL_DAMAGE_RADIUS, 18.0, player);

        // Create shelling knockback effect
        applyShellKnockback(location);
    }

    /**
     * Creates enhanced particle effects for shell impact
     */
    private void createShellImpactParticles(Location location) {
        World world = location.getWorld();
        if (world == null) return;

        // Primary explosion burst
        world.spawnParticle(Particle.EXPLOSION, location, 8, 2.0, 2.0, 2.0, 0.0);
        world.spawnParticle(Particle.FLAME, location, 30, 3.0, 3.0, 3.0, 0.2);
        world.spawnParticle(Particle.LARGE_SMOKE, location, 25, 4.0, 4.0, 4.0, 0.15);
        world.spawnParticle(Particle.LAVA, location, 15, 2.0, 1.0, 2.0, 0.1);

        // Shrapnel effect
        for (int i = 0; i < 12; i++) {
            Vector shrapnel = new Vector(
                (Math.random() - 0.5) * 6,
                Math.random() * 3 + 1,
                (Math.random() - 0.5) * 6
            );
            Location shrapnelLoc = location.clone().add(shrapnel);
            world.spawnParticle(Particle.CRIT, shrapnelLoc, 3, 0.2, 0.2, 0.2, 0.1);
        }

        // Expanding shockwave ring
        new BukkitRunnable() {
            double radius = 0;
            // The ring grows 1.2 per run until it passes 9.0, which takes 8 runs over about 16
            // ticks. The first run has radius 0 and so draws no points.
            final double maxRadius = SHELL_DAMAGE_RADIUS * 1.5;
            
            @Override
            public void run() {
                if (radius > maxRadius) {
                    cancel();
                    return;
                }
                
                // Points grow with radius, so ring density stays roughly constant. For example,
                // radius 6 gives 48 points.
                int points = (int) (radius * 8);
                for (int i = 0; i < points; i++) {
                    double angle = 2 * Math.PI * i / points;
                    double x = Math.cos(angle) * radius;
                    double z = Math.sin(angle) * radius;
                    
                    Location ringLoc = location.clone().add(x, 0.3, z);
                    world.spawnParticle(Particle.DUST, ringLoc, 1, 0, 0, 0, 0,
                        new Particle.DustOptions(Color.fromRGB(139, 69, 19), 1.5f)); // Brown dust
                    world.spawnParticle(Particle.SMOKE, ringLoc, 1, 0.1, 0.1, 0.1, 0.05);
                }
                
                radius += 1.2;
            }
        }.runTaskTimer(plugin, 2L, 2L);
    }

    /**
     * Applies enhanced knockback effect from shell impact
     */
    private void applyShellKnockback(Location location) {
        World world = location.getWorld();
        if (world == null) return;

        // The search box is 7.2 blocks on each axis, but strength falls to 0 at a spherical
        // distance of 7.2. Entities in the box corners get no push.
        for (Entity entity : world.getNearbyEntities(location, SHELL_DAMAGE_RADIUS * 1.2, 
            SHELL_DAMAGE_RADIUS * 1.2, SHELL_DAMAGE_RADIUS * 1.2)) {
            if (entity instanceof LivingEntity) {
                double distance = entity.getLocation().distance(location);
                // Strength falls linearly from 1 at the center to 0 at 7.2 blocks. For example,
                // 3.6 blocks gives 0.5, which means a horizontal push of 1.25 and at least 0.4
                // upward.
                double knockbackStrength = Math.max(0, 1.0 - (distance / (SHELL_DAMAGE_RADIUS * 1.2)));
                
                // Strong outward knockback
                Vector knockback = entity.getLocation().toVector()
                        .subtract(location.toVector()).normalize();
                knockback.multiply(2.5 * knockbackStrength);
                // Upward lift is a floor, never a cap, so entities are always thrown up by at
                // least 0.8 times strength.
                knockback.setY(Math.max(knockback.getY(), 0.8 * knockbackStrength));
                
                // Knockback is added to current velocity instead of replacing it.
                entity.setVelocity(entity.getVelocity().add(knockback));
                
                // Shell shock message for very close players
                if (entity instanceof Player player && distance < SHELL_DAMAGE_RADIUS * 0.7) {
                    player.sendMessage(Component.text("*Shell shock - ears ringing*", NamedTextColor.GRAY));
                }
            }
        }
    }

    /**
     * Broadcasts artillery barrage warning to nearby players
     */
    private void broadcastBarrageWarning(Location location, Player caller) {
        World world = location.getWorld();
        if (world == null) return;

        Component warningMessage = Component.text("⚠ ARTILLERY BARRAGE INCOMING! TAKE COVER! ⚠", NamedTextColor.RED);
        
        // Send to all nearby players
        for (Player nearbyPlayer : world.getPlayers()) {
            // Only players in the same world within 50 blocks are warned.
            if (nearbyPlayer.getLocation().distance(location) <= 50.0) {
                nearbyPlayer.sendMessage(warningMessage);
                nearbyPlayer.playSound(nearbyPlayer.getLocation(), Sound.BLOCK_NOTE_BLOCK_BELL, 2.0f, 0.5f);
            }
        }
    }

    /**
     * Adds barrage area to item drop prevention zones
     */
    private void addToItemDropPrevention(Location center) {
        // The grid spans -21 to 21 on X and Z and -6 to 6 on Y in whole-block steps from the
        // center. That is 43 × 13 × 43 = 24,037 blocks per impact, each stored as its corner.
        List<Location> zone = new ArrayList<>();
        for (double x = -BARRAGE_RADIUS - 3; x <= BARRAGE_RADIUS + 3; x++) {
            for (double y = -6; y <= 6; y++) {
                for (double z = -BARRAGE_RADIUS - 3; z <= BARRAGE_RADIUS + 3; z++) {
                    Location loc = center.clone().add(x, y, z);
                    zone.add(loc.getBlock().getLocation());
                }
            }
        }
        zone.forEach(loc -> itemDropPreventionZones.merge(loc, 1, Integer::sum));
        
        // Schedule cleanup
        new BukkitRunnable() {
            @Override
            public void run() {
                // 260 ticks after this impact begins, this barrage lets go of its own grid; blocks
                // that another barrage still holds stay.
                zone.forEach(loc -> itemDropPreventionZones.computeIfPresent(loc, (point, holders) -> holders > 1 ? holders - 1 : null));
            }
        }.runTaskLater(plugin, BARRAGE_DURATION_TICKS + 100L); // Clear after barrage + buffer
    }

    /**
     * Checks if a location should prevent item drops due to barrage area
     */
    public static boolean isInItemDropPreventionZone(Location location) {
        // A location counts as inside when its block is one of the stored grid blocks.
        return itemDropPreventionZones.containsKey(location.getBlock().getLocation());
    }
    
    /**
     * Static method to check if item drops should be prevented
     */
    public static boolean shouldPreventItemDrop(Location location) {
        // This behaves the same as isInItemDropPreventionZone.
        return isInItemDropPreventionZone(location);
    }
}
