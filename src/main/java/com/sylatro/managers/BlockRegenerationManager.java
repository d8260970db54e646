package com.sylatro.managers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Chest;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

/**
 * Block regeneration system that restores blocks layer by layer from bottom to top.
 * Each session starts after a delay and is restored over a fixed duration, with blocks placed
 * in random order within each layer.
 * Players in a regenerating block are teleported to a safe spot above the regenerating area.
 * Container inventories (such as chests) are stored and restored as well.
 */
public class BlockRegenerationManager {

    private final JavaPlugin plugin;
    /**
     * Nothing adds to this map here; shutdown only clears it.
     */
    private final Map<Location, BlockRegenData> regenerationQueue;
    /**
     * This plain ArrayList is read and changed by the timer task and by the public methods, so all
     * of them are expected to run on the main server thread.
     */
    private final List<RegenerationSession> activeSessions;
    
    private BukkitTask regenerationTask;
    
    private static final long REGEN_START_DELAY = 5000L; // 5000ms = 5 seconds
    private static final long REGEN_DURATION = 5000L; // 5000ms = 5 seconds for regeneration
    /**
     * The period is in server ticks, and the two delays above are wall-clock milliseconds compared
     * against System.currentTimeMillis.
     */
    private static final long TASK_INTERVAL = 2L; // Task runs every 2 ticks for smooth animation

    /**
     * This is a snapshot of one block taken at store time. A null inventoryContents means there
     * are no items to put back, for example on the right half of a double chest.
     */
    private static class BlockRegenData {
        final Location location;
        final Material originalMaterial;
        final BlockData originalBlockData;
        final ItemStack[] inventoryContents;
        
        BlockRegenData(Location location, Material originalMaterial, 
                      BlockData originalBlockData, ItemStack[] inventoryContents) {
            this.location = location;
            this.originalMaterial = originalMaterial;
            this.originalBlockData = originalBlockData;
            this.inventoryContents = inventoryContents;
        }
    }

    /**
     * One session holds all blocks from a single store call. Its cursor (layer index, index within
     * layer) only moves forward, and the session is dropped once complete.
     */
    private static class RegenerationSession {
        final long startTime;
        final Map<Integer, List<BlockRegenData>> blocksByLayer; // Y level -> blocks in that layer
        final List<Integer> layerOrder; // Sorted bottom to top
        int currentLayerIndex = 0;
        int currentBlockInLayer = 0;
        int totalBlocksPlaced = 0;
        
        RegenerationSession(long startTime, Map<Integer, List<BlockRegenData>> blocksByLayer) {
            this.startTime = startTime;
            this.blocksByLayer = blocksByLayer;
            // Y levels are sorted ascending so that lower layers are fully restored before any
            // block above them, which keeps restored blocks resting on restored ground.
            this.layerOrder = blocksByLayer.keySet().stream()
                .sorted() // Sort Y levels from bottom to top
                .collect(Collectors.toList());
                
            // Shuffle blocks within each layer for random placement
            blocksByLayer.values().forEach(Collections::shuffle);
        }
        
        boolean isComplete() {
            return currentLayerIndex >= layerOrder.size();
        }
        
        BlockRegenData getNextBlock() {
            if (isComplete()) return null;
            
            int currentY = layerOrder.get(currentLayerIndex);
            List<BlockRegenData> currentLayerBlocks = blocksByLayer.get(currentY);
            
            // Once a layer is used up, the cursor moves to the next Y level. A layer list can't be
            // empty because every key is created by adding a block, so the recursion only
            // advances.
            if (currentBlockInLayer >= currentLayerBlocks.size()) {
                // Move to next layer
                currentLayerIndex++;
                currentBlockInLayer = 0;
                // The recursion depth is bounded by the number of layers, and it ends with null
                // once every layer is consumed.
                return getNextBlock(); // Recursive call for next layer
            }
            
            BlockRegenData block = currentLayerBlocks.get(currentBlockInLayer);
            currentBlockInLayer++;
            // This counts blocks handed out rather than blocks actually placed, and
            // processRegeneration compares its target against this counter.
            totalBlocksPlaced++;
            return block;
        }
        
