/*
 * Checks the plug-in's event listeners: the message on crafting a stratagem, which thrown
 * snowballs call one in and where it lands, and what happens to falling debris. Events are raised
 * either by the server's craft and throw helpers or directly through the plugin manager. In the
 * second case the listener sees the same event object that the test then inspects.
 */
package com.sylatro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sylatro.enums.StratagemType;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Snowball;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.ShapelessRecipe;
import org.junit.jupiter.api.Test;

class ListenerTest extends ServerTestBase {

    @Test
    void craftingAStratagemTellsThePlayerAndAPlainItemDoesNot() {
        // Two TNT and a gunpowder craft the Eagle 500KG Bomb, which reports exactly one message.
        server.craft(player, List.of(Material.TNT, Material.TNT, Material.GUNPOWDER));
        assertEquals(List.of("Stratagem crafted: Eagle 500KG Bomb"), player.getMessages());

        // A recipe in the plug-in's own namespace whose result has no stratagem tag stays silent,
        // so the key alone does not trigger the message. Its TNT lands in slot 1, beside the bomb
        // in slot 0.
        server.addRecipe(new ShapelessRecipe(new NamespacedKey(main, "plain_tnt"), new ItemStack(Material.TNT))
            .addIngredient(Material.GUNPOWDER));
        server.craft(player, List.of(Material.GUNPOWDER));
        assertEquals(1, player.getMessages().size());
        assertEquals(Material.TNT, player.getInventory().getItem(1).getType());
    }

    @Test
    void onlyAStratagemSnowballThrownByAPlayerDeploys() {
        Block ground = world.getBlockAt(0, 63, 10);
        // A plain snowball thrown at the ground calls in nothing.
        player.getInventory().addItem(new ItemStack(Material.SNOWBALL));
        server.throwSnowball(player, ground);

        Snowball unowned = world.spawn(new Location(world, 0.5, 64, 10.5), Snowball.class);
        unowned.setItem(main.getStratagemManager().createStratagemItem(StratagemType.ORBITAL_PRECISION_STRIKE));
        // A tagged snowball with no shooter is ignored too; the empty message list covers both
        // throws.
        server.getPluginManager().callEvent(new ProjectileHitEvent(unowned, null, ground));
        assertTrue(player.getMessages().isEmpty());

        // A stratagem hitting an entity lands where the entity stands.
        Monster monster = spawn(Monster.class, 30.5, 64, 30.5);
        Snowball thrown = world.spawn(new Location(world, 45.5, 64, 30.5), Snowball.class);
        thrown.setShooter(player);
        thrown.setItem(unowned.getItem());
        // Hitting an entity uses the entity's position, so the crater opens at (30, 63, 30) under
        // the monster. The block used for the earlier throws, 30 blocks away, stays stone.
        server.getPluginManager().callEvent(new ProjectileHitEvent(thrown, monster, null));
        assertTrue(player.getMessages().contains("Stratagem deployed: Orbital Precision Strike"));
        // 70 ticks is the orbital strike's delay to impact.
        server.tick(70);
        assertEquals(Material.AIR, world.getBlockAt(30, 63, 30).getType());
        assertEquals(Material.STONE, ground.getType());
    }

    @Test
    void debrisLandingIsCancelledAndRemovedWhileOtherFallingBlocksLand() {
        deploy(StratagemType.ORBITAL_PRECISION_STRIKE, 0, 63, 10);
        server.tick(70);
        // The impact throws debris as falling blocks. When one tries to land, the event is
        // cancelled and the entity removed, so it leaves no block.
        FallingBlock debris = entities(FallingBlock.class).get(0);
        Block landing = world.getBlockAt(3, 64, 3);
        EntityChangeBlockEvent debrisLands = new EntityChangeBlockEvent(debris, landing);
        server.getPluginManager().callEvent(debrisLands);
        assertTrue(debrisLands.isCancelled());
        assertTrue(debris.isDead());

        // A falling block that the strike did not create lands as usual.
        FallingBlock gravel = world.spawnFallingBlock(new Location(world, 3.5, 70, 3.5), Material.GRAVEL.createBlockData());
        EntityChangeBlockEvent gravelLands = new EntityChangeBlockEvent(gravel, landing);
        server.getPluginManager().callEvent(gravelLands);
        assertFalse(gravelLands.isCancelled());
        assertTrue(gravel.isValid());
    }
}
