// Stand-in for the Bukkit API, written from TalneRex's callers: not the real API.
package org.bukkit.inventory.meta;

/** What an item holds beside its type and amount: nothing, unless it is Damageable. */
public class ItemMeta {
}
