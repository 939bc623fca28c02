/*
 * What started an action session: a short source label (a trigger id, a command, a simulation)
 * and the extra placeholder values that source supplies, such as the trigger id or command name.
 * The values are offered to every payload of the session as [name] tokens.
 */
package io.github.garmerio.rtp.api.action;

import java.util.Map;

public record ActionContext(String source, Map<String, String> values) {
    /** No source and no values. */
    public static final ActionContext EMPTY = new ActionContext("", Map.of());

    public ActionContext {
        source = source == null ? "" : source;
        values = values == null ? Map.of() : Map.copyOf(values);
    }
}
