package com.sylatro.managers;

import com.sylatro.enums.StratagemType;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Deprecated no-op manager. It performs no eagle stratagem limiting or tracking.
 * DO NOT USE.
 */
@Deprecated(forRemoval = true)
public final class EagleManager {

    /**
     * The plugin argument is ignored, and no state is kept.
     */
    public EagleManager(JavaPlugin plugin) {
        // Empty constructor - no initialization
    }

    /**
     * @deprecated Always returns true - no limits exist
     */
    public boolean canUseEagle(Player player, StratagemType stratagemType) {
        // Every eagle use is allowed for every player and type.
        return true;
    }

    /**
     * @deprecated Does nothing - no tracking exists
     */
    public void consumeEagleUse(Player player, StratagemType stratagemType) {
        // No functionality
    }

    /**
     * @deprecated Does nothing - no tracking exists
     */
    public void cleanupPlayer(Player player) {
        // No functionality
    }

    /**
     * @deprecated Does nothing - no tasks exist
     */
    public void shutdown() {
        // No functionality
    }
}
