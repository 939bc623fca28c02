/*
 * Drives a small command tree directly: rtp with sub-command test, which holds teleport and
 * status, each with its own permission; teleport takes count, json and region parameters. Each
 * Node records the parameter map it ran with. run() dispatches a split line under a permission
 * predicate, then calls CommandsAPI.execute(), because the returned future is not complete until
 * that call. The tests cover parsing, refusals and their messages, tab completion, and routing
 * messages to players or the console.
 */
package io.github.garmerio.commandsapi.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.garmerio.commandsapi.common.localCommands.TreeCommand;
import io.github.garmerio.commandsapi.common.parameters.BooleanParameter;
import io.github.garmerio.commandsapi.common.parameters.IntegerParameter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;
import org.junit.jupiter.api.Test;

class CommandsAPITest {
    private static final UUID PLAYER = UUID.randomUUID();

    /** A tree command that records what it was run with. */
    static class Node extends TreeCommand {
        final String name;
        final String permission;
        /**
         * One entry per run, so a test can check both whether a node ran and with what.
         */
        final List<Map<String, List<String>>> runs = new ArrayList<>();

        Node(CommandsAPICommand parent, String name, String permission) {
            super(parent);
            this.name = name;
            this.permission = permission;
        }

        @Override public String name() { return name; }
        @Override public String permission() { return permission; }
        @Override public String description() { return name; }

        @Override
        public boolean onCommand(UUID callerId, Map<String, List<String>> parameterValues, CommandsAPICommand nextCommand) {
            runs.add(parameterValues);
            return true;
        }
    }

    final Node root = new Node(null, "rtp", "rtp.use");
    final Node test = new Node(root, "test", "rtp.test");
    final Node teleport = new Node(test, "teleport", "rtp.test.mutating");
    final Node status = new Node(test, "status", "rtp.test");
    final List<String> messages = new ArrayList<>();

    CommandsAPITest() {
        // count accepts integers 1 to 16; unparsable text is rejected instead of throwing.
        teleport.addParameter("count", new IntegerParameter("rtp.test", "mocks (1-16)", (id, v) -> {
            try {
                int n = Integer.parseInt(v);
                return n >= 1 && n <= 16;
            } catch (NumberFormatException e) {
                return false;
            }
        }, 1, 4, 16));
        teleport.addParameter("json", new BooleanParameter("rtp.test", "json", (id, v) -> true));
        // region needs rtp.admin, a permission teleport itself does not need, and offers the
        // single value "default".
        teleport.addParameter("region", new CommandParameter("rtp.admin", "region", (id, v) -> true) {
            @Override public Set<String> values() { return Set.of("default"); }
        });
    }

    private Boolean run(Predicate<String> perms, String line) {
        // The arguments are the line split on single spaces, without the root name.
        CompletableFuture<Boolean> result = root.onCommand(PLAYER, perms, messages::add, line.split(" "));
        assertFalse(result.isDone(), "dispatch waits for CommandsAPI.execute()");
        CommandsAPI.execute();
        return result.join();
    }

    @Test
    void subCommandRunsWithParsedParameters() {
        // Repeated count values are kept in order as a list. test runs on the way with no
        // parameters, and status is never run.
        assertTrue(run(p -> true, "test teleport count=4 json=true count=16"));
        assertEquals(Map.of("count", List.of("4", "16"), "json", List.of("true")), teleport.runs.get(0));
        assertEquals(List.of(Map.of()), test.runs);
        assertTrue(status.runs.isEmpty());
        assertTrue(messages.isEmpty());
    }

    @Test
    void badArgumentsAndMissingPermissionsAreRefused() {
        // Each line must fail and send exactly one message; the texts show the formats for a
        // rejected value, an unknown parameter and an unknown sub-command.
        Map<String, String> refusals = Map.of(
                "test teleport count=99", "&cInvalid count: '99'",
                "test teleport count=many", "&cInvalid count: 'many'",
                "test teleport size=2", "&cInvalid command: unknown parameter 'size' for teleport",
                "test nope", "&cInvalid command: unknown sub-command 'nope' of test");
        refusals.forEach((line, message) -> {
            messages.clear();
            assertFalse(run(p -> true, line), line);
            assertEquals(List.of(message), messages, line);
        });
        messages.clear();
        // Refused because teleport's own permission is missing.
        assertFalse(run(p -> !p.equals("rtp.test.mutating"), "test teleport"));
        // Here teleport is allowed but region= needs rtp.admin; the message names the parameter
        // with its trailing '='.
        assertFalse(run(p -> !p.equals("rtp.admin"), "test teleport region=default"));
        assertEquals(List.of(
                "&cYou don't have permission to use teleport (rtp.test.mutating)",
                "&cYou don't have permission to use region= (rtp.admin)"), messages);
        // Neither the refusals nor any bad line reached teleport's handler.
        assertTrue(teleport.runs.isEmpty());
    }

    @Test
    void tabCompletionOffersPermittedSubCommandsAndParameters() {
        Predicate<String> noAdmin = p -> !p.equals("rtp.admin");
        // With an empty last token, both sub-commands the caller may use are offered.
        assertEquals(List.of("status", "teleport"), root.onTabComplete(PLAYER, noAdmin, new String[] {"test", ""}));
        // json= is offered again even though it was already given, while region= is left out
        // because rtp.admin is denied.
        assertEquals(List.of("count=", "json="),
                root.onTabComplete(PLAYER, noAdmin, new String[] {"test", "teleport", "json=true", ""}));
        // The typed prefix narrows the values 1, 4 and 16 to those starting with "1".
        assertEquals(List.of("count=1", "count=16"), root.onTabComplete(PLAYER, noAdmin, new String[] {"test", "teleport", "count=1"}));
        // Without rtp.test nothing under test is offered.
        assertEquals(List.of(), root.onTabComplete(PLAYER, p -> !p.equals("rtp.test"), new String[] {"test", ""}));
    }

    @Test
    void messagesToPlayersGoThroughTheSinkAndTheConsoleToItsSender() {
        List<String> sunk = new ArrayList<>();
        // The sink is static state, so the finally block clears it for other tests.
        CommandsAPI.setMessageSink((id, msg) -> sunk.add(id + " " + msg));
        try {
            // A message for a player id goes to the sink, not to the given sender; for the server
            // id it goes to the sender.
            CommandsAPI.messageMethodFor(PLAYER, messages::add).accept("hi");
            CommandsAPI.messageMethodFor(CommandsAPI.serverId, messages::add).accept("console");
            // msgBadParameter follows the same routing and uses the "&cInvalid name: 'value'"
            // format.
            teleport.msgBadParameter(PLAYER, "count", "0");
            assertEquals(List.of(PLAYER + " hi", PLAYER + " &cInvalid count: '0'"), sunk);
            assertEquals(List.of("console"), messages);
        } finally {
            CommandsAPI.setMessageSink(null);
        }
        assertNull(CommandsAPI.getMessageSink());
    }
}
