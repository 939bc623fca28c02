// Stand-in for Minecraft's SoundEvent: a registered sound id.
package net.minecraft.sounds;

import net.minecraft.class_3414;
import net.minecraft.resources.Identifier;

public final class SoundEvent extends class_3414 {
    private final Identifier location;

    public SoundEvent(Identifier location) { this.location = location; }

    public static SoundEvent createVariableRangeEvent(Identifier location) { return new SoundEvent(location); }

    public Identifier location() { return location; }

    @Override public String toString() { return location.toString(); }
}
