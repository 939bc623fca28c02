// Stand-in for Minecraft's Player: profile, inventory, experience, game mode and bed use.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    public final InventoryMenu inventoryMenu = new InventoryMenu();
    public int experienceLevel;
    public float experienceProgress;
    public int totalExperience;
    protected int sleepCounter;

    protected Player(Level level, GameProfile gameProfile) {
        super(level);
        this.gameProfile = gameProfile;
        this.uuid = gameProfile.id();
    }

    public GameProfile getGameProfile() { return gameProfile; }
    @Override public UUID getUUID() { return gameProfile.id(); }
    @Override public Component getName() { return Component.literal(gameProfile.name()); }
    public String getScoreboardName() { return gameProfile.name(); }
    public Inventory getInventory() { return inventory; }
    public abstract boolean isCreative();
    public abstract boolean isSpectator();

    public ItemStack getItemInHand(InteractionHand hand) {
        // The off hand always gives an empty stack here, where the game returns the off-hand slot.
        return hand == InteractionHand.MAIN_HAND ? inventory.getSelectedItem() : ItemStack.EMPTY;
    }

    public void startFallFlying() { fallFlying = true; }
    public void stopFallFlying() { fallFlying = false; }

    /** Throws a stack out in front of the player; null for an empty stack. */
    public ItemEntity drop(ItemStack stack, boolean throwRandomly) {
        if (stack.isEmpty()) return null;
        // The item is placed 1.3 above the feet with no throw motion or pickup delay, unlike the
        // game's thrown item.
        ItemEntity item = new ItemEntity(level, getX(), getY() + 1.3, getZ(), stack.copy());
        level.addFreshEntity(item);
        stack.setCount(0);
        return item;
    }

    public int getSleepTimer() { return sleepCounter; }

    public void stopSleepInBed(boolean wakeImmediately, boolean updateLevelForSleepingPlayers) {
        stopSleeping();
        sleepCounter = wakeImmediately ? 0 : 100;
    }

    public enum BedSleepingProblem { NOT_POSSIBLE_HERE, NOT_POSSIBLE_NOW, TOO_FAR_AWAY, OBSTRUCTED, OTHER_PROBLEM, NOT_SAFE }
}
