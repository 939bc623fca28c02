// Stand-in for Minecraft's BuiltInRegistries, filled at start-up from the stand-in's vanilla subset
// (stubs.mc.Vanilla); the biome registry is kept here too for registry lookups.
package net.minecraft.core.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import stubs.mc.Vanilla;

public final class BuiltInRegistries {
    private static final Map<ResourceKey<?>, Registry<?>> BY_KEY = new LinkedHashMap<>();
    public static final Registry<Block> BLOCK = add(new Registry<>(Registries.BLOCK, "air"));
    public static final Registry<Item> ITEM = add(new Registry<>(Registries.ITEM, "air"));
    public static final Registry<SoundEvent> SOUND_EVENT = add(new Registry<>(Registries.SOUND_EVENT, null));
    public static final Registry<MobEffect> MOB_EFFECT = add(new Registry<>(Registries.MOB_EFFECT, null));
    public static final Registry<ParticleType<?>> PARTICLE_TYPE = add(new Registry<>(Registries.PARTICLE_TYPE, null));
    /**
     * The game has no built-in biome registry and takes biomes from data, while here they are a
     * fixed list.
     */
    public static final Registry<Biome> BIOME = add(new Registry<>(Registries.BIOME, null));

    static {
        for (String path : Vanilla.BLOCKS) {
            Identifier id = Identifier.withDefaultNamespace(path);
            BLOCK.register(id, new Block(id));
            // Each listed block except these four gets a same-named item here; in the game several
            // other blocks, such as fire, have no item.
            if (!path.equals("water") && !path.equals("lava") && !path.equals("cave_air") && !path.equals("void_air")) {
                ITEM.register(id, new Item(Vanilla.maxStackSize(path)));
            }
        }
        for (String path : Vanilla.ITEMS) ITEM.register(Identifier.withDefaultNamespace(path), new Item(Vanilla.maxStackSize(path)));
        for (String path : Vanilla.SOUNDS) {
            Identifier id = Identifier.withDefaultNamespace(path);
            SOUND_EVENT.register(id, new SoundEvent(id));
        }
        for (String path : Vanilla.PARTICLES) PARTICLE_TYPE.register(Identifier.withDefaultNamespace(path), new SimpleParticleType());
        for (String path : Vanilla.EFFECTS) MOB_EFFECT.register(Identifier.withDefaultNamespace(path), new MobEffect());
        for (String path : Vanilla.BIOMES) BIOME.register(Identifier.withDefaultNamespace(path), new Biome(path));
    }

    private BuiltInRegistries() { }

    private static <T> Registry<T> add(Registry<T> registry) {
        BY_KEY.put(registry.key(), registry);
        return registry;
    }

    /** The registry with the given key, or null (used by the stand-in's RegistryAccess). */
    public static Registry<?> byKey(ResourceKey<? extends Registry<?>> key) { return BY_KEY.get(key); }
}
