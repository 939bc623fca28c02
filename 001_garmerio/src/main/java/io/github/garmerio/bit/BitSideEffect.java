package io.github.garmerio.bit;

/** Declares whether execution is read-only or which context it requires. */
public enum BitSideEffect { SAFE, NEEDS_WORLD, NEEDS_PLAYER, MUTATING, HEAVY }
