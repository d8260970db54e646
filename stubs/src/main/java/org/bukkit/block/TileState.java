// Stand-in for the Paper server and its API: the state of a block that has a block entity, such as a chest or a sign.
package org.bukkit.block;

/**
 * This is empty here, while Bukkit's TileState also offers getPersistentDataContainer.
 */
public interface TileState {
}
