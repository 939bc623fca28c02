/*
 * Base of every command. A dispatch walks the arguments from a start index: name=value tokens are
 * checked against the command's parameters (name known, permission held, value valid) and
 * collected; the first bare token names the sub-command that takes the remaining arguments. The
 * command's own onCommand then runs with the collected values and that sub-command, and only when
 * it returns true is the sub-command dispatched. Refusals go to the caller's message method.
 */
package io.github.garmerio.commandsapi.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.logging.Logger;

import org.jetbrains.annotations.Nullable;

public abstract class CommandsAPICommand {
    private static final Logger LOG = Logger.getLogger("CommandsAPI");
    private final Map<String, CommandParameter> parameters = new LinkedHashMap<>();

    public abstract String name();

    /** Permission needed to run this command; null or blank means none. */
    public abstract String permission();

    public abstract String description();

    /**
     * Runs this command with its parsed parameters; {@code nextCommand} is the sub-command that
     * follows, which is dispatched only when this returns true.
     */
    public abstract boolean onCommand(UUID callerId, Map<String, List<String>> parameterValues,
                                      @Nullable CommandsAPICommand nextCommand);

    public void addParameter(String name, CommandParameter parameter) {
        parameters.put(name.toLowerCase(Locale.ROOT), parameter);
    }

    public Map<String, CommandParameter> getParameterLookup() {
        return Collections.unmodifiableMap(parameters);
    }

    /** Sub-commands by lower-case name; a plain command has none. */
    public Map<String, CommandsAPICommand> getCommandLookup() {
        return Map.of();
    }

    /**
     * Entry point for a typed command line (arguments after the label). The dispatch is queued and
     * runs at the next {@link CommandsAPI#execute()}; the future completes with its outcome.
     */
    public CompletableFuture<Boolean> onCommand(UUID callerId, Predicate<String> permissionCheckMethod,
                                                Consumer<String> messageMethod, String[] args) {
        String[] line = args == null ? new String[0] : args;
        return CompletableFuture.supplyAsync(
                () -> onCommand(callerId, permissionCheckMethod, messageMethod, line, 0, null),
                CommandsAPI::queue).thenCompose(result -> result);
    }

    /** Dispatches {@code args} from {@code startIndex}; overridable to rewrite arguments first. */
    public CompletableFuture<Boolean> onCommand(UUID callerId, Predicate<String> permissionCheckMethod,
                                                Consumer<String> messageMethod, String[] args, int startIndex,
                                                @Nullable Map<String, CommandParameter> tempParameters) {
        return defaultOnCommand(callerId, permissionCheckMethod, messageMethod, args, startIndex, tempParameters);
    }

    /**
     * The standard dispatch. {@code tempParameters} are accepted for this call besides the
     * command's own (which win on a shared name) and are handed on to the sub-command.
     */
    public CompletableFuture<Boolean> defaultOnCommand(UUID callerId, Predicate<String> permissionCheckMethod,
                                                       Consumer<String> messageMethod, String[] args, int startIndex,
                                                       @Nullable Map<String, CommandParameter> tempParameters) {
        if (!permitted(permission(), permissionCheckMethod)) {
            messageMethod.accept("&cYou don't have permission to use " + name() + " (" + permission() + ")");
            return CompletableFuture.completedFuture(false);
        }
        Map<String, CommandParameter> accepted = new LinkedHashMap<>();
        if (tempParameters != null) accepted.putAll(tempParameters);
        accepted.putAll(parameters);
        Map<String, List<String>> values = new LinkedHashMap<>();
        CommandsAPICommand next = null;
        int index = startIndex;
        for (; index < args.length; index++) {
            String token = args[index];
            // Empty tokens come from doubled or trailing spaces.
            if (token == null || token.isBlank()) continue;
            int eq = token.indexOf('=');
            if (eq < 0) {
                next = getCommandLookup().get(token.toLowerCase(Locale.ROOT));
                if (next == null) {
                    msgInvalidCommand(callerId, "unknown sub-command '" + token + "' of " + name(), messageMethod);
                    return CompletableFuture.completedFuture(false);
                }
                break;
            }
            String name = token.substring(0, eq).toLowerCase(Locale.ROOT);
            String value = token.substring(eq + 1);
            CommandParameter parameter = accepted.get(name);
            if (parameter == null) {
                msgInvalidCommand(callerId, "unknown parameter '" + name + "' for " + name(), messageMethod);
                return CompletableFuture.completedFuture(false);
            }
            if (!permitted(parameter.permission, permissionCheckMethod)) {
                messageMethod.accept("&cYou don't have permission to use " + name + "= (" + parameter.permission + ")");
                return CompletableFuture.completedFuture(false);
            }
            if (!parameter.validator.test(callerId, value)) {
                msgBadParameter(callerId, name, value, messageMethod);
                return CompletableFuture.completedFuture(false);
            }
            values.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
        }
        if (!onCommand(callerId, values, next)) return CompletableFuture.completedFuture(false);
        if (next == null) return CompletableFuture.completedFuture(true);
        return next.onCommand(callerId, permissionCheckMethod, messageMethod, args, index + 1, tempParameters);
    }

