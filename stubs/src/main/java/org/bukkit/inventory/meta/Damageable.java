// Stand-in for the Bukkit API, written from TalneRex's callers: not the real API.
package org.bukkit.inventory.meta;

/** The meta of an item that wears out. */
public class Damageable extends ItemMeta {
    private int damage;

    public int getDamage() {
        return damage;
    }

    public void setDamage(int damage) {
        this.damage = damage;
    }
}
