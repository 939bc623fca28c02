/*
 * Scheduler for this version built on the shared Bukkit one. Constructing it turns off
 * GenerationBudget server-wide admission, and it reports never holding back generation.
 */
package io.github.garmerio.rtp.paper_v26_1_R1.scheduling;

import io.github.garmerio.rtp.common.tools.GenerationBudget;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitSchedulerImpl extends io.github.garmerio.rtp.bukkitplatform.scheduling.BukkitSchedulerImpl {

    /**
     * The static admission call repeats on every construction.
     */
    public BukkitSchedulerImpl(JavaPlugin plugin) {
        super(plugin);
        // Turn off server-wide generation admission.
        GenerationBudget.configureServerAdmission(false);
    }

    /** This scheduler never holds back generation. */
    @Override protected boolean holdsBackGeneration() { return false; }
}
