/*
 * Translates Bukkit server events into the platform-neutral contexts of the inherited dispatching
 * hook, and player join and quit into the separately owned lifecycle hook. Each world handler
 * first returns early when nothing is subscribed. It then builds a context from the event's block,
 * world and player, fires it through the matching inherited fire method, and copies the context's
 * cancelled flag back onto the Bukkit event. Sleep state is pushed out through two optional
 * callbacks installed by bindSleepSnapshotHooks, independently of whether any subscriber exists.
 * None of the handlers receive events until register has been called with a plugin.
 */
package io.github.garmerio.rtp.bukkitplatform.server;

import io.github.garmerio.server.api.BlockBreakContext;
import io.github.garmerio.server.api.ChunkLoadContext;
import io.github.garmerio.server.api.DispatchingPlayerLifecycleHook;
import io.github.garmerio.server.api.DispatchingWorldEventHook;
import io.github.garmerio.server.api.LeavesDecayContext;
import io.github.garmerio.server.api.PlayerBedEnterContext;
import io.github.garmerio.server.api.PlayerBedLeaveContext;
import io.github.garmerio.server.api.PlayerInteractBlockContext;
import io.github.garmerio.server.api.SaplingGrowContext;
import io.github.garmerio.server.api.WorldTimeSkipContext;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.GameMode;
import org.bukkit.Keyed;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Waterlogged;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.LeavesDecayEvent;
import org.bukkit.event.player.PlayerBedEnterEvent;
import org.bukkit.event.player.PlayerBedLeaveEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.StructureGrowEvent;
import org.bukkit.event.world.TimeSkipEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/**
 * Extended {@link DispatchingWorldEventHook} that also owns a
 * {@link DispatchingPlayerLifecycleHook} and a Bukkit {@link Listener}
 * that drives both:
 * <ul>
 *   <li>{@code PlayerJoinEvent} / {@code PlayerQuitEvent} →
 *       {@code playerLifecycleHook.fireJoin(playerUuid)} on join /
 *       {@code fireQuit(playerUuid)} on quit, and</li>
 *   <li>block interact, block break, leaves decay, chunk load,
 *       structure grow, bed enter/leave and time skip events → the
 *       world-event fan-out families.</li>
 * </ul>
 *
 * <p>Sleep tracking: join, world change, game mode change and bed
 * enter/leave events feed the optional sleep snapshot recorder; quit
 * feeds the optional remover.</p>
 */
public final class BukkitWorldEventHook extends DispatchingWorldEventHook implements Listener {

    /**
     * Created once per instance and never reassigned, so every caller of playerLifecycleHook()
     * subscribes to the same dispatcher that onPlayerJoin and onPlayerQuit fire.
     */
    private final DispatchingPlayerLifecycleHook playerLifecycleHook = new DispatchingPlayerLifecycleHook();

    /**
     * Sink for per-player sleep snapshot updates. {@code null} until
     * wired through {@link #bindSleepSnapshotHooks}.
     */
    private volatile BiConsumer<Player, Boolean> sleepSnapshotRecorder;

    /**
     * Sink for player-disconnect cleanup of the sleep snapshot.
     * {@code null} until wired through {@link #bindSleepSnapshotHooks}.
     */
    private volatile Consumer<UUID> sleepSnapshotRemover;

    /** Returns the bound {@link DispatchingPlayerLifecycleHook}. */
    public DispatchingPlayerLifecycleHook playerLifecycleHook() {
        return playerLifecycleHook;
    }

    /**
     * Wires the sleep snapshot recorders. A null-arg call detaches.
     * @param recorder the snapshot recorder. May be {@code null} to detach.
     * @param remover the snapshot remover. May be {@code null} to detach.
     */
    void bindSleepSnapshotHooks(BiConsumer<Player, Boolean> recorder,
                                Consumer<UUID> remover) {
        // Each field is volatile and every handler copies it into a local once before testing and
        // calling it. A handler running during a rebind therefore uses either the old or the new
        // callback, never a value that turns null between the check and the call.
        this.sleepSnapshotRecorder = recorder;
        this.sleepSnapshotRemover = remover;
    }

