/*
 * A whole-number parameter: the listed numbers are offered in tab completion; what is accepted
 * is left to the given check.
 */
package io.github.garmerio.commandsapi.common.parameters;

import io.github.garmerio.commandsapi.common.CommandParameter;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiPredicate;
import java.util.stream.Collectors;

public class IntegerParameter extends CommandParameter {
    private final Set<String> values;

    public IntegerParameter(String permission, String description, BiPredicate<UUID, String> validator,
                            int... suggestions) {
        super(permission, description, validator);
        this.values = Arrays.stream(suggestions).mapToObj(Integer::toString)
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    @Override
    public Set<String> values() {
        return values;
    }
}
