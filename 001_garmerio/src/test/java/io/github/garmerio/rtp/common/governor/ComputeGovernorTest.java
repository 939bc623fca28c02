/*
 * Checks that ComputeGovernor, when fed sustained overload signals, lowers the active budget and
 * gives CPU headroom as the reason. A second test checks that TickBudget's auto-tune takes its
 * default when no config is loaded. The globally active governor is saved when the test instance
 * is built and put back after each test.
 */
package io.github.garmerio.rtp.common.governor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.garmerio.rtp.common.configuration.ActiveConfigs;
import io.github.garmerio.rtp.common.configuration.Configs;
import io.github.garmerio.rtp.common.governor.ComputeSignals.SampledSignal;
import io.github.garmerio.rtp.common.tasks.tick.TickBudget;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ComputeGovernorTest {
    /**
     * JUnit builds a new instance per test, so this captures whatever governor was active before
     * each test.
     */
    private final ComputeGovernor previous = ComputeGovernor.active();

    @AfterEach
    void restore() {
        ComputeGovernor.setActive(previous);
    }

    @Test
    void overloadedServerShrinksTheActiveBudget() {
        // 90 ms per tick and a mean of 11 TPS, both sampled at time 0.
        ComputeSignals overloaded = ComputeSignals.builder()
                .mspt(SampledSignal.fresh(90.0, 0L))
                .meanTps(SampledSignal.fresh(11.0, 0L))
                .build();
        // The signal source ignores the time it is given and always returns the overloaded
        // signals.
        ComputeGovernor governor = new ComputeGovernor(now -> overloaded);
        ComputeGovernor.setActive(governor);
        // Before any evaluation, the budget is still the configured default.
        assertEquals(ComputeBudget.configuredDefault(), ComputeGovernor.currentBudget());

        // Eight evaluations one EVAL_INTERVAL_NANOS apart, starting at 0.
        for (int i = 0; i < 8; i++) governor.maybeEvaluate(i * ComputeGovernor.EVAL_INTERVAL_NANOS);

        ComputeBudget budget = ComputeGovernor.currentBudget();
        assertNotEquals(ComputeBudget.configuredDefault(), budget);
        assertEquals(GovernorReason.CPU_HEADROOM, budget.syncReason());
        assertTrue(budget.effectiveSyncNanos() < ComputeSignals.DEFAULT_SYNC_NANOS,
                "sync budget " + budget.effectiveSyncNanos());
    }

    @Test
    void withoutALoadedConfigAutoTuneTakesItsDefault() {
        Configs loaded = ActiveConfigs.get();
        ActiveConfigs.set(null);
        try {
            // The cached value is cleared both before and after, so neither this test nor later
            // ones see a stale one.
            TickBudget.clear();
            assertEquals(TickBudget.DEFAULT_AUTO_TUNE, TickBudget.autoTune());
        } finally {
            ActiveConfigs.set(loaded);
            TickBudget.clear();
        }
    }
}
