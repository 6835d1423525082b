// Stand-in for the Bukkit API, written from TalneRex's callers: not the real API.
package org.bukkit.potion;

public final class PotionEffectType {
    public static final PotionEffectType NAUSEA = new PotionEffectType();

    private PotionEffectType() {
    }
}
