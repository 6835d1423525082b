// Stand-in for the Bukkit API, written from TalneRex's callers: not the real API.
package org.bukkit.plugin;

import java.util.logging.Logger;

public interface Plugin {
    Logger getLogger();
}
