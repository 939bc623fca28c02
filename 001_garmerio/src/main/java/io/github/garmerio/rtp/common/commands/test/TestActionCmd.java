/*
 * Simulates a named action definition for a number of synthetic participants and an optional
 * script of events, and reports each simulated line instead of dispatching real commands. The
 * raw-argument onCommand rejects colon-style parameters and prefixes a bare first argument with
 * id= before the default parser runs, and that parser then calls the map-based onCommand. That
 * method checks id, players and script, takes a per-caller test slot unless a parent test already
 * holds it under this name, registers a cancellable job, and schedules executeSimulation
 * asynchronously. The slot and the job are released on every exit path.
 */
package io.github.garmerio.rtp.common.commands.test;

import io.github.garmerio.commandsapi.common.CommandParameter;
import io.github.garmerio.commandsapi.common.CommandsAPICommand;
import io.github.garmerio.commandsapi.common.parameters.IntegerParameter;
import io.github.garmerio.rtp.api.RTPAPI;
import io.github.garmerio.rtp.api.action.ActionDefinition;
import io.github.garmerio.rtp.api.server.RTPServerAccessor;
import io.github.garmerio.rtp.common.action.ActionConfigLoader;
import io.github.garmerio.rtp.common.action.ActionManager;
import io.github.garmerio.rtp.common.action.ActionServices;
import io.github.garmerio.rtp.common.action.ActionSimulator;
import io.github.garmerio.rtp.common.commands.base.BaseRTPCmdImpl;
import io.github.garmerio.rtp.common.configuration.yaml.RtpYamlConfig;
import io.github.garmerio.rtp.common.runtime.RTPRuntime;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TestActionCmd extends BaseRTPCmdImpl {
    /**
     * Inclusive bounds enforced by parsePlayers; a value outside them yields -1 rather than being
     * clamped.
     */
    private static final int MIN_PLAYERS = 1;
    private static final int MAX_PLAYERS = 16;
    /**
     * The only event names parseScript accepts, also offered as completions for the script
     * parameter.
     */
    private static final Set<String> SCRIPT_EVENTS = Set.of("violate", "die", "expire");

    public TestActionCmd(@Nullable CommandsAPICommand parent) {
        super(parent);
        addParameter("id", new CommandParameter("rtp.test", "action definition id",
                (callerId, token) -> token != null && !token.isBlank()) {
            @Override
            public Set<String> values() {
                // Completions list only the definitions the config loader holds, so an id known
                // only to the ActionManager passes validation but is never suggested.
                return ActionConfigLoader.loadedDefinitions().stream()
                        .map(ActionConfigLoader.LoadedDefinition::id)
                        .collect(Collectors.toSet());
            }
        });
        // Validation reuses parsePlayers, so a blank token passes (it defaults to 2) while 0, 17
        // or a non-number fails; the listed integers are only suggestions.
        addParameter("players", new IntegerParameter("rtp.test", "synthetic participant count (1-16)",
                (callerId, token) -> parsePlayers(token) > 0,
                1, 2, 4, 8, 16));
        addParameter("script", new CommandParameter("rtp.test", "comma-separated simulation events",
                (callerId, token) -> parseScript(token) != null) {
            @Override
            public Set<String> values() {
                return SCRIPT_EVENTS;
            }
        });
    }

    @Override
    public String name() {
        return "action";
    }

    @Override
    public String permission() {
        return "rtp.test";
    }

    @Override
    public String description() {
        return "simulates an action definition without dispatching commands";
    }

    @Override
    public CompletableFuture<Boolean> onCommand(@NotNull UUID callerId,
                                                @NotNull Predicate<String> permissionCheckMethod,
                                                @NotNull Consumer<String> messageMethod,
                                                @NotNull String[] args,
                                                int startIndex,
                                                @Nullable Map<String, CommandParameter> tempParameters) {
        // Colon syntax for the three known names, e.g. players:4, is rejected up front with a
        // message naming the argument; other colon tokens are left to the default parser.
        for (int index = startIndex; index < args.length; index++) {
            if (isColonParameter(args[index])) {
                msgBadParameter(callerId, "parameters", args[index], messageMethod);
                return CompletableFuture.completedFuture(false);
            }
        }
        // A bare first argument is treated as the action id.
        String[] normalized = args;
        // Only the first argument is rewritten, and only in a clone; e.g. ["fly", "players=4"]
        // becomes ["id=fly", "players=4"].
        if (startIndex < args.length && !args[startIndex].contains("=") && !args[startIndex].contains(":")) {
            normalized = args.clone();
            normalized[startIndex] = "id=" + normalized[startIndex];
        }
        return defaultOnCommand(callerId, permissionCheckMethod, messageMethod, normalized, startIndex, tempParameters);
    }

    @Override
    public boolean onCommand(@Nullable UUID callerId,
                             @NotNull Map<String, List<String>> parameterValues,
                             @Nullable CommandsAPICommand nextCommand) {
        // When a subcommand follows, this command only passes control on and does no work itself.
        if (nextCommand != null) return true;
        String actionId = first(parameterValues, "id");
        if (actionId == null || actionId.isBlank()) {
            msgInvalidCommand(callerId, "action requires id=<action>");
            return false;
        }

        // A missing players value parses to the default of 2, so only an explicit out-of-range or
        // non-numeric value reaches the error branch.
        int players = parsePlayers(first(parameterValues, "players"));
        if (players < MIN_PLAYERS) {
            msgBadParameter(callerId, "players", first(parameterValues, "players"));
            return false;
        }
        // All script values are joined with commas before parsing, so script=die script=expire and
        // script=die,expire give the same list; one unknown event makes the whole script null.
        List<String> script = parseScript(joined(parameterValues, "script"));
        if (script == null) {
            msgBadParameter(callerId, "script", first(parameterValues, "script"));
            return false;
        }

        // Console calls run under the server id, which also makes report skip the chat message.
        UUID owner = callerId != null ? callerId : RTPAPI.serverId;
        TestSemaphore.Holder holder = TestSemaphore.holderOf(owner);
        // If a parent test already holds this owner's slot under the name action, that slot is
        // reused and must not be released here; otherwise it is acquired now and every exit below
        // releases it.
        boolean parentHeld = holder != null && name().equals(holder.subName);
        if (!parentHeld && !TestSemaphore.tryAcquire(owner, name())) {
            report(owner, "Another test is already running for this caller.", Level.WARNING, null);
            return false;
        }
        // This check comes after the slot is acquired, so the slot must be released before this
        // early return.
        if (RTPRuntime.scheduler() == null) {
            if (!parentHeld) TestSemaphore.release(owner, name());
            report(owner, "RTP scheduler is unavailable; action simulation was not run.", Level.WARNING, null);
            return false;
        }

        AtomicBoolean cancelled = new AtomicBoolean();
        // The job's cancel hook only sets the flag, so a simulation that has already passed its
        // check runs to completion.
        Runnable unregister = ActiveTestJobs.register(owner, new ActiveTestJobs.Job(name(), () -> cancelled.set(true)));
        try {
            List<String> requestedScript = List.copyOf(script);
            // The task checks cancellation once before simulating; failures are reported, and
            // cleanup always runs afterwards.
            RTPRuntime.scheduler().runTaskAsynchronously(() -> {
                try {
                    if (!cancelled.get()) executeSimulation(owner, actionId, players, requestedScript);
                } catch (RuntimeException taskFailure) {
                    report(owner, "Action simulation failed: " + taskFailure.getMessage(), Level.WARNING, taskFailure);
                } finally {
                    // The nested finally makes the slot release run even if unregistering throws.
                    try {
                        unregister.run();
                    } finally {
                        if (!parentHeld) TestSemaphore.release(owner, name());
                    }
                }
            });
            // True means only that the task was scheduled; results and failures arrive later
            // through report.
            return true;
        } catch (RuntimeException failure) {
            // Scheduling failed, so the task's own cleanup will never run and the registration and
            // slot are undone here instead.
            try {
                unregister.run();
            } finally {
                if (!parentHeld) TestSemaphore.release(owner, name());
            }
            report(owner, "Unable to schedule action simulation.", Level.WARNING, failure);
            return false;
        }
    }

    protected void executeSimulation(UUID callerId, String actionId, int players, List<String> script) {
        // The definition is resolved on the async thread, so a definition removed after validation
        // is reported as unknown.
        ActionDefinition definition = actionDefinition(actionId);
        if (definition == null) {
            report(callerId, "Unknown action definition: " + actionId, Level.WARNING, null);
            return;
        }
        ActionSimulator.Result result = ActionSimulator.simulate(definition, players, script);
        for (String line : result.lines()) report(callerId, line, Level.INFO, null);
    }

    private static ActionDefinition actionDefinition(String actionId) {
        // An active definition from the ActionManager wins; only when the manager is absent or has
        // no match are the loaded definitions searched case-insensitively, taking the first match
        // and parsing its raw values in a new section named definition.
        ActionManager manager = ActionServices.actionManager();
        if (manager != null) {
            ActionDefinition activeDefinition = manager.getAction(actionId).orElse(null);
            if (activeDefinition != null) return activeDefinition;
        }
        return ActionConfigLoader.loadedDefinitions().stream()
                .filter(loaded -> loaded.id().equalsIgnoreCase(actionId))
                .findFirst()
                .map(loaded -> ActionConfigLoader.parseDefinition(loaded.id(), RtpYamlConfig.empty(null)
                        .createSection("definition", loaded.values())))
                .orElse(null);
    }

    private void report(UUID callerId, String message, Level level, Throwable failure) {
        String line = "[RTP test/action] " + message;
        // Only players get the chat line; every message, a player's included, is also written to
        // the runtime log, with the throwable when there is one.
        if (callerId != null && !callerId.equals(RTPAPI.serverId)) {
            RTPServerAccessor accessor = RTPRuntime.serverAccessor();
            if (accessor != null) accessor.sendMessage(callerId, line);
        }
        if (failure == null) RTPRuntime.log(level, line);
        else RTPRuntime.log(level, line, failure);
    }

    private static int parsePlayers(@Nullable String value) {
        // Absent or blank means the default of 2; -1 marks invalid input for both the validator
        // and onCommand.
        if (value == null || value.isBlank()) return 2;
        try {
            int parsed = Integer.parseInt(value.trim());
            return parsed >= MIN_PLAYERS && parsed <= MAX_PLAYERS ? parsed : -1;
        } catch (NumberFormatException failure) {
            return -1;
        }
    }

    private static List<String> parseScript(@Nullable String value) {
        if (value == null || value.isBlank()) return List.of();
        // The -1 limit keeps trailing empty tokens, so "die," splits into "die" and "", and the
        // empty event makes the result null.
        String[] tokens = value.split(",", -1);
        List<String> script = new ArrayList<>(tokens.length);
        for (String token : tokens) {
            String event = token.trim().toLowerCase(Locale.ROOT);
            if (!SCRIPT_EVENTS.contains(event)) return null;
            script.add(event);
        }
        return List.copyOf(script);
    }

    private static boolean isColonParameter(@Nullable String value) {
        if (value == null) return false;
        int delimiter = value.indexOf(':');
        // A missing colon or one at position 0 does not count as a named parameter.
        if (delimiter <= 0) return false;
        String name = value.substring(0, delimiter).toLowerCase(Locale.ROOT);
        return name.equals("id") || name.equals("players") || name.equals("script");
    }

    private static String first(@Nullable Map<String, List<String>> values, String name) {
        if (values == null) return null;
        List<String> entries = values.get(name);
        // When a parameter is repeated, only its first value counts.
        return entries != null && !entries.isEmpty() ? entries.get(0) : null;
    }

    private static String joined(@Nullable Map<String, List<String>> values, String name) {
        if (values == null) return null;
        List<String> entries = values.get(name);
        return entries != null && !entries.isEmpty() ? String.join(",", entries) : null;
    }
}
