/*
 * Contract for reporting current health and running a PBIT on demand.
 */
package io.github.garmerio.bit;

public interface BuiltInTestable {
	BitHealth getHealthStatus();

	PbitResult executePbit();
}