    /**
     * Completions for the last argument: after the sub-command path given so far, the permitted
     * sub-command names and {@code name=} of permitted parameters, or after {@code name=} that
     * parameter's values; only those starting with what is typed, sorted.
     */
    public List<String> onTabComplete(UUID callerId, Predicate<String> permissionCheckMethod, String[] args) {
        if (!permitted(permission(), permissionCheckMethod)) return List.of();
        String[] line = args == null || args.length == 0 ? new String[] {""} : args;
        CommandsAPICommand command = this;
        for (int i = 0; i < line.length - 1; i++) {
            String token = line[i];
            if (token == null || token.isBlank() || token.indexOf('=') >= 0) continue;
            command = command.getCommandLookup().get(token.toLowerCase(Locale.ROOT));
            if (command == null || !permitted(command.permission(), permissionCheckMethod)) return List.of();
        }
        String typed = line[line.length - 1] == null ? "" : line[line.length - 1].toLowerCase(Locale.ROOT);
        List<String> options = new ArrayList<>();
        int eq = typed.indexOf('=');
        if (eq >= 0) {
            String name = typed.substring(0, eq);
            CommandParameter parameter = command.parameters.get(name);
            if (parameter != null && permitted(parameter.permission, permissionCheckMethod)) {
                for (String value : parameter.values()) options.add(name + "=" + value);
            }
        } else {
            command.getCommandLookup().forEach((name, sub) -> {
                if (permitted(sub.permission(), permissionCheckMethod)) options.add(name);
            });
            command.parameters.forEach((name, parameter) -> {
                if (permitted(parameter.permission, permissionCheckMethod)) options.add(name + "=");
            });
        }
        options.removeIf(option -> !option.toLowerCase(Locale.ROOT).startsWith(typed));
        Collections.sort(options);
        return options;
    }

    public void msgBadParameter(UUID callerId, String name, String value) {
        msgBadParameter(callerId, name, value, CommandsAPI.messageMethodFor(callerId, LOG::info));
    }

    public void msgBadParameter(UUID callerId, String name, String value, Consumer<String> messageMethod) {
        messageMethod.accept("&cInvalid " + name + ": '" + value + "'");
    }

    public void msgInvalidCommand(UUID callerId, String detail) {
        msgInvalidCommand(callerId, detail, CommandsAPI.messageMethodFor(callerId, LOG::info));
    }

    public void msgInvalidCommand(UUID callerId, String detail, Consumer<String> messageMethod) {
        messageMethod.accept("&cInvalid command: " + detail);
    }

    private static boolean permitted(String permission, Predicate<String> permissionCheckMethod) {
        return permission == null || permission.isBlank() || permissionCheckMethod.test(permission);
    }
}
