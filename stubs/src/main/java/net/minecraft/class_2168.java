// Stand-in for Minecraft's CommandSourceStack under its intermediary name; every instance is a
// Mojang-named net.minecraft.commands.CommandSourceStack, which extends this class.
package net.minecraft;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.entity.Entity;

public abstract class class_2168 {
    /** withSuppressedOutput */
    public class_2168 method_9217() { return ((CommandSourceStack) this).withSuppressedOutput(); }

    /** withEntity */
    public class_2168 method_9232(Entity entity) { return ((CommandSourceStack) this).withEntity(entity); }
}