    /**
     * Registers this listener with the Bukkit plugin manager.
     * @param plugin the plugin context to register against.
     */
    public void register(Plugin plugin) {
        // Bukkit finds the @EventHandler methods below by reflection at this call. The priorities
        // and ignoreCancelled flags on their annotations decide when, and whether, each one runs.
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    // -----------------------------------------------------------------
    // Player-lifecycle: PlayerJoinEvent → playerLifecycleHook.fireJoin
    //                  PlayerQuitEvent   → playerLifecycleHook.fireQuit
    // -----------------------------------------------------------------

    /**
     * Fires {@code playerLifecycleHook.fireJoin(playerUuid)} when there
     * are subscribers. Also seeds the per-player sleep snapshot.
     */
    @EventHandler
    public void onPlayerJoin(final PlayerJoinEvent event) {
        final Player player = event.getPlayer();
        if (player == null) {
            return;
        }

        // Seed the sleep snapshot with the player's current state.
        final BiConsumer<Player, Boolean> recorder = this.sleepSnapshotRecorder;
        if (recorder != null) {
            recorder.accept(player, player.isSleeping());
        }

        // Dispatch is skipped entirely when nobody listens, but the snapshot seeding above still
        // runs.
        if (this.playerLifecycleHook.hasSubscribers()) {
            this.playerLifecycleHook.fireJoin(player.getUniqueId());
        }
    }

    /**
     * Fires {@code playerLifecycleHook.fireQuit(playerUuid)} when there
     * are subscribers. Also drops the player's row from the sleep
     * snapshot so the sleeping-player count doesn't retain stale entries.
     */
    @EventHandler
    public void onPlayerQuit(final PlayerQuitEvent event) {
        final Player player = event.getPlayer();
        if (player == null) {
            return;
        }

        // The snapshot row is dropped before fireQuit, so quit subscribers already see the
        // sleeping count without this player.
        final Consumer<UUID> remover = this.sleepSnapshotRemover;
        if (remover != null) {
            remover.accept(player.getUniqueId());
        }

        if (this.playerLifecycleHook.hasSubscribers()) {
            this.playerLifecycleHook.fireQuit(player.getUniqueId());
        }
    }

    // -----------------------------------------------------------------
    // Sleep snapshot updates (PlayerChangedWorldEvent / GameModeChange)
    // -----------------------------------------------------------------

    /**
     * Re-seeds the per-player sleep snapshot when a player crosses
     * worlds.
     */
    @EventHandler(ignoreCancelled = true)
    public void onPlayerChangedWorld(final PlayerChangedWorldEvent event) {
        final Player player = event.getPlayer();
        final BiConsumer<Player, Boolean> recorder = this.sleepSnapshotRecorder;
        if (player == null || recorder == null) {
            return;
        }
        // Re-records the player's current isSleeping value so the snapshot follows the player into
        // the new world.
        recorder.accept(player, player.isSleeping());
    }

    /**
     * Refreshes the snapshot with the player's current isSleeping value on every uncancelled game
     * mode change. The new game mode itself is not passed to the recorder.
     */
    @EventHandler(ignoreCancelled = true)
    public void onPlayerGameModeChange(final PlayerGameModeChangeEvent event) {
        final Player player = event.getPlayer();
        final BiConsumer<Player, Boolean> recorder = this.sleepSnapshotRecorder;
        if (player == null || recorder == null) {
            return;
        }
        // Refresh the snapshot on game mode change.
        recorder.accept(player, player.isSleeping());
    }

    // -----------------------------------------------------------------
    // PlayerInteract → PlayerInteractBlockContext
    // -----------------------------------------------------------------

    /** Fires a block-interact context for right-clicks on a block. */
    @EventHandler(ignoreCancelled = true)
    public void onInteract(final PlayerInteractEvent event) {
        // The cheapest test comes first, so events are dropped before any block or item lookups
        // when there are no subscribers.
        if (!this.hasSubscribers()) {
            return;
        }
        // Only right-clicks on a block count as the interact-block family.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) {
            return;
        }
        // Guards the dereferences below; a click with no block or no world produces no context.
        if (event.getClickedBlock() == null || event.getClickedBlock().getWorld() == null) {
            return;
        }

        final Player player = event.getPlayer();
        final Block block = event.getClickedBlock();
        // The block adjacent to the clicked face, where a placed block would go. Clicking the top
        // face of (10, 64, 10) gives (10, 65, 10).
        final Block placedAt = block.getRelative(event.getBlockFace());
        // Any hand other than HAND, such as the off hand, is reported as false.
        final boolean mainHand = event.getHand() == EquipmentSlot.HAND;
        // The item used in the interaction; its amount can be consumed by subscribers.
        final ItemStack inHand = event.getItem();
        // With an empty hand the item key is the empty string and the tags map below is empty.
        final String itemKey = inHand != null ? readKeyedOrName(inHand.getType()) : "";
        final Map<String, String> tags = extractItemTags(inHand);
        // The liquid flag is true if either the clicked block or the target block is liquid or
        // waterlogged. Permission checks are deferred to the player through a method reference.
        // The last argument lets subscribers consume items from the stack in hand.
        final PlayerInteractBlockContext ctx =
                new PlayerInteractBlockContext(
                        player.getUniqueId(),
                        block.getWorld().getName(),
                        block.getX(), block.getY(), block.getZ(),
                        placedAt.getX(), placedAt.getY(), placedAt.getZ(),
                        mainHand,
                        player.getGameMode() == GameMode.CREATIVE,
                        isLiquid(block) || isLiquid(placedAt),
                        itemKey,
                        tags,
                        player::hasPermission,
                        amt -> {
                            if (inHand != null) {
                                // Clamped at zero, so consuming 5 from a stack of 3 leaves 0
                                // rather than a negative amount; with no item the call does
                                // nothing.
                                inHand.setAmount(Math.max(0, inHand.getAmount() - amt));
                            }
                        });

        // The cancelled flag is read as soon as this call returns.
        this.firePlayerInteractBlock(ctx);

        if (ctx.isCancelled()) {
            // This only ever sets cancellation. Because of ignoreCancelled, the event arrived
            // uncancelled, so a subscriber cancel is the only way it becomes cancelled here.
            event.setCancelled(true);
        }
    }

