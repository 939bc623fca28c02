/*
 * The three weather states that SleepWorldAccessor reads and sets.
 */
package io.github.garmerio.server.api;

public enum WeatherState {
    CLEAR, RAIN, THUNDER
}
