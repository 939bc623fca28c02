/*
 * Gives code one object for reaching the server accessor, scheduler and economy, and for logging
 * at a level, with or without an attached throwable, without depending on where those services are
 * stored.
 */
package io.github.garmerio.rtp.common.runtime;

import io.github.garmerio.rtp.api.economy.RTPEconomy;
import io.github.garmerio.rtp.api.scheduling.RTPScheduler;
import io.github.garmerio.rtp.api.server.RTPServerAccessor;

import java.util.logging.Level;

/**
 * Runtime context exposing the server accessor, scheduler, economy and logging.
 */
public interface RTPContext {

    RTPServerAccessor serverAccessor();

    RTPScheduler scheduler();

    RTPEconomy economy();

    void log(Level level, String msg);

    void log(Level level, String msg, Throwable t);
}
