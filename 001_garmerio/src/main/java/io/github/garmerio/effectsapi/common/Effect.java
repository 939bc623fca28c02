/*
 * Base of every effect: a template whose data is an EnumMap keyed by the effect's own key enum.
 * defaults holds the values a fresh setData starts from, data the values run uses and target what
 * run acts on. EffectFactory stores templates and hands out clones, so clone copies both maps.
 * setTokens parses positional config tokens in key order onto a copy of defaults; a token that
 * does not parse keeps its default and logs a warning. toPermission writes the data back in the
 * same dot form.
 */
package io.github.garmerio.effectsapi.common;

import io.github.garmerio.server.api.ServerAccessors;

import java.util.EnumMap;
import java.util.StringJoiner;
import java.util.function.BiFunction;
import java.util.logging.Level;

public abstract class Effect<T extends Enum<T>> implements Cloneable, Runnable {
    protected EnumMap<T, Object> data;
    protected EnumMap<T, Object> defaults;
    /** A PlayerHandle, LocationHandle, EffectTarget or raw platform object; see EffectTarget. */
    protected Object target;

    protected Effect(EnumMap<T, Object> data) {
        this.data = data;
    }

    /** Runs the effect on the current target. */
    @Override
    public abstract void run();

    /** Replaces the data with {@code data} laid over the defaults. */
    public abstract void setData(EnumMap<T, Object> data);

    /** Replaces the data with the positional tokens of a config node laid over the defaults. */
    public abstract void setData(String... tokens);

    /** The node suffix (after the prefix) that builds this effect with its current data. */
    public abstract String toPermission();

    public void setTarget(Object target) {
        this.target = target;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Effect<T> clone() {
        try {
            Effect<T> copy = (Effect<T>) super.clone();
            if (data != null) copy.data = data.clone();
            if (defaults != null) copy.defaults = defaults.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    public static void warn(String message) {
        ServerAccessors.log(Level.WARNING, message);
    }

    /**
     * Sets data from defaults plus {@code tokens} parsed in the order of {@code keys}; tokens past
     * the last key are ignored, and a backslash keeps the next character (so "a\.b" gives "a.b").
     */
    protected void setTokens(T[] keys, String[] tokens, BiFunction<T, String, Object> parser) {
        EnumMap<T, Object> copy = defaults.clone();
        for (int i = 0; i < tokens.length && i < keys.length; i++) {
            String token = tokens[i].replaceAll("\\\\(.)", "$1");
            if (token.isEmpty()) continue;
            try {
                copy.put(keys[i], parser.apply(keys[i], token));
            } catch (RuntimeException e) {
                warn("[" + getClass().getSimpleName() + "] bad " + keys[i] + " value '" + token + "': " + e.getMessage());
            }
        }
        data = copy;
    }

    /** Merges {@code data} over defaults, as every effect's setData(EnumMap) does. */
    protected void mergeData(EnumMap<T, Object> data) {
        if (data == null) return;
        EnumMap<T, Object> copy = defaults.clone();
        copy.putAll(data);
        this.data = copy;
    }

    /** {@code name} followed by the data values in key order, dots in values escaped. */
    protected String permission(String name) {
        StringJoiner sj = new StringJoiner(".").add(name);
        for (Object v : data.values()) sj.add(String.valueOf(v).replace(".", "\\."));
        return sj.toString();
    }

    /** A numeric data value. */
    protected double num(T key) {
        return ((Number) data.get(key)).doubleValue();
    }

    /** A true/false data value; anything but a Boolean is read from its string form. */
    protected boolean flag(T key) {
        Object v = data.get(key);
        return v instanceof Boolean b ? b : Boolean.parseBoolean(String.valueOf(v));
    }

    /** Parses "true" or "false" (any case); anything else is rejected. */
    protected static Boolean parseFlag(String token) {
        if (token.equalsIgnoreCase("true") || token.equalsIgnoreCase("false")) return Boolean.valueOf(token);
        throw new IllegalArgumentException("not true/false");
    }

    /** The coercer's value for a registry-like token. */
    protected static Object coerce(io.github.garmerio.effectsapi.common.spi.TypeKey key, String token) {
        return EffectFactory.getCoercer().parse(key, token);
    }
}
