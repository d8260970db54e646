/*
 * Checks rules the plug-in relies on: how StratagemType.fromString parses names, what makes an
 * item a stratagem in StratagemManager, which blocks StratagemUtils.getAffectedBlocks returns, and
 * how StratagemUtils.damageEntitiesInRadius scales damage and spares a player.
 */
package com.sylatro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sylatro.enums.StratagemType;
import com.sylatro.managers.StratagemManager;
import com.sylatro.utils.StratagemUtils;

import java.util.Set;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.type.Chest;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;

class RulesTest extends ServerTestBase {

    @Test
    void fromStringMatchesConstantOrDisplayNameInAnyCase() {
        // Case is ignored, and a display-style name matches as well as the constant name, as 120mm
        // he BARRAGE shows.
        assertEquals(StratagemType.GATLING_SENTRY, StratagemType.fromString("gatling_SENTRY"));
        assertEquals(StratagemType.ARTILLERY_120MM_HE_BARRAGE, StratagemType.fromString("120mm he BARRAGE"));
        // Part of a display name is not enough, and null gives null rather than an exception.
        assertNull(StratagemType.fromString("Orbital"));
        assertNull(StratagemType.fromString(null));
    }

    @Test
    void onlyAnItemTaggedWithAKnownTypeIsAStratagem() {
        StratagemManager manager = main.getStratagemManager();
        // Neither a plain snowball nor one whose display name matches a stratagem counts; the type
        // comes only from the stratagem_type tag.
        assertNull(manager.getStratagemType(new ItemStack(Material.SNOWBALL)));

        ItemStack named = new ItemStack(Material.SNOWBALL);
        ItemMeta meta = named.getItemMeta();
        meta.displayName(Component.text("Orbital Precision Strike"));
        named.setItemMeta(meta);
        assertNull(manager.getStratagemType(named));

        // A tag naming no StratagemType constant also gives null.
        meta.getPersistentDataContainer().set(new NamespacedKey(main, "stratagem_type"), PersistentDataType.STRING, "ORBITAL_LASER");
        named.setItemMeta(meta);
        assertNull(manager.getStratagemType(named));
    }

    @Test
    void affectedBlocksLeaveOutAirVoidAndBedrockButKeepWholeDoubleChests() {
        // With the block above the bedrock cleared, a sphere of radius 1.5 at the world floor must
        // return only stone: no air, nothing below y 0 and no bedrock.
        world.getBlockAt(0, 1, 0).setType(Material.AIR);
        Set<Block> floor = StratagemUtils.getAffectedBlocks(new Location(world, 0.5, 0, 0.5), 1.5);
        assertFalse(floor.isEmpty());
        assertTrue(floor.stream().allMatch(block -> block.getType() == Material.STONE), floor.toString());

        for (int x = 1; x <= 2; x++) {
            Chest half = (Chest) Material.CHEST.createBlockData();
            half.setType(x == 1 ? Chest.Type.LEFT : Chest.Type.RIGHT);
            half.setFacing(BlockFace.NORTH);
            world.getBlockAt(x, 100, 0).setBlockData(half);
        }
        // At y 100 the left half at x 1 and the right half at x 2 are returned together, and
        // nothing else, since the surrounding air is left out.
        Set<Block> chests = StratagemUtils.getAffectedBlocks(new Location(world, 0.5, 100, 0.5), 1.5);
        assertEquals(Set.of(world.getBlockAt(1, 100, 0), world.getBlockAt(2, 100, 0)), chests);
    }

    @Test
    void radiusDamageFallsOffTowardsTheEdgeAndSparesTheExcludedPlayer() {
        Monster centre = spawn(Monster.class, 100.5, 64, 100.5);
        Monster edge = spawn(Monster.class, 104.4, 64, 100.5);
        Player excluded = join("Caller", 100.5, 64, 101);

        // Radius 4 and 10 damage. The monster at the centre loses all 10. One 3.9 blocks out loses
        // something but less, and is knocked up by at least 0.3. The excluded player half a block
        // away takes nothing.
        StratagemUtils.damageEntitiesInRadius(new Location(world, 100.5, 64, 100.5), 4, 10, excluded);

        assertEquals(10, centre.getHealth(), 1e-9);
        assertTrue(edge.getHealth() > 10 && edge.getHealth() < 20, "edge health " + edge.getHealth());
        assertEquals(20, excluded.getHealth());
        assertTrue(edge.getVelocity().getY() >= 0.3);
    }
}
