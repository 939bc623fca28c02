/*
 * Holds the physical triggers of the registered actions and listens for the world events that
 * fire them. subscribe attaches its handlers to a WorldEventHook (block clicked, block broken, bed
 * entered, bed left). A trigger without a batch interval starts its action at once for the player
 * who fired it; a batch trigger puts the player in a wave, and the wave timer (once a second)
 * starts the action for the whole wave when the interval has passed since its first player. A
 * session so started is centred where the trigger fired and gets its id as [trigger]. The wave
 * timer is scheduled when a batch trigger is registered or the hooks are subscribed, if the server
 * has a scheduler. Trigger ids are unique ignoring case: an id another action owns is refused.
 */
package io.github.garmerio.rtp.common.trigger;

import io.github.garmerio.rtp.api.action.ActionContext;
import io.github.garmerio.rtp.api.trigger.PhysicalTriggerSpec;
import io.github.garmerio.rtp.api.trigger.PhysicalTriggerSpec.TriggerType;
import io.github.garmerio.rtp.common.action.ActionManager;
import io.github.garmerio.rtp.common.action.ActionServices;
import io.github.garmerio.server.api.CallerLocation;
import io.github.garmerio.server.api.ServerAccessors;
import io.github.garmerio.server.api.TaskHandle;
import io.github.garmerio.server.api.WorldEventHook;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class PhysicalTriggerManager {
    private static final PhysicalTriggerManager INSTANCE = new PhysicalTriggerManager();

    private final Map<String, PhysicalTriggerSpec> triggers = new ConcurrentHashMap<>();
    private final Map<String, Wave> waves = new ConcurrentHashMap<>();
    private volatile TaskHandle waveTimer;

    /** Players gathered by one batch trigger, and where and when the first of them fired it. */
    private record Wave(PhysicalTriggerSpec trigger, long firstAt, CallerLocation where, Set<UUID> players) {}

    private PhysicalTriggerManager() {
    }

    public static PhysicalTriggerManager instance() {
        return INSTANCE;
    }

    /** Registers the trigger; false when its id belongs to another action. */
    public boolean register(PhysicalTriggerSpec trigger) {
        String key = trigger.id().toLowerCase(Locale.ROOT);
        PhysicalTriggerSpec owner = triggers.putIfAbsent(key, trigger);
        if (owner != null && !owner.actionId().equalsIgnoreCase(trigger.actionId())) return false;
        triggers.put(key, trigger);
        if (trigger.batchIntervalSeconds() > 0) scheduleWaveTimer();
        return true;
    }

    /** Forgets every trigger and pending wave (the action registry is being rebuilt). */
    public void clear() {
        triggers.clear();
        waves.clear();
    }

    public Collection<PhysicalTriggerSpec> getTriggers() {
        return List.copyOf(triggers.values());
    }

    public boolean isWaveTimerScheduled() {
        TaskHandle timer = waveTimer;
        return timer != null && !timer.isCancelled();
    }

    /** Listens to the hook's player events; closing the result stops listening. */
    public AutoCloseable subscribe(WorldEventHook hook) {
        List<AutoCloseable> closers = new ArrayList<>();
        closers.add(hook.onPlayerInteractBlock(event -> fire(TriggerType.INTERACT_BLOCK, event.playerId(),
                event.worldName(), event.clickedX(), event.clickedY(), event.clickedZ())));
        closers.add(hook.onBlockBreak(event -> fire(TriggerType.BLOCK_BREAK, event.breakerId(),
                event.worldName(), event.x(), event.y(), event.z())));
        closers.add(hook.onPlayerBedEnter(event -> fire(TriggerType.BED_ENTER, event.playerId(),
                event.worldName(), event.bedX(), event.bedY(), event.bedZ())));
        closers.add(hook.onPlayerBedLeave(event -> fire(TriggerType.BED_LEAVE, event.playerId(),
                event.worldName(), event.bedX(), event.bedY(), event.bedZ())));
        if (triggers.values().stream().anyMatch(trigger -> trigger.batchIntervalSeconds() > 0)) scheduleWaveTimer();
        return () -> {
            for (AutoCloseable closer : closers) closer.close();
        };
    }

    void fire(TriggerType type, UUID player, String world, int x, int y, int z) {
        if (player == null) return;
        for (PhysicalTriggerSpec trigger : triggers.values()) {
            if (!trigger.matches(type, world, x, y, z)) continue;
            CallerLocation where = new CallerLocation(world, x, y, z);
            if (trigger.batchIntervalSeconds() <= 0) {
                start(trigger, List.of(player), where);
                continue;
            }
            waves.computeIfAbsent(trigger.id().toLowerCase(Locale.ROOT),
                    key -> new Wave(trigger, System.currentTimeMillis(), where, new LinkedHashSet<>()))
                    .players().add(player);
        }
    }

    /** Starts every wave whose interval has passed. */
    void tickWaves(long now) {
        for (Map.Entry<String, Wave> entry : waves.entrySet()) {
            Wave wave = entry.getValue();
            if (now - wave.firstAt() < wave.trigger().batchIntervalSeconds() * 1000L) continue;
            if (waves.remove(entry.getKey(), wave)) start(wave.trigger(), List.copyOf(wave.players()), wave.where());
        }
    }

    private void start(PhysicalTriggerSpec trigger, List<UUID> players, CallerLocation where) {
        ActionManager manager = ActionServices.actionManager();
        if (manager == null) return;
        ActionContext context = new ActionContext("trigger:" + trigger.id(), Map.of("trigger", trigger.id()));
        manager.start(trigger.actionId(), players, context, players.size(), where);
    }

    private synchronized void scheduleWaveTimer() {
        if (isWaveTimerScheduled()) return;
        ServerAccessors.scheduler().ifPresent(scheduler ->
                waveTimer = scheduler.runSyncTimer(() -> tickWaves(System.currentTimeMillis()), 20L, 20L));
    }
}
