/* Stand-in for Bukkit's org.bukkit.inventory.Inventory (host API for building and running the plug-in without a server). */
package org.bukkit.inventory;

import java.util.HashMap;

import org.bukkit.Material;

/** Slots of item stacks; adding fills similar stacks first, then empty slots. */
public class Inventory {
    protected final ItemStack[] slots;

    public Inventory(int size) { slots = new ItemStack[size]; }

    public int getSize() { return slots.length; }

    /** Slots that adding may fill. */
    protected int storageSize() { return slots.length; }

    public synchronized ItemStack getItem(int index) { return slots[index]; }

    public synchronized void setItem(int index, ItemStack item) {
        slots[index] = item == null || item.getType().isAir() ? null : item;
    }

    public synchronized ItemStack[] getContents() { return slots.clone(); }

    public synchronized void setContents(ItemStack[] items) {
        for (int i = 0; i < slots.length; i++) setItem(i, i < items.length ? items[i] : null);
    }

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

    /** What could not be removed, by argument index. */
    public synchronized HashMap<Integer, ItemStack> removeItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            int need = items[i].getAmount();
            for (int s = 0; s < slots.length && need > 0; s++) {
                if (slots[s] != null && slots[s].isSimilar(items[i])) {
                    int take = Math.min(need, slots[s].getAmount());
                    slots[s].setAmount(slots[s].getAmount() - take);
                    if (slots[s].getAmount() <= 0) slots[s] = null;
                    need -= take;
                }
            }
            if (need > 0) {
                ItemStack rest = items[i].clone();
                rest.setAmount(need);
                left.put(i, rest);
            }
        }
        return left;
    }

    public synchronized boolean contains(Material material) {
        for (ItemStack s : slots) if (s != null && s.getType() == material) return true;
        return false;
    }

    public synchronized int firstEmpty() {
        for (int s = 0; s < storageSize(); s++) if (slots[s] == null) return s;
        return -1;
    }

    public synchronized boolean isEmpty() {
        for (ItemStack s : slots) if (s != null) return false;
        return true;
    }

    public synchronized void clear() { java.util.Arrays.fill(slots, null); }
}
