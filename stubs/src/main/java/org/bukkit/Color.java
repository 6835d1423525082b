// Stand-in for the Bukkit API, written from TalneRex's callers: not the real API.
package org.bukkit;

public final class Color {
    private final int red;
    private final int green;
    private final int blue;

    private Color(int red, int green, int blue) {
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    /** Each component is from 0 to 255. */
    public static Color fromRGB(int red, int green, int blue) {
        if ((red | green | blue) < 0 || Math.max(red, Math.max(green, blue)) > 255) {
            throw new IllegalArgumentException("A colour component is not between 0 and 255: " + red + ";" + green + ";" + blue);
        }
        return new Color(red, green, blue);
    }
}
