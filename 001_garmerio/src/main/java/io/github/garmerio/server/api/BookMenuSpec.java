/*
 * Immutable, platform-neutral model of a written-book menu: pages of lines made of text fragments,
 * each with an optional hover text and at most one click action. The compact constructors
 * normalise input and take unmodifiable copies, and the static factories are the intended way to
 * build fragments.
 */
package io.github.garmerio.server.api;

import java.util.List;
import java.util.Objects;

/**
 * Portable, platform-agnostic description of a readable written-book menu: a set of pages, each a
 * list of styled text lines. Implementations translate this into the loader's native written-book
 * component and open it on the player's client.
 *
 * <p>Click actions are limited to running a command, suggesting a command (prefill the chat box),
 * flipping to another page, or opening a URL.</p>
 *
 * @param title  the book item's title
 * @param author the book item's author field
 * @param pages  ordered pages of lines to display
 */
public record BookMenuSpec(String title, String author, List<Page> pages) {

    public BookMenuSpec {
        // A null title or pages list throws NullPointerException immediately. A null or blank
        // author silently becomes "Leaf".
        Objects.requireNonNull(title, "title");
        Objects.requireNonNull(pages, "pages");
        if (author == null || author.isBlank()) author = "Leaf";
        // List.copyOf makes the list unmodifiable, detaches it from the caller's list, and throws
        // on null elements.
        pages = List.copyOf(pages);
    }

    /** Convenience constructor defaulting the author to {@code "Leaf"}. */
    public BookMenuSpec(String title, List<Page> pages) {
        // Delegates to the canonical constructor, which also applies the author default.
        this(title, "Leaf", pages);
    }

    /**
     * One page: an ordered list of {@link Line}s. {@code Objects.requireNonNull} guards
     * {@code lines} so a malformed spec fails loudly.
     */
    public record Page(List<Line> lines) {
        public Page {
            Objects.requireNonNull(lines, "lines");
            // Copies the lines so later changes to the caller's list do not alter the page. A null
            // line is rejected.
            lines = List.copyOf(lines);
        }

        public static Page of(Line... lines) {
            // List.of rejects null arguments, so a null line fails here.
            return new Page(List.of(lines));
        }
    }

    /**
     * One displayed line, composed of zero or more styled {@link Fragment}s.
     *
     * @param fragments ordered runs of text, each with its own hover text and click action
     */
    public record Line(List<Fragment> fragments) {
        public Line {
            Objects.requireNonNull(fragments, "fragments");
            // An empty fragment list is allowed and renders as a blank line.
            fragments = List.copyOf(fragments);
        }

        /** A blank spacer line. */
        public static Line empty() {
            return new Line(List.of());
        }

        /** A single un-styled, non-interactive line. */
        public static Line plain(String text) {
            return new Line(List.of(Fragment.plain(text)));
        }

        /** A line of one or more fragments. */
        public static Line of(Fragment... fragments) {
            return new Line(List.of(fragments));
        }

        /** The plain-text projection of all fragments. */
        public String plainText() {
            // Concatenates fragment text only, ignoring hover text and click data. For example,
            // "Go" and " home" give "Go home".
            if (fragments.isEmpty()) return "";
            StringBuilder sb = new StringBuilder();
            for (Fragment f : fragments) sb.append(f.text());
            return sb.toString();
        }
    }

    /**
     * One run of text within a {@link Line} carrying its own hover text and click action. Use
     * {@link #plain}, {@link #withHover}, {@link #runCommand}, {@link #suggestCommand},
     * {@link #changePage}, and {@link #openUrl} rather than the raw constructor.
     *
     * @param text        the displayed text
     * @param hover       tooltip shown on hover, or {@code null} for none
     * @param clickAction the click action ({@link BookMenuSpec.ClickAction#NONE} for a static run)
     * @param clickValue  the command/prefix for RUN_COMMAND/SUGGEST_COMMAND, the 0-based page
     *                    number (as a string) for CHANGE_PAGE, or the URL for OPEN_URL;
     *                    {@code null} when {@code clickAction} is NONE
     */
    public record Fragment(String text, String hover, ClickAction clickAction, String clickValue) {
        public Fragment {
            Objects.requireNonNull(text, "text");
            // Empty strings are normalised to null, so implementations only need to check for
            // null.
            if (hover != null && hover.isEmpty()) hover = null;
            if (clickValue != null && clickValue.isEmpty()) clickValue = null;
            // A missing action or value collapses the fragment to a static NONE run. For example,
            // runCommand("x", "", "") yields hover null, action NONE and value null.
            if (clickAction == null || clickValue == null) {
                clickAction = ClickAction.NONE;
                clickValue = null;
            }
        }

        /** A static run: no hover, no click. */
        public static Fragment plain(String text) {
            return new Fragment(text, null, ClickAction.NONE, null);
        }

        /** A static run that shows hover text but does nothing on click. */
        public static Fragment withHover(String text, String hover) {
            return new Fragment(text, hover, ClickAction.NONE, null);
        }

        /** A run that executes {@code command} when clicked. */
        public static Fragment runCommand(String text, String hover, String command) {
            return new Fragment(text, hover, ClickAction.RUN_COMMAND, command);
        }

        /** A run that prefills {@code prefix} in the player's chat box when clicked. */
        public static Fragment suggestCommand(String text, String hover, String prefix) {
            return new Fragment(text, hover, ClickAction.SUGGEST_COMMAND, prefix);
        }

        /** A run that flips the open book to the given 0-based page when clicked. */
        public static Fragment changePage(String text, String hover, int zeroBasedPageIndex) {
            // Negative indices are clamped to page 0, so changePage("Back", null, -1) stores the
            // value "0".
            return new Fragment(text, hover, ClickAction.CHANGE_PAGE, Integer.toString(Math.max(0, zeroBasedPageIndex)));
        }

        /** A run that opens {@code url} when clicked. */
        public static Fragment openUrl(String text, String hover, String url) {
            return new Fragment(text, hover, ClickAction.OPEN_URL, url);
        }
    }

    /** The written-book click actions. */
    public enum ClickAction {
        /** Static text, hover only. */
        NONE,
        /** Run a command as the player. */
        RUN_COMMAND,
        /** Prefill a command string in the player's chat input. */
        SUGGEST_COMMAND,
        /** Flip the open book to another page. */
        CHANGE_PAGE,
        /** Open a URL in the player's browser. */
        OPEN_URL
    }
}
