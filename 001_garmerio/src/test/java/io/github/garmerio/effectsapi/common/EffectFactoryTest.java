/*
 * Checks that EffectFactory turns permission-style config strings into effects with parsed values,
 * that running an effect calls the player handle, and that an effect's own permission text builds
 * an equal effect. The built-in effects are registered once before any test builds effects. A
 * proxy handle records each call it receives.
 */
package io.github.garmerio.effectsapi.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.github.garmerio.effectsapi.common.effects.FireworkEffect.FireworkKeys;
import io.github.garmerio.effectsapi.common.effects.PotionEffect.PotionKeys;
import io.github.garmerio.effectsapi.common.effects.SoundEffect.SoundKeys;
import io.github.garmerio.effectsapi.common.effects.TitleEffect.TitleKeys;
import io.github.garmerio.effectsapi.common.spi.PlayerHandle;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class EffectFactoryTest {

    @BeforeAll
    static void registerBuiltIns() {
        EffectFactory.registerBuiltInEffects();
    }

    /** A PlayerHandle that records each call as "method[args]". */
    private static PlayerHandle recorder(List<String> calls) {
        return (PlayerHandle) Proxy.newProxyInstance(PlayerHandle.class.getClassLoader(), new Class<?>[] {PlayerHandle.class},
                (proxy, method, args) -> {
                    // Each call is recorded as the method name plus its argument array, and every
                    // call returns null.
                    calls.add(method.getName() + Arrays.toString(args));
                    return null;
                });
    }

    @Test
    void configStringsBecomeEffectsWithParsedValuesThatRunOnThePlayer() {
        // Six strings give four effects: the unknown "nosuch" type and the line without the
        // "rtp.effect" prefix are dropped.
        List<Effect<?>> effects = EffectFactory.buildEffects("rtp.effect", List.of(
                "rtp.effect.sound minecraft:block.note_block.pling 0.5 2",
                "rtp.effect.POTION.speed.40.1",
                "rtp.effect.title.Welcome\\. Traveller.to the wild",
                "rtp.effect.firework",
                "rtp.effect.nosuch.1",
                "other.sound.x"));
        assertEquals(4, effects.size());

        Effect<?> sound = effects.get(0);
        // Space-separated tokens after the type fill the sound type, volume and pitch, as a string
        // and two floats.
        assertEquals("minecraft:block.note_block.pling", sound.data.get(SoundKeys.TYPE));
        assertEquals(0.5f, sound.data.get(SoundKeys.VOLUME));
        assertEquals(2.0f, sound.data.get(SoundKeys.PITCH));
        // Dot-separated tokens work as well, and the type name matches regardless of case; ambient
        // stays at its default false.
        assertEquals(List.of("speed", 40, 1, false),
                List.of(effects.get(1).data.get(PotionKeys.TYPE), effects.get(1).data.get(PotionKeys.DURATION),
                        effects.get(1).data.get(PotionKeys.AMPLIFIER), effects.get(1).data.get(PotionKeys.AMBIENT)));
        // The escaped "\." keeps a literal dot in the title, while an unescaped dot splits title
        // from subtitle.
        assertEquals("Welcome. Traveller", effects.get(2).data.get(TitleKeys.TITLE));
        assertEquals("to the wild", effects.get(2).data.get(TitleKeys.SUBTITLE));
        // Given no tokens, the firework keeps its default type.
        assertEquals("BALL", effects.get(3).data.get(FireworkKeys.TYPE));

        List<String> calls = new ArrayList<>();
        sound.setTarget(recorder(calls));
        sound.run();
        effects.get(1).setTarget(recorder(calls));
        effects.get(1).run();
        // The recorded arguments include values the strings never set, such as the three trailing
        // 0.0 of playSound.
        assertEquals(List.of("playSound[minecraft:block.note_block.pling, 0.5, 2.0, 0.0, 0.0, 0.0]",
                "applyPotionEffect[speed, 40, 1, false, true, true]"), calls);

        // the node an effect writes builds the same effect again
        Effect<?> again = EffectFactory.buildEffects("rtp.effect", List.of("rtp.effect." + sound.toPermission())).get(0);
        assertEquals(sound.data, again.data);
    }

    @Test
    void badTokenKeepsItsDefaultAndTheTemplateStaysUntouched() {
        // The prefix here ends with a dot, and the tokens are split by spaces.
        Effect<?> potion = EffectFactory.buildEffects("fx.", List.of("fx.potion haste lots 2")).get(0);
        assertEquals("haste", potion.data.get(PotionKeys.TYPE));
        // "lots" is not a number, so duration keeps its default 100, while the next token still
        // sets the amplifier.
        assertEquals(100, potion.data.get(PotionKeys.DURATION));
        assertEquals(2, potion.data.get(PotionKeys.AMPLIFIER));
        // A freshly built template still has the default type, so parsing did not change the
        // registered effect.
        assertEquals("minecraft:blindness", EffectFactory.buildEffect("potion").data.get(PotionKeys.TYPE));
    }
}
