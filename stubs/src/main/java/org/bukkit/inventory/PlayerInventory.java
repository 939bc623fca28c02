/* Stand-in for Bukkit's org.bukkit.inventory.PlayerInventory (host API for building and running the plug-in without a server). */
package org.bukkit.inventory;


/** 36 storage slots (0-8 the hot bar), then boots, leggings, chestplate, helmet and the off hand (36-40). */
public class PlayerInventory extends Inventory {
    private int heldSlot;

    public PlayerInventory() { super(41); }

    public int getHeldItemSlot() { return heldSlot; }

    /** Armour and off-hand slots are not filled by adding. */
    @Override protected int storageSize() { return 36; }
}
