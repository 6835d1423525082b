// Stand-in for the Bukkit API, written from TalneRex's callers: not the real API.
package org.bukkit.inventory;

public enum EquipmentSlot {
    HAND
}
