// Stand-in runner (not NeoForge FML, not a Minecraft server): runs a NeoForge mod on the Minecraft
// stand-in. It reads META-INF/neoforge.mods.toml from the class path, finds in that mod file the @Mod class of each
// mod id, constructs it with a real IEventBus (its mod bus, from net.neoforged:bus) and a
// ModContainer, posts FMLCommonSetupEvent and RegisterPayloadHandlersEvent on the mod bus, then runs
// the shared host (stubs.mc.HostRunner) and posts its steps on NeoForge.EVENT_BUS:
// RegisterCommandsEvent, ServerStarting/StartedEvent, ServerTickEvent.Pre/Post, ChunkEvent.Load,
// PlayerLoggedIn/OutEvent, ServerStopping/StoppedEvent.
// Usage: java -cp <mod classes and the stand-ins> stubs.neoforge.NeoForgeRunner --player Steve [--op Steve]
package stubs.neoforge;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import stubs.mc.HostRunner;

/**
 * Unlike FML, mods load from the plain class path in one class loader, and only
 * FMLCommonSetupEvent and RegisterPayloadHandlersEvent reach the mod buses, without the registry
 * and other lifecycle events the real loader fires.
 */
public final class NeoForgeRunner extends HostRunner {
    private static final Pattern MOD_ID = Pattern.compile("^\\s*modId\\s*=\\s*\"([^\"]+)\"");
    private final List<IEventBus> modBuses = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        // the bus logs through log4j-api; without a log4j implementation use its simple logger quietly
        if (System.getProperty("log4j2.loggerContextFactory") == null) {
            System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        }
        new NeoForgeRunner().run(args);
        System.exit(0);
    }

    @Override
    protected void loadMods() throws Exception {
        List<String> modIds = new ArrayList<>();
        List<Path> modFiles = new ArrayList<>();
        Enumeration<URL> files = NeoForgeRunner.class.getClassLoader().getResources("META-INF/neoforge.mods.toml");
        while (files.hasMoreElements()) {
            URL url = files.nextElement();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream(), StandardCharsets.UTF_8))) {
                boolean inMods = false;
                for (String line; (line = in.readLine()) != null; ) {
                    String t = line.strip();
                    // A [[mods]] table ends at the next line that starts with a bracket, and only
                    // a double-quoted modId at the start of a line is matched, so single-quoted or
                    // inline-table forms that TOML allows are missed, unlike the loader's TOML
                    // parser.
                    if (t.startsWith("[")) inMods = t.equals("[[mods]]");
                    Matcher m = MOD_ID.matcher(line);
                    if (inMods && m.find()) modIds.add(m.group(1));
                }
            }
            log("read " + url);
            modFiles.add(modFileOf(url));
        }
        if (modIds.isEmpty()) log("no mods in META-INF/neoforge.mods.toml on the class path; running without mods");
        List<Class<?>> modClasses = findModClasses(modFiles);
        for (String modId : modIds) {
            Class<?> modClass = null;
            for (Class<?> c : modClasses) if (c.getAnnotation(Mod.class).value().equals(modId)) modClass = c;
            if (modClass == null) throw new IllegalStateException("No @Mod(\"" + modId + "\") class on the class path");
            IEventBus modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
            ModContainer container = new ModContainer(modId, modBus);
            log("constructing mod " + modId + " (" + modClass.getName() + ")");
            construct(modClass, modBus, container);
            modBuses.add(modBus);
        }
        for (IEventBus bus : modBuses) bus.post(new FMLCommonSetupEvent());
        for (IEventBus bus : modBuses) bus.post(new RegisterPayloadHandlersEvent());
        PayloadRegistrar.finishSetup();
    }

    /**
     * Only constructors whose parameters are all IEventBus or ModContainer, or that take none, are
     * used, while NeoForge also accepts the side's Dist and an FMLModContainer as constructor
     * arguments.
     */
    private static void construct(Class<?> modClass, IEventBus modBus, ModContainer container) throws ReflectiveOperationException {
        for (Constructor<?> ctor : modClass.getConstructors()) {
            Class<?>[] types = ctor.getParameterTypes();
            Object[] args = new Object[types.length];
            boolean ok = true;
            for (int i = 0; i < types.length; i++) {
                if (types[i] == IEventBus.class) args[i] = modBus;
                else if (types[i] == ModContainer.class) args[i] = container;
                else ok = false;
            }
            if (ok) {
                ctor.newInstance(args);
                return;
            }
        }
        throw new IllegalStateException(modClass + " has no public constructor taking only IEventBus and ModContainer");
    }

    /** The jar or class folder a META-INF/neoforge.mods.toml belongs to. */
    private static Path modFileOf(URL toml) throws IOException {
        try {
            String spec = toml.toString();
            if (spec.startsWith("jar:")) return Path.of(new URI(spec.substring(4, spec.indexOf("!/"))));
            return Path.of(toml.toURI()).getParent().getParent();
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
    }

    /** Classes of the mod files carrying @Mod (found by the annotation's name in the class file, then loaded). */
    private static List<Class<?>> findModClasses(List<Path> modFiles) throws IOException {
        byte[] marker = "Lnet/neoforged/fml/common/Mod;".getBytes(StandardCharsets.UTF_8);
        List<String> names = new ArrayList<>();
        for (Path root : modFiles) {
            String entry = root.toString();
            if (Files.isDirectory(root)) {
                try (Stream<Path> walk = Files.walk(root)) {
                    for (Path p : (Iterable<Path>) walk.filter(f -> f.toString().endsWith(".class"))::iterator) {
                        if (contains(Files.readAllBytes(p), marker)) names.add(root.relativize(p).toString());
                    }
                }
            } else if (Files.isRegularFile(root) && entry.endsWith(".jar")) {
                try (ZipFile zip = new ZipFile(root.toFile())) {
                    for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                        ZipEntry z = e.nextElement();
                        if (!z.getName().endsWith(".class") || z.getName().startsWith("net/neoforged/")) continue;
                        try (InputStream in = zip.getInputStream(z)) {
                            if (contains(in.readAllBytes(), marker)) names.add(z.getName());
                        }
                    }
                }
            }
        }
        List<Class<?>> out = new ArrayList<>();
        for (String file : names) {
            String className = file.substring(0, file.length() - 6).replace('/', '.').replace('\\', '.');
            try {
                Class<?> c = Class.forName(className, false, NeoForgeRunner.class.getClassLoader());
                if (c.isAnnotationPresent(Mod.class)) out.add(c);
            } catch (ClassNotFoundException | LinkageError ignored) {
            }
        }
        return out;
    }

    private static boolean contains(byte[] data, byte[] marker) {
        outer:
        for (int i = 0; i + marker.length <= data.length; i++) {
            for (int j = 0; j < marker.length; j++) if (data[i + j] != marker[j]) continue outer;
            return true;
        }
        return false;
    }

    @Override
    protected void registerCommands(Commands commands) {
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher(), Commands.CommandSelection.DEDICATED,
                CommandBuildContext.BUILTIN));
    }

    @Override protected void serverStarting() { NeoForge.EVENT_BUS.post(new ServerStartingEvent(server)); }
    @Override protected void serverStarted() { NeoForge.EVENT_BUS.post(new ServerStartedEvent(server)); }
    @Override protected void tickStart() { NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(server)); }
    @Override protected void tickEnd() { NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server)); }
    @Override protected void playerJoined(ServerPlayer player) { NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player)); }
    @Override protected void playerLeft(ServerPlayer player) { NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player)); }
    @Override protected void serverStopping() { NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server)); }
    @Override protected void serverStopped() { NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server)); }

    @Override
    protected void chunkLoaded(ServerLevel level, LevelChunk chunk, boolean newChunk) {
        NeoForge.EVENT_BUS.post(new ChunkEvent.Load(chunk, level, newChunk));
    }
}