        int getTotalBlocks() {
            return blocksByLayer.values().stream().mapToInt(List::size).sum();
        }
        
        int getTotalBlocksPlaced() {
            return totalBlocksPlaced;
        }
    }

    public BlockRegenerationManager(JavaPlugin plugin) {
        this.plugin = plugin;
        this.regenerationQueue = new ConcurrentHashMap<>();
        this.activeSessions = new ArrayList<>();
        startRegenerationTask();
    }

    /**
     * Stores multiple blocks for regeneration as a single session with layer-by-layer restoration
     */
    public void storeBlocksForRegeneration(Collection<Block> blocks) {
        long currentTime = System.currentTimeMillis();
        // All blocks in one call share this start time, so they regenerate together as one
        // session.
        long regenStartTime = currentTime + REGEN_START_DELAY; // Start after 5 second delay
        
        Map<Integer, List<BlockRegenData>> blocksByLayer = new HashMap<>();
        
        for (Block block : blocks) {
            // Air blocks are skipped, so an all-air collection creates no session and logs
            // nothing.
            if (block.getType() == Material.AIR) continue;
            
            Location loc = block.getLocation().clone();
            BlockData blockDataObj = block.getBlockData().clone();
            
            // Handle inventory contents for containers
            ItemStack[] inventoryContents = null;
            if (block.getState() instanceof InventoryHolder inventoryHolder) {
                Inventory inventory = inventoryHolder.getInventory();
                if (inventory != null && inventory.getSize() > 0) {
                    // Handle large chests properly
                    if (block.getType() == Material.CHEST || block.getType() == Material.TRAPPED_CHEST) {
                        Chest chestData = (Chest) block.getBlockData();
                        // A double chest reports the combined inventory from both halves. Keeping
                        // it only from the LEFT half stops the items from being stored twice.
                        if (chestData.getType() != Chest.Type.SINGLE) {
                            // For double chests, only store from the left side to avoid duplication
                            if (chestData.getType() == Chest.Type.LEFT) {
                                inventoryContents = inventory.getContents().clone();
                            } else {
                                // Right side chest should be empty to avoid duplication
                                inventoryContents = null;
                            }
                        } else {
                            inventoryContents = inventory.getContents().clone();
                        }
                    } else {
                        inventoryContents = inventory.getContents().clone();
                    }
                    
                    // Clear the inventory immediately when storing for regeneration
                    if (inventoryContents != null) {
                        // The items are removed from the world now, so only the stored copy
                        // remains until the block is restored.
                        inventory.clear();
                    }
                }
            }
            
            BlockRegenData regenData = new BlockRegenData(loc, block.getType(), blockDataObj, inventoryContents);
            
            // Group by Y level (layer)
            int layer = loc.getBlockY();
            blocksByLayer.computeIfAbsent(layer, k -> new ArrayList<>()).add(regenData);
        }
        
        if (!blocksByLayer.isEmpty()) {
            RegenerationSession session = new RegenerationSession(regenStartTime, blocksByLayer);
            activeSessions.add(session);
            // This count includes any air blocks that were skipped, so it can be larger than the
            // number actually queued.
            plugin.getLogger().info("Stored " + blocks.size() + " blocks in " + blocksByLayer.size() + " layers for regeneration");
        }
    }

    /**
     * Stores a single block for regeneration
     */
    public void storeBlockForRegeneration(Block block) {
        storeBlocksForRegeneration(Collections.singletonList(block));
    }

    private void startRegenerationTask() {
        regenerationTask = new BukkitRunnable() {
            @Override
            public void run() {
                processRegeneration();
            }
        }.runTaskTimer(plugin, 0L, TASK_INTERVAL);
    }

