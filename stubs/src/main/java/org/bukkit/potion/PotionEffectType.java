/* Stand-in for Bukkit's org.bukkit.potion.PotionEffectType (host API for building and running the plug-in without a server). */
package org.bukkit.potion;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public final class PotionEffectType implements Keyed {
    private static final Map<NamespacedKey, PotionEffectType> BY_KEY = new LinkedHashMap<>();
    /**
     * Only these types are registered, so getByKey and getByName give null for any type that
     * Bukkit defines but this list lacks, such as luck.
     */
    public static final PotionEffectType SPEED = of("speed"), SLOWNESS = of("slowness"), HASTE = of("haste"),
            STRENGTH = of("strength"), INSTANT_HEALTH = of("instant_health"), JUMP_BOOST = of("jump_boost"),
            NAUSEA = of("nausea"), REGENERATION = of("regeneration"), RESISTANCE = of("resistance"),
            FIRE_RESISTANCE = of("fire_resistance"), WATER_BREATHING = of("water_breathing"), INVISIBILITY = of("invisibility"),
            BLINDNESS = of("blindness"), NIGHT_VISION = of("night_vision"), HUNGER = of("hunger"), WEAKNESS = of("weakness"),
            POISON = of("poison"), WITHER = of("wither"), ABSORPTION = of("absorption"), GLOWING = of("glowing"),
            LEVITATION = of("levitation"), SLOW_FALLING = of("slow_falling"), DARKNESS = of("darkness");

    private final NamespacedKey key;

    private PotionEffectType(NamespacedKey key) { this.key = key; }

    private static PotionEffectType of(String key) {
        PotionEffectType t = new PotionEffectType(NamespacedKey.minecraft(key));
        BY_KEY.put(t.key, t);
        return t;
    }

    @Override public NamespacedKey getKey() { return key; }

    public static PotionEffectType getByKey(NamespacedKey key) { return key == null ? null : BY_KEY.get(key); }

    public static PotionEffectType getByName(String name) {
        return name == null ? null : BY_KEY.get(NamespacedKey.minecraft(name.toLowerCase(Locale.ROOT)));
    }

    @Override public String toString() { return key.getKey(); }
}
