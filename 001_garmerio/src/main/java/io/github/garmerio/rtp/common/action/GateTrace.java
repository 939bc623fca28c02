/*
 * Defines a callback that receives gate outcomes one at a time, each with the evaluation context
 * map, a pass flag and a reason; the nested Outcome record holds a gate, pass flag and reason as a
 * plain value.
 */
package io.github.garmerio.rtp.common.action;

import java.util.Map;

/**
 * Visitor for a gate evaluation outcome. Implementations handle a single
 * (gate, passed, reason) observation.
 */
interface GateTrace {

    /**
     * Outcome also carries the gate name, which onOutcome does not take as a parameter.
     */
    record Outcome(String gate, boolean passed, String reason) { }

    /**
     * Observe a gate result.
     *
     * @param ctx    evaluation context
     * @param passed true if the gate passed, false if it failed
     * @param reason reason for the outcome
     */
    void onOutcome(Map<String, Object> ctx, boolean passed, String reason);

    /**
     * Whether a command may be simulated by this trace. The base interface
     * accepts every command; implementations may override this.
     */
    default boolean simulateCommand(String command) {
        return true;
    }
}
