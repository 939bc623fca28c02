/*
 * Defines the contract that each Minecraft-version carrier implements for the NeoForge layer. Only
 * mcVersion and getChunkFull must be implemented, and requestFullChunkAsync routes to getChunkFull
 * unless overridden. Every other hook has a fallback: null, false, a no-op, or a future that has
 * already failed. Callers therefore have to treat null, false or an exceptional future as "not
 * supported" rather than as an error. The static isLegacyRegionTicketMethod helper lets a carrier
 * pick add and remove region-ticket methods out of a reflected class by their shape.
 */
package io.github.garmerio.rtp.neoforge.version;

import io.github.garmerio.rtp.api.entity.RTPPlayer;
import io.github.garmerio.rtp.api.world.RTPWorld;
import io.github.garmerio.rtp.common.selection.worldborder.WorldBorder;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.ChunkAccess;

import org.jetbrains.annotations.Nullable;

/**
 * Per-Minecraft-version carrier for the NeoForge platform layer.
 *
 * <p>Most hooks have safe defaults (no-op, {@code null}, {@code false} or a failed
 * future) so a carrier only overrides what it actually supports.</p>
 */
public interface NeoForgeVersionAdapter {

    /**
     * Minecraft version this carrier targets.
     *
     * @return MC version string like {@code "1.20.1"}.
     */
    String mcVersion();

    /**
     * Snapshot of block tags for this carrier.
     *
     * <p>Default returns {@code null}, meaning the carrier does not provide one.</p>
     */
    @Nullable default Map<String, Set<String>> snapshotBlockTags() {
        // A null result means no snapshot exists, which is not the same as an empty map, so
        // callers must null-check before reading tags.
        return null;
    }

    /**
     * Loads the chunk at {@code (cx, cz)} to full status.
     *
     * @param level server level
     * @param cx chunk X
     * @param cz chunk Z
     * @return future completing with the loaded chunk
     */
    CompletableFuture<net.minecraft.world.level.chunk.ChunkAccess> getChunkFull(ServerLevel level, int cx, int cz);

    /**
     * Asynchronously requests the chunk at {@code (cx, cz)} at full status.
     *
     * <p>The default delegates to {@link #getChunkFull}; carriers may override it.</p>
     *
     * @param level server level
     * @param cx chunk X
     * @param cz chunk Z
     * @return future completing with the loaded chunk
     */
    default CompletableFuture<net.minecraft.world.level.chunk.ChunkAccess> requestFullChunkAsync(
            ServerLevel level, int cx, int cz) {
        // Default: delegate to getChunkFull.
        return getChunkFull(level, cx, cz);
    }

    /**
     * Applies a ticket to {@code (cx, cz)}. Paired with {@link #releaseTicket}.
     *
     * <p><b>Default:</b> {@link CompletableFuture#failedFuture} with
     * {@link UnsupportedOperationException}.</p>
     */
    default CompletableFuture<Void> applyTicket(ServerLevel level, int cx, int cz) {
        // The default hands back an already-failed future instead of throwing, so the
        // UnsupportedOperationException only appears when the caller joins or attaches a handler.
        // The message calls mcVersion(), which every carrier must implement.
        return CompletableFuture.failedFuture(new UnsupportedOperationException(
                "applyTicket not implemented for carrier mcVersion=" + mcVersion()));
    }

    /**
     * Releases a ticket previously applied to {@code (cx, cz)}.
     *
     * <p><b>Default:</b> {@link CompletableFuture#failedFuture} with
     * {@link UnsupportedOperationException} — matches {@link #applyTicket}.</p>
     */
    default CompletableFuture<Void> releaseTicket(ServerLevel level, int cx, int cz) {
        // The release default fails the same way, so a carrier that overrides only applyTicket
        // would still see every release fail.
        return CompletableFuture.failedFuture(new UnsupportedOperationException(
                "releaseTicket not implemented for carrier mcVersion=" + mcVersion()));
    }

