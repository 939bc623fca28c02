/*
 * Finds a menu renderer and an anvil opener at runtime through ServiceLoader, and turns a
 * MenuDescriptor into a BookMenuSpec for book rendering. Discovery loads providers while skipping
 * any that fail to load and drops those whose platform does not match the running server. It then
 * asks the rest to create an instance, logging and moving past any that throw or return null. When
 * no provider yields a renderer, discoverRendererOrAccessor falls back to a lambda over the
 * server's menu context. That lambda uses toBookMenuSpec and toBookFragment, which sanitize
 * colours and map actions to click types.
 */
package io.github.garmerio.menu.api;

import io.github.garmerio.server.api.BookMenuSpec;
import io.github.garmerio.server.api.MenuContextAccessor;
import io.github.garmerio.server.api.PlatformFamily;
import io.github.garmerio.server.api.ServerAccessor;
import io.github.garmerio.server.api.ServerAccessors;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;
import java.util.logging.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Shared runtime discovery helpers for menu bindings.
 *
 * <p>Keeps renderer/provider selection consistent and platform-aware across
 * binding modules.</p>
 */
public final class MenuBindingSupport {
    /** Default renderer preference. */
    public static final List<String> DEFAULT_RENDERER_IDS = List.of("book");

    private MenuBindingSupport() {}

    @Nullable
    public static MenuRenderer discoverRenderer() {
        return discoverRenderer(DEFAULT_RENDERER_IDS);
    }

    @Nullable
    public static MenuRenderer discoverRenderer(List<String> preferredIds) {
        Objects.requireNonNull(preferredIds, "preferredIds");
        // Loads with this API's class loader rather than the thread context loader, so providers
        // must be visible to it.
        ServiceLoader<MenuRendererProvider> loader =
                ServiceLoader.load(MenuRendererProvider.class, MenuRendererProvider.class.getClassLoader());
        List<MenuRendererProvider> providers = loadProvidersSafely(loader, "menu renderer");
        // The platform family is read once per call. It is null when no server accessor is
        // available, and null matches every provider.
        return discoverRenderer(providers, preferredIds, currentPlatformFamily());
    }

    @Nullable
    public static MenuRenderer discoverRenderer(
            Iterable<? extends MenuRendererProvider> providers,
            List<String> preferredIds,
            @Nullable PlatformFamily runningFamily
    ) {
        Objects.requireNonNull(providers, "providers");
        Objects.requireNonNull(preferredIds, "preferredIds");

        // Platform filtering is done once up front, so the preference loop only tries providers
        // for this server.
        List<MenuRendererProvider> eligible = new ArrayList<>();
        for (MenuRendererProvider provider : providers) {
            if (provider == null) continue;
            if (!matchesPlatform(provider.platformFamily(), runningFamily)) continue;
            eligible.add(provider);
        }

        // Preference order wins over service order: with ids [chat, book], every chat provider is
        // tried before any book provider. Ids are compared trimmed and lower-cased, so ' Book '
        // matches book.
        for (String rawId : preferredIds) {
            if (rawId == null || rawId.isBlank()) continue;
            String wanted = rawId.trim().toLowerCase(Locale.ROOT);
            for (MenuRendererProvider provider : eligible) {
                String id = provider.id();
                if (id == null) continue;
                if (!id.trim().toLowerCase(Locale.ROOT).equals(wanted)) continue;
                // A provider that throws or returns null does not stop the search; the next
                // provider with the same id is tried, then the next preferred id.
                try {
                    MenuRenderer renderer = provider.create();
                    if (renderer != null) return renderer;
                } catch (RuntimeException | LinkageError ex) {
                    ServerAccessors.log(
                            Level.WARNING,
                            "failed to instantiate menu renderer '" + wanted + "': " + ex,
                            ex
                    );
                }
            }
        }
        // Null when no preferred id produced a renderer, including when preferredIds is empty or
        // blank.
        return null;
    }

    @Nullable
    public static AnvilInputOpener discoverAnvilOpener() {
        ServiceLoader<AnvilInputOpenerProvider> loader =
                ServiceLoader.load(AnvilInputOpenerProvider.class, AnvilInputOpenerProvider.class.getClassLoader());
        List<AnvilInputOpenerProvider> providers = loadProvidersSafely(loader, "menu anvil-input opener");
        return discoverAnvilOpener(providers, currentPlatformFamily());
    }

