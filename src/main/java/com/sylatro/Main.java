/*
 * Starts and stops the stratagem plugin. On enable it builds the stratagem and block regeneration
 * managers and loads the stratagems. It then creates and registers the event listener and binds
 * the stratagems command to an executor that shares the same stratagem manager. On disable it
 * shuts both managers down.
 */
package com.sylatro;

import com.sylatro.commands.StratagemCommand;
import com.sylatro.listeners.StratagemListener;
import com.sylatro.managers.BlockRegenerationManager;
import com.sylatro.managers.StratagemManager;

import org.bukkit.plugin.java.JavaPlugin;

public class Main extends JavaPlugin {

    private StratagemManager stratagemManager;
    private BlockRegenerationManager blockRegenerationManager;
    private StratagemListener stratagemListener;

    @Override
    public void onEnable() {
        getLogger().info("Stratagems plugin enabled! For Super Earth!");

        // Initialize managers
        stratagemManager = new StratagemManager(this);
        // Built here but handed to nothing in this method; shutdown in onDisable is its only use
        // in this class.
        blockRegenerationManager = new BlockRegenerationManager(this);

        // Load stratagems
        stratagemManager.loadStratagems();

        // Register event listener
        stratagemListener = new StratagemListener(this, stratagemManager);
        getServer().getPluginManager().registerEvents(stratagemListener, this);

        // Register command
        getCommand("stratagems").setExecutor(new StratagemCommand(stratagemManager));

        getLogger().info("Democracy has been delivered to this server!");
    }

    @Override
    public void onDisable() {
        getLogger().info("Stratagems plugin disabled! Managed Democracy will return...");

        // Clean up managers
        if (blockRegenerationManager != null) {
            // The null checks cover a disable that follows an enable which never reached these
            // assignments.
            blockRegenerationManager.shutdown();
        }

        if (stratagemManager != null) {
            stratagemManager.shutdown();
        }
    }

    /**
     * Get the stratagem manager instance.
     */
    public StratagemManager getStratagemManager() {
        return stratagemManager;
    }

    /**
     * Get the block regeneration manager instance.
     */
    public BlockRegenerationManager getBlockRegenerationManager() {
        return blockRegenerationManager;
    }
}