    /**
     * Releases every ticket the carrier applied in {@code level}.
     *
     * <p><b>Default:</b> no-op.</p>
     */
    default void releaseAllTickets(ServerLevel level) {
        // no-op
    }

    /**
     * Refreshes the state of the currently applied tickets.
     *
     * <p><b>Default:</b> no-op.</p>
     */
    default void tickRefresh() {
        // no-op
    }

    /**
     * Structural filter for legacy region-ticket methods.
     *
     * <p>Matches a {@code void} method with exactly the parameters
     * {@code (TicketType, ChunkPos, int, non-primitive)} whose lower-cased name
     * contains {@code "region"} and, depending on {@code add}, contains
     * {@code "add"} but not {@code "remove"} or {@code "remove"} but not
     * {@code "add"}. Parameter classes are compared by identity.</p>
     *
     * @param m            candidate method under inspection
     * @param add          {@code true} for add-ticket detection, {@code false}
     *                     for remove-ticket detection
     * @param ticketTypeClass resolved {@code TicketType} class
     * @param chunkPosClass resolved {@code ChunkPos} class
     * @return {@code true} iff {@code m} is the region-ticket method of
     *         the requested kind
     */
    static boolean isLegacyRegionTicketMethod(Method m, boolean add,
                                                     Class<?> ticketTypeClass,
                                                     Class<?> chunkPosClass) {
        // The return type must be exactly void, so an otherwise matching method that returns
        // boolean is rejected.
        if (m.getReturnType() != void.class) return false;
        Class<?>[] p = m.getParameterTypes();
        // The method must take exactly four parameters; an overload with a fifth argument never
        // matches.
        if (p.length != 4) return false;
        // The first two types are compared with !=, so only the exact Class objects passed in
        // match, not subclasses. The last parameter may be any reference type, including a boxed
        // number, but not a primitive.
        if (p[0] != ticketTypeClass || p[1] != chunkPosClass
                || p[2] != int.class || p[3].isPrimitive()) return false;
        // toLowerCase() makes the name checks case-insensitive. For example, "addRegionTicket"
        // becomes "addregionticket", which contains "region".
        String n = m.getName().toLowerCase();
        if (!n.contains("region")) return false;
        boolean isAdd = n.contains("add");
        boolean isRemove = n.contains("remove");
        // Worked case: for "addregionticket", isAdd is true and isRemove is false, so it matches
        // when add is true and fails when add is false. A name containing both "add" and "remove"
        // matches neither kind.
        return add ? isAdd && !isRemove : isRemove && !isAdd;
    }

    /**
     * Constructs an {@link RTPPlayer} backed by the supplied server player.
     *
     * @param serverPlayer server player handle
     * @return {@code RTPPlayer} wrapper, or {@code null} if the carrier does
     *         not provide one (default)
     */
    default @Nullable RTPPlayer createPlayer(Object serverPlayer) {
        // The null default means no player wrapper is available; callers need their own fallback.
        return null;
    }

    /**
     * Rebinds {@code existing} to the supplied server player handle.
     *
     * <p><b>Default:</b> no-op.</p>
     */
    default void rebindPlayer(RTPPlayer existing, Object serverPlayer) {
        // default no-op
    }

    /**
     * Constructs an {@link RTPWorld} wrapping the supplied server level.
     *
     * @param serverLevel server level handle
     * @return {@code RTPWorld} wrapper, or {@code null} if the carrier
     *         does not provide one (default)
     */
    default @Nullable RTPWorld<?> createWorld(Object serverLevel) {
        // The null default means this carrier cannot wrap levels as RTPWorld.
        return null;
    }

    /**
     * Constructs a native {@link WorldBorder} for the supplied server level.
     *
     * @return the border, or {@code null} if the carrier does not provide one (default)
     */
    default @Nullable WorldBorder createNativeWorldBorder(Object serverLevel) {
        // A null result leaves the caller without a native border, so it must use some other
        // border source.
        return null;
    }

