/* Stand-in for Bukkit's org.bukkit.inventory.meta.FireworkMeta (host API for building and running the plug-in without a server). */
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.FireworkEffect;

public class FireworkMeta extends ItemMeta {
    private List<FireworkEffect> effects = new ArrayList<>();
    private int power = 1;

    public void addEffect(FireworkEffect effect) { effects.add(effect); }
    public List<FireworkEffect> getEffects() { return List.copyOf(effects); }
    public int getPower() { return power; }

    public void setPower(int power) {
        if (power < 0 || power > 255) throw new IllegalArgumentException("Power cannot be less than zero or greater than 255");
        this.power = power;
    }

    /**
     * Equality ignores effects and power here because ItemMeta.equals skips them, while Bukkit
     * compares both.
     */
    @Override public FireworkMeta clone() {
        FireworkMeta c = (FireworkMeta) super.clone();
        c.effects = new ArrayList<>(effects);
        return c;
    }
}
