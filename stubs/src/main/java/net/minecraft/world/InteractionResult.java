// Stand-in for Minecraft's InteractionResult (the outcome of a use callback).
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS, CONSUME, FAIL, PASS;
}
