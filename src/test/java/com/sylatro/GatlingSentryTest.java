/*
 * Checks the gatling sentry's landing, targeting, line of sight, ammunition and lifetime.
 * deploySentry throws the item and ticks until the armour stand appears, so every test starts with
 * a standing sentry 260 ticks after the throw. arrows() counts every arrow in the world, and the
 * tests compare counts before and after ticking to see whether the sentry fired.
 */
package com.sylatro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sylatro.enums.StratagemType;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Bee;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Wolf;
import org.junit.jupiter.api.Test;

class GatlingSentryTest extends ServerTestBase {

    /**
     * The pod must not be there after 250 ticks but must be there by 260, which pins the landing
     * inside that window.
     */
    private ArmorStand deploySentry() {
        deploy(StratagemType.GATLING_SENTRY, 0, 63, 10);
        assertTrue(player.getMessages().contains("Gatling sentry inbound \u2013 clear the zone!"));
        server.tick(250);
        assertTrue(entities(ArmorStand.class).isEmpty(), "the pod is still coming down");
        server.tick(10);
        return entities(ArmorStand.class).get(0);
    }

    private int arrows() {
        return entities(Arrow.class).size();
    }

    /**
     * Treats the last arrow in the entity list as the newest shot. Its velocity must point within
     * about 2.6 degrees (cos > 0.999) of a spot 80% of the way up the target's height.
     */
    private void assertLastArrowAimedAt(LivingEntity target) {
        Arrow arrow = entities(Arrow.class).get(arrows() - 1);
        Location aim = target.getLocation().add(0, target.getHeight() * 0.8, 0).subtract(arrow.getLocation());
        assertTrue(arrow.getVelocity().normalize().dot(aim.toVector().normalize()) > 0.999);
    }

    @Test
    void sentryFiresOnlyAtHostilesInSightUntilItsAmmoRunsOut() {
        // The owner stands about 2.5 blocks from where the sentry lands, to show it is never shot.
        player.teleport(new Location(player.getWorld(), 1.5, 64, 13.5));
        Mob passive = spawn(Mob.class, 1.5, 64, 20.5);

        ArmorStand stand = deploySentry();
        assertEquals("Gatling Sentry", plain(stand.customName()));
        assertEquals(new Location(world, 1, 64, 11), stand.getLocation().getBlock().getLocation());
        assertTrue(player.getMessages().contains("Gatling Sentry deployed and scanning for targets..."));

        server.tick(40);
        assertEquals(0, arrows(), "neither the owner nor a passive mob is a target");
        // Giving the passive mob a target makes it hostile, and a shot follows within 8 ticks.
        passive.setTarget(player);
        server.tick(8);
        assertTrue(arrows() > 0);
        assertLastArrowAimedAt(passive);
        passive.remove();

        Monster monster = spawn(Monster.class, 1.5, 64, 20.5);
        // A stone wall at z 16, spanning x -2..4 and y 64..68, stands between the sentry at z 11
        // and the monster at z 20.5.
        for (int x = -2; x <= 4; x++) {
            for (int y = 64; y <= 68; y++) {
                world.getBlockAt(x, y, 16).setType(Material.STONE);
            }
        }
        int beforeWall = arrows();
        server.tick(20);
        assertEquals(beforeWall, arrows(), "a wall blocks the line of sight");
        for (int x = -2; x <= 4; x++) {
            for (int y = 64; y <= 68; y++) {
                world.getBlockAt(x, y, 16).setType(Material.AIR);
            }
        }
        server.tick(8);
        assertTrue(arrows() > beforeWall);
        assertLastArrowAimedAt(monster);

        // Over 2000 more ticks the sentry fires its last round. The test expects exactly 480
        // arrows in all, one low-ammo warning, the shutdown message, a final action-bar count of
        // 0, the stand removed and the owner unharmed.
        server.tick(2000);
        assertEquals(480, arrows());
        assertEquals(1, player.getMessages().stream().filter("\u26a0 Gatling Sentry low on ammo!"::equals).count());
        assertTrue(player.getMessages().contains("\u25c9 Gatling Sentry ran out of ammunition and shut down."));
        assertTrue(player.getMessages().contains("[action bar] \u25c9 Gatling Sentry: 0 rounds"));
        assertFalse(stand.isValid());
        assertEquals(20, player.getHealth());
    }

    @Test
    void aRemovedSentryFiresNoMore() {
        spawn(Monster.class, 1.5, 64, 20.5);
        ArmorStand stand = deploySentry();
        server.tick(30);
        assertTrue(arrows() > 0);

        // Removing the stand from outside stops the firing, and the arrow count stays put for 100
        // ticks.
        stand.remove();
        int fired = arrows();
        server.tick(100);
        assertEquals(fired, arrows());
    }

    @Test
    void angryWolvesAndBeesAreHostileAndAnIdleSentryShutsDownAfterItsLifetime() {
        Wolf wolf = spawn(Wolf.class, 1.5, 64, 20.5);
        Bee bee = spawn(Bee.class, 4.5, 64, 20.5);
        ArmorStand stand = deploySentry();
        server.tick(40);
        // A wolf counts as hostile only once it is angry, and a bee only once it has anger.
        assertEquals(0, arrows(), "a calm wolf and bee");

        wolf.setAngry(true);
        server.tick(8);
        assertLastArrowAimedAt(wolf);
        wolf.remove();
        bee.setAnger(400);
        server.tick(8);
        assertLastArrowAimedAt(bee);
        bee.remove();

        // The idle sentry still stands 2356 ticks after deploySentry returns (40 + 8 + 8 + 2300)
        // and is gone by 2456, bracketing the 2400 ticks of two minutes. It shuts down with the
        // same out-of-ammunition message.
        server.tick(2300);
        assertTrue(stand.isValid(), "two minutes are not up yet");
        server.tick(100);
        assertFalse(stand.isValid());
        assertTrue(player.getMessages().contains("\u25c9 Gatling Sentry ran out of ammunition and shut down."));
    }
}
