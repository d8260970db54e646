package com.sylatro.enums;

import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Material;

/**
 * Enumeration of all available stratagem types in the plugin.
 */
public enum StratagemType {

    /**
     * Every type throws as a snowball; StratagemListener only reacts to Snowball hits, so a
     * different material here would never deploy.
     */
    ORBITAL_PRECISION_STRIKE(
        "Orbital Precision Strike",
        "A single precise shot from orbit that delivers devastating damage to a targeted area.",
        Material.SNOWBALL,
        NamedTextColor.RED,
        false, // Not an eagle
        3000L, // 3 second delay
        StratagemUsage.CONSUMABLE
    ),

    EAGLE_NAPALM_AIRSTRIKE(
        "Eagle Napalm Airstrike",
        "A barrage of napalm bombs creating a wall of fire that damages enemies over time.",
        Material.SNOWBALL,
        NamedTextColor.GOLD,
        true, // Is an eagle
        2000L, // 2 second delay
        StratagemUsage.CONSUMABLE
    ),

    EAGLE_500KG_BOMB(
        "Eagle 500KG Bomb",
        "A massive 500kg bomb that embeds before detonating with devastating power. Clear the area!",
        Material.SNOWBALL,
        NamedTextColor.DARK_RED,
        true, // Is an eagle
        3500L, // 3.5 second delay
        StratagemUsage.CONSUMABLE
    ),

    GATLING_SENTRY(
        "Gatling Sentry",
        "Orbital drop a Gatling sentry turret that automatically engages nearby hostiles until its ammo is spent.",
        Material.SNOWBALL,
        NamedTextColor.AQUA,
        false, // Not an eagle
        2500L, // 2.5 second delay
        StratagemUsage.CONSUMABLE
    ),

    ARTILLERY_120MM_HE_BARRAGE(
        "120MM HE Barrage",
        "Sustained artillery barrage with multiple high-explosive shells covering a wide area over time.",
        Material.SNOWBALL,
        NamedTextColor.YELLOW,
        false, // Not an eagle
        4000L, // 4 second delay
        StratagemUsage.CONSUMABLE
    );

    private final String displayName;
    private final String description;
    private final Material itemMaterial;
    private final NamedTextColor nameColor;
    /**
     * Marks Eagle-delivered stratagems; it is stored and exposed by isEagle, and nothing in this
     * file branches on it.
     */
    private final boolean isEagle;
    /**
     * Wait in milliseconds before the strike lands; the info command shows it divided by 1000,
     * truncated to whole seconds.
     */
    private final long delayMillis;
    private final StratagemUsage usage;

    /**
     * Constructor for StratagemType enum.
     *
     * @param displayName The display name of the stratagem
     * @param description Description of what the stratagem does
     * @param itemMaterial The material used for the throwable item
     * @param nameColor The color for the stratagem name
     * @param isEagle Whether this stratagem uses Eagle support
     * @param delayMillis Delay before execution in milliseconds
     * @param usage How the stratagem is acquired and consumed
     */
    StratagemType(String displayName, String description, Material itemMaterial,
                  NamedTextColor nameColor, boolean isEagle, long delayMillis,
                  StratagemUsage usage) {
        this.displayName = displayName;
        this.description = description;
        this.itemMaterial = itemMaterial;
        this.nameColor = nameColor;
        this.isEagle = isEagle;
        this.delayMillis = delayMillis;
        this.usage = usage;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDescription() {
        return description;
    }

    public Material getItemMaterial() {
        return itemMaterial;
    }

    public NamedTextColor getNameColor() {
        return nameColor;
    }

    public long getDelayMillis() {
        return delayMillis;
    }

    public boolean isEagle() {
        return isEagle;
    }

    public StratagemUsage getUsage() {
        return usage;
    }

    /**
     * Get StratagemType from string name.
     *
     * @param name The name to look up
     * @return The StratagemType or null if not found
     */
    public static StratagemType fromString(String name) {
        // Returns the first case-insensitive match on either the constant name or the display
        // name; null input never matches and gives null.
        for (StratagemType type : values()) {
            if (type.name().equalsIgnoreCase(name) || type.getDisplayName().equalsIgnoreCase(name)) {
                return type;
            }
        }
        return null;
    }
}
