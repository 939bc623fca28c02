/*
 * A player as the teleport core uses it: position and teleport, respawn point, client-side block
 * views, progress bars and view distances. The view-distance getters return -1 where the platform
 * cannot tell.
 */
package io.github.garmerio.rtp.api.entity;

import io.github.garmerio.rtp.api.annotations.PublicApi;
import io.github.garmerio.rtp.api.world.RTPLocation;

import java.util.Map;
import java.util.concurrent.CompletableFuture;

/** Player. */
@PublicApi
public interface RTPPlayer extends RTPCommandSender {
    @Override
    default RTPPlayer toPureData() {
        return this;
    }

    /** Teleports the player; completes true once it arrived. */
    CompletableFuture<Boolean> setLocation(RTPLocation to);

    RTPLocation getLocation();

    boolean isOnline();

    void setRespawnLocation(RTPLocation to);

    /** Block data the client sees at the location, or null. */
    String getClientBlock(RTPLocation location);

    void sendClientBlockChange(RTPLocation location, String blockData);

    void sendClientBlockChanges(Map<RTPLocation, String> changes);

    void showProgressBar(String id, String title, double progress);

    void clearProgressBar(String id);

    int getViewDistance();

    void setViewDistance(int viewDistance);

    int getSendViewDistance();

    void setSendViewDistance(int viewDistance);
}
