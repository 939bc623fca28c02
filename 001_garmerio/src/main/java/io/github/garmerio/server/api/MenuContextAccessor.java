/*
 * Gives menus player permissions, locale and region, with inert defaults: every node denied, an
 * empty permission set, locale en_us and an empty region. renderBookOrChat tries openBook first
 * and otherwise sends each line through sendInteractiveLine. That fallback sends text only when
 * the same object also implements ServerAccessor.
 */
package io.github.garmerio.server.api;

import java.util.Collections;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;

public interface MenuContextAccessor {
    default Predicate<String> menuPermissionProbe(UUID player) {
        // The default probe denies every node, so anything gated on a permission stays hidden
        // until this method is overridden.
        return node -> false;
    }

    default Function<UUID, Predicate<String>> menuPermissionProbeFactory() {
        // Because this returns a method reference, overriding menuPermissionProbe alone also
        // changes the probes this factory produces.
        return this::menuPermissionProbe;
    }

    default Set<String> menuEffectivePermissions(UUID player) {
        return Collections.emptySet();
    }

    default String menuLocale(UUID player) {
        return "en_us";
    }

    default String menuRegionDescriptor(UUID player) {
        return "";
    }

    /**
     * Open a typed {@link BookMenuSpec} inside the platform adapter.
     * Returns {@code true} if the adapter opened the book,
     * {@code false} otherwise so that {@link #renderBookOrChat} can
     * fall back to chat rendering.
     *
     * <p>Default implementation returns {@code false}.
     */
    default boolean openBook(UUID player, BookMenuSpec book) {
        return false;
    }

    /**
     * Send a single {@link BookMenuSpec.Line} to a player as a chat-line
     * rendering fallback. The default implementation sends the line's
     * {@link BookMenuSpec.Line#plainText() plain text} when this accessor
     * is also a {@link ServerAccessor}, and does nothing otherwise.
     */
    default void sendInteractiveLine(UUID player, BookMenuSpec.Line line) {
        if (line == null) {
            return;
        }
        // Without ServerAccessor the chat fallback sends nothing, so a book that fails to open
        // reaches the player nowhere.
        if (this instanceof ServerAccessor accessor) {
            accessor.sendMessage(player, line.plainText(), false);
        }
    }

    /**
     * Render a {@link BookMenuSpec}: tries
     * {@link #openBook(UUID, BookMenuSpec)} first and falls back to
     * line-by-line {@link #sendInteractiveLine(UUID, BookMenuSpec.Line)}
     * delivery when the book was not opened.
     */
    default void renderBookOrChat(UUID player, BookMenuSpec book) {
        if (book == null) {
            return;
        }
        // A null player skips openBook but still runs the chat loop, which passes the null player
        // on to sendInteractiveLine.
        if (player != null && openBook(player, book)) {
            return;
        }
        // Pages go out in order and lines in order within each page. A book with no pages sends
        // nothing.
        for (BookMenuSpec.Page page : book.pages()) {
            for (BookMenuSpec.Line line : page.lines()) {
                sendInteractiveLine(player, line);
            }
        }
    }
}
