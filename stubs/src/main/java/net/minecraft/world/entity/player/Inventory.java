// Stand-in for Minecraft's Inventory: 36 slots (0-8 the hotbar) and the selected hotbar slot.
package net.minecraft.world.entity.player;

import net.minecraft.world.item.ItemStack;

public class Inventory {
    public static final int SIZE = 36;
    private final Player player;
    private final ItemStack[] items = new ItemStack[SIZE];
    private int selected;

    public Inventory(Player player) {
        this.player = player;
        java.util.Arrays.fill(items, ItemStack.EMPTY);
    }

    public int getSelectedSlot() { return selected; }
    public ItemStack getItem(int slot) { return slot >= 0 && slot < SIZE ? items[slot] : ItemStack.EMPTY; }
    public ItemStack getSelectedItem() { return items[selected]; }

    /**
     * Merges the stack into matching stacks, then free slots. True when all of it went in; otherwise
     * the stack keeps what did not fit.
     */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) return false;
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
            for (int i = 0; i < SIZE && !stack.isEmpty(); i++) {
                ItemStack slot = items[i];
                if (pass == 0 && !slot.isEmpty() && ItemStack.isSameItemSameComponents(slot, stack)) {
                    int move = Math.min(stack.getCount(), slot.getMaxStackSize() - slot.getCount());
                    if (move > 0) {
                        slot.grow(move);
                        stack.shrink(move);
                    }
                } else if (pass == 1 && slot.isEmpty()) {
                    int move = Math.min(stack.getCount(), stack.getMaxStackSize());
                    items[i] = stack.copyWithCount(move);
                    stack.shrink(move);
                }
            }
        }
        return stack.isEmpty();
    }

    /** Drops every stack on the ground at the player and empties the slots. */
    public void dropAll() {
        for (int i = 0; i < SIZE; i++) {
            if (!items[i].isEmpty()) {
                player.drop(items[i], true);
                items[i] = ItemStack.EMPTY;
            }
        }
    }
}
