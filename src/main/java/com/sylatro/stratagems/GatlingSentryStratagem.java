/*
 * Calls down an automatic turret. execute plays a marker beam at the chosen spot, and after the
 * configured delay it finds a landing cell, drops an iron-block pod from above, and spawns an
 * armed armor stand when the pod lands or times out. A TurretController then repeats every 4
 * ticks: it picks the nearest hostile living entity in a cube around the stand, checks a stepped
 * line of sight, turns the stand and fires arrows until the ammunition or the 120-second lifetime
 * runs out. A second, once-per-second task watches whether the stand still exists, and both tasks
 * end in shutdown, which plays its effects only once. Landing cells and pad blocks go into a
 * static set shared by all instances and are removed again at shutdown.
 */
package com.sylatro.stratagems;

import com.sylatro.enums.StratagemType;
import com.sylatro.utils.StratagemUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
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
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Bee;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Phantom;
import org.bukkit.entity.Player;
import org.bukkit.entity.Shulker;
import org.bukkit.entity.Slime;
import org.bukkit.entity.Wolf;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

/**
 * Drops a sentry that hunts hostile mobs with a gatling crossbow
 */
public class GatlingSentryStratagem extends AbstractStratagem {

    /**
     * Height above the landing spot at which the pod spawns; the cloud trail drawn under it covers
     * the top 20 of these blocks.
     */
    private static final double DROP_HEIGHT = 28.0;
    /**
     * Half-size of the search box on every axis, so the search covers a 48-block cube, and a mob
     * in a corner can be up to about 41.6 blocks away (24 times the square root of 3).
     */
    private static final double TARGET_RANGE = 24.0;
    /**
     * One round per 4-tick shot makes this 480 × 4 = 1920 ticks, or 96 seconds of continuous fire,
     * which is shorter than the lifetime below.
     */
    private static final int MAX_AMMO = 480;
    private static final int FIRE_INTERVAL_TICKS = 4; // 5 shots per second
    /**
     * Passed to spawnArrow as the launch speed, with a spread of 0.05.
     */
    private static final double BULLET_SPEED = 2.7;
    private static final double BULLET_DAMAGE = 3.0;
    /**
     * 2400 ticks, or 120 seconds, compared with livedTicks; that value grows by
     * FIRE_INTERVAL_TICKS each firing run, so the limit is reached on the 600th run.
     */
    private static final long MAX_LIFETIME_TICKS = 20L * 120;
    private static final Particle.DustOptions TARGET_BEAM_COLOR =
            new Particle.DustOptions(Color.fromRGB(78, 210, 255), 1.5f);

    /**
     * Blocks claimed by deployed sentries, shared by every instance and wrapped as a synchronized
     * set. findSafeLanding adds the landing cell, spawnLandingPad adds the non-air ground block
     * beneath it, and removeLandingPad takes both out again.
     */
    private static final Set<Block> reservedLandingPads = Collections.synchronizedSet(new HashSet<>());

    public GatlingSentryStratagem(JavaPlugin plugin) {
        super(plugin, StratagemType.GATLING_SENTRY);
    }

    @Override
    public void execute(Location location, Player player) {
        // The activation effects start at once, while impact is scheduled separately, so the
        // landing spot is searched only when the delay ends.
        onActivation(location, player);

        // A Bukkit tick is 50 ms, so the delay is converted to ticks; for example, 3000 ms becomes
        // 60 ticks. The floor of 1 tick means a zero or sub-tick delay still waits one tick.
        new BukkitRunnable() {
            @Override
            public void run() {
                onImpact(location, player);
            }
        }.runTaskLater(plugin, Math.max(1L, getDelayMillis() / 50L));
    }

