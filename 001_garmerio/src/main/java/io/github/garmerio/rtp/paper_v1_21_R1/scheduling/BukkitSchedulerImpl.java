/*
 * Same behaviour as the other version schedulers: it reuses the shared Bukkit scheduler, disables
 * GenerationBudget's server-wide admission when constructed, and never holds back generation.
 */
package io.github.garmerio.rtp.paper_v1_21_R1.scheduling;

import io.github.garmerio.rtp.common.tools.GenerationBudget;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * v1_21_R1 carrier subclass of the Bukkit scheduler.
 */
public class BukkitSchedulerImpl extends io.github.garmerio.rtp.bukkitplatform.scheduling.BukkitSchedulerImpl {

    /**
     * The admission switch runs after super(plugin), so the parent constructor sees the earlier
     * setting.
     */
    public BukkitSchedulerImpl(JavaPlugin plugin) {
        super(plugin);
        // Turn off server-wide generation admission.
        GenerationBudget.configureServerAdmission(false);
    }

    /** This scheduler never holds back generation. */
    @Override protected boolean holdsBackGeneration() { return false; }
}
