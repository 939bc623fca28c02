package io.github.garmerio.bit;

/** Stable Built-In-Test phase identity. */
public enum BitTier { PBIT, CBIT, IBIT }
