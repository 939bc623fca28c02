/*
 * Finds a player from the effect's target and makes them drop their inventory at the target
 * location. If no player can be found, nothing happens. The key enum holds only a placeholder, so
 * setData just layers the given map over defaults captured at construction.
 */
package io.github.garmerio.effectsapi.common.effects;

import io.github.garmerio.effectsapi.common.Effect;
import io.github.garmerio.effectsapi.common.spi.EffectTarget;
import io.github.garmerio.effectsapi.common.spi.LocationHandle;
import io.github.garmerio.effectsapi.common.spi.PlayerHandle;

import java.util.EnumMap;

/**
 * Makes the target player drop their inventory at the target location
 * ({@link PlayerHandle#dropInventory}). If the target is only a location, the player at that
 * location is used.
 */
public class DropInventoryEffect extends Effect<DropInventoryEffect.DropInventoryKeys> {

    public enum DropInventoryKeys {
        DUMMY
    }

    public DropInventoryEffect() {
        super(new EnumMap<>(DropInventoryKeys.class));
        // no real config; keep the as-constructed data as the defaults setData starts from
        defaults = data.clone();
    }

    @Override
    public void run() {
        PlayerHandle ph = EffectTarget.wrapPlayer(target);
        LocationHandle lh = EffectTarget.wrapLocation(target);
        // Location-only targets fall back to the player at that location, while a player target is
        // kept even if a location also resolves. lh can remain null and is passed to dropInventory
        // unchanged.
        if (ph == null && lh != null) ph = EffectTarget.playerAt(lh);
        if (ph == null) return;

        ph.dropInventory(lh);
    }

    @Override
    public void setData(EnumMap<DropInventoryKeys, Object> data) {
        // A null argument is ignored, leaving earlier data in place.
        if (data == null) return;
        // Each call rebuilds data from defaults, so keys omitted this time do not keep values from
        // a previous call; cloning protects defaults from putAll.
        EnumMap<DropInventoryKeys, Object> copy = (defaults != null) ? defaults.clone() : new EnumMap<>(DropInventoryKeys.class);
        copy.putAll(data);
        this.data = copy;
    }

    @Override
    public void setData(String... tokens) {
        // no token vocabulary
    }

    @Override
    public String toPermission() {
        return "drop_inventory";
    }
}
