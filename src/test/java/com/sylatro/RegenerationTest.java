/*
 * Checks that blocks taken by a blast or stored by hand come back, chest contents included, and
 * that players are moved out of restored blocks. Each wait polls getQueuedBlockCount, ticking once
 * and sleeping 20 ms per round until the queue empties or a wall-clock deadline passes, so the
 * wait is bounded by real time rather than by a tick count. The helpers build chests at y 64
 * facing north, fill chosen slots, and turn contents into amount arrays so restored inventories
 * can be compared slot by slot.
 */
package com.sylatro;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sylatro.enums.StratagemType;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Container;
import org.bukkit.block.data.type.Chest;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class RegenerationTest extends ServerTestBase {

    /**
     * Type and facing are set before placing, so two adjacent halves, LEFT at x -3 and RIGHT at x
     * -2, join into one double chest.
     */
    private Inventory chest(int x, int z, Chest.Type type) {
        Block block = world.getBlockAt(x, 64, z);
        Chest data = (Chest) Material.CHEST.createBlockData();
        data.setType(type);
        data.setFacing(BlockFace.NORTH);
        block.setBlockData(data);
        return ((Container) block.getState()).getInventory();
    }

    /**
     * Slot n gets n + 1 ingots, so slot 0 holds 1 and slot 26 holds 27, and each slot's amount
     * identifies it.
     */
    private static ItemStack[] fill(Inventory inventory, int... slots) {
        for (int slot : slots) {
            inventory.setItem(slot, new ItemStack(Material.IRON_INGOT, slot + 1));
        }
        return inventory.getContents();
    }

    /**
     * An empty slot counts as 0, so arrays of equal length compare position by position.
     */
    private static int[] amounts(ItemStack[] contents) {
        return java.util.Arrays.stream(contents).mapToInt(item -> item == null ? 0 : item.getAmount()).toArray();
    }

    @Test
    void blastedGroundChestsAndTheirItemsComeBackBottomLayerFirst() throws InterruptedException {
        ItemStack[] single = fill(chest(3, 12, Chest.Type.SINGLE), 0, 26);
        chest(-3, 9, Chest.Type.LEFT);
        ItemStack[] pair = fill(chest(-2, 9, Chest.Type.RIGHT), 0, 30, 53);
        // Filling the right half reaches slot 53, which shows its inventory is the 54-slot pair.
        assertEquals(54, pair.length, "the halves pair up");
        // Digger starts at y 60, inside the coming crater.
        Player inCrater = join("Digger", 0.5, 60, 10.5);

        deploy(StratagemType.ORBITAL_PRECISION_STRIKE, 0, 63, 10);
        server.tick(70);
        Block bottom = world.getBlockAt(0, 59, 10);
        Block top = world.getBlockAt(0, 63, 10);
        // The crater reaches y 59, four blocks below the target, and the double chest at y 64 is
        // blown away. More than 300 blocks now differ from the flat ground.
        assertEquals(Material.AIR, bottom.getType());
        assertEquals(Material.AIR, world.getBlockAt(-2, 64, 9).getType());
        assertTrue(world.countChangedBlocks() > 300);

        long deadline = System.currentTimeMillis() + 12_000;
        while (main.getBlockRegenerationManager().getQueuedBlockCount() > 0 && System.currentTimeMillis() < deadline) {
            server.tick(1);
            // At every tick the top block may not be back before the bottom one, so layers refill
            // from the bottom up.
            assertTrue(top.getType() == Material.AIR || bottom.getType() == Material.STONE, "bottom layer first");
            Thread.sleep(20);
        }
        // An empty queue means the finished session was dropped. 12 more ticks pass before the
        // contents are compared.
        assertEquals(0, main.getBlockRegenerationManager().getQueuedBlockCount(), "the finished session is dropped");
        server.tick(12);

        // Only the three chest blocks differ from the flat ground, and both inventories match what
        // was stored, slot for slot.
        assertEquals(3, world.countChangedBlocks(), "only the three chests differ from the flat ground");
        assertArrayEquals(amounts(single), amounts(((Container) world.getBlockAt(3, 64, 12).getState()).getInventory().getContents()));
        assertArrayEquals(amounts(pair), amounts(((Container) world.getBlockAt(-3, 64, 9).getState()).getInventory().getContents()));

        // Digger ends at y 64 or above, with air at its feet and a solid block below.
        assertTrue(inCrater.getMessages().contains("Teleported to safety due to block regeneration!"));
        Location safe = inCrater.getLocation();
        assertTrue(safe.getY() >= 64);
        assertEquals(Material.AIR, safe.getBlock().getType());
        assertTrue(safe.clone().add(0, -1, 0).getBlock().getType().isSolid());
    }

    @Test
    void aRestoredBlockMovesOnlyThePlayerInsideItAndAChestKeepsWhatIsTakenAfterwards() throws InterruptedException {
        Block stone = world.getBlockAt(0, 64, 10);
        stone.setType(Material.STONE);
        Inventory chest = chest(3, 12, Chest.Type.SINGLE);
        fill(chest, 0, 26);
        Block chestBlock = world.getBlockAt(3, 64, 12);
        // Storing comes before clearing, so what is recorded is stone and a filled chest.
        main.getBlockRegenerationManager().storeBlocksForRegeneration(List.of(stone, chestBlock));
        stone.setType(Material.AIR);
        chestBlock.setType(Material.AIR);
        // FarHalf at (0.9, 10.9) is inside block (0, 64, 10). NextDoor at (-0.3, 9.7) is in the
        // neighbouring block (-1, 64, 9).
        Player farHalf = join("FarHalf", 0.9, 64, 10.9);
        Player nextDoor = join("NextDoor", -0.3, 64, 9.7);

        long deadline = System.currentTimeMillis() + 12_000;
        while (main.getBlockRegenerationManager().getQueuedBlockCount() > 0 && System.currentTimeMillis() < deadline) {
            server.tick(1);
            Thread.sleep(20);
        }
        Inventory restored = ((Container) chestBlock.getState()).getInventory();
        // Slot 0 is emptied right after the chest is back, then 12 ticks pass. This shows the
        // contents are not applied again over later changes.
        restored.setItem(0, null);
        server.tick(12);

        assertNull(restored.getItem(0), "what a player takes from a restored chest stays taken");
        assertEquals(27, restored.getItem(26).getAmount());
        assertTrue(farHalf.getMessages().contains("Teleported to safety due to block regeneration!"));
        assertTrue(nextDoor.getMessages().isEmpty());
        // NextDoor stays where it was and is told nothing.
        assertEquals(-0.3, nextDoor.getLocation().getX());
    }

    @Test
    void aDoubleChestsLeftHalfBackAloneGetsAllItemsOnceItsRightHalfIsBack() throws InterruptedException {
        chest(-3, 9, Chest.Type.LEFT);
        ItemStack[] pair = fill(chest(-2, 9, Chest.Type.RIGHT), 1, 40);
        Block left = world.getBlockAt(-3, 64, 9);
        Block right = world.getBlockAt(-2, 64, 9);

        // The halves are stored a second apart, so the left half comes back alone first. The 13 s
        // deadline, one second longer than the others, allows for that gap.
        main.getBlockRegenerationManager().storeBlockForRegeneration(left);
        Thread.sleep(1000);
        main.getBlockRegenerationManager().storeBlockForRegeneration(right);
        left.setType(Material.AIR);
        right.setType(Material.AIR);

        long deadline = System.currentTimeMillis() + 13_000;
        while (main.getBlockRegenerationManager().getQueuedBlockCount() > 0 && System.currentTimeMillis() < deadline) {
            server.tick(1);
            Thread.sleep(20);
        }
        server.tick(12);
        // The left half then holds the whole pair's items: slots 1 and 40, with 2 and 41 ingots.
        assertArrayEquals(amounts(pair), amounts(((Container) left.getState()).getInventory().getContents()));
    }
}