    @Override
    protected void onActivation(Location location, Player player) {
        World world = location.getWorld();
        if (world == null) return;

        world.playSound(location, Sound.EVENT_RAID_HORN, 1.4f, 0.7f);
        world.playSound(location, Sound.BLOCK_BEACON_AMBIENT, 1.2f, 1.4f);

        // Adding 0.5 to X and Z moves a block-corner location to the middle of its block, where
        // the beam and rings are drawn.
        Location target = location.clone().add(0.5, 0, 0.5);
        new BukkitRunnable() {
            int ticks = 0;
            // This counts runs, not ticks, and the timer fires every 3 ticks, so a 3000 ms delay
            // gives 20 runs, or 60 ticks of beam; the floor of 20 runs keeps short delays
            // visible.
            final int maxTicks = Math.max(20, (int) (getDelayMillis() / 50L / 3));

            @Override
            public void run() {
                if (ticks >= maxTicks || world == null) {
                    cancel();
                    return;
                }

                // Draw a faint beacon-like beam plus ground ring
                for (int y = 0; y < 25; y++) {
                    // Twenty-five points, from the target height up to 24 blocks above it, each
                    // with 3 particles jittered by 0.15 blocks.
                    world.spawnParticle(Particle.DUST,
                            target.clone().add(0, y, 0),
                            3, 0.15, 0.15, 0.15, 0.01,
                            TARGET_BEAM_COLOR);
                }
                // Two rings, 3 and 1.5 blocks in radius, with 36 and 24 points, redrawn on every
                // run along with the beam.
                StratagemUtils.createParticleCircle(target, Particle.DUST, 3.0, 36, TARGET_BEAM_COLOR);
                StratagemUtils.createParticleCircle(target, Particle.DUST, 1.5, 24,
                        new Particle.DustOptions(Color.fromRGB(10, 146, 239), 1.2f));

                // Runs come every 3 ticks, so this sound plays every 20 runs, which is every 60
                // ticks or 3 seconds, starting with the first run.
                if (ticks % 20 == 0) {
                    world.playSound(target, Sound.BLOCK_NOTE_BLOCK_HAT, 1.4f, 1.4f);
                }

                ticks++;
            }
        }.runTaskTimer(plugin, 0L, 3L);

        // Sent right after the beam task is scheduled, not when the beam finishes.
        player.sendMessage(Component.text("Gatling sentry inbound \u2013 clear the zone!", NamedTextColor.AQUA));
    }

    @Override
    protected void onImpact(Location location, Player player) {
        World world = location.getWorld();
        if (world == null) {
            return;
        }

        // findSafeLanding returns null only when the world is missing; otherwise it always returns
        // a spot, falling back to the original column.
        Location landingSpot = findSafeLanding(location);
        if (landingSpot == null) {
            player.sendMessage(Component.text("No clear landing zone for the sentry!", NamedTextColor.RED));
            return;
        }

        spawnDropPod(world, landingSpot, player);
    }

    /**
     * Starts from the highest block in the target column and needs the two cells above it to be
     * air. If either is taken, it scans squares of radius 1, 2 and 3 around the target, each one
     * in full from -r to r along X and then Z, so inner cells are tested again, and it uses the
     * first column that passes. If none passes, the original column is used unchanged. The result
     * is 1 above the ground, plus 0.5 on X and Z; for example, ground at Y 64 gives a spot at Y
     * 65.
     */
    private Location findSafeLanding(Location target) {
        World world = target.getWorld();
        if (world == null) return null;

        Location groundLocation = target.clone();
        groundLocation.setY(world.getHighestBlockYAt(groundLocation));

        Block airBlock1 = world.getBlockAt(groundLocation.clone().add(0, 1, 0));
        Block airBlock2 = world.getBlockAt(groundLocation.clone().add(0, 2, 0));

        if (!airBlock1.getType().isAir() || !airBlock2.getType().isAir()) {
            boolean found = false;
            for (int radius = 1; radius <= 3; radius++) {
                for (int x = -radius; x <= radius; x++) {
                    for (int z = -radius; z <= radius; z++) {
                        Location testLoc = target.clone().add(x, 0, z);
                        testLoc.setY(world.getHighestBlockYAt(testLoc));
                        Block testAir1 = world.getBlockAt(testLoc.clone().add(0, 1, 0));
                        Block testAir2 = world.getBlockAt(testLoc.clone().add(0, 2, 0));

                        if (testAir1.getType().isAir() && testAir2.getType().isAir()) {
                            groundLocation = testLoc;
                            found = true;
                            break;
                        }
                    }
                    if (found) {
                        break;
                    }
                }
                if (found) {
                    break;
                }
            }
        }

        // Location.add changes groundLocation in place, so the block reserved on the next line is
        // the landing cell, not the ground block; removeLandingPad relies on this by removing the
        // cell above the pad.
        Location finalLocation = groundLocation.add(0.5, 1.0, 0.5);
        reservedLandingPads.add(world.getBlockAt(groundLocation));
        return finalLocation;
    }

