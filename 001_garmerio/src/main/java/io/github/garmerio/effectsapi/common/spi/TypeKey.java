/*
 * Names the kinds of config token a ValueCoercer turns into a platform value: registry-backed
 * sounds, particles, potion effects and materials, plus the firework shape, colour and note
 * instrument names.
 */
package io.github.garmerio.effectsapi.common.spi;

public enum TypeKey {
    SOUND,
    PARTICLE,
    POTION_EFFECT,
    MATERIAL,
    FIREWORK_TYPE,
    COLOR,
    INSTRUMENT
}
