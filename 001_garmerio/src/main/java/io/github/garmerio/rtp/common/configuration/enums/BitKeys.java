/*
 * Enumerates seven named keys, whose ordinals follow declaration order.
 */
package io.github.garmerio.rtp.common.configuration.enums;

public enum BitKeys {
	strictActions,
	strictConfig,
	gateOutcomeSamples,
	startupSweep,
	coverage,
	overrides,
	version
}
