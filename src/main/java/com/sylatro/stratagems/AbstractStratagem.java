package com.sylatro.stratagems;

import com.sylatro.enums.StratagemType;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Base for every stratagem. Display name, description and delay all come from the StratagemType
 * given at construction, so subclasses only supply the behaviour.
 */
public abstract class AbstractStratagem {
    
    protected final JavaPlugin plugin;
    protected final StratagemType type;
    
    public AbstractStratagem(JavaPlugin plugin, StratagemType type) {
        this.plugin = plugin;
        this.type = type;
    }
    
    /**
     * Executes the stratagem at the given location
     * @param location The location to execute the stratagem
     * @param player The player who initiated the stratagem
     */
    public abstract void execute(Location location, Player player);
    
    /**
     * Called during the initial activation phase
     * @param location The target location
     * @param player The player who initiated the stratagem
     */
    protected abstract void onActivation(Location location, Player player);
    
    /**
     * Called when the stratagem impact occurs
     * @param location The impact location
     * @param player The player who initiated the stratagem
     */
    protected abstract void onImpact(Location location, Player player);
    
    /**
     * Gets the stratagem type
     * @return The stratagem type
     */
    public StratagemType getType() {
        return type;
    }
    
    /**
     * Gets the display name of this stratagem
     * @return The display name
     */
    public String getDisplayName() {
        return type.getDisplayName();
    }
    
    /**
     * Gets the description of this stratagem
     * @return The description
     */
    public String getDescription() {
        return type.getDescription();
    }
    
    /**
     * Gets the activation delay in milliseconds
     * @return The delay in milliseconds
     */
    public long getDelayMillis() {
        return type.getDelayMillis();
    }
}
