/* Stand-in for Bukkit's org.bukkit.inventory.PlayerInventory (host API for building and running the plug-in without a server). */
package org.bukkit.inventory;

import org.bukkit.Material;

/** 36 storage slots (0-8 the hot bar), then boots, leggings, chestplate, helmet and the off hand (36-40). */
public class PlayerInventory extends Inventory {
    private int heldSlot;

    public PlayerInventory() { super(41); }

    public int getHeldItemSlot() { return heldSlot; }

    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
        heldSlot = slot;
    }

    /** Armour and off-hand slots are not filled by adding. */
    @Override protected int storageSize() { return 36; }

    public ItemStack getItemInMainHand() {
        ItemStack s = getItem(heldSlot);
        return s != null ? s : new ItemStack(Material.AIR, 0);
    }

    public void setItemInMainHand(ItemStack item) { setItem(heldSlot, item); }

    public ItemStack getItemInOffHand() {
        ItemStack s = getItem(40);
        return s != null ? s : new ItemStack(Material.AIR, 0);
    }

    public void setItemInOffHand(ItemStack item) { setItem(40, item); }

    public ItemStack getItem(EquipmentSlot slot) {
        return switch (slot) {
            case HAND -> getItemInMainHand();
            case OFF_HAND -> getItemInOffHand();
            case FEET -> getItem(36);
            case LEGS -> getItem(37);
            case CHEST -> getItem(38);
            case HEAD -> getItem(39);
        };
    }

    public ItemStack[] getStorageContents() { return java.util.Arrays.copyOf(getContents(), 36); }
}
