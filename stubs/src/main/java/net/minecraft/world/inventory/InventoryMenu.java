// Stand-in for Minecraft's InventoryMenu: the player's own container (id 0) and its state counter.
package net.minecraft.world.inventory;

public class InventoryMenu {
    public final int containerId = 0;
    private int stateId;

    public int incrementStateId() {
        stateId = stateId + 1 & 32767;
        return stateId;
    }
}
