// Stand-in for the Paper server and its API: an RGB colour.
package org.bukkit;

public final class Color {

    public static final Color WHITE = fromRGB(255, 255, 255);
    public static final Color GRAY = fromRGB(128, 128, 128);
    public static final Color RED = fromRGB(255, 0, 0);
    public static final Color ORANGE = fromRGB(255, 165, 0);
    public static final Color YELLOW = fromRGB(255, 255, 0);

    private final int rgb;

    private Color(int rgb) {
        this.rgb = rgb;
    }

    /**
     * Packs the components without the 0 to 255 range check that Bukkit's Color.fromRGB makes, so
     * an out-of-range value overlaps neighbouring bits instead of throwing
     * IllegalArgumentException.
     */
    public static Color fromRGB(int red, int green, int blue) {
        return new Color(red << 16 | green << 8 | blue);
    }
}