    // -----------------------------------------------------------------
    // Block break → BlockBreakContext
    // -----------------------------------------------------------------

    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGH)
    public void onBlockBreak(final BlockBreakEvent event) {
        // HIGH priority with ignoreCancelled means this runs after lower-priority listeners and is
        // skipped if one of them already cancelled the break.
        if (!this.hasSubscribers()) {
            return;
        }
        final Block block = event.getBlock();
        final World world = block.getWorld();
        if (world == null) {
            return;
        }
        // The same coordinates feed both the context and the biome lookup.
        final int x = block.getX(), y = block.getY(), z = block.getZ();
        final BlockBreakContext ctx =
                new BlockBreakContext(
                        event.getPlayer() != null ? event.getPlayer().getUniqueId() : null,
                        world.getName(),
                        x, y, z,
                        readKeyedOrName(block.getType()),
                        readBiomeKey(world, x, y, z));

        // Subscribers may cancel the context, and the block then stays in place.
        this.fireBlockBreak(ctx);
        if (ctx.isCancelled()) {
            event.setCancelled(true);
        }
    }

    // -----------------------------------------------------------------
    // Leaves decay → LeavesDecayContext
    // -----------------------------------------------------------------

    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGH)
    public void onLeavesDecay(final LeavesDecayEvent event) {
        // Leaves decay has no player, so the context carries only position, block key and biome.
        if (!this.hasSubscribers()) {
            return;
        }
        final Block block = event.getBlock();
        final World world = block.getWorld();
        if (world == null) {
            return;
        }
        final int x = block.getX(), y = block.getY(), z = block.getZ();
        final LeavesDecayContext ctx =
                new LeavesDecayContext(
                        world.getName(),
                        x, y, z,
                        readKeyedOrName(block.getType()),
                        readBiomeKey(world, x, y, z));

        // A cancelled context keeps the leaves from decaying.
        this.fireLeavesDecay(ctx);
        if (ctx.isCancelled()) {
            event.setCancelled(true);
        }
    }

    // -----------------------------------------------------------------
    // Chunk load → ChunkLoadContext
    // -----------------------------------------------------------------

    @EventHandler
    public void onChunkLoad(final ChunkLoadEvent event) {
        // Chunk load events cannot be cancelled, so the context is fired with no cancellation
        // check afterwards.
        if (!this.hasSubscribers()) {
            return;
        }
        final Chunk chunk = event.getChunk();
        final World world = chunk.getWorld();
        if (world == null) {
            return;
        }
        // isNewChunk tells subscribers whether the chunk was freshly generated. The world seed is
        // passed so they need no separate world lookup.
        this.fireChunkLoad(new ChunkLoadContext(
                world.getName(),
                chunk.getX(), chunk.getZ(),
                event.isNewChunk(),
                world.getSeed()));
    }

    // -----------------------------------------------------------------
    // Sapling grow → SaplingGrowContext
    // -----------------------------------------------------------------

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onStructureGrow(final StructureGrowEvent event) {
        // LOWEST priority runs this before other listeners, so a subscriber cancel here happens
        // ahead of them.
        if (!this.hasSubscribers()) {
            return;
        }
        final Location loc = event.getLocation();
        final World world = loc.getWorld();
        if (world == null) {
            return;
        }
        final int x = loc.getBlockX(), y = loc.getBlockY(), z = loc.getBlockZ();
        // The block at the growth position is checked for liquid together with the block directly
        // below it.
        final Block growBlock = world.getBlockAt(x, y, z);
        final boolean liquid = isLiquid(growBlock) || isLiquid(growBlock.getRelative(BlockFace.DOWN));
        // The key comes from the block currently at the growth position; the event's species is
        // used only when that block is null.
        final String blockKey = growBlock != null
                ? readKeyedOrName(growBlock.getType())
                : readKeyedOrName(event.getSpecies());
        final SaplingGrowContext ctx =
                new SaplingGrowContext(
                        world.getName(),
                        x, y, z,
                        blockKey,
                        readBiomeKey(world, x, y, z),
                        liquid);

        // A cancelled context stops the growth.
        this.fireSaplingGrow(ctx);
        if (ctx.isCancelled()) {
            event.setCancelled(true);
        }
    }

    // -----------------------------------------------------------------
    // Bed enter / leave → PlayerBedEnterContext / PlayerBedLeaveContext
    // -----------------------------------------------------------------

    @EventHandler(ignoreCancelled = true)
    public void onPlayerBedEnter(final PlayerBedEnterEvent event) {
        final Player player = event.getPlayer();
        // The enum constant name of the bed-enter result, defaulting to "OK" when the event has no
        // result.
        final String result = event.getBedEnterResult() != null ? event.getBedEnterResult().name() : "OK";
        final BiConsumer<Player, Boolean> recorder = this.sleepSnapshotRecorder;
        // The player is marked as sleeping only for an OK result, and before subscribers run, so
        // they already see the updated snapshot.
        if (player != null && recorder != null && "OK".equalsIgnoreCase(result)) {
            recorder.accept(player, Boolean.TRUE);
        }
        // The snapshot update above happens even when no subscriber exists.
        if (!this.hasSubscribers()) {
            return;
        }
        final Block bed = event.getBed();
        // Prefers the bed's world and falls back to the player's world when the event has no bed
        // block.
        final World world = bed != null ? bed.getWorld() : player != null ? player.getWorld() : null;
        if (player == null || world == null) {
            return;
        }
        // Fall back to the player's position when the bed block is unknown.
        final PlayerBedEnterContext ctx =
                new PlayerBedEnterContext(
                        player.getUniqueId(),
                        player.getName(),
                        world.getName(),
                        bed != null ? bed.getX() : player.getLocation().getBlockX(),
                        bed != null ? bed.getY() : player.getLocation().getBlockY(),
                        bed != null ? bed.getZ() : player.getLocation().getBlockZ(),
                        result,
                        player::hasPermission);

        // If a subscriber cancels, the snapshot change made above is undone below.
        this.firePlayerBedEnter(ctx);
        if (ctx.isCancelled()) {
            event.setCancelled(true);
            // The player did not get into bed after all.
            if (recorder != null) {
                // Reverts the earlier TRUE, so the snapshot again reports the player as awake.
                recorder.accept(player, Boolean.FALSE);
            }
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onPlayerBedLeave(final PlayerBedLeaveEvent event) {
        final Player player = event.getPlayer();
        final BiConsumer<Player, Boolean> recorder = this.sleepSnapshotRecorder;
        // Leaving a bed always marks the player awake first, whether or not any subscriber exists.
        if (player != null && recorder != null) {
            recorder.accept(player, Boolean.FALSE);
        }
        if (!this.hasSubscribers()) {
            return;
        }
        final Block bed = event.getBed();
        final World world = bed != null ? bed.getWorld() : player != null ? player.getWorld() : null;
        if (player == null || world == null) {
            return;
        }
        // Besides the bed or player position, the context carries the world's current time at the
        // moment of leaving.
        final PlayerBedLeaveContext ctx =
                new PlayerBedLeaveContext(
                        player.getUniqueId(),
                        player.getName(),
                        world.getName(),
                        bed != null ? bed.getX() : player.getLocation().getBlockX(),
                        bed != null ? bed.getY() : player.getLocation().getBlockY(),
                        bed != null ? bed.getZ() : player.getLocation().getBlockZ(),
                        world.getTime());

        this.firePlayerBedLeave(ctx);
        if (ctx.isCancelled()) {
            event.setCancelled(true);
            // The player stays in bed.
            if (recorder != null) {
                // Undoes the FALSE recorded above, because a cancelled leave keeps the player in
                // bed.
                recorder.accept(player, Boolean.TRUE);
            }
        }
    }

    // -----------------------------------------------------------------
    // Time skip → WorldTimeSkipContext
    // -----------------------------------------------------------------

    @EventHandler(ignoreCancelled = true)
    public void onWorldTimeSkip(final TimeSkipEvent event) {
        if (!this.hasSubscribers()) {
            return;
        }
        final World world = event.getWorld();
        if (world == null) {
            return;
        }
        // The enum constant name of the skip reason, or "NIGHT_SKIP" when the event gives none.
        final String reason = event.getSkipReason() != null ? event.getSkipReason().name() : "NIGHT_SKIP";
        // For example, time 23000 with a skip of 2000 gives (23000 + 2000) % 24000 = 1000. Java's
        // % keeps the sign of its left operand, so the result falls in 0 to 23999 only while the
        // sum is not negative.
        final long skipAmount = event.getSkipAmount();
        // Time of day after the skip, wrapped to one 24000-tick day.
        final long targetTime = (world.getTime() + skipAmount) % 24000L;
        final WorldTimeSkipContext ctx =
                new WorldTimeSkipContext(world.getName(), reason, skipAmount, targetTime);

        // A cancelled context cancels the skip, leaving the world time unchanged.
        this.fireWorldTimeSkip(ctx);
        if (ctx.isCancelled()) {
            event.setCancelled(true);
        }
    }

    // -----------------------------------------------------------------
    // Helpers
    // -----------------------------------------------------------------

    /** Reads the biome key at a position, or an empty string if it can't be read. */
    static String readBiomeKey(final World world, final int x, final int y, final int z) {
        // A null world or any Throwable from the lookup, including linkage errors, gives the empty
        // string instead of propagating.
        if (world == null) {
            return "";
        }
        try {
            // Held as Object, so readKeyedOrName picks the namespaced key when the biome is Keyed
            // and its string form otherwise.
            final Object biome = world.getBiome(x, y, z);
            return readKeyedOrName(biome);
        } catch (Throwable t) {
            return "";
        }
    }

    /** Returns the namespaced key of a {@link Keyed} value, else its string form. */
    static String readKeyedOrName(final Object value) {
        if (value == null) {
            return "";
        }
        // For Keyed values the result has the namespaced form "namespace:key". Other values, such
        // as enum constants, fall through to toString, and null gives the empty string.
        if (value instanceof Keyed keyed) {
            final NamespacedKey key = keyed.getKey();
            if (key != null) {
                return key.toString();
            }
        }
        return value.toString();
    }

    /**
     * Collects the string entries of an item's persistent data container,
     * each under both its full namespaced key and its bare key.
     */
    private static Map<String, String> extractItemTags(final ItemStack item) {
        // Items with no meta, or an empty container, return an immutable empty map; the filled map
        // below is a mutable HashMap.
        if (item == null || !item.hasItemMeta()) {
            return Map.of();
        }
        final ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return Map.of();
        }
        final PersistentDataContainer pdc = meta.getPersistentDataContainer();
        if (pdc.isEmpty()) {
            return Map.of();
        }
        final Map<String, String> out = new HashMap<>();
        // Only entries stored as STRING are copied. An entry under "ns:tier" is stored as both
        // "ns:tier" and "tier", so bare keys from different namespaces overwrite each other, and
        // the last one iterated wins.
        for (NamespacedKey key : pdc.getKeys()) {
            if (pdc.has(key, PersistentDataType.STRING)) {
                final String val = pdc.get(key, PersistentDataType.STRING);
                if (val != null) {
                    out.put(key.toString(), val);
                    out.put(key.getKey(), val);
                }
            }
        }
        return out;
    }

    /** True for liquid blocks and waterlogged blocks. */
    private static boolean isLiquid(final Block block) {
        if (block == null) {
            return false;
        }
        // Covers true liquids such as water and lava. A null block counts as not liquid.
        if (block.isLiquid()) {
            return true;
        }
        // Non-liquid blocks still count when their data is Waterlogged and the flag is set, such
        // as a waterlogged slab.
        final BlockData data = block.getBlockData();
        return data instanceof Waterlogged waterlogged && waterlogged.isWaterlogged();
    }

}