    @Nullable
    public static AnvilInputOpener discoverAnvilOpener(
            Iterable<? extends AnvilInputOpenerProvider> providers,
            @Nullable PlatformFamily runningFamily
    ) {
        Objects.requireNonNull(providers, "providers");
        // Anvil openers have no ids, so service order decides: the first eligible provider whose
        // create returns non-null wins.
        for (AnvilInputOpenerProvider provider : providers) {
            if (provider == null) continue;
            if (!matchesPlatform(provider.platformFamily(), runningFamily)) continue;
            try {
                AnvilInputOpener opener = provider.create();
                if (opener != null) return opener;
            } catch (RuntimeException | LinkageError ex) {
                ServerAccessors.log(
                        Level.WARNING,
                        "failed to instantiate menu anvil-input opener: " + ex,
                        ex
                );
            }
        }
        return null;
    }

    /**
     * Collects providers eagerly, so a broken service entry is logged and skipped instead of
     * failing a later lookup.
     */
    public static <T> List<T> loadProvidersSafely(
            ServiceLoader<T> loader,
            String what
    ) {
        Objects.requireNonNull(loader, "loader");
        Objects.requireNonNull(what, "what");
        return loadIteratorSafely(loader.iterator(), what);
    }

    public static <T> List<T> loadIteratorSafely(
            Iterator<T> iterator,
            String what
    ) {
        Objects.requireNonNull(iterator, "iterator");
        Objects.requireNonNull(what, "what");
        List<T> providers = new ArrayList<>();
        while (true) {
            T provider;
            try {
                // hasNext and next both sit inside the try, because ServiceLoader can report a
                // broken provider from either call. After an error the loop asks the iterator
                // again.
                if (!iterator.hasNext()) {
                    return providers;
                }
                provider = iterator.next();
            } catch (ServiceConfigurationError | LinkageError err) {
                // Providers that fail to load are skipped so the rest can still be used.
                ServerAccessors.log(Level.FINE, "skipping unloadable " + what + ": " + err);
                continue;
            }
            // Null elements from a custom iterator are dropped, so the returned list has no nulls.
            if (provider != null) {
                providers.add(provider);
            }
        }
    }

