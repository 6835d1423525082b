// Stand-in for the Bukkit API, written from TalneRex's callers: not the real API.
package org.bukkit.block.data;

import org.bukkit.Axis;
import org.bukkit.Material;

/** Block data with an axis. No material of the stand-in has one, so the plugin leaves its blocks as they are. */
public class Orientable extends BlockData {
    private Axis axis = Axis.X;

    public Orientable(Material material) {
        super(material);
    }

    /**
     * Takes any axis; Bukkit rejects one outside getAxes().
     */
    public void setAxis(Axis axis) {
        this.axis = axis;
    }
}
