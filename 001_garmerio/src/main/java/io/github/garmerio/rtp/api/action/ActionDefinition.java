/*
 * A loaded action: its id and optional alias, the gates that must pass before a session starts,
 * the physical triggers that start it, an optional chat command, the lifecycle stages with their
 * steps, and the confinement (time limit, boundary radius and what to run when a participant
 * leaves the boundary). Gates and actions stay as the maps the definition file holds, each gate
 * map keyed by gate type; the same map objects are reused on every evaluation.
 */
package io.github.garmerio.rtp.api.action;

import io.github.garmerio.rtp.api.trigger.PhysicalTriggerSpec;

import java.util.List;
import java.util.Map;

public record ActionDefinition(String id, String alias, List<Map<String, Object>> gates,
                               List<PhysicalTriggerSpec> triggers, CommandSpec command,
                               Lifecycle lifecycle, Confinement confinement) {

    public ActionDefinition {
        gates = gates == null ? List.of() : List.copyOf(gates);
        triggers = triggers == null ? List.of() : List.copyOf(triggers);
        command = command == null ? new CommandSpec(null, List.of(), null) : command;
        lifecycle = lifecycle == null ? new Lifecycle(Map.of()) : lifecycle;
        confinement = confinement == null ? new Confinement(0L, 0.0, List.of()) : confinement;
    }

    /**
     * The chat command that starts the action, and its subcommands with the action maps each runs;
     * unconfigured when it has no name.
     */
    public record CommandSpec(String name, List<String> aliases, Map<String, List<Map<String, Object>>> subcommands) {
        public CommandSpec {
            aliases = aliases == null ? List.of() : List.copyOf(aliases);
            subcommands = subcommands == null ? Map.of() : Map.copyOf(subcommands);
        }

        public boolean isConfigured() {
            return name != null && !name.isBlank();
        }
    }

    /** Steps by stage name (onStart, onDeath, onExpire, onCancel, onEnd). */
    public record Lifecycle(Map<String, List<LifecycleStep>> stages) {
        public Lifecycle {
            stages = stages == null ? Map.of() : Map.copyOf(stages);
        }

        public List<LifecycleStep> stage(String name) {
            return stages.getOrDefault(name, List.of());
        }

        public List<LifecycleStep> onCancel() { return stage("onCancel"); }

        public List<LifecycleStep> onDeath() { return stage("onDeath"); }

        public List<LifecycleStep> onExpire() { return stage("onExpire"); }
    }

    /**
     * One step of a stage: an optional gate (empty when none), the action maps it runs, and a
     * delay in ticks before it runs.
     */
    public record LifecycleStep(Map<String, Object> gateConfig, List<Map<String, Object>> actions, long delayTicks) {
        public LifecycleStep {
            gateConfig = gateConfig == null ? Map.of() : gateConfig;
            actions = actions == null ? List.of() : List.copyOf(actions);
        }
    }

    /**
     * Time limit in seconds (0 = none), boundary radius in blocks around the session centre
     * (0 = none), and the actions run for a participant found outside it.
     */
    public record Confinement(long durationSeconds, double radius, List<Map<String, Object>> outsideActions) {
        public Confinement {
            outsideActions = outsideActions == null ? List.of() : List.copyOf(outsideActions);
        }
    }
}
