/*
 * Extends the shared Bukkit scheduler for this version. Construction turns off server-wide
 * generation admission in GenerationBudget, and generation is never held back.
 */
package io.github.garmerio.rtp.paper_v1_20_R1.scheduling;

import io.github.garmerio.rtp.common.tools.GenerationBudget;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * v1_20_R1 carrier subclass of the Bukkit scheduler.
 */
public class BukkitSchedulerImpl extends io.github.garmerio.rtp.bukkitplatform.scheduling.BukkitSchedulerImpl {

    /**
     * configureServerAdmission is a static call, so its effect is not tied to this instance and
     * repeats on every construction.
     */
    public BukkitSchedulerImpl(JavaPlugin plugin) {
        super(plugin);
        // Turn off server-wide generation admission.
        GenerationBudget.configureServerAdmission(false);
    }

    /** This scheduler never holds back generation. */
    @Override protected boolean holdsBackGeneration() { return false; }
}
