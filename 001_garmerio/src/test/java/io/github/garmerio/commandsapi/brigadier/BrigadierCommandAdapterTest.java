/*
 * Checks that a CommandsAPI command tree registered with Brigadier runs and completes through a
 * CommandDispatcher. Each Node appends its caller, name and parameters to one shared list. The
 * bridge context supplies the mapping from source to UUID, the permission check and the message
 * sender, all keyed by plain string sources.
 */
package io.github.garmerio.commandsapi.brigadier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestion;
import io.github.garmerio.commandsapi.common.CommandsAPI;
import io.github.garmerio.commandsapi.common.CommandsAPICommand;
import io.github.garmerio.commandsapi.common.localCommands.TreeCommand;
import io.github.garmerio.commandsapi.common.parameters.IntegerParameter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.junit.jupiter.api.Test;

class BrigadierCommandAdapterTest {

    static class Node extends TreeCommand {
        final String name;
        final List<String> runs;

        Node(CommandsAPICommand parent, String name, List<String> runs) {
            super(parent);
            this.name = name;
            this.runs = runs;
        }

        @Override public String name() { return name; }
        /**
         * The permission is "rtp." plus the node name, so the test node needs "rtp.test".
         */
        @Override public String permission() { return "rtp." + name; }
        @Override public String description() { return name; }

        @Override
        public boolean onCommand(UUID callerId, Map<String, List<String>> parameterValues, CommandsAPICommand nextCommand) {
            runs.add(callerId + " " + name + parameterValues);
            return true;
        }
    }

    @Test
    void treeRunsAndCompletesThroughTheDispatcher() throws CommandSyntaxException {
        List<String> runs = new ArrayList<>();
        List<String> sent = new ArrayList<>();
        Node root = new Node(null, "rtp", runs);
        Node test = new Node(root, "test", runs);
        // The count check accepts only 1 to 16, by regex.
        new Node(test, "teleport", runs).addParameter("count", new IntegerParameter("rtp.test", "count",
                (id, v) -> v.matches("[1-9]|1[0-6]"), 1, 4, 16));
        // The console maps to the server id and every other source to one fixed UUID. Only guest
        // is denied rtp.test, and each message is recorded with its source.
        BrigadierBridgeContext<String> ctx = new BrigadierBridgeContext<>(
                source -> source.equals("console") ? CommandsAPI.serverId : new UUID(1, 1),
                (source, permission) -> !(source.equals("guest") && permission.equals("rtp.test")),
                (source, message) -> sent.add(source + ": " + message));
        CommandDispatcher<String> dispatcher = new CommandDispatcher<>();
        dispatcher.register(BrigadierCommandAdapter.toBrigadier(root, ctx));

        // Each node on the path runs in turn from the root down, so this one line records three
        // runs.
        dispatcher.execute("rtp test teleport count=4", "console");
        dispatcher.execute("rtp test teleport count=99", "alice");
        // For alice's bad count, rtp and test still run but teleport does not, and the refusal is
        // sent to alice.
        assertEquals(List.of(CommandsAPI.serverId + " rtp{}", CommandsAPI.serverId + " test{}",
                CommandsAPI.serverId + " teleport{count=[4]}", new UUID(1, 1) + " rtp{}", new UUID(1, 1) + " test{}"), runs);
        assertEquals(List.of("alice: &cInvalid count: '99'"), sent);
        // Guest lacks rtp.test, so the dispatcher rejects the line with a syntax exception.
        assertThrows(CommandSyntaxException.class, () -> dispatcher.execute("rtp test", "guest"));

        // After a complete count=4, a new token starting with "c" is offered the key again.
        assertEquals(List.of("count="), suggestions(dispatcher, "rtp test teleport count=4 c"));
        // Through Brigadier the prefix count=1 yields only count=16.
        assertEquals(List.of("count=16"), suggestions(dispatcher, "rtp test teleport count=1"));
    }

    private static List<String> suggestions(CommandDispatcher<String> dispatcher, String line) {
        return dispatcher.getCompletionSuggestions(dispatcher.parse(line, "alice"))
                .join().getList().stream().map(Suggestion::getText).toList();
    }
}
