/*
 * The task that warms the action caches, held by ActionServices next to the action manager.
 * Nothing in the program creates one yet, so ActionServices.cacheWarmTask() stays null.
 */
package io.github.garmerio.rtp.common.action;

public final class ActionCacheWarmTask {
}
