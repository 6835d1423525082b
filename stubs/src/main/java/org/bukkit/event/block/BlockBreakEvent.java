// Stand-in for the Bukkit API, written from TalneRex's callers: not the real API.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Event;

/** A block about to be broken by a player. */
public class BlockBreakEvent extends Event {
    private final Block block;

    public BlockBreakEvent(Block block) {
        this.block = block;
    }

    public Block getBlock() {
        return block;
    }
}
