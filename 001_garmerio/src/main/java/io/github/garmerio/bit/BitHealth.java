package io.github.garmerio.bit;

/** Coarse-grained health status for a component or aggregated report. */
public enum BitHealth { HEALTHY, DEGRADED, FAILED }
