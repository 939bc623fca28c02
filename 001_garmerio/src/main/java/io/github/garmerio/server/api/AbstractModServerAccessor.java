/*
 * Shared base for mod-platform server accessors. It keeps in memory the state that platform code
 * feeds in and the plugin reads back: repeating tasks, per-chunk string data, caller locations and
 * local messaging receivers. The platform subclass must call tickScheduledTasks once per server
 * tick and recordCallerLocation whenever a caller's position is known, and most queries are then
 * answered from these concurrent maps and lists. The version and world name come from the version
 * string and server.properties. The sleep, AFK and permission helpers probe optional libraries by
 * reflection before falling back to tags, idle time and ops.json.
 */
package io.github.garmerio.server.api;

import io.github.garmerio.rtp.common.configuration.yaml.RtpYamlConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AbstractModServerAccessor implements ServerAccessor {
    private final Logger logger;
    private final Path rootFolder;
    /**
     * The same instance is returned by getWorldEventHook for listeners and by
     * dispatchingWorldEventHook for platform code, so events fired on one reach the other.
     */
    private final DispatchingWorldEventHook worldEventHook = new DispatchingWorldEventHook();
    private final DispatchingPlayerLifecycleHook playerLifecycleHook = new DispatchingPlayerLifecycleHook();
    /**
     * Copy-on-write, so tasks can be added from any thread while tickScheduledTasks iterates a
     * snapshot. A task added during a tick first runs on a later tick.
     */
    private final List<ScheduledTask> scheduledTasks = new CopyOnWriteArrayList<>();
    private final Map<UUID, CallerLocation> callerLocations = new ConcurrentHashMap<>();
    /**
     * Keys have the form world:chunkX:chunkZ:key, for example "world:3:-2:owner". Values live only
     * in memory.
     */
    private final Map<String, String> chunkDataStore = new ConcurrentHashMap<>();
    /**
     * Maps each channel to its receivers. A channel's list stays in the map after every receiver
     * has unregistered.
     */
    private final Map<String, CopyOnWriteArrayList<BiConsumer<UUID, byte[]>>> messagingChannels = new ConcurrentHashMap<>();

    protected AbstractModServerAccessor() {
        // Defaults to a logger named RTP and a root folder of config/rtp, resolved against the
        // working directory.
        this("RTP", Path.of("config", "rtp"));
    }

    protected AbstractModServerAccessor(String loggerName, Path rootFolder) {
        this.logger = Logger.getLogger(Objects.requireNonNull(loggerName, "loggerName"));
        this.rootFolder = Objects.requireNonNull(rootFolder, "rootFolder");
    }

    /**
     * Parse the integer portion of a Minecraft version string. Handles both the legacy
     * {@code "1.x.y"} format and versions whose leading segment is not {@code 1}.
     *
     * <p>For {@code "1.x.y"} strings the leading {@code "1."} is dropped and the second
     * segment is returned. Otherwise the leading segment is returned directly.
     *
     * <p>Non-numeric suffixes on a segment ({@code "26.2-rc2"}) are stripped to the
     * numeric head so the version sorts with its release counterpart.
     *
     * @param version the value returned by {@code getServerVersion}, or {@code null}
     * @return the integer version, {@code 0} on unparseable input
     */
    public static int parseIntVersion(String version) {
        // Traces: "1.20.4" gives 20, "26.2-rc2" gives 26, and a bare "1" gives 0 because it has no
        // second segment. For "" or "abc" the digit prefix is empty, parseInt throws, and the
        // result is 0.
        if (version == null) return 0;
        String[] parts = version.split("\\.");
        if (parts.length == 0) return 0;
        try {
            // Leading segment is the major version directly. Strip any
            // non-numeric suffix so "26.2-rc2" parses as 26.
            int major = Integer.parseInt(digitPrefix(parts[0]));
            // Legacy 1.x.y scheme: drop the leading "1." and parse the second segment.
            if (major != 1) return major;
            if (parts.length < 2) return 0;
            return Integer.parseInt(digitPrefix(parts[1]));
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    /**
     * Returns the leading run of ASCII digits, for example "2-rc2" gives "2". It returns an empty
     * string when the first character is not a digit, which then makes parseInt fail.
     */
    private static String digitPrefix(String s) {
        int i = 0;
        while (i < s.length() && s.charAt(i) >= '0' && s.charAt(i) <= '9') i++;
        return s.substring(0, i);
    }

    /**
     * Best-effort read of the {@code level-name} property from {@code server.properties} so
     * mod backends can report the active world name in {@link #getWorldNames()} without
     * reaching into the running server instance. Defaults to {@code "world"} when the file
     * is absent or the property is unset.
     */
    public static String readLevelName() {
        // Resolved against the process working directory and read anew on every call, so changes
        // to the file show up without a restart.
        File props = new File("server.properties");
        if (!props.exists()) return "world";
        Properties p = new Properties();
        try (FileInputStream in = new FileInputStream(props)) {
            p.load(in);
            String name = p.getProperty("level-name");
            // The name is trimmed, and a missing or blank value falls back to "world" just as an
            // absent file does.
            return name == null || name.isBlank() ? "world" : name.trim();
        } catch (IOException ignored) {
            return "world";
        }
    }

    @Override
    public Integer getServerIntVersion() {
        // Re-parses the subclass's version string on every call. Unparseable input gives 0, not
        // null.
        return parseIntVersion(getServerVersion());
    }

    @Override
    public void log(Level level, String message) {
        logger.log(level, message);
    }

    @Override
    public void log(Level level, String message, Throwable throwable) {
        logger.log(level, message, throwable);
    }

    @Override
    public Logger logger() {
        return logger;
    }

    @Override
    public File getPluginDirectory() {
        return rootFolder.toFile();
    }

    @Override
    public Path getRootFolder() {
        return rootFolder;
    }

    @Override
    public Path getWorldFolder(String worldName) {
        // Returns the bare world name as a relative path, so it resolves against the working
        // directory.
        return worldName != null ? Path.of(worldName) : null;
    }

    @Override
    public List<String> getWorldNames() {
        return List.of(readLevelName());
    }

    @Override
    public WorldEventHook getWorldEventHook() {
        return worldEventHook;
    }

    @Override
    public PlayerLifecycleHook getPlayerLifecycleHook() {
        return playerLifecycleHook;
    }

    /**
     * Backend-side hook for firing world events from mod platform code.
     *
     * @return the dispatching hook so platform code can fire events
     */
    public DispatchingWorldEventHook dispatchingWorldEventHook() {
        return worldEventHook;
    }

    /** Backend-side hook for firing player lifecycle events. */
    public DispatchingPlayerLifecycleHook dispatchingPlayerLifecycleHook() {
        return playerLifecycleHook;
    }

    @Override
    public void scheduleRepeatingTask(Runnable task, long delayTicks, long periodTicks) {
        if (task == null) return;
        // Tasks are never removed from the list, so each one keeps repeating for the life of the
        // accessor.
        scheduledTasks.add(new ScheduledTask(task, delayTicks, periodTicks));
    }

    /** Platform hook drives this once per server tick. */
    protected final void tickScheduledTasks() {
        // An exception from one task propagates out of this loop and skips the tasks after it for
        // this tick.
        for (ScheduledTask t : scheduledTasks) t.tick();
    }

    @Override
    public String getChunkData(String worldName, int chunkX, int chunkZ, String key) {
        if (worldName == null || key == null) return null;
        // Returns null for a null world or key, and for any key that was never set.
        return chunkDataStore.get(worldName + ':' + chunkX + ':' + chunkZ + ':' + key);
    }

    @Override
    public void setChunkData(String worldName, int chunkX, int chunkZ, String key, String data) {
        if (worldName == null || key == null) return;
        String mapKey = worldName + ':' + chunkX + ':' + chunkZ + ':' + key;
        // Storing null or "" deletes the entry, so an empty string can never be read back.
        if (data == null || data.isEmpty()) chunkDataStore.remove(mapKey);
        else chunkDataStore.put(mapKey, data);
    }

    /** Stores the caller's last known location for {@link #resolveCallerLocation}. */
    protected final void recordCallerLocation(UUID callerId, CallerLocation location) {
        if (callerId == null || location == null) return;
        // Overwrites any earlier location, so only the most recent position is kept per caller.
        callerLocations.put(callerId, location);
    }

    @Override
    public CallerLocation resolveCallerLocation(UUID callerId) {
        // Returns null until recordCallerLocation has stored a location for this id.
        return callerId != null ? callerLocations.get(callerId) : null;
    }

    // ---- Mod-platform sleep / AFK / permission helpers ----

    /**
     * Permission nodes probed by {@link #resolveModPermissionSet} through
     * {@link #hasModPermission}.
     */
    private static final List<String> MOD_SLEEP_PERMISSION_PROBES = List.of(
            "leafsleep.status",
            "leafsleep.sleep",
            "leafsleep.cancel",
            "leafsleep.ignore",
            "leafsleep.message",
            "leafsleep.bypass",
            "leafsleep.reload",
            "leafsleep.test",
            "leafsleep.admin",
            "oneplayersleep.status",
            "oneplayersleep.sleep",
            "oneplayersleep.cancel",
            "oneplayersleep.ignore",
            "oneplayersleep.message",
            "oneplayersleep.bypass",
            "oneplayersleep.reload",
            "oneplayersleep.test",
            "oneplayersleep.admin"
    );

    /**
     * Volatile so readers see a whole snapshot. Concurrent misses may each re-read the file, and
     * the last write wins.
     */
    private volatile CachedOpsSnapshot cachedOpsSnapshot;

    public boolean hasModPermission(UUID playerId, String permission, File opsFile) {
        // A blank node and a null or all-zero-bits UUID are granted everything before any external
        // library is asked.
        if (permission == null || permission.isBlank()) return true;
        if (playerId == null || (playerId.getMostSignificantBits() == 0L && playerId.getLeastSignificantBits() == 0L)) {
            return true;
        }

        Optional<Boolean> external = queryExternalPermission(playerId, permission);
        // A definite answer from an installed permission library overrides every suffix rule
        // below.
        if (external.isPresent()) return external.get();

        String lower = permission.trim().toLowerCase(Locale.ROOT);
        // With no external answer, ".bypass" nodes are denied and ".reload", ".test" and ".admin"
        // nodes need an ops.json entry. Every other node is granted. For example,
        // "leafsleep.admin" is checked against ops.json, while "leafsleep.sleep" is allowed.
        if (lower.endsWith(".bypass")) return false;
        if (lower.endsWith(".reload") || lower.endsWith(".test") || lower.endsWith(".admin")) {
            return isUuidInOpsFile(playerId, opsFile);
        }
        return true;
    }

    /** The permission defaults RTP's plugin.yml declares (lower-cased node to its default), read once. */
    private volatile Map<String, String> declaredPermissionDefaults;

    /**
     * A player's check of a node RTP's plugin.yml declares: with no permission library answering,
     * the node takes its declared default as on Bukkit (true granted, op when in ops.json, false
     * denied). The console and every other node keep the rules of {@link #hasModPermission}.
     */
    public boolean hasDeclaredPermission(UUID playerId, String permission, File opsFile) {
        String declared = permission == null ? null : declaredPermissionDefaults().get(permission.trim().toLowerCase(Locale.ROOT));
        if (declared == null || playerId == null || new UUID(0L, 0L).equals(playerId)
                || queryExternalPermission(playerId, permission).isPresent()) {
            return hasModPermission(playerId, permission, opsFile);
        }
        return declared.equals("true") || declared.equals("op") && isUuidInOpsFile(playerId, opsFile);
    }

    private Map<String, String> declaredPermissionDefaults() {
        if (declaredPermissionDefaults != null) return declaredPermissionDefaults;
        Map<String, String> defaults = new HashMap<>();
        try {
            // Add-ons carry a plugin.yml of their own, so RTP's is the one named RTP.
            for (URL url : Collections.list(AbstractModServerAccessor.class.getClassLoader().getResources("plugin.yml"))) {
                try (InputStream in = url.openStream()) {
                    RtpYamlConfig yml = RtpYamlConfig.parse(new InputStreamReader(in, StandardCharsets.UTF_8));
                    if (!"RTP".equals(yml.get("name")) || !(yml.get("permissions") instanceof Map<?, ?> nodes)) continue;
                    nodes.forEach((node, entry) -> {
                        if (entry instanceof Map<?, ?> e && e.get("default") != null) {
                            defaults.put(node.toString().toLowerCase(Locale.ROOT), e.get("default").toString().toLowerCase(Locale.ROOT));
                        }
                    });
                }
            }
        } catch (IOException | RuntimeException ex) {
            logger.log(Level.WARNING, ex, () -> "Could not read the permission defaults of plugin.yml");
        }
        return declaredPermissionDefaults = Map.copyOf(defaults);
    }

    public Set<String> resolveModPermissionSet(UUID playerId, File opsFile) {
        Set<String> perms = new HashSet<>();
        // Probes each of the 18 nodes with the same rules as a single check. The result is
        // immutable.
        for (String node : MOD_SLEEP_PERMISSION_PROBES) {
            if (hasModPermission(playerId, node, opsFile)) perms.add(node);
        }
        return Set.copyOf(perms);
    }

    /**
     * Reads the entity's tags by reflecting {@code entityTags()} and then {@code getTags()}.
     */
    public Set<String> readModEntityTags(Object playerEntity) {
        if (playerEntity == null) return Set.of();
        // An empty set or a failed call falls through to the next method name. The first non-empty
        // set wins, and its non-null elements are converted with toString.
        for (String methodName : List.of("entityTags", "getTags")) {
            try {
                Method m = playerEntity.getClass().getMethod(methodName);
                Object raw = m.invoke(playerEntity);
                if (raw instanceof Set<?> set && !set.isEmpty()) {
                    Set<String> out = new HashSet<>(set.size());
                    for (Object item : set) {
                        if (item != null) out.add(item.toString());
                    }
                    return Set.copyOf(out);
                }
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                logger.log(Level.FINEST, ignored, () -> "Entity tag probe skipped for " + methodName);
            }
        }
        return Set.of();
    }

    public boolean isModPlayerSleepIgnored(Set<String> scoreboardTags) {
        // Tags are trimmed and compared in lower case as exact matches, so " Sleep_Ignored "
        // counts but "sleep_ignored_x" does not.
        if (scoreboardTags == null || scoreboardTags.isEmpty()) return false;
        for (String tag : scoreboardTags) {
            if (tag == null) continue;
            String lower = tag.trim().toLowerCase(Locale.ROOT);
            if (lower.equals("sleep_ignored")
                    || lower.equals("sleeping_ignored")
                    || lower.equals("leafsleep.ignored")
                    || lower.equals("oneplayersleep.ignored")) {
                return true;
            }
        }
        return false;
    }

    public boolean isModPlayerVanishedOrAfk(Object playerEntity, Set<String> scoreboardTags, long idleElapsedMs, int idleTimeoutMinutes) {
        if (scoreboardTags != null) {
            for (String tag : scoreboardTags) {
                if (tag == null) continue;
                String lower = tag.trim().toLowerCase(Locale.ROOT);
                if (lower.equals("vanished")
                        || lower.equals("isvanished")
                        || lower.equals("afk")
                        || lower.equals("essentials.afk")
                        || lower.equals("leafsleep.afk")
                        || lower.equals("leafsleep.vanished")) {
                    return true;
                }
            }
        }
        // A timeout of zero or less disables the idle check. With 5 minutes the limit is 300000
        // ms, and exactly 300000 ms of idle time already counts as AFK.
        if (idleTimeoutMinutes > 0) {
            long limitMs = idleTimeoutMinutes * 60_000L;
            if (idleElapsedMs >= limitMs) return true;
        }
        if (playerEntity != null) {
            try {
                Class<?> vanishApi = Class.forName("me.drex.vanish.api.VanishAPI");
                // Calls any static single-argument isVanished whose parameter type accepts the
                // entity's class. Only a Boolean.TRUE result counts, and errors, including a
                // missing class, are logged at FINEST and treated as not vanished.
                for (Method m : vanishApi.getMethods()) {
                    if (m.getName().equals("isVanished")
                            && m.getParameterCount() == 1
                            && m.getParameterTypes()[0].isAssignableFrom(playerEntity.getClass())) {
                        Object result = m.invoke(null, playerEntity);
                        if (Boolean.TRUE.equals(result)) return true;
                    }
                }
            } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
                logger.log(Level.FINEST, "Optional VanishAPI probe skipped", ignored);
            }
        }
        return false;
    }

    private Optional<Boolean> queryExternalPermission(UUID playerId, String permission) {
        try {
            Class<?> permsCls = Class.forName("me.lucko.fabric.api.permissions.v0.Permissions");
            Method m = permsCls.getMethod("getPermissionValue", UUID.class, String.class);
            Object cf = m.invoke(null, playerId, permission);
            if (cf instanceof CompletableFuture<?> future) {
                Object def = Class.forName("net.fabricmc.fabric.api.util.TriState")
                        .getField("DEFAULT").get(null);
                // getNow does not block. A lookup that has not completed yields DEFAULT, which
                // matches neither TRUE nor FALSE, so control falls through to the LuckPerms probe.
                Object state = ((CompletableFuture) future).getNow(def);
                Object defTrue = Class.forName("net.fabricmc.fabric.api.util.TriState").getField("TRUE").get(null);
                Object defFalse = Class.forName("net.fabricmc.fabric.api.util.TriState").getField("FALSE").get(null);
                // The TriState values are enum constants, so identity comparison is enough.
                if (state == defTrue) return Optional.of(Boolean.TRUE);
                if (state == defFalse) return Optional.of(Boolean.FALSE);
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            logger.log(Level.FINEST, "Optional fabric-permissions-api probe skipped", ignored);
        }
        try {
            Class<?> providerCls = Class.forName("net.luckperms.api.LuckPermsProvider");
            Object api = providerCls.getMethod("get").invoke(null);
            Object userManager = api.getClass().getMethod("getUserManager").invoke(api);
            Object user = userManager.getClass().getMethod("getUser", UUID.class).invoke(userManager, playerId);
            // A null user yields no answer, and so does a result whose name is neither TRUE nor
            // FALSE. Either way the caller falls back to its suffix rules.
            if (user != null) {
                Object cachedData = user.getClass().getMethod("getCachedData").invoke(user);
                Object permData = cachedData.getClass().getMethod("getPermissionData").invoke(cachedData);
                Object tristate = permData.getClass().getMethod("checkPermission", String.class).invoke(permData, permission);
                if (tristate != null) {
                    String name = tristate.toString();
                    if ("TRUE".equalsIgnoreCase(name)) return Optional.of(Boolean.TRUE);
                    if ("FALSE".equalsIgnoreCase(name)) return Optional.of(Boolean.FALSE);
                }
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            logger.log(Level.FINEST, "Optional LuckPerms probe skipped", ignored);
        }
        return Optional.empty();
    }

    /**
     * Identifies one read of the ops file. It is reused only while the absolute path, modification
     * time and length all match.
     */
    private record CachedOpsSnapshot(String path, long lastModified, long length, String body) {
    }

    private boolean isUuidInOpsFile(UUID playerId, File opsFile) {
        // A null or non-regular opsFile falls back to ops.json in the working directory. If
        // neither exists, the answer is false.
        File target = opsFile != null && opsFile.isFile() ? opsFile : new File("ops.json");
        if (!target.isFile()) return false;
        String absPath = target.getAbsolutePath();
        long mtime = target.lastModified();
        long len = target.length();
        CachedOpsSnapshot snap = cachedOpsSnapshot;
        if (snap == null || snap.lastModified() != mtime || snap.length() != len || !snap.path().equals(absPath)) {
            try {
                String body = Files.readString(target.toPath(), StandardCharsets.UTF_8);
                snap = new CachedOpsSnapshot(absPath, mtime, len, body);
                cachedOpsSnapshot = snap;
            } catch (IOException ex) {
                logger.log(Level.FINE, ex, () -> "Could not read ops.json at " + target);
                return false;
            }
        }
        // Matches the quoted UUID.toString text anywhere in the file body, so the lowercase
        // hyphenated form must appear in double quotes.
        return snap.body().contains("\"" + playerId + "\"");
    }

    // ---- Mod platform plugin-messaging broker ----

    @Override
    public AutoCloseable registerMessagingChannel(String channel, BiConsumer<UUID, byte[]> receiver) {
        // Invalid input returns a no-op handle, so callers can always close what they receive.
        if (channel == null || channel.isBlank() || receiver == null) return () -> {};
        CopyOnWriteArrayList<BiConsumer<UUID, byte[]>> list = messagingChannels.computeIfAbsent(channel, k -> new CopyOnWriteArrayList<>());
        list.add(receiver);
        // Closing removes one occurrence of this receiver. A receiver registered twice needs two
        // closes.
        return () -> list.remove(receiver);
    }

    @Override
    public boolean sendPluginMessage(String channel, byte[] payload) {
        // Delivers only to receivers in this process, with a null sender id.
        return dispatchLocalMessagingChannel(channel, null, payload);
    }

    /** Delivers a copy of the payload to every receiver registered on the channel. */
    protected final boolean dispatchLocalMessagingChannel(String channel, UUID senderId, byte[] payload) {
        if (channel == null || channel.isBlank() || payload == null) return false;
        CopyOnWriteArrayList<BiConsumer<UUID, byte[]>> list = messagingChannels.get(channel);
        if (list == null || list.isEmpty()) return false;
        for (BiConsumer<UUID, byte[]> receiver : list) {
            try {
                // Each receiver gets its own copy of the payload, so one receiver changing the
                // array cannot affect the others or the caller.
                receiver.accept(senderId, payload.clone());
            } catch (Throwable t) {
                // Any Throwable is logged and swallowed, so one failing receiver does not stop
                // delivery to the rest.
                logger.log(Level.FINE, t, () -> "Plugin message receiver error on " + channel);
            }
        }
        // Returns true whenever at least one receiver was registered, even if every receiver
        // threw.
        return true;
    }

    /** Tick-counting wrapper around a [task, delay, period] schedule. */
    private static final class ScheduledTask {
        private final Runnable task;
        private final long period;
        private long remaining;

        ScheduledTask(Runnable task, long delayTicks, long periodTicks) {
            this.task = task;
            // A period below 1 becomes 1, meaning every tick, and a negative delay becomes 0,
            // meaning the task runs on the first tick.
            this.period = Math.max(1L, periodTicks);
            this.remaining = Math.max(0L, delayTicks);
        }

        /**
         * With delay 2 and period 3, ticks 1 and 2 count remaining down from 2 to 0. Tick 3 runs
         * the task and sets remaining to 2, so the next run is on tick 6, every 3 ticks.
         */
        void tick() {
            if (remaining > 0L) {
                remaining -= 1L;
                return;
            }
            task.run();
            remaining = period - 1L; // first period tick is consumed for the immediate run
        }
    }
}
