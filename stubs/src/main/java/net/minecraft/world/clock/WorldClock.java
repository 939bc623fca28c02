// Stand-in for Minecraft 26.1's WorldClock: a named clock a dimension's time runs on.
package net.minecraft.world.clock;

public record WorldClock(String name) {
}
