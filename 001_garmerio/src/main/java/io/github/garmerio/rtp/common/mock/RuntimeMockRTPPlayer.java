/*
 * A synthetic player that lives only in memory: it holds no permissions, stands at the location
 * it was last moved to and counts how often it was moved. Its cooldown and delay are the ones a
 * sender without permissions gets from the configuration. Messages and client-side effects go
 * nowhere.
 */
package io.github.garmerio.rtp.common.mock;

import io.github.garmerio.rtp.api.entity.RTPPlayer;
import io.github.garmerio.rtp.api.world.RTPLocation;
import io.github.garmerio.rtp.common.commands.SenderTimings;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Keeps identity, location, online flag and move count in fields; the online flag gates
 * setLocation, which is the only method that changes location or the count, and a clone copies
 * everything but the count.
 */
public final class RuntimeMockRTPPlayer implements RTPPlayer {
    private final UUID uuid;
    private final String name;
    /**
     * Volatile so a move made on one thread is seen by getLocation on another.
     */
    private volatile RTPLocation location;
    private volatile boolean online = true;
    /**
     * Atomic so concurrent successful moves are all counted; failed moves never touch it.
     */
    private final AtomicInteger setLocationCount = new AtomicInteger();

    public RuntimeMockRTPPlayer(UUID uuid, String name, RTPLocation location) {
        this.uuid = uuid;
        this.name = name;
        this.location = location;
    }

    @Override
    public UUID uuid() {
        return uuid;
    }

    @Override
    public String name() {
        return name;
    }

    /** How many times the player was moved. */
    public int setLocationCount() {
        return setLocationCount.get();
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    @Override
    public boolean hasPermission(String permission) {
        return false;
    }

    @Override
    public Set<String> getEffectivePermissions() {
        return Set.of();
    }

    @Override
    public void sendMessage(String message) {
    }

    @Override
    public long cooldown() {
        // Passes this player, whose hasPermission is always false, so SenderTimings sees a sender
        // with no permissions.
        return SenderTimings.cooldownMillis(this);
    }

    @Override
    public long delay() {
        return SenderTimings.delayMillis(this);
    }

    @Override
    public void performCommand(RTPPlayer player, String command) {
    }

    @Override
    public Object getLiveSender() {
        // The mock itself stands in for the platform entity, so EffectGroups sets it as the effect
        // target.
        return this;
    }

    @Override
    public boolean isSelfContained() {
        return true;
    }

    @Override
    public RuntimeMockRTPPlayer clone() {
        // The constructor starts the player online and with a count of zero, so only the online
        // flag needs copying; the copy's move count starts at zero.
        RuntimeMockRTPPlayer copy = new RuntimeMockRTPPlayer(uuid, name, location);
        copy.online = online;
        return copy;
    }

    @Override
    public CompletableFuture<Boolean> setLocation(RTPLocation to) {
        // After setOnline(false), a move returns a completed false and leaves both location and
        // setLocationCount unchanged, e.g. 3 stays 3.
        if (!online) return CompletableFuture.completedFuture(false);
        location = to;
        setLocationCount.incrementAndGet();
        return CompletableFuture.completedFuture(true);
    }

    @Override
    public RTPLocation getLocation() {
        return location;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public void setRespawnLocation(RTPLocation to) {
    }

    @Override
    public String getClientBlock(RTPLocation location) {
        return null;
    }

    @Override
    public void sendClientBlockChange(RTPLocation location, String blockData) {
    }

    @Override
    public void sendClientBlockChanges(Map<RTPLocation, String> changes) {
    }

    @Override
    public void showProgressBar(String id, String title, double progress) {
    }

    @Override
    public void clearProgressBar(String id) {
    }

    @Override
    public int getViewDistance() {
        // Always -1, and setViewDistance ignores its value, so the reading never changes.
        return -1;
    }

    @Override
    public void setViewDistance(int viewDistance) {
    }

    @Override
    public int getSendViewDistance() {
        return -1;
    }

    @Override
    public void setSendViewDistance(int viewDistance) {
    }
}
