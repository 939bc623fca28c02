/* Stand-in for Bukkit's org.bukkit.inventory.Inventory (host API for building and running the plug-in without a server). */
package org.bukkit.inventory;

import java.util.HashMap;


/** Slots of item stacks; adding fills similar stacks first, then empty slots. */
public class Inventory {
    protected final ItemStack[] slots;

    public Inventory(int size) { slots = new ItemStack[size]; }

    /** Slots that adding may fill. */
    protected int storageSize() { return slots.length; }

    public synchronized ItemStack getItem(int index) { return slots[index]; }

    public synchronized ItemStack[] getContents() { return slots.clone(); }

    /** What did not fit, by argument index. */
    public synchronized HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i].clone();
            int max = item.getMaxStackSize();
            for (int s = 0; s < storageSize() && item.getAmount() > 0; s++) {
                if (slots[s] != null && slots[s].isSimilar(item) && slots[s].getAmount() < max) {
                    int move = Math.min(max - slots[s].getAmount(), item.getAmount());
                    slots[s].setAmount(slots[s].getAmount() + move);
                    item.setAmount(item.getAmount() - move);
                }
            }
            for (int s = 0; s < storageSize() && item.getAmount() > 0; s++) {
                if (slots[s] == null) {
                    ItemStack put = item.clone();
                    put.setAmount(Math.min(max, item.getAmount()));
                    slots[s] = put;
                    item.setAmount(item.getAmount() - put.getAmount());
                }
            }
            if (item.getAmount() > 0) left.put(i, item);
        }
        return left;
    }

    public synchronized void clear() { java.util.Arrays.fill(slots, null); }
}
