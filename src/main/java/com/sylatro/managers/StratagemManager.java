package com.sylatro.managers;

import com.sylatro.enums.StratagemType;
import com.sylatro.stratagems.AbstractStratagem;
import com.sylatro.stratagems.Artillery120MMHEBarrage;
import com.sylatro.stratagems.Eagle500KGBomb;
import com.sylatro.stratagems.EagleNapalmAirstrike;
import com.sylatro.stratagems.GatlingSentryStratagem;
import com.sylatro.stratagems.OrbitalPrecisionStrike;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * This maps each StratagemType to its one registered implementation and tags items with the type
 * name in persistent data.
 */
public class StratagemManager {
    
    private final JavaPlugin plugin;
    private final Map<StratagemType, AbstractStratagem> stratagems;
    private final NamespacedKey stratagemKey;
    
    public StratagemManager(JavaPlugin plugin) {
        this.plugin = plugin;
        this.stratagems = new HashMap<>();
        this.stratagemKey = new NamespacedKey(plugin, "stratagem_type");
    }
    
    /**
     * Load all stratagems
     */
    public void loadStratagems() {
        // Register all stratagem implementations
        registerStratagem(new OrbitalPrecisionStrike(plugin));
        registerStratagem(new EagleNapalmAirstrike(plugin));
        registerStratagem(new Eagle500KGBomb(plugin));
        registerStratagem(new GatlingSentryStratagem(plugin));
        registerStratagem(new Artillery120MMHEBarrage(plugin));
        
        plugin.getLogger().info("Loaded " + stratagems.size() + " stratagems for Super Earth!");
    }
    
    /**
     * Register a new stratagem
     */
    public void registerStratagem(AbstractStratagem stratagem) {
        // Registering a second implementation for the same type replaces the first.
        stratagems.put(stratagem.getType(), stratagem);
        plugin.getLogger().info("Registered stratagem: " + stratagem.getDisplayName());
    }
    
    /**
     * Get a stratagem by type
     */
    public AbstractStratagem getStratagem(StratagemType type) {
        return stratagems.get(type);
    }
    
    /**
     * Get all registered stratagems
     */
    public Collection<AbstractStratagem> getAllStratagems() {
        // This returns a live view of the map, so it reflects later registrations and the clear in
        // shutdown.
        return stratagems.values();
    }
    
    /**
     * Create an ItemStack for a stratagem
     */
    public ItemStack createStratagemItem(StratagemType type) {
        AbstractStratagem stratagem = getStratagem(type);
        // This returns null for a type with no registration, including every type after shutdown.
        if (stratagem == null) return null;
        
        ItemStack item = new ItemStack(type.getItemMaterial());
        ItemMeta meta = item.getItemMeta();
        
        if (meta != null) {
            // Set display name without italic decoration
            Component displayName = Component.text(type.getDisplayName())
                .color(type.getNameColor())
                .decoration(TextDecoration.ITALIC, false);
            meta.displayName(displayName);
            
            // Create lore with explicit non-italic formatting
            List<Component> lore = new ArrayList<>();
            
            // Split description into multiple lines if needed
            List<String> wrappedDescription = wrapText(type.getDescription(), 40);
            for (String line : wrappedDescription) {
                lore.add(Component.text(line)
                    .color(NamedTextColor.GRAY)
                    .decoration(TextDecoration.ITALIC, false));
            }
            
            lore.add(Component.empty());
            // Integer division truncates, so 2500 ms shows as "2s".
            lore.add(Component.text("Delay: " + (type.getDelayMillis() / 1000L) + "s")
                .color(NamedTextColor.YELLOW)
                .decoration(TextDecoration.ITALIC, false));
            lore.add(Component.text("Usage: " + type.getUsage().getDisplayName())
                .color(NamedTextColor.YELLOW)
                .decoration(TextDecoration.ITALIC, false));
            
            // Add usage details if available
            String usageDetails = type.getUsage().getDetails();
            if (!usageDetails.isEmpty()) {
                lore.add(Component.text(usageDetails)
                    .color(NamedTextColor.GRAY)
                    .decoration(TextDecoration.ITALIC, false));
            }
            
            if (type.isEagle()) {
                lore.add(Component.empty());
                lore.add(Component.text("⚡ Eagle Stratagem")
                    .color(NamedTextColor.GOLD)
                    .decoration(TextDecoration.ITALIC, false));
                lore.add(Component.text("Craft extras to stay stocked.")
                    .color(NamedTextColor.GOLD)
                    .decoration(TextDecoration.ITALIC, false));
            }
            
            meta.lore(lore);
            
            // Store stratagem type in persistent data
            meta.getPersistentDataContainer().set(stratagemKey, PersistentDataType.STRING, type.name());
            
            item.setItemMeta(meta);
        }
        
        return item;
    }
    
    /**
     * Get stratagem type from ItemStack
     */
    public StratagemType getStratagemType(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return null;
        
        ItemMeta meta = item.getItemMeta();
        String typeString = meta.getPersistentDataContainer().get(stratagemKey, PersistentDataType.STRING);
        
        if (typeString == null) return null;
        
        try {
            return StratagemType.valueOf(typeString);
        } catch (IllegalArgumentException e) {
            // An unknown or renamed type name is treated the same as an untagged item.
            return null;
        }
    }
    
    /**
     * Clears all registered stratagems
     */
    public void shutdown() {
        stratagems.clear();
    }
    
    /**
     * Helper method to wrap long text into multiple lines
     */
    private List<String> wrapText(String text, int maxLineLength) {
        List<String> lines = new ArrayList<>();
        
        // If the entire text is shorter than max length, just return it as one line
        if (text.length() <= maxLineLength) {
            // Short text is returned as is, so text of exactly 40 characters gives one line.
            lines.add(text);
            return lines;
        }
        
        // Split by words to avoid breaking words
        String[] words = text.split(" ");
        StringBuilder currentLine = new StringBuilder();
        
        for (String word : words) {
            // If adding this word would exceed max length, start a new line
            if (currentLine.length() + word.length() + 1 > maxLineLength) {
                // Only add a line if we have content
                if (currentLine.length() > 0) {
                    lines.add(currentLine.toString());
                    currentLine = new StringBuilder();
                }
                
                // If the word itself is longer than max length, just add it as its own line
                if (word.length() > maxLineLength) {
                    // A word longer than the limit gets its own unbroken line.
                    lines.add(word);
                } else {
                    currentLine.append(word);
                }
            } else {
                // Add a space between words unless it's the start of a line
                if (currentLine.length() > 0) {
                    currentLine.append(" ");
                }
                currentLine.append(word);
            }
        }
        
        // Add any remaining text
        if (currentLine.length() > 0) {
            lines.add(currentLine.toString());
        }
        
        return lines;
    }
}
