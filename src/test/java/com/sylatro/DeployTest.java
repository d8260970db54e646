/*
 * Runs each area stratagem end to end: deploy() gives and throws the item, server.tick advances
 * time, and the test then reads blocks, entity health, fire ticks, velocity and chat.
 * dropCancelled probes where item drops are suppressed. It raises an ItemSpawnEvent for a new item
 * at a point and reports whether a listener cancelled it, so points inside and outside a blast can
 * be compared. fires() counts burning blocks over the napalm strip.
 */
package com.sylatro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sylatro.enums.StratagemType;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Container;
import org.bukkit.entity.Item;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.ItemSpawnEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class DeployTest extends ServerTestBase {

    /**
     * Taking the world as a parameter lets the napalm test probe the same coordinates in a second
     * world.
     */
    private boolean dropCancelled(World in, double x, double y, double z) {
        ItemSpawnEvent event = new ItemSpawnEvent(in.spawn(new Location(in, x, y, z), Item.class));
        server.getPluginManager().callEvent(event);
        return event.isCancelled();
    }

    private Material type(int x, int y, int z) {
        return world.getBlockAt(x, y, z).getType();
    }

    @Test
    void orbitalPrecisionStrikeWarnsThenClearsGroundDamagesAndSuppressesDrops() {
        // Deep enough that the 6-block blast reaches the bedrock at y 0.
        player.teleport(new Location(world, 0.5, 4, 0.5));
        // Near stands 20 blocks from the target and Far 70, bounding how far the warning reaches.
        Player near = join("Near", 20.5, 4, 10.5);
        Player far = join("Far", 70.5, 4, 10.5);
        // close is 3 blocks from the target and distant is 20. caught, 2 blocks away, checks the
        // cap on player damage.
        Monster close = spawn(Monster.class, 3.5, 4, 10.5);
        Monster distant = spawn(Monster.class, 0.5, 4, 30.5);
        Player caught = join("Caught", 0.5, 4, 12.5);
        Block chest = world.getBlockAt(7, 4, 10);
        chest.setType(Material.CHEST);
        ((Container) chest.getState()).getInventory().setItem(0, new ItemStack(Material.TNT, 5));

        deploy(StratagemType.ORBITAL_PRECISION_STRIKE, 0, 3, 10);

        assertTrue(player.getMessages().contains("\u26a0 ORBITAL STRIKE INCOMING! \u26a0"));
        assertTrue(player.getMessages().contains("Stratagem deployed: Orbital Precision Strike"));
        // Only other players get the Called in by line; the thrower gets the warning and the
        // deploy message instead.
        assertFalse(player.getMessages().contains("Called in by: Player"));
        assertEquals(List.of("\u26a0 ORBITAL STRIKE INCOMING! \u26a0", "Called in by: Player"), near.getMessages());
        assertTrue(far.getMessages().isEmpty());

        // Impact comes on the 70th tick after the throw; at 69 ticks the target block is still
        // stone.
        server.tick(69);
        assertEquals(Material.STONE, type(0, 3, 10), "nothing before the delay and the impact");
        server.tick(1);

        // The blast clears the target's column up to y 9 and sideways out to x 5. Stone at (7, 5,
        // 10), 7.3 blocks from the centre, stays, and so does the bedrock at y 0, though it is
        // only 3 blocks below.
        assertEquals(Material.AIR, type(0, 3, 10));
        assertEquals(Material.AIR, type(0, 9, 10));
        assertEquals(Material.AIR, type(5, 4, 10));
        assertEquals(Material.STONE, type(7, 5, 10));
        assertEquals(Material.BEDROCK, type(0, 0, 10));
        assertTrue(close.getHealth() < 20);
        assertEquals(20, distant.getHealth());
        // caught ends on exactly 4 of 20 health, which is the 80% cap, and is thrown upward by at
        // least 0.5.
        assertEquals(4, caught.getHealth(), 1e-9, "a player loses at most 80% of its health");
        assertTrue(caught.getVelocity().getY() >= 0.5);

        // A drop at the crater is cancelled, while one 40 blocks away spawns normally.
        assertTrue(dropCancelled(world, 0.5, 4, 10.5));
        assertFalse(dropCancelled(world, 40.5, 4, 10.5));

        // One more tick lets the blocks around the crater be re-checked. The chest 7 blocks out
        // must still hold its 5 TNT afterwards.
        server.tick(1);
        assertEquals(5, ((Container) chest.getState()).getInventory().getItem(0).getAmount(),
            "a chest beside the crater keeps its items through the neighbours' re-check");
    }

    @Test
    void napalmDropsFiveBombsAcrossTheThrowersFacingThenBurnsMobsNotPlayers() {
        // On the bedrock floor, which no blast breaks, so the fire has ground to burn on.
        player.teleport(new Location(world, 0.5, 1, 0.5));
        // This monster is 2 blocks from the bomb at x 8. beside, 2 blocks off on the other side,
        // must be hurt but not set on fire.
        Monster nearBomb = spawn(Monster.class, 8.5, 1, 12.5);
        Player beside = join("Beside", 8.5, 1, 8.5);

        // The thrower faces south (+z), so the bombs fall along x, 4 blocks apart, centred on the target.
        deploy(StratagemType.EAGLE_NAPALM_AIRSTRIKE, 0, 0, 10);
        assertTrue(player.getMessages().contains("Eagle Napalm inbound! ETA 2 seconds!"));
        // Turning after the throw must not move the bombs, so their line is fixed by the facing at
        // the moment of the throw.
        player.teleport(new Location(world, 0.5, 1, 0.5, 90, 0)); // turning west moves no bomb
        server.tick(60);

        // There are five craters, at x -8, -4, 0, 4 and 8. Stone one spacing beyond, at x ±12, and
        // 4 blocks off the line, at z 14, shows each crater stays small.
        for (int x = -8; x <= 8; x += 4) {
            assertEquals(Material.AIR, type(x, 2, 10), "crater at x " + x);
        }
        assertEquals(Material.STONE, type(-12, 2, 10));
        assertEquals(Material.STONE, type(12, 2, 10));
        assertEquals(Material.STONE, type(0, 2, 14));
        assertEquals(Material.BEDROCK, type(0, 0, 10));
        // Mobs catch fire, but players only take damage.
        assertTrue(nearBomb.getFireTicks() > 0);
        assertEquals(0, beside.getFireTicks());
        assertTrue(beside.getHealth() < 20);
        assertTrue(fires() > 0);

        assertTrue(dropCancelled(world, 8.5, 1, 10.5));
        // The same point in another world lies outside any strike.
        assertFalse(dropCancelled(server.createWorld("nether"), 8.5, 1, 10.5), "another world is elsewhere");

        // After 210 more ticks, 270 in all, every fire in the scanned strip is out.
        server.tick(210);
        assertEquals(0, fires());
    }

    /**
     * Counts fire on the y 1 layer over x -12..12 and z 6..14: 25 by 9 gives 225 blocks, covering
     * all five bombs and the stone margin.
     */
    private int fires() {
        int fires = 0;
        for (int x = -12; x <= 12; x++) {
            for (int z = 6; z <= 14; z++) {
                fires += type(x, 1, z) == Material.FIRE ? 1 : 0;
            }
        }
        return fires;
    }

    @Test
    void fiveHundredKiloBombCratersKillsInsideAndThrowsBurningShockwave() {
        // inside is 5 blocks from the target and shockwave is 30.
        Monster inside = spawn(Monster.class, 5.5, 64, 10.5);
        Monster shockwave = spawn(Monster.class, 30.5, 64, 10.5);

        deploy(StratagemType.EAGLE_500KG_BOMB, 0, 63, 10);
        assertTrue(player.getMessages().contains("INCOMING MASSIVE ORDNANCE! 500KG BOMB ETA 3 SECONDS!"));
        server.tick(100);
        // At 100 ticks the inside mob is still alive, so the kill comes only with the detonation
        // in the next 10 ticks.
        assertTrue(inside.isValid(), "the charge runs before the detonation");
        server.tick(10);

        // The crater reaches at least 20 blocks out along x. The mob 30 blocks away is outside it,
        // yet it is damaged, thrown up by at least 1.0 and set burning for exactly 100 ticks.
        assertEquals(Material.AIR, type(0, 63, 10));
        assertEquals(Material.AIR, type(20, 63, 10));
        assertTrue(inside.isDead());
        assertTrue(shockwave.getHealth() < 20);
        assertTrue(shockwave.getVelocity().getY() >= 1.0);
        assertEquals(100, shockwave.getFireTicks());
        // Drops are suppressed across the whole crater, including 20 blocks out.
        assertTrue(dropCancelled(world, 20.5, 64, 10.5));
    }

    @Test
    void artilleryLandsTenShellsWithinEighteenBlocks() {
        deploy(StratagemType.ARTILLERY_120MM_HE_BARRAGE, 0, 63, 10);
        assertTrue(player.getMessages().contains("\u26a0 ARTILLERY BARRAGE INCOMING! TAKE COVER! \u26a0"));
        server.tick(120);
        // A point off the block grid, about 14.2 blocks from the target centre (0.5, 10.5), is
        // inside the zone 120 ticks in; a far point is not.
        assertTrue(dropCancelled(world, -7.81, 63.4, 22.05), "anywhere inside the barrage, off the grid");
        assertFalse(dropCancelled(world, 90.3, 64.1, 140.6));
        server.tick(380);

        List<Location> shells = world.getExplosions();
        // After 500 ticks in all, exactly ten shells have landed. Each is no more than 18 blocks
        // horizontally from the centre of the target block and leaves air where it hit.
        assertEquals(10, shells.size());
        for (Location shell : shells) {
            assertTrue(Math.hypot(shell.getX() - 0.5, shell.getZ() - 10.5) <= 18, shell.toString());
            assertEquals(Material.AIR, shell.getBlock().getType());
        }
        assertTrue(player.getMessages().contains("Artillery barrage complete."));
    }
}
