package com.sylatro.enums;

/**
 * Defines how a stratagem is acquired and consumed.
 */
public enum StratagemUsage {

    /**
     * The stratagem is a consumable inventory item.
     */
    CONSUMABLE("Consumable", "Craft extra beacons and deploy them instantly.");

    private final String displayName;
    private final String details;

    /**
     * One usage mode for now; its display name and details are shown by the list and info
     * subcommands.
     */
    StratagemUsage(String displayName, String details) {
        this.displayName = displayName;
        this.details = details;
    }

    /**
     * Display name shown to players for this usage mode.
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * Short explanation of how to acquire or activate the stratagem.
     */
    public String getDetails() {
        return details;
    }
}
