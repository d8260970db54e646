// Stand-in for the Paper server and its API: the particles the plug-in spawns; the world only counts them.
package org.bukkit;

public enum Particle {
    BLOCK, CLOUD, CRIT, DUST, END_ROD, EXPLOSION, EXPLOSION_EMITTER, FIREWORK, FLAME, FLASH, LARGE_SMOKE, LAVA,
    SMALL_FLAME, SMOKE;

    public static class DustOptions {
        private final Color color;
        private final float size;

        public DustOptions(Color color, float size) {
            this.color = color;
            this.size = size;
        }
    }
}