    private void processRegeneration() {
        long currentTime = System.currentTimeMillis();
        
        Iterator<RegenerationSession> sessionIterator = activeSessions.iterator();
        while (sessionIterator.hasNext()) {
            RegenerationSession session = sessionIterator.next();
            
            // Check if it's time to start regeneration
            if (currentTime < session.startTime) {
                continue;
            }
            
            // Every block handed out also means complete: the layer cursor only moves past the last
            // layer on a further getNextBlock call, which never comes.
            if (session.isComplete() || session.getTotalBlocksPlaced() >= session.getTotalBlocks()) {
                // Sessions are removed only on a tick after they complete, never on the tick that
                // placed their last block.
                sessionIterator.remove();
                continue;
            }
            
            // Calculate how many blocks should be placed in total by now
            long elapsedSinceStart = currentTime - session.startTime;
            // Progress is capped at 1.0 so a late tick, for example after a server stall, never
            // asks for more blocks than the session holds.
            double progress = Math.min(1.0, elapsedSinceStart / (double) REGEN_DURATION);
            int totalBlocks = session.getTotalBlocks();
            // Truncation makes the target lag slightly behind real time, so the last block lands
            // only once progress reaches 1.0. With 10 blocks at 2600 ms elapsed, progress is 0.52
            // and the target is 5.
            int targetBlocksPlaced = (int) (totalBlocks * progress);
            
            // Place blocks until we reach the target
            int currentBlocksPlaced = session.getTotalBlocksPlaced();
            // This can be zero on ticks that fall between placements; the loop below then places
            // nothing and the session waits for the next tick.
            int blocksToPlace = targetBlocksPlaced - currentBlocksPlaced;
            
            // The isComplete check stops the loop even if the target count is off, so getNextBlock
            // is never asked past the last layer.
            for (int i = 0; i < blocksToPlace && !session.isComplete(); i++) {
                BlockRegenData blockData = session.getNextBlock();
                if (blockData != null) {
                    restoreBlock(blockData);
                    
                    // Teleport any players inside this block to a safe spot above
                    teleportPlayersIfNeeded(blockData.location);
                }
            }
        }
    }

    /**
     * Teleports players in the regenerating block space to a safe spot above the regenerating area.
     */
    private void teleportPlayersIfNeeded(Location blockLocation) {
        World world = blockLocation.getWorld();
        if (world == null) return;
        
        // The search box is centred on the block's column, over this block rather than its corner.
        Location checkLocation = blockLocation.clone().add(0.5, 0, 0.5);
        
        // Check entities in the block space
        for (Entity entity : world.getNearbyEntities(checkLocation, 0.5, 1.0, 0.5)) {
            if (entity instanceof Player player) {
                int playerCurrentY = player.getLocation().getBlockY();
                
                // Find a solid ground position above the regenerating area
                Location safeLocation = findSafeLocationAbove(blockLocation, playerCurrentY);
                
                if (safeLocation != null) {
                    // Teleport the player to the safe location
                    player.teleport(safeLocation);
                    player.sendMessage(Component.text("Teleported to safety due to block regeneration!")
                            .color(NamedTextColor.YELLOW));
                    
                    // Play teleportation sound
                    player.playSound(player.getLocation(), Sound.ENTITY_ENDERMAN_TELEPORT, 1.0f, 1.0f);
                }
            }
        }
    }

    /**
     * Finds a safe location above the regenerating block, no lower than the player's current Y level.
     */
    private Location findSafeLocationAbove(Location blockLocation, int originalY) {
        World world = blockLocation.getWorld();
        if (world == null) return null;
        
        // First, try to find a safe spot directly above the block
        Location directAbove = findSafeLocationDirectlyAbove(blockLocation, originalY);
        if (directAbove != null) {
            return directAbove;
        }
        
        // Otherwise, search rings of increasing horizontal radius for a safe surface spot
        for (int radius = 5; radius <= 25; radius += 5) { // Limit horizontal radius
            for (int x = -radius; x <= radius; x++) {
                for (int z = -radius; z <= radius; z++) {
                    // Only the outer ring of each square is tested, so a radius of 5 checks the 40
                    // columns at its edge and no inner ones.
                    if (Math.abs(x) == radius || Math.abs(z) == radius) {
                        Location surfaceLocation = findSurfaceLocation(blockLocation, x, z, originalY);
                        if (surfaceLocation != null) {
                            return surfaceLocation;
                        }
                    }
                }
            }
        }
        
        // If still no safe location found, look for open air further up above the block
        for (int y = Math.max(blockLocation.getBlockY() + 10, originalY); y < Math.min(world.getMaxHeight(), blockLocation.getBlockY() + 50); y++) {
            Location checkLocation = new Location(world, blockLocation.getBlockX() + 0.5, y, blockLocation.getBlockZ() + 0.5);
            Block feetBlock = checkLocation.getBlock();
            Block headBlock = checkLocation.clone().add(0, 1, 0).getBlock();
            
            // Safe if both feet and head blocks are air
            if (feetBlock.getType() == Material.AIR && headBlock.getType() == Material.AIR) {
                return checkLocation;
            }
        }
        
        // Final fallback - find the highest safe point in the surrounding area
        return findHighestSafePoint(blockLocation, originalY);
    }
    
