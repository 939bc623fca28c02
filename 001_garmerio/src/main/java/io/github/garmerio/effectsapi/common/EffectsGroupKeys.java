/*
 * The keys of an effects group file (definitions/effects/*.yml): the file version, the stage it
 * runs at (an EffectStage token), an optional permission node, the players it applies to, the
 * groups it inherits from and its effect tokens.
 */
package io.github.garmerio.effectsapi.common;

public enum EffectsGroupKeys {
    version,
    when,
    permission,
    players,
    inherit,
    effects
}
