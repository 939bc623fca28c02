// Stand-in for Minecraft's CommandSourceStack under its intermediary name; every instance is a
// Mojang-named net.minecraft.commands.CommandSourceStack, which extends this class.
package net.minecraft;

import net.minecraft.commands.CommandSourceStack;

public abstract class class_2168 {
}