    /**
     * Tries to find a safe location directly above the regenerating block, starting at the player's Y level or higher.
     */
    private Location findSafeLocationDirectlyAbove(Location blockLocation, int originalY) {
        World world = blockLocation.getWorld();
        if (world == null) return null;
        
        // Try to stay at original Y level or slightly above
        int startY = Math.max(blockLocation.getBlockY() + 2, originalY);
        int maxY = Math.min(world.getMaxHeight(), blockLocation.getBlockY() + 20); // Don't go too far up
        
        for (int y = startY; y < maxY; y++) {
            Location checkLocation = new Location(world, blockLocation.getBlockX() + 0.5, y, blockLocation.getBlockZ() + 0.5);
            Block feetBlock = checkLocation.getBlock();
            Block headBlock = checkLocation.clone().add(0, 1, 0).getBlock();
            Block groundBlock = checkLocation.clone().add(0, -1, 0).getBlock();
            
            // Player needs: air at feet, air at head, solid ground below
            if (feetBlock.getType() == Material.AIR && headBlock.getType() == Material.AIR && 
                groundBlock.getType().isSolid()) {
                return checkLocation;
            }
        }
        
        return null;
    }
    
    /**
     * Finds a safe surface location at the given horizontal offset.
     */
    private Location findSurfaceLocation(Location blockLocation, int xOffset, int zOffset, int originalY) {
        World world = blockLocation.getWorld();
        if (world == null) return null;
        
        int x = blockLocation.getBlockX() + xOffset;
        int z = blockLocation.getBlockZ() + zOffset;
        
        // Search downward to the original Y for a safe spot
        for (int y = Math.min(world.getMaxHeight() - 2, blockLocation.getBlockY() + 10); y >= originalY; y--) {
            Location checkLocation = new Location(world, x + 0.5, y, z + 0.5);
            Block feetBlock = checkLocation.getBlock();
            Block headBlock = checkLocation.clone().add(0, 1, 0).getBlock();
            Block groundBlock = checkLocation.clone().add(0, -1, 0).getBlock();
            
            // Safe if both spaces are air and there's solid ground below
            if (feetBlock.getType() == Material.AIR && headBlock.getType() == Material.AIR && 
                groundBlock.getType().isSolid() && !isLiquid(groundBlock.getType())) {
                return checkLocation;
            }
        }
        
        return null;
    }
    
    /**
     * Finds the highest safe point within reasonable range.
     */
    private Location findHighestSafePoint(Location blockLocation, int originalY) {
        World world = blockLocation.getWorld();
        if (world == null) return null;
        
        // Scan the local area for the highest safe point
        int searchRadius = 10;
        // Starting just below originalY means any standable solid at or above the player's level
        // wins the comparison.
        int highestY = originalY - 1;
        Location bestLocation = null;
        
        for (int x = blockLocation.getBlockX() - searchRadius; x <= blockLocation.getBlockX() + searchRadius; x++) {
            for (int z = blockLocation.getBlockZ() - searchRadius; z <= blockLocation.getBlockZ() + searchRadius; z++) {
                // Find the highest solid block at this x,z
                for (int y = world.getMaxHeight() - 1; y >= originalY; y--) {
                    Block block = world.getBlockAt(x, y, z);
                    if (block.getType().isSolid() && !isLiquid(block.getType())) {
                        // Check if we can stand here
                        Block above1 = world.getBlockAt(x, y + 1, z);
                        Block above2 = world.getBlockAt(x, y + 2, z);
                        
                        if (above1.getType() == Material.AIR && above2.getType() == Material.AIR && y > highestY) {
                            highestY = y;
                            bestLocation = new Location(world, x + 0.5, y + 1, z + 0.5);
                        }
                        // Only the topmost solid block in each column is considered, even if it
                        // has no headroom.
                        break; // Found solid block, check next x,z
                    }
                }
            }
        }
        
        return bestLocation;
    }
    
