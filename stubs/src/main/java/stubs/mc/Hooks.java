// Stand-in host plumbing (not the game's): where the Minecraft stand-in reports what happens, so a
// runner can turn it into its loader's events, and the one place that prints to standard output.
package stubs.mc;

import java.nio.file.Path;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;

public final class Hooks {
    private Hooks() { }

    /** The server's folder (server.properties, ops.json, the world, the loaders' game folder); the runner's --dir. */
    public static volatile Path serverDir = Path.of("");

    public interface ChunkLoad {
        void loaded(ServerLevel level, LevelChunk chunk, boolean newChunk);
    }

    /** Called on the server thread each time a chunk loads; a runner posts its loader's event here. */
    public static volatile ChunkLoad chunkLoad = (level, chunk, newChunk) -> { };

    public static void print(String line) {
        synchronized (System.out) {
            System.out.println(line);
            System.out.flush();
        }
    }
}
