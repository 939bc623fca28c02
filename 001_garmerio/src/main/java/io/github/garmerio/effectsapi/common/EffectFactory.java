/*
 * Keeps a process-wide registry of effect templates keyed by upper-case name and turns permission
 * node strings into configured effect clones. Platform bootstrap calls setCoercer, one of the
 * registerBuiltInEffects overloads, or both, before any tokens are coerced. Later, buildEffect or
 * buildEffects looks templates up in the shared map and clones them, so callers never change a
 * stored template. buildEffects splits each node after the prefix into a type token and arguments,
 * then passes those arguments to setData on the clone. Two concurrent sets hold once-per-process
 * warning keys, so repeated bad input or an unsupported primitive logs only once.
 */
package io.github.garmerio.effectsapi.common;

import io.github.garmerio.effectsapi.common.effects.CommandEffect;
import io.github.garmerio.effectsapi.common.effects.DeathEffect;
import io.github.garmerio.effectsapi.common.effects.DropExpEffect;
import io.github.garmerio.effectsapi.common.effects.DropInventoryEffect;
import io.github.garmerio.effectsapi.common.effects.FireworkEffect;
import io.github.garmerio.effectsapi.common.effects.GlideEffect;
import io.github.garmerio.effectsapi.common.effects.NoteEffect;
import io.github.garmerio.effectsapi.common.effects.ParticleEffect;
import io.github.garmerio.effectsapi.common.effects.PotionEffect;
import io.github.garmerio.effectsapi.common.effects.SoundEffect;
import io.github.garmerio.effectsapi.common.effects.TitleEffect;
import io.github.garmerio.effectsapi.common.spi.ValueCoercer;
import io.github.garmerio.server.api.ServerAccessors;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * EffectFactory contains useful tools for binding user-input-derived permission nodes to effects and effect data.
 * <p>
 * Token-to-material/sound/particle resolution is delegated to {@link
 * io.github.garmerio.effectsapi.common.spi.ValueCoercer}. The platform binds an impl
 * via {@link #setCoercer(ValueCoercer)}; {@link #getCoercer()} looks it up.
 */
public class EffectFactory {
    /**
     * Effect type names shipped with this module. {@link #registerBuiltInEffects()}
     * registers these keys together with {@link #BUILT_IN_EFFECT_ALIASES}.
     * <p>
     * A live token is "supported" iff it matches a name or alias here OR has been
     * registered at runtime via {@link #addEffect(String, Effect)}.
     */
    public static final Set<String> BUILT_IN_EFFECT_KEYS = Set.of(
        "TITLE", "GLIDE", "COMMAND", "DEATH", "DROP_INVENTORY", "DROP_EXP",
        "SOUND", "PARTICLE", "POTION", "FIREWORK", "NOTE"
    );

    /** Alias tokens accepted alongside primary names (e.g., "KILL" → death). */
    public static final Set<String> BUILT_IN_EFFECT_ALIASES = Set.of(
        "DROP_EXPERIENCE", "KILL"
    );

    /**
     * Effect templates keyed by upper-case effect name; builders return clones of these.
     */
    private static final ConcurrentHashMap<String, Effect<?>> effectMap = new ConcurrentHashMap<>();

    // Once-per-process tracking so an unrecognized effect type produces a single warning
    // rather than one per call.
    private static final Set<String> warnedUnknownTypes = ConcurrentHashMap.newKeySet();

    // Once-per-process tracking so an effect primitive that cannot run on a platform
    // produces a single warning rather than one per trigger.
    private static final Set<String> warnedUnsupportedPrimitives =
        ConcurrentHashMap.newKeySet();

    /**
     * Splits whitespace-form arguments on runs of whitespace, so "speed   2" yields two args with
     * no empty strings between them.
     */
    private static final Pattern WHITESPACE_RUN = Pattern.compile("\\s+");

    /** Clears the once-per-process unknown-effect-type dedupe state. For testing. */
    public static void clearWarnedUnknownTypes() { warnedUnknownTypes.clear(); }

    /**
     * Reports that an effect primitive cannot run on {@code platform}, warning once per
     * (platform, primitive) per process.
     */
    public static void reportUnsupportedPrimitive(@NotNull String platform, @NotNull String primitive, @NotNull String reason) {
        // Upper-casing both parts with Locale.ROOT makes the dedupe case-insensitive: ("server",
        // "glide") and ("SERVER", "Glide") share the key "SERVER:GLIDE" and warn once.
        final String key = platform.toUpperCase(Locale.ROOT) + ":" + primitive.toUpperCase(Locale.ROOT);
        // add returns false when the key is already present, so only the first report per key
        // reaches Effect.warn, even under concurrent calls.
        if (warnedUnsupportedPrimitives.add(key)) {
            Effect.warn("[" + platform + "] Effect primitive '" + primitive + "' could not be executed: " + reason);
        }
    }

    /**
     * Returns the (platform, primitive) pairs reported unsupported this process, formatted as
     * {@code "PLATFORM:PRIMITIVE"}, sorted.
     */
    @NotNull
    public static Set<String> unsupportedPrimitives() {
        // Copies into a TreeSet for sorted order and wraps the copy, so the result is a snapshot
        // that later reports do not change and that callers cannot modify.
        return Collections.unmodifiableSet(new TreeSet<>(warnedUnsupportedPrimitives));
    }

    /** Clears the once-per-process unsupported-primitive dedupe state. For testing. */
    public static void clearUnsupportedPrimitives() { warnedUnsupportedPrimitives.clear(); }

    /**
     * Holds the bound coercer and stays null until setCoercer or registerBuiltInEffects runs. The
     * AtomicReference lets registerBuiltInEffects bind a default with compareAndSet without
     * overwriting a coercer that was set first.
     */
    private static final AtomicReference<ValueCoercer> COERCER =
        new AtomicReference<>();

    /**
     * Binds the platform's {@link ValueCoercer} impl. Expected to be called by the platform
     * initializer before any Effect coerces tokens. If unset, {@link #getCoercer()} throws.
     */
    public static void setCoercer(@NotNull ValueCoercer coercer) {
        // Replaces any coercer unconditionally, including the default bound by
        // registerBuiltInEffects, so calling this after bootstrap still takes effect.
        COERCER.set(coercer);
    }

    @NotNull
    public static ValueCoercer getCoercer() {
        ValueCoercer c = COERCER.get();
        // Null means neither setCoercer nor registerBuiltInEffects has run yet, so this throws
        // rather than handing callers a null coercer.
        if (c == null) {
            throw new IllegalStateException(
                "[effects-api] No ValueCoercer bound. The platform initializer "
                    + "(BukkitEffectsInitializer.registerAll() or FabricEffectsInitializer.registerAll()) "
                    + "must run before any Effect coerces tokens. See effects-api-ADR-004."
            );
        }
        return c;
    }

    /**
     * Adds an effect to the EffectFactory effects map, ensuring its uniqueness.
     *
     * @param effectName the name of the new effect
     * @param effect     the template of the new effect
     */
    public static void addEffect(String effectName, Effect<?> effect) {
        // Keys are upper-cased with Locale.ROOT, so lookups are case-insensitive. Because of
        // putIfAbsent, the first template registered under a name wins and later calls with the
        // same name are silently ignored.
        effectMap.putIfAbsent(effectName.toUpperCase(Locale.ROOT), effect);
    }

    /**
     * Adds or replaces an effect in the EffectFactory effects map. Used by
     * {@link #registerBuiltInEffects(Object, Object, Object, Object, Object, Object)}
     * when the platform supplies defaults so a caller's bootstrap call cannot
     * silently no-op against a previously-installed default.
     *
     * @param effectName the name of the effect
     * @param effect     the template of the effect
     */
    public static void putEffect(String effectName, Effect<?> effect) {
        // Unlike addEffect, this overwrites any template already stored under the upper-cased
        // name.
        effectMap.put(effectName.toUpperCase(Locale.ROOT), effect);
    }

    /**
     * Adds the default effects to the EffectFactory effects map without replacing
     * existing entries, and binds {@link ValueCoercer#DEFAULT} unless a coercer is
     * already bound.
     */
    public static void registerBuiltInEffects() {
        // A coercer bound earlier via setCoercer() is preserved; compareAndSet no-ops then.
        COERCER.compareAndSet(null, ValueCoercer.DEFAULT);
        // Because addEffect keeps existing entries, a template registered earlier under any of
        // these names is left in place.
        addEffect("TITLE", new TitleEffect());
        addEffect("GLIDE", new GlideEffect());
        addEffect("COMMAND", new CommandEffect());
        addEffect("DEATH", new DeathEffect());
        // KILL and DROP_EXPERIENCE are separate map entries holding their own instances, so
        // removing DEATH or DROP_EXP leaves the alias buildable.
        addEffect("KILL", new DeathEffect());
        addEffect("DROP_INVENTORY", new DropInventoryEffect());
        addEffect("DROP_EXP", new DropExpEffect());
        addEffect("DROP_EXPERIENCE", new DropExpEffect());
        addEffect("SOUND", new SoundEffect());
        addEffect("PARTICLE", new ParticleEffect());
        addEffect("POTION", new PotionEffect());
        addEffect("FIREWORK", new FireworkEffect());
        addEffect("NOTE", new NoteEffect());
    }

    /**
     * Registers built-in effects, then replaces the sound, particle, potion, firework
     * and note templates with ones built from each non-null default via
     * {@link #putEffect(String, Effect)}. When only one of the firework type and color
     * is given, the other falls back to {@code "BALL"} or {@code "WHITE"}.
     *
     * <p>All six parameters are typed {@link Object} so this API module
     * stays free of platform dependencies. {@code null} for any default leaves
     * that effect's template unchanged.
     */
    public static void registerBuiltInEffects(@Nullable Object defaultSound,
                                              @Nullable Object defaultParticle,
                                              @Nullable Object defaultPotion,
                                              @Nullable Object defaultFireworkType,
                                              @Nullable Object defaultFireworkColor,
                                              @Nullable Object defaultInstrument) {
        // Runs first so every built-in name exists. The puts below then override only the
        // templates whose defaults were supplied.
        registerBuiltInEffects();
        if (defaultSound != null) putEffect("SOUND", new SoundEffect(defaultSound));
        if (defaultParticle != null) putEffect("PARTICLE", new ParticleEffect(defaultParticle));
        if (defaultPotion != null) putEffect("POTION", new PotionEffect(defaultPotion));
        // Either value alone rebuilds the firework template. A type with a null color yields
        // FireworkEffect(type, "WHITE"), and a color with a null type yields
        // FireworkEffect("BALL", color).
        if (defaultFireworkType != null || defaultFireworkColor != null) {
            putEffect("FIREWORK", new FireworkEffect(defaultFireworkType != null ? defaultFireworkType : "BALL",
                defaultFireworkColor != null ? defaultFireworkColor : "WHITE"));
        }
        if (defaultInstrument != null) putEffect("NOTE", new NoteEffect(defaultInstrument));
    }

    /**
     * Returns an enumeration of the effect keys in the EffectsFactory effect map.
     *
     * @return a map keys() enumeration of the effect keys
     */
    public static Enumeration<String> listEffects() {
        // Enumerates the live keys, which are the upper-cased names including aliases. As a
        // ConcurrentHashMap enumeration, it tolerates concurrent changes without throwing.
        return effectMap.keys();
    }

    /**
     * Removes an effect from the EffectsFactory effect map.
     *
     * @param effectName the name of the effect
     */
    public static void removeEffect(String effectName) {
        // Upper-cases the name the way addEffect does, so removal works regardless of the caller's
        // casing. Removing a primary name leaves its aliases registered.
        effectMap.remove(effectName.toUpperCase(Locale.ROOT));
    }

    /**
     * Returns the set of all registered effect-type names (built-ins and any
     * dynamically registered via {@link #addEffect(String, Effect)}).
     * Consumers can call this method to discover what names
     * {@link #buildEffect(String)} would accept.
     *
     * @return a snapshot collection of registered effect-type names
     */
    public static Collection<String> registeredNames() {
        // Copies the key set, so the returned list does not change when effects are later added or
        // removed.
        return new ArrayList<>(effectMap.keySet());
    }

    /**
     * Returns a clone of the effect from the EffectsFactory effect map.
     *
     * @param name the name of the effect
     * @param <T>  the enum being used by the effect
     * @return a clone of the effect from the effect map, or null if it could not be built
     */
    @SuppressWarnings("unchecked")
    public static <T extends Enum<T>> @Nullable Effect<T> buildEffect(String name) {
        // For an unregistered name, get returns null and the clone call throws
        // NullPointerException. That and any clone failure land in the catch, which logs a warning
        // and returns null.
        try {
            Effect<T> effect =
                (Effect<T>) effectMap.get(name.toUpperCase(Locale.ROOT)).clone();
            return effect;
        } catch (Throwable throwable) {
            ServerAccessors.log(
                Level.WARNING, "Failed to build effect: " + name, throwable);
        }
        return null;
    }

    /**
     * Returns an effect from the EffectsFactory effect map with set data.
     *
     * @param name the name of the effect
     * @param data the data used by the effect
     * @param <T>  the enum being used by the effect
     * @return an effect with set data
     */
    public static <T extends Enum<T>> @Nullable Effect<T> buildEffect(String name, EnumMap<T, Object> data) {
        // Returns null without calling setData when the name is unregistered or the clone failed.
        Effect<T> effect = buildEffect(name);
        if (effect == null) return null;
        // The data goes onto the fresh clone and never onto the stored template.
        effect.setData(data);
        return effect;
    }

    /**
     * Builds effects from the permission nodes that start with the given prefix.
     *
     * @param permissionPrefix the permission root to check for
     * @param permissionNodes  the permission nodes to parse
     * @return a list of effects derived from the matching permission nodes
     */
    public static List<Effect<?>> buildEffects(@NotNull String permissionPrefix,
                                               @NotNull Collection<String> permissionNodes) {
        List<Effect<?>> res = new ArrayList<>();
        // Normalizes the prefix to end with a dot, so "effects" and "effects." both match
        // "effects.sound", and the dot is removed along with the prefix.
        if (!permissionPrefix.endsWith(".")) permissionPrefix = permissionPrefix + ".";
        for (String node : permissionNodes) {
            // Null nodes are skipped rather than throwing, and nodes under other roots are
            // ignored.
            if (node == null || !node.startsWith(permissionPrefix)) continue;
            // After trimming, a node that is just the prefix, or the prefix plus spaces, gives an
            // empty token and is skipped.
            String raw = node.substring(permissionPrefix.length()).trim();
            if (raw.isEmpty()) continue;
            // Find the first unescaped delimiter (dot or whitespace).
            // A character preceded by a backslash is skipped; the first
            // unescaped dot or whitespace ends the type name.
            int firstDot = -1;
            int firstSpace = -1;
            boolean escaping = false;
            // Stops at the first unescaped delimiter of either kind, so at most one of firstDot
            // and firstSpace is set and the earlier delimiter decides the form. "potion.speed 2"
            // takes dot-form with the single arg "speed 2". "potion speed.2" takes whitespace-form
            // with the single arg "speed.2".
            for (int i = 0; i < raw.length(); i++) {
                char c = raw.charAt(i);
                // The character after a backslash is skipped, so an escaped dot or space stays
                // part of the type token, backslash included.
                if (escaping) { escaping = false; continue; }
                if (c == '\\') { escaping = true; continue; }
                if (c == '.' && firstDot == -1) { firstDot = i; break; }
                if (Character.isWhitespace(c) && firstSpace == -1) { firstSpace = i; break; }
            }
            String type;
            String[] args;
            // Escapes are not interpreted in this form: "potion  speed   2" gives type "potion"
            // and args ["speed", "2"].
            if (firstSpace != -1) {
                // Whitespace-form: everything after the whitespace is the arg
                // list, space-separated.
                type = raw.substring(0, firstSpace);
                String rest = raw.substring(firstSpace).trim();
                // The rest is trimmed before the split, which keeps a leading empty string out of
                // the args.
                args = rest.isEmpty() ? new String[0] : WHITESPACE_RUN.split(rest);
            } else if (firstDot != -1) {
                // Dot-form: contiguous args separated by unescaped dots; an
                // escaped dot (\.) is part of the arg.
                type = raw.substring(0, firstDot);
                String rest = raw.substring(firstDot + 1);
                // "sound.a\.b.c" gives type "sound" and args ["a\.b", "c"]. "sound.a." gives ["a",
                // ""], while "sound." gives no args at all.
                args = splitUnescapedDots(rest);
            } else {
                // With no delimiter, the whole token is the type and the clone keeps its template
                // data.
                type = raw;
                args = new String[0];
            }
            String typeUpper = type.toUpperCase(Locale.ROOT);
            // Looking up the upper-cased type makes node casing irrelevant and matches how
            // addEffect stores keys.
            Effect<?> proto = effectMap.get(typeUpper);
            if (proto == null) {
                // Each unknown upper-cased type warns once per process, until
                // clearWarnedUnknownTypes is called. The node is skipped and the remaining nodes
                // are still parsed.
                if (warnedUnknownTypes.add(typeUpper)) {
                    Effect.warn("[EffectFactory] Unknown effect type: \"" + typeUpper + "\" in node: " + node);
                }
                continue;
            }
            // Cloning means setData below changes only this result, not the shared template.
            Effect<?> effect = proto.clone();
            // With no args, the clone keeps the template's defaults.
            if (args.length > 0) {
                effect.setData(args);
            }
            res.add(effect);
        }
        return res;
    }

    /**
     * Splits on dots not preceded by a backslash and keeps each escape pair verbatim rather than
     * removing the backslash. Null or empty input gives no args.
     */
    private static String[] splitUnescapedDots(String s) {
        if (s == null || s.isEmpty()) return new String[0];
        List<String> list = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean escaping = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // An escaped character is copied together with its backslash, so "a\.b" stays "a\.b"
            // and is not split.
            if (escaping) { current.append('\\').append(c); escaping = false; continue; }
            if (c == '\\') { escaping = true; continue; }
            // Consecutive dots yield empty strings: "a..b" gives ["a", "", "b"].
            if (c == '.') { list.add(current.toString()); current.setLength(0); continue; }
            current.append(c);
        }
        // A lone trailing backslash is kept rather than dropped.
        if (escaping) current.append('\\');
        // The last segment is always added, even when it is empty.
        list.add(current.toString());
        return list.toArray(new String[0]);
    }
}
