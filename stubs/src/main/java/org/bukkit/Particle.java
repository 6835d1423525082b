// Stand-in for the Bukkit API, written from TalneRex's callers: not the real API.
package org.bukkit;

public enum Particle {
    REDSTONE, PORTAL;

    /** The colour and size of a REDSTONE dust particle. */
    public static class DustOptions {
        private final Color color;
        private final float size;

        public DustOptions(Color color, float size) {
            this.color = color;
            this.size = size;
        }
    }
}
