/*
 * One physical trigger of an action: a kind of world event (a block clicked or broken, a bed
 * entered or left), optionally pinned to a world and block position, that starts the action for
 * the player who caused it. With a batch interval above zero the players who fire the trigger are
 * gathered into one wave and started together when the interval has passed since the first of
 * them. Null coordinates and a null world match any.
 */
package io.github.garmerio.rtp.api.trigger;

public record PhysicalTriggerSpec(String id, String actionId, TriggerType type, String world,
                                  Integer x, Integer y, Integer z, long batchIntervalSeconds) {

    /** The world events a trigger can listen to; every one carries the player who caused it. */
    public enum TriggerType { INTERACT_BLOCK, BLOCK_BREAK, BED_ENTER, BED_LEAVE }

    /** Whether an event of this type at this block fires the trigger. */
    public boolean matches(TriggerType eventType, String eventWorld, int eventX, int eventY, int eventZ) {
        return type == eventType
                && (world == null || world.equalsIgnoreCase(eventWorld))
                && (x == null || x == eventX) && (y == null || y == eventY) && (z == null || z == eventZ);
    }
}
