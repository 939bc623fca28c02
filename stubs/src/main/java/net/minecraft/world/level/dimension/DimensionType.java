// Stand-in for Minecraft's DimensionType: height limits and the default clock (absent in the Nether
// and the End, whose time does not run).
package net.minecraft.world.level.dimension;

import java.util.Optional;
import net.minecraft.world.clock.WorldClock;

public record DimensionType(int minY, int height, Optional<WorldClock> defaultClock) {
}
