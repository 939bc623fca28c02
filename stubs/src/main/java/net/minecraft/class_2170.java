// Stand-in for Minecraft's Commands under its intermediary name; every instance is a Mojang-named
// net.minecraft.commands.Commands, which extends this class.
package net.minecraft;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;

public abstract class class_2170 {
    /** performPrefixedCommand */
    public void method_44252(class_2168 source, String command) { ((Commands) this).performPrefixedCommand((CommandSourceStack) source, command); }
}
