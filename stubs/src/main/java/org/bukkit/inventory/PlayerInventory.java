// Stand-in for the Bukkit API, written from TalneRex's callers: not the real API.
package org.bukkit.inventory;

import java.util.EnumMap;
import java.util.Map;

public class PlayerInventory {
    private final Map<EquipmentSlot, ItemStack> slots = new EnumMap<>(EquipmentSlot.class);

    public void setItem(EquipmentSlot slot, ItemStack item) {
        slots.put(slot, item);
    }

    public ItemStack getItemInMainHand() {
        return slots.get(EquipmentSlot.HAND);
    }

    public void setItemInMainHand(ItemStack item) {
        setItem(EquipmentSlot.HAND, item);
    }
}