    /**
     * Checks if a material is liquid (to avoid teleporting players into water/lava)
     */
    private boolean isLiquid(Material material) {
        // The name checks also catch any material whose name contains WATER or LAVA.
        return material == Material.WATER || material == Material.LAVA || 
               material.name().contains("WATER") || material.name().contains("LAVA");
    }

    private void restoreBlock(BlockRegenData regenData) {
        Block block = regenData.location.getBlock();
        
        // Restore block type and data
        block.setType(regenData.originalMaterial);
        // The block data also sets the material, and restoring it keeps orientation and state such
        // as a chest's LEFT or RIGHT type.
        block.setBlockData(regenData.originalBlockData);
        
        // Restore inventory contents if applicable
        if (regenData.inventoryContents != null) {
            // Use a delayed task to ensure the block state is properly set. A double chest's LEFT
            // half that is back before its RIGHT half holds only its own slots, so the task checks
            // again every 10 ticks and restores once the pair is whole or the block has changed.
            new BukkitRunnable() {
                @Override
                public void run() {
                    if (block.getBlockData() instanceof Chest chest && chest.getType() == Chest.Type.LEFT
                            && block.getState() instanceof InventoryHolder holder
                            && holder.getInventory().getSize() < regenData.inventoryContents.length) {
                        return;
                    }
                    cancel();
                    if (block.getState() instanceof InventoryHolder inventoryHolder) {
                        Inventory inventory = inventoryHolder.getInventory();
                        if (inventory != null) {
                            // Handle large chests - only restore to the correct side
                            if (block.getType() == Material.CHEST || block.getType() == Material.TRAPPED_CHEST) {
                                Chest chestData = (Chest) block.getBlockData();
                                // A RIGHT half gets nothing because its items were stored with the
                                // LEFT half.
                                if (chestData.getType() == Chest.Type.LEFT) {
                                    // Restore to left side of double chest
                                    restoreInventoryContents(inventory, regenData.inventoryContents);
                                } else if (chestData.getType() == Chest.Type.SINGLE) {
                                    // Single chest holds at most 27 slots
                                    ItemStack[] singleChestContents = new ItemStack[27];
                                    System.arraycopy(regenData.inventoryContents, 0, singleChestContents, 0,
                                            Math.min(regenData.inventoryContents.length, 27));
                                    restoreInventoryContents(inventory, singleChestContents);
                                }
                            } else {
                                // Restore to all other inventory holders
                                restoreInventoryContents(inventory, regenData.inventoryContents);
                            }
                            
                            // Force a block state update
                            if (block.getState() instanceof Container container) {
                                container.update();
                            }
                            
                            // Verify the inventory was restored properly, in this same tick
                            verifyInventoryRestoration(block, regenData.inventoryContents);
                        }
                    }
                }
            }.runTaskTimer(plugin, 1L, 10L);
        }
        
        // Add regeneration effect
        Location particleLocation = regenData.location.clone().add(0.5, 0.5, 0.5);
        // This assumes the location's world is not null; a null world would throw here after the
        // block was already set.
        regenData.location.getWorld().spawnParticle(Particle.CLOUD, particleLocation, 3, 0.2, 0.2, 0.2, 0);
        regenData.location.getWorld().playSound(regenData.location, Sound.BLOCK_STONE_PLACE, 0.5f, 1.0f);
    }