    /**
     * Server-thread accessor.
     *
     * @param server server handle
     * @return server thread, or {@code null} if the carrier does not provide it.
     */
    default @Nullable Thread getServerThread(Object server) {
        // The default gives no thread, so callers cannot use it for thread-identity checks on this
        // carrier.
        return null;
    }

    /**
     * Runs a command through the server's console.
     *
     * @param server   server handle
     * @param command  command text
     * @return {@code true} iff the command was dispatched; {@code false} by default.
     */
    default boolean dispatchConsoleCommand(Object server, String command) {
        // Returning false signals that nothing was sent; the command string is not read.
        return false;
    }

    /**
     * Extracts the {@link UUID} of a command sender.
     *
     * @param src sender handle
     * @return    sender UUID, or {@code null} when not provided.
     */
    default @Nullable UUID resolveSenderUuid(Object src) {
        // Null here means the sender's UUID is unknown, not that the sender is invalid.
        return null;
    }

    /**
     * Extracts the player from a connection handler.
     *
     * @param packetListener connection handler
     * @return player handle, or {@code null} when not provided.
     */
    default @Nullable Object extractPlayerFromConnection(Object packetListener) {
        // The default never inspects the handler and always reports no player.
        return null;
    }

    /**
     * Extracts the {@link UUID} of the supplied player.
     *
     * @param player player handle
     * @return player UUID, or {@code null} when not provided.
     */
    default @Nullable UUID getPlayerUUID(Object player) {
        // Callers must handle null, because the default never resolves an identity.
        return null;
    }

    /**
     * Sends a title to a player.
     *
     * @param player     player handle
     * @param title      title text
     * @param subtitle   subtitle text
     * @param fadeIn     fade-in ticks
     * @param stay       stay ticks
     * @param fadeOut    fade-out ticks
     * @return {@code true} iff the title was dispatched; {@code false} by default
     */
    default boolean dispatchTitle(Object player, String title, String subtitle,
                                  int fadeIn, int stay, int fadeOut) {
        // False means no title went out; the text and timing arguments are ignored.
        return false;
    }

    /**
     * Sends an actionbar message to a player.
     *
     * @param player player handle
     * @param text   actionbar text
     * @return       {@code true} iff the message was dispatched; {@code false} by default
     */
    default boolean dispatchActionbar(Object player, String text) {
        // Like dispatchTitle, false means the actionbar text was not delivered.
        return false;
    }

    /**
     * Renders an ARGB pixel buffer into the map chart identified by {@code chartKey}.
     *
     * @param serverPlayer server player handle
     * @param chartKey     chart identifier
     * @param argb         ARGB pixel buffer
     * @param locked       whether the map is locked
     * @param deliverItem  whether the map item is given to the player
     * @return {@code true} iff the chart was rendered; {@code false} by default
     */
    default boolean renderMapChart(Object serverPlayer,
                                   String chartKey,
                                   int[] argb,
                                   boolean locked,
                                   boolean deliverItem) {
        // The default never reads the argb buffer. It stays consistent with supportsMapCharts,
        // which also reports false.
        return false;
    }

    /**
     * Releases the map chart identified by {@code chartKey}.
     *
     * @param chartKey chart identifier as passed to {@link #renderMapChart}.
     */
    default void releaseMapChart(String chartKey) {
        // default no-op.
    }

    /**
     * Reports whether the carrier supports {@link #renderMapChart} and
     * {@link #releaseMapChart}. The default is {@code false}.
     */
    default boolean supportsMapCharts() {
        // Callers can check this before building a pixel buffer; the default false matches the
        // no-op render and release hooks.
        return false;
    }

    /**
     * Opens a book menu for the supplied player.
     *
     * @param serverPlayer server player handle
     * @param spec         book specification
     * @return {@code true} iff the book was opened; {@code false} by default
     */
    default boolean openBookMenu(Object serverPlayer, Object spec) {
        // The spec object is not examined; false tells the caller no book was shown.
        return false;
    }
}
