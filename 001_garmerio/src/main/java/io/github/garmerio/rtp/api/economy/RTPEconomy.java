/*
 * The economy a platform binds through RTPAPI.hooks().economy().bind(...) and the runtime hands out
 * through RTPRuntime.economy(). A teleport with a price checks the balance when it is asked for and
 * withdraws the price once the player landed.
 */
package io.github.garmerio.rtp.api.economy;

import io.github.garmerio.rtp.api.annotations.PublicApi;

import java.util.UUID;

/** Economy hook bound by a platform (for example a Vault bridge). */
@PublicApi
public interface RTPEconomy {
    double getBalance(UUID playerId);

    /** Takes the amount from the player; false when it could not. */
    boolean withdraw(UUID playerId, double amount);
}
