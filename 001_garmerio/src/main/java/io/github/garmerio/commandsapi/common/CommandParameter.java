/*
 * One name=value parameter of a command: the permission needed to give it, a description, the
 * check each value must pass, and the values offered in tab completion (none unless overridden).
 */
package io.github.garmerio.commandsapi.common;

import java.util.Set;
import java.util.UUID;
import java.util.function.BiPredicate;

public class CommandParameter {
    final String permission;
    final String description;
    final BiPredicate<UUID, String> validator;

    public CommandParameter(String permission, String description, BiPredicate<UUID, String> validator) {
        this.permission = permission;
        this.description = description;
        this.validator = validator;
    }

    /** Values offered after {@code name=} in tab completion. */
    public Set<String> values() {
        return Set.of();
    }
}
