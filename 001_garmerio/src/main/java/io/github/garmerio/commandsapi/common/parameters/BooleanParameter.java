/*
 * A true/false parameter: offers both words; what is accepted is left to the given check.
 */
package io.github.garmerio.commandsapi.common.parameters;

import io.github.garmerio.commandsapi.common.CommandParameter;

import java.util.Set;
import java.util.UUID;
import java.util.function.BiPredicate;

public class BooleanParameter extends CommandParameter {
    private static final Set<String> VALUES = Set.of("true", "false");

    public BooleanParameter(String permission, String description, BiPredicate<UUID, String> validator) {
        super(permission, description, validator);
    }

    @Override
    public Set<String> values() {
        return VALUES;
    }
}
