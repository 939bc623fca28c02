/*
 * Checks that block breaks reported through a world-event hook start registered actions, either at
 * once or gathered into one delayed wave. A fake server accessor records console commands, and an
 * ActionManager holds two actions whose block-break triggers sit at different coordinates. The
 * PhysicalTriggerManager singleton subscribes to the hook only for the try block. The static
 * holders set here are cleared after each test.
 */
package io.github.garmerio.rtp.common.trigger;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.github.garmerio.rtp.api.action.ActionDefinition;
import io.github.garmerio.rtp.api.action.ActionDefinition.LifecycleStep;
import io.github.garmerio.rtp.api.trigger.PhysicalTriggerSpec;
import io.github.garmerio.rtp.api.trigger.PhysicalTriggerSpec.TriggerType;
import io.github.garmerio.rtp.common.action.ActionManager;
import io.github.garmerio.rtp.common.action.ActionServices;
import io.github.garmerio.server.api.BlockBreakContext;
import io.github.garmerio.server.api.DispatchingWorldEventHook;
import io.github.garmerio.server.api.ServerAccessor;
import io.github.garmerio.server.api.ServerAccessors;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class PhysicalTriggerManagerTest {
    /**
     * Holds the commands the fake server is told to run, in order, so the assertions compare this
     * exact sequence.
     */
    private final List<String> console = new CopyOnWriteArrayList<>();

    @AfterEach
    void reset() {
        // ServerAccessors and ActionServices are static holders, so clearing them keeps this fake
        // server and manager out of later tests.
        ServerAccessors.set(null);
        ActionServices.setActionManager(null);
    }

    /**
     * Builds an action whose onStart lifecycle runs one console command; the expected output shows
     * [player_count] and [trigger] filled in, as in "say mine 1 ore".
     */
    private static ActionDefinition action(String id, PhysicalTriggerSpec trigger) {
        return new ActionDefinition(id, null, List.of(), List.of(trigger), null, new ActionDefinition.Lifecycle(Map.of(
                "onStart", List.of(new LifecycleStep(Map.of(), List.of(Map.of("CONSOLE", "say " + id + " [player_count] [trigger]")), 0)))),
                null);
    }

    @Test
    void worldEventsStartTheirActionAtOnceOrAsOneWave() throws Exception {
        ServerAccessors.set(new ServerAccessor() {
            public String getServerVersion() { return "1.21.4"; }
            public String getPlatform() { return "test"; }
            public Integer getServerIntVersion() { return 12104; }
            public void log(Level level, String message) { }
            public void log(Level level, String message, Throwable throwable) { }
            public void dispatchConsoleCommand(String command) { console.add(command); }
        });
        ActionManager manager = new ActionManager();
        // With an interval of 0, a matching break starts the action straight away.
        manager.register(action("mine", new PhysicalTriggerSpec("ore", "mine", TriggerType.BLOCK_BREAK, "world", 1, 12, 3, 0)));
        // With an interval of 30, breaks at 5,64,5 are gathered, and the action starts only once
        // 30 seconds have passed.
        manager.register(action("raid", new PhysicalTriggerSpec("horn", "raid", TriggerType.BLOCK_BREAK, "world", 5, 64, 5, 30)));
        ActionServices.setActionManager(manager);
        DispatchingWorldEventHook hook = new DispatchingWorldEventHook();
        PhysicalTriggerManager triggers = PhysicalTriggerManager.instance();

        try (AutoCloseable subscription = triggers.subscribe(hook)) {
            hook.fireBlockBreak(new BlockBreakContext(UUID.randomUUID(), "world", 1, 12, 3, "minecraft:stone", ""));
            // A break at x=2 matches neither trigger, so it adds no command.
            hook.fireBlockBreak(new BlockBreakContext(UUID.randomUUID(), "world", 2, 12, 3, "minecraft:stone", ""));
            hook.fireBlockBreak(new BlockBreakContext(UUID.randomUUID(), "world", 5, 64, 5, "minecraft:stone", ""));
            hook.fireBlockBreak(new BlockBreakContext(UUID.randomUUID(), "world", 5, 64, 5, "minecraft:stone", ""));
            assertEquals(List.of("say mine 1 ore"), console);

            // A tick 29 s ahead is still inside the raid's 30 s interval, so nothing new runs.
            triggers.tickWaves(System.currentTimeMillis() + 29_000L);
            assertEquals(1, console.size());
            // Past 30 s the wave fires once and counts both breakers, so player_count is 2.
            triggers.tickWaves(System.currentTimeMillis() + 31_000L);
            assertEquals(List.of("say mine 1 ore", "say raid 2 horn"), console);
        }
    }
}
