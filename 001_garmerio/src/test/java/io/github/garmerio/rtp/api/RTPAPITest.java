package io.github.garmerio.rtp.api;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import io.github.garmerio.rtp.api.economy.RTPEconomy;
import io.github.garmerio.rtp.common.runtime.RTPRuntime;

import org.junit.jupiter.api.Test;

class RTPAPITest {
    @Test
    void boundEconomyIsTheRuntimeEconomy() {
        RTPEconomy economy = new RTPEconomy() {
            @Override
            public double getBalance(java.util.UUID playerId) {
                return 0;
            }

            @Override
            public boolean withdraw(java.util.UUID playerId, double amount) {
                return false;
            }
        };
        RTPAPI.hooks().economy().bind(economy);
        assertSame(economy, RTPRuntime.economy());
        RTPAPI.hooks().economy().bind(null);
        assertNull(RTPRuntime.economy());
    }
}
