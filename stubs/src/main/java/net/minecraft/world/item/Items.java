// Stand-in for Minecraft's Items: the item constants the code names, looked up in the item registry.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class Items {
    public static final Item AIR = get("air");
    public static final Item OAK_SAPLING = get("oak_sapling");
    public static final Item WRITTEN_BOOK = get("written_book");
    public static final Item FIREWORK_ROCKET = get("firework_rocket");

    private Items() { }

    private static Item get(String path) { return BuiltInRegistries.ITEM.getValue(Identifier.withDefaultNamespace(path)); }
}