    private void spawnDropPod(World world, Location landingSpot, Player owner) {
        Location dropOrigin = landingSpot.clone().add(0, DROP_HEIGHT, 0);
        world.playSound(dropOrigin, Sound.ENTITY_FIREWORK_ROCKET_LAUNCH, 2.0f, 0.6f);

        // A trail of cloud puffs from the drop origin down 19 blocks, one per block.
        for (int i = 0; i < 20; i++) {
            world.spawnParticle(Particle.CLOUD, dropOrigin.clone().add(0, -i, 0), 6, 0.5, 0.5, 0.5, 0.05);
        }

        // setDropItem(false) keeps the falling iron block from leaving an item if it breaks, and
        // setHurtEntities(false) keeps it from damaging what it lands on.
        FallingBlock pod = world.spawnFallingBlock(dropOrigin, Material.IRON_BLOCK.createBlockData());
        pod.setVelocity(new Vector(0, -1.5, 0));
        pod.setDropItem(false);
        pod.setHurtEntities(false);
        pod.customName(Component.text("stratagem_gatling_pod", NamedTextColor.GRAY));
        pod.setCustomNameVisible(false);

        // Polls the pod every tick. Whichever branch ends the poll, deployTurret is called once
        // and the task is cancelled, so this watcher never deploys a second turret.
        new BukkitRunnable() {
            int attempts = 0;

            @Override
            public void run() {
                // The pod can stop being valid before isOnGround is ever seen, for example once it
                // has settled into a placed block. An iron block in the landing cell is then
                // treated as the pod and cleared, so the stand does not spawn inside it.
                if (!pod.isValid()) {
                    Block blockAtLanding = world.getBlockAt(landingSpot);
                    if (blockAtLanding.getType() == Material.IRON_BLOCK) {
                        blockAtLanding.setType(Material.AIR);
                    }
                    cancel();
                    deployTurret(landingSpot, owner);
                    return;
                }

                world.spawnParticle(Particle.SMALL_FLAME, pod.getLocation(), 8, 0.3, 0.5, 0.3, 0.05);
                world.spawnParticle(Particle.SMOKE, pod.getLocation(), 4, 0.3, 0.5, 0.3, 0.01);

                // attempts counts runs at one per tick, so after 201 ticks (about 10 seconds) the
                // pod is forced to land wherever it is. The impact effect and the iron-block check
                // use that position, while the turret still goes to landingSpot.
                if (pod.isOnGround() || attempts > 200) {
                    Location podLocation = pod.getLocation();
                    LandingEffect.create(world, podLocation);
                    pod.remove();

                    Block blockAtPodLocation = world.getBlockAt(podLocation);
                    if (blockAtPodLocation.getType() == Material.IRON_BLOCK) {
                        blockAtPodLocation.setType(Material.AIR);
                    }

                    deployTurret(landingSpot, owner);
                    cancel();
                }

                attempts++;
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    private void deployTurret(Location landingSpot, Player owner) {
        World world = landingSpot.getWorld();
        if (world == null) {
            return;
        }

        world.playSound(landingSpot, Sound.BLOCK_PISTON_EXTEND, 1.6f, 0.7f);
        world.playSound(landingSpot, Sound.ITEM_ARMOR_EQUIP_IRON, 1.0f, 1.3f);

        spawnLandingPad(world, landingSpot);

        // The consumer configures the stand before world.spawn adds it, so it never appears
        // without its gear. Locks on all six slots stop players from taking or swapping that gear,
        // and setPersistent(false) keeps the stand from being saved with the chunk.
        ArmorStand turretStand = world.spawn(landingSpot.clone().add(0, 0.2, 0), ArmorStand.class, stand -> {
            stand.setInvisible(false);
            stand.setGravity(false);
            stand.setMarker(false);
            stand.setSmall(true);
            stand.setArms(true);
            stand.setBasePlate(false);
            if (stand.getEquipment() != null) {
                stand.getEquipment().setHelmet(new ItemStack(Material.IRON_BLOCK));
                stand.getEquipment().setItemInMainHand(new ItemStack(Material.CROSSBOW));
                stand.getEquipment().setChestplate(new ItemStack(Material.GRAY_CONCRETE));
                stand.getEquipment().setLeggings(new ItemStack(Material.IRON_LEGGINGS));
                stand.addEquipmentLock(EquipmentSlot.HEAD, ArmorStand.LockType.REMOVING_OR_CHANGING);
                stand.addEquipmentLock(EquipmentSlot.HAND, ArmorStand.LockType.REMOVING_OR_CHANGING);
                stand.addEquipmentLock(EquipmentSlot.CHEST, ArmorStand.LockType.REMOVING_OR_CHANGING);
                stand.addEquipmentLock(EquipmentSlot.LEGS, ArmorStand.LockType.REMOVING_OR_CHANGING);
                stand.addEquipmentLock(EquipmentSlot.FEET, ArmorStand.LockType.REMOVING_OR_CHANGING);
                stand.addEquipmentLock(EquipmentSlot.OFF_HAND, ArmorStand.LockType.REMOVING_OR_CHANGING);
            }
            stand.customName(Component.text("Gatling Sentry", NamedTextColor.AQUA));
            stand.setCustomNameVisible(true);
            stand.setCollidable(false);
            stand.setPersistent(false);
            stand.setInvulnerable(true);
        });

        // The base block is the ground block one below the landing spot, the same one
        // spawnLandingPad may have reserved, so shutdown can release it.
        TurretController controller = new TurretController(turretStand, owner,
                landingSpot.clone().subtract(0, 1, 0).getBlock());
        controller.begin();
        owner.sendMessage(Component.text("Gatling Sentry deployed and scanning for targets...", NamedTextColor.GREEN));
    }

    private void spawnLandingPad(World world, Location landingSpot) {
        Block block = landingSpot.clone().subtract(0, 1, 0).getBlock();
        if (!block.getType().isAir()) {
            // Only a non-air ground block is recorded; an air base is left out of the set.
            reservedLandingPads.add(block);
        }
        world.spawnParticle(Particle.EXPLOSION, landingSpot, 12, 0.6, 0.1, 0.6, 0.01);
    }

    /**
     * Static because it only touches the shared set. Removing a block that is not in the set has
     * no effect, so repeated calls from shutdown change nothing.
     */
    private static void removeLandingPad(Block block) {
        if (block == null) {
            return;
        }
        reservedLandingPads.remove(block);
        // The landing cell above the pad was reserved when the landing spot was found.
        reservedLandingPads.remove(block.getWorld().getBlockAt(block.getX(), block.getY() + 1, block.getZ()));
    }

    /**
     * Touchdown sound with cloud and crit particles at the point where the pod came to rest.
     */
    private static final class LandingEffect {
        static void create(World world, Location location) {
            world.playSound(location, Sound.BLOCK_ANVIL_LAND, 1.5f, 0.6f);
            world.spawnParticle(Particle.CLOUD, location, 20, 0.6, 0.2, 0.6, 0.05);
            world.spawnParticle(Particle.CRIT, location, 12, 0.5, 0.3, 0.5, 0.01);
        }
    }

    /**
     * Firing loop for one deployed stand, scheduled as its own repeating task, which also owns a
     * monitor task. Ammunition, lifetime, target and idle count live only in this instance and are
     * changed only by these server-thread tasks.
     */
    private class TurretController extends BukkitRunnable {

        private final ArmorStand turret;
        private final Player owner;
        private final Block turretBase;
        private final World world;
        private int ammoRemaining = MAX_AMMO;
        /**
         * Grows by FIRE_INTERVAL_TICKS each run rather than being read from the server, so the
         * 20-tick wait before the first run is not counted.
         */
        private long livedTicks = 0;
        private BukkitTask monitorTask;
        /**
         * Kept only to detect a change of target, which triggers the pling and the red marker.
         */
        private LivingEntity currentTarget = null;
        /**
         * Counts runs in a row with no target; reset to 0 once a target is found.
         */
        private int idleCounter = 0;

        TurretController(ArmorStand turret, Player owner, Block turretBase) {
            this.turret = turret;
            this.owner = owner;
            this.turretBase = turretBase;
            this.world = turret.getWorld();
        }

        /**
         * The firing loop starts after 1 second and repeats every 4 ticks; the monitor starts
         * after 2 seconds and checks once a second. monitorTask is assigned here before any run
         * can call shutdown, which uses its running state as the once-only flag; while it is null,
         * shutdown would skip the effects and the stand removal.
         */
        void begin() {
            runTaskTimer(plugin, 20L, FIRE_INTERVAL_TICKS);
            monitorTask = new BukkitRunnable() {
                @Override
                public void run() {
                    // Checks once a second whether the stand still exists; shutdown(false) reports
                    // it as destroyed.
                    if (!turret.isValid()) {
                        shutdown(false);
                        cancel();
                    }
                }
            }.runTaskTimer(plugin, 40L, 20L);

            world.spawnParticle(Particle.CLOUD,
                    turret.getLocation().add(0, 1.2, 0),
                    30, 0.4, 0.6, 0.4, 0.06);
        }

        @Override
        public void run() {
            // A stand that has been removed ends the loop as destroyed, not as out of ammo.
            if (!turret.isValid()) {
                shutdown(false);
                cancel();
                return;
            }

            // The limit is checked before targeting, so on the 600th run (2400 ticks) the sentry
            // shuts down even with rounds left, and shutdown(true) sends the out-of-ammo message.
            livedTicks += FIRE_INTERVAL_TICKS;
            if (ammoRemaining <= 0 || livedTicks >= MAX_LIFETIME_TICKS) {
                shutdown(true);
                cancel();
                return;
            }

            LivingEntity target = findPriorityTarget();
            if (target == null) {
                currentTarget = null;
                idleCounter++;

                // Visual feedback: slow scan rotation when idle
                if (idleCounter % 60 == 0) {
                    world.playSound(turret.getLocation(), Sound.BLOCK_PISTON_CONTRACT, 0.3f, 1.8f);
                    // Every 60 idle runs (240 ticks, or 12 seconds), the stand snaps to a yaw
                    // taken from the wall clock in tenths of a second, with pitch reset to 0. For
                    // example, 1,234,567 ms gives 12345 % 360 = 105 degrees.
                    float yaw = (System.currentTimeMillis() / 100) % 360;
                    turret.setRotation(yaw, 0);
                }
                return;
            }

            // New target acquired
            if (currentTarget != target) {
                // Compared by reference, so the pling and red marker play only when the nearest
                // hostile changes, not on every shot.
                currentTarget = target;
                world.playSound(turret.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 0.8f, 1.5f);
                world.spawnParticle(Particle.DUST,
                        target.getLocation().add(0, target.getHeight() / 2, 0),
                        3, 0.1, 0.1, 0.1, 0.0, new Particle.DustOptions(Color.RED, 1.0f));
            }

            // Reset before the line-of-sight check, so a target that is found but blocked still
            // keeps the idle scan from running.
            idleCounter = 0;

            Vector aim = computeAimVector(target);
            // A blocked or zero-length aim skips this run entirely: no turn, no shot and no round
            // used.
            if (aim == null) {
                return;
            }

            // Update turret rotation to face target (visual)
            Location targetLoc = target.getLocation();
            Location turretLoc = turret.getLocation();
            Vector direction = targetLoc.toVector().subtract(turretLoc.toVector());
            // Minecraft yaw is 0 facing +Z and grows toward -X, hence atan2(-dx, dz); a target due
            // +X gives -90 degrees. Pitch is negative upward, so a target 3 up and 4 across gives
            // atan2(-3, 4), about -36.9 degrees, which is halved when applied. These angles use
            // feet positions, while the arrow uses the muzzle-to-eye vector.
            float yaw = (float) Math.toDegrees(Math.atan2(-direction.getX(), direction.getZ()));
            float pitch = (float) Math.toDegrees(Math.atan2(-direction.getY(),
                    Math.sqrt(direction.getX() * direction.getX() + direction.getZ() * direction.getZ())));
            turret.setRotation(yaw, pitch * 0.5f); // Slightly reduced vertical tracking for stability

            shoot(aim);
        }

        private LivingEntity findPriorityTarget() {
            // Keeps only entities that are living, not the owner, not armor stands, hostile, in
            // the same world and alive. It then takes the one whose feet are closest to the stand,
            // using squared distance to avoid a square root, and returns null when nothing
            // qualifies.
            return world.getNearbyEntities(turret.getLocation(), TARGET_RANGE, TARGET_RANGE, TARGET_RANGE)
                    .stream()
                    .filter(entity -> entity instanceof LivingEntity)
                    .map(entity -> (LivingEntity) entity)
                    .filter(living -> !living.equals(owner))
                    .filter(living -> !(living instanceof ArmorStand))
                    .filter(this::isHostile)
                    .filter(living -> living.getLocation().getWorld() == world)
                    .filter(living -> living.isValid() && !living.isDead())
                    .sorted(Comparator.comparingDouble(living ->
                            living.getLocation().distanceSquared(turret.getLocation())))
                    .findFirst()
                    .orElse(null);
        }

        /**
         * Players are none of these types, so they never pass. A Mob counts when it targets any
         * player, not only the owner, so a mob chasing someone else is also shot.
         */
        private boolean isHostile(LivingEntity living) {
            if (living instanceof Monster || living instanceof Phantom
                    || living instanceof Slime || living instanceof Shulker) {
                return true;
            }
            if (living instanceof Wolf wolf && wolf.isAngry()) {
                return true;
            }
            if (living instanceof Bee bee && bee.getAnger() > 0) {
                return true;
            }
            if (living instanceof Mob mob && mob.getTarget() instanceof Player) {
                return true;
            }
            return false;
        }

        private Vector computeAimVector(LivingEntity target) {
            // Aims at 80% of the target's height; for example, 1.56 blocks up on a mob 1.95 blocks
            // tall. The muzzle is 1.2 above the stand's position, the same point shoot fires from.
            Location eye = target.getLocation().clone().add(0, target.getHeight() * 0.8, 0);
            Location muzzle = turret.getLocation().clone().add(0, 1.2, 0);

            // Simplified line of sight check - just check a straight line
            if (!hasDirectLineOfSight(muzzle, eye)) {
                return null;
            }

            Vector direction = eye.toVector().subtract(muzzle.toVector());
            direction = direction.normalize();

            // normalize divides by the length, so when muzzle and eye coincide the vector becomes
            // NaN; that case returns null and no arrow is fired.
            if (Double.isNaN(direction.getX()) || Double.isNaN(direction.getY()) || Double.isNaN(direction.getZ())) {
                return null;
            }

            return direction;
        }

        /**
         * Samples the path every 0.5 blocks, starting at from itself, so it tests ceil(distance /
         * 0.5) points; for example, 7 points for 3.2 blocks. A zero distance tests no points and
         * returns true, which leaves the NaN check in computeAimVector to reject that case.
         */
        private boolean hasDirectLineOfSight(Location from, Location to) {
            Vector direction = to.toVector().subtract(from.toVector());
            double distance = from.distance(to);
            Vector step = direction.normalize().multiply(0.5); // Step size of 0.5 blocks

            Location current = from.clone();
            for (double d = 0; d < distance; d += 0.5) {
                Block block = current.getBlock();
                // Check for solid blocks, but allow transparent blocks
                if (block.getType().isSolid() && block.getType() != Material.GLASS &&
                    block.getType() != Material.GLASS_PANE &&
                    !block.getType().name().contains("GLASS")) {
                    return false;
                }
                current.add(step);
            }
            return true;
        }

        private void shoot(Vector direction) {
            if (ammoRemaining <= 0) {
                return;
            }

            Location muzzle = turret.getLocation().clone().add(0, 1.2, 0);

            // Enhanced visual effects for firing
            world.playSound(turret.getLocation(), Sound.ITEM_CROSSBOW_SHOOT, 0.8f, 1.4f);
            world.playSound(turret.getLocation(), Sound.ENTITY_BLAZE_SHOOT, 0.3f, 1.8f);
            world.playSound(turret.getLocation(), Sound.BLOCK_DISPENSER_DISPENSE, 0.4f, 2.0f);

            // Muzzle flash effects
            world.spawnParticle(Particle.CRIT, muzzle, 8, 0.1, 0.1, 0.1, 0.1);
            world.spawnParticle(Particle.SMALL_FLAME, muzzle, 5, 0.1, 0.1, 0.1, 0.02);
            world.spawnParticle(Particle.SMOKE, muzzle, 3, 0.05, 0.05, 0.05, 0.01);

            // Brief flash at muzzle tip
            Location flashPoint = muzzle.clone().add(direction.clone().multiply(0.3));
            world.spawnParticle(Particle.FLASH, flashPoint, 1, 0, 0, 0, 0);

            // The stand, not the owner, is set as the arrow's shooter, and pickup is disallowed so
            // fired rounds cannot be collected.
            Arrow projectile = world.spawnArrow(muzzle, direction, (float) BULLET_SPEED, 0.05f);
            projectile.setDamage(BULLET_DAMAGE);
            projectile.setShooter(turret);
            projectile.setCritical(true);
            projectile.setPickupStatus(AbstractArrow.PickupStatus.DISALLOWED);
            projectile.setPierceLevel(0);
            projectile.setSilent(true);

            // Counted per arrow fired; runs without a clear shot never reach this point.
            ammoRemaining--;

            // Periodic ammo updates
            if (ammoRemaining % 20 == 0 && owner != null && owner.isOnline()) {
                owner.sendActionBar(Component.text("\u25c9 Gatling Sentry: " + ammoRemaining + " rounds", NamedTextColor.AQUA));
            }

            // Fires once, when the count passes exactly 60, since it drops by one per shot.
            if (ammoRemaining == 60 && owner != null && owner.isOnline()) {
                owner.sendMessage(Component.text("\u26a0 Gatling Sentry low on ammo!", NamedTextColor.YELLOW));
                world.playSound(turret.getLocation(), Sound.BLOCK_NOTE_BLOCK_BELL, 1.0f, 0.8f);
            }

            // Shutting down here, rather than at the next run's check, lets the last shot end the
            // sentry at once.
            if (ammoRemaining <= 0) {
                shutdown(true);
                cancel();
            }
        }

        /**
         * Called from the firing task, the monitor or both. Only the first call, which still finds
         * the monitor running, shows the effects and tells the owner, so nothing repeats once the
         * stand is removed. outOfAmmo chooses between the ammo message and the destroyed message,
         * and a lifetime expiry also counts as out of ammo.
         */
        private void shutdown(boolean outOfAmmo) {
            if (monitorTask != null && !monitorTask.isCancelled()) {
                monitorTask.cancel();

                // Enhanced shutdown effects
                world.spawnParticle(Particle.LARGE_SMOKE,
                        turret.getLocation().add(0, 1, 0),
                        30, 0.6, 0.6, 0.6, 0.02);
                world.spawnParticle(Particle.EXPLOSION,
                        turret.getLocation(),
                        3, 0.3, 0.3, 0.3, 0.0);
                world.playSound(turret.getLocation(), Sound.BLOCK_ANVIL_BREAK, 0.8f, 0.5f);
                world.playSound(turret.getLocation(), Sound.BLOCK_REDSTONE_TORCH_BURNOUT, 0.8f, 1.0f);

                if (outOfAmmo) {
                    world.playSound(turret.getLocation(), Sound.BLOCK_NOTE_BLOCK_SNARE, 1.0f, 0.8f);
                    if (owner != null && owner.isOnline()) {
                        owner.sendMessage(Component.text("\u25c9 Gatling Sentry ran out of ammunition and shut down.", NamedTextColor.GRAY));
                    }
                } else {
                    if (owner != null && owner.isOnline()) {
                        owner.sendMessage(Component.text("\u25c9 Gatling Sentry destroyed.", NamedTextColor.RED));
                    }
                }
                turret.remove();
            }

            // Runs on every call, outside the guard; removal from the set can be repeated, so the
            // base and landing cell are released even on a second call.
            if (turretBase != null) {
                removeLandingPad(turretBase);
            }
        }
    }
}