    @Nullable
    public static PlatformFamily currentPlatformFamily() {
        // Any runtime failure while asking the server for its family is treated as unknown, which
        // makes every provider eligible.
        try {
            ServerAccessor accessor = ServerAccessors.get();
            if (accessor == null) return null;
            return accessor.getPlatformFamily();
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    public static boolean matchesPlatform(@Nullable PlatformFamily providerFamily, @Nullable PlatformFamily running) {
        if (providerFamily == null) return true;
        // A null provider family means platform-agnostic, and an unknown running platform accepts
        // every provider. Only a known running family that differs from the provider's family is
        // rejected.
        if (running == null || running == PlatformFamily.UNKNOWN) return true;
        return providerFamily == running;
    }

    @Nullable
    public static MenuRenderer discoverRendererOrAccessor(
            List<String> preferredIds,
            @Nullable MenuContextAccessor accessor
    ) {
        MenuRenderer discovered = discoverRenderer(preferredIds);
        if (discovered != null) {
            return discovered;
        }

        // Falls back to the server accessor when none is passed. The result is null only when
        // discovery fails and no accessor exists.
        MenuContextAccessor resolved = accessor != null ? accessor : ServerAccessors.get();
        if (resolved == null) {
            return null;
        }

        // Whether book appears in preferredIds decides how the fallback renders: either as one
        // book through renderBookOrChat, or line by line.
        boolean preferBook = false;
        for (String id : preferredIds) {
            if (id != null && id.trim().equalsIgnoreCase("book")) {
                preferBook = true;
                break;
            }
        }
        final boolean allowBook = preferBook;
        // The lambda captures the resolved accessor and the flag, and converts the descriptor
        // again on every render.
        return (viewer, descriptor) -> {
            BookMenuSpec spec = toBookMenuSpec(descriptor);
            if (allowBook) {
                resolved.renderBookOrChat(viewer, spec);
            } else {
                // Without a book preference, each line of every page is sent on its own, so page
                // boundaries become one flat sequence.
                for (BookMenuSpec.Page page : spec.pages()) {
                    for (BookMenuSpec.Line line : page.lines()) {
                        resolved.sendInteractiveLine(viewer, line);
                    }
                }
            }
        };
    }

    public static BookMenuSpec toBookMenuSpec(MenuDescriptor descriptor) {
        Objects.requireNonNull(descriptor, "descriptor");
        // The author comes from the styleMetadata key author and defaults to Leaf.
        String author = descriptor.styleMetadata().getOrDefault("author", "Leaf");
        // Builds new lists of the same shape, page for page and line for line, converting only the
        // fragments.
        List<BookMenuSpec.Page> pages = new ArrayList<>(descriptor.pages().size());
        for (MenuDescriptor.Page page : descriptor.pages()) {
            List<BookMenuSpec.Line> lines = new ArrayList<>(page.lines().size());
            for (MenuDescriptor.Line line : page.lines()) {
                List<BookMenuSpec.Fragment> fragments = new ArrayList<>(line.fragments().size());
                for (MenuDescriptor.Fragment fragment : line.fragments()) {
                    fragments.add(toBookFragment(fragment));
                }
                lines.add(new BookMenuSpec.Line(fragments));
            }
            pages.add(new BookMenuSpec.Page(lines));
        }
        return new BookMenuSpec(descriptor.title(), author, pages);
    }

    public static BookMenuSpec.Fragment toBookFragment(MenuDescriptor.Fragment fragment) {
        Objects.requireNonNull(fragment, "fragment");
        // Text is never null afterwards, because the parchment sanitizer turns null into an empty
        // string; hover stays null if it was null.
        String text = BookContrastValidator.sanitizeForParchmentPage(fragment.text());
        String hover = BookContrastValidator.sanitizeForDarkHoverTooltip(fragment.hover());
        MenuAction action = fragment.action();
        if (action == null) {
            return new BookMenuSpec.Fragment(text, hover, BookMenuSpec.ClickAction.NONE, null);
        }
        if (action instanceof MenuAction.RunCommand run) {
            // An empty argument list, or arguments that join to blanks only, gives a non-clickable
            // fragment rather than a bare slash.
            if (run.args().isEmpty()) {
                return new BookMenuSpec.Fragment(text, hover, BookMenuSpec.ClickAction.NONE, null);
            }
            String joined = String.join(" ", run.args()).trim();
            if (joined.isEmpty()) {
                return new BookMenuSpec.Fragment(text, hover, BookMenuSpec.ClickAction.NONE, null);
            }
            // A leading slash is added only when missing: args [spawn, set] become /spawn set,
            // while [/spawn] stays /spawn.
            String command = joined.startsWith("/") ? joined : "/" + joined;
            return BookMenuSpec.Fragment.runCommand(text, hover, command);
        }
        if (action instanceof MenuAction.SuggestInput suggest) {
            return BookMenuSpec.Fragment.suggestCommand(text, hover, suggest.prefix());
        }
        if (action instanceof MenuAction.ChangePage change) {
            return BookMenuSpec.Fragment.changePage(text, hover, change.pageIndex());
        }
        if (action instanceof MenuAction.OpenExternalUri uri) {
            return BookMenuSpec.Fragment.openUrl(text, hover, uri.uri().toString());
        }
        // A submenu opens by running its path as a command, so [menu, shop] becomes /menu shop. An
        // empty or blank path falls through to the default below.
        if (action instanceof MenuAction.OpenSubmenu submenu && !submenu.path().isEmpty()) {
            String joined = String.join(" ", submenu.path()).trim();
            if (!joined.isEmpty()) {
                String command = joined.startsWith("/") ? joined : "/" + joined;
                return BookMenuSpec.Fragment.runCommand(text, hover, command);
            }
        }
        // PromptAnvilInput, the staging actions and blank submenu paths end up here as plain text
        // with ClickAction.NONE.
        return new BookMenuSpec.Fragment(text, hover, BookMenuSpec.ClickAction.NONE, null);
    }
}
