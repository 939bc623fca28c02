// Stand-in for Minecraft's MinecraftServer: three generated levels (overworld, nether, end), the
// player list, commands, a task queue run on the server thread between ticks, and the day clock.
// The host (a stand-in runner) drives it: start(), tickServer() and runTasks() on the server thread,
// halt() at the end. Members under intermediary names serve the Fabric ≤1.21 line.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import net.minecraft.core.BlockPos;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.function.Supplier;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_5218;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.clock.ServerClockManager;
import net.minecraft.world.clock.WorldClock;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.phys.Vec3;
import stubs.mc.Chat;
import stubs.mc.Hooks;
import stubs.mc.Terrain;

public class MinecraftServer implements Executor {
    public static final String VERSION = "26.1.2";
    private static final WorldClock OVERWORLD_CLOCK = new WorldClock("minecraft:overworld");
    private final Path worldDir;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList;
    private final Commands commands = new Commands(Commands.CommandSelection.DEDICATED);
    private final StructureTemplateManager structureManager;
    private final ServerClockManager clockManager = new ServerClockManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile Thread serverThread = Thread.currentThread();
    private volatile boolean running;
    private volatile int tickCount;
    private BlockPos spawn;

    public MinecraftServer(Path worldDir, long seed) {
        this.worldDir = worldDir;
        this.structureManager = new StructureTemplateManager(worldDir);
        clockManager.setTotalTicks(OVERWORLD_CLOCK, 0);
        DimensionType overworld = new DimensionType(-64, 384, Optional.of(OVERWORLD_CLOCK));
        DimensionType other = new DimensionType(0, 256, Optional.of(OVERWORLD_CLOCK));
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD, overworld, new Terrain(Terrain.Type.OVERWORLD, seed)));
        levels.put(Level.NETHER, new ServerLevel(this, Level.NETHER, other, new Terrain(Terrain.Type.NETHER, seed)));
        levels.put(Level.END, new ServerLevel(this, Level.END, other, new Terrain(Terrain.Type.END, seed)));
        this.playerList = new PlayerList(this);
    }

    public String getServerVersion() { return VERSION; }
    public PlayerList getPlayerList() { return playerList; }
    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }
    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }
    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }
    public RegistryAccess registryAccess() { return RegistryAccess.BUILTIN; }
    public Commands getCommands() { return commands; }
    public StructureTemplateManager getStructureManager() { return structureManager; }
    public ServerClockManager clockManager() { return clockManager; }
    public int getMaxPlayers() { return 20; }
    public int playerIdleTimeout() { return 0; }
    public int getTickCount() { return tickCount; }
    public boolean isRunning() { return running; }
    public Path getWorldPath(LevelResource resource) { return worldDir.resolve(resource.getId()).normalize(); }

    /** The world spawn: a land spot near the origin of the overworld, found once. */
    public synchronized BlockPos getSpawnPos() {
        if (spawn == null) spawn = overworld().findSpawn();
        return spawn;
    }

    public int getProfilePermissions(GameProfile profile) { return playerList.getOps().getLevel(profile); }

    public CommandSourceStack createCommandSourceStack() {
        ServerLevel level = overworld();
        return new CommandSourceStack(this::sendSystemMessage, Vec3.atBottomCenterOf(getSpawnPos()), level, 4,
                "Server", Component.literal("Server"), this, null, false);
    }

    /** The console: prints the message. */
    public void sendSystemMessage(Component message) { Hooks.print("[console] " + Chat.render(message)); }

    // ---- server thread ----

    public boolean isSameThread() { return Thread.currentThread() == serverThread; }

    /** Runs the task now on the server thread (or once the server has stopped), else queues it for the next tick. */
    @Override
    public void execute(Runnable task) {
        if (isSameThread() || !running) task.run();
        else tasks.add(task);
    }

    public <V> CompletableFuture<V> submit(Supplier<V> task) {
        if (isSameThread() || !running) return CompletableFuture.completedFuture(task.get());
        return CompletableFuture.supplyAsync(task, tasks::add);
    }

    public CompletableFuture<Void> submit(Runnable task) { return submit(() -> { task.run(); return null; }); }

    /** Host: the calling thread becomes the server thread and the server runs. */
    public void start() {
        serverThread = Thread.currentThread();
        running = true;
    }

    /** Host: runs the queued tasks; returns how many ran. */
    public int runTasks() {
        int ran = 0;
        for (Runnable task; (task = tasks.poll()) != null; ran++) {
            try {
                task.run();
            } catch (RuntimeException ex) {
                Hooks.print("[console] task failed: " + ex);
                ex.printStackTrace();
            }
        }
        return ran;
    }

    public boolean hasQueuedTasks() { return !tasks.isEmpty(); }

    /** Host: one game tick (clock, levels, entities, players). */
    public void tickServer() {
        tickCount++;
        clockManager.tick();
        for (ServerLevel level : levels.values()) level.tick();
    }

    /** Host: stops running; later tasks run on their caller's thread. */
    public void halt() {
        running = false;
        runTasks();
    }

    // ---- intermediary names (Fabric mappings) ----

    /** getCommands */
    public class_2170 method_3734() { return commands; }
    /** createCommandSourceStack */
    public class_2168 method_3739() { return createCommandSourceStack(); }
    /** getWorldPath */
    public Path method_27050(class_5218 resource) { return worldDir.resolve(resource.id()).normalize(); }
    /** isSameThread */
    public boolean method_18854() { return isSameThread(); }
    /** submit */
    public <V> CompletableFuture<V> method_5385(Supplier<V> task) { return submit(task); }
}
