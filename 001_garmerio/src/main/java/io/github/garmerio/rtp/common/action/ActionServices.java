/*
 * static holders for the action manager and cache-warm task, set and read from anywhere without
 * checks; each stays null until its setter runs.
 */
package io.github.garmerio.rtp.common.action;

/**
 * holder for the action manager and the cache-warm task.
 */
public final class ActionServices {
    /**
     * volatile so a value set on one thread is visible to readers on other threads.
     */
    private static volatile ActionManager actionManager;
    private static volatile ActionCacheWarmTask cacheWarmTask;

    private ActionServices() {}

    public static ActionManager actionManager() {
        return actionManager;
    }

    public static void setActionManager(ActionManager manager) {
        actionManager = manager;
    }

    public static ActionCacheWarmTask cacheWarmTask() {
        return cacheWarmTask;
    }

    public static void setCacheWarmTask(ActionCacheWarmTask task) {
        cacheWarmTask = task;
    }
}