    /**
     * Safely restores inventory contents with proper error handling
     */
    private void restoreInventoryContents(Inventory inventory, ItemStack[] contents) {
        try {
            // Clear the inventory first to ensure clean restoration
            inventory.clear();
            
            // Restore items to their original slots
            int maxSlots = Math.min(inventory.getSize(), contents.length);
            for (int i = 0; i < maxSlots; i++) {
                if (contents[i] != null) {
                    inventory.setItem(i, contents[i].clone()); // Clone to prevent reference issues
                }
            }
            
            // Force update the inventory
            if (inventory.getHolder() instanceof BlockState blockState) {
                blockState.update(true, false);
            }
            
        } catch (Exception e) {
            // Fallback: try to restore items one by one
            plugin.getLogger().warning("Failed to restore inventory contents: " + e.getMessage());
            try {
                for (int i = 0; i < Math.min(inventory.getSize(), contents.length); i++) {
                    // The fallback only fills slots that are still empty and does not clone the
                    // items.
                    if (contents[i] != null && inventory.getItem(i) == null) {
                        inventory.setItem(i, contents[i]);
                    }
                }
            } catch (Exception fallbackException) {
                plugin.getLogger().severe("Critical failure in inventory restoration: " + fallbackException.getMessage());
            }
        }
    }

    /**
     * Removes pending regeneration sessions that contain any block within the given area
     */
    public void clearRegenerationArea(Location center, double radius) {
        activeSessions.removeIf(session -> 
            session.blocksByLayer.values().stream()
                .anyMatch(blocks -> blocks.stream()
                    .anyMatch(blockData -> {
                        Location loc = blockData.location;
                        // The world check comes first because Location.distance throws for
                        // locations in different worlds.
                        return loc.getWorld().equals(center.getWorld()) && 
                               loc.distance(center) <= radius;
                    })
                )
        );
    }

    /**
     * Verifies that inventory was properly restored, and retries if necessary. It runs at once,
     * before any player can take from or add to the chest, so a player's change is never taken
     * for a failed restore.
     */
    private void verifyInventoryRestoration(Block block, ItemStack[] expectedContents) {
        if (block.getState() instanceof InventoryHolder inventoryHolder) {
            Inventory inventory = inventoryHolder.getInventory();
            
            // Count expected items
            int expectedItemCount = 0;
            for (ItemStack item : expectedContents) {
                if (item != null) expectedItemCount++;
            }
            
            // Count actual items in inventory
            int actualItemCount = 0;
            for (ItemStack item : inventory.getContents()) {
                if (item != null) actualItemCount++;
            }
            
            // If item count mismatch, retry restoration
            if (actualItemCount < expectedItemCount) {
                plugin.getLogger().warning("Inventory verification failed for " + block.getType() + 
                                         " at " + block.getLocation() + 
                                         ". Expected " + expectedItemCount + " items, found " + actualItemCount + 
                                         ". Retrying restoration...");
                
                restoreInventoryContents(inventory, expectedContents);
                
                // Force another state update
                if (block.getState() instanceof Container container) {
                    container.update(true, false);
                }
            } else {
                plugin.getLogger().info("Successfully verified inventory restoration for " + 
                                       block.getType() + " at " + block.getLocation());
            }
        }
    }

    /**
     * Gets the total number of blocks currently queued for regeneration
     */
    public int getQueuedBlockCount() {
        // This counts every block in every session, including blocks that were already placed.
        return activeSessions.stream()
            .mapToInt(RegenerationSession::getTotalBlocks)
            .sum();
    }

    /**
     * Checks if a specific location is queued for regeneration
     */
    public boolean isQueuedForRegeneration(Location location) {
        return activeSessions.stream()
            .anyMatch(session -> 
                session.blocksByLayer.values().stream()
                    .anyMatch(blocks -> blocks.stream()
                        .anyMatch(blockData -> blockData.location.equals(location))
                    )
            );
    }

    /**
     * Shuts down the regeneration system and discards all pending sessions
     */
    public void shutdown() {
        if (regenerationTask != null) {
            regenerationTask.cancel();
        }
        
        regenerationQueue.clear();
        // Stored inventories in unfinished sessions are discarded here, while the blocks and
        // chests in the world stay cleared.
        activeSessions.clear();
    }
}
