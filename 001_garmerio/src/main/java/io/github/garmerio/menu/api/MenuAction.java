/*
 * A closed set of immutable action records that a menu front-end attaches to an entry and a
 * presenter later interprets. MenuBindingSupport.toBookFragment maps some of them to book click
 * actions and turns the rest into non-clickable text. Each record validates its fields in its
 * constructor and throws NullPointerException or IllegalArgumentException at creation. A presenter
 * therefore never sees a null path element, a negative page index, an empty scope or key, or a
 * non-https link. Because the interface is sealed, a new action must be added to the permits list.
 */
package io.github.garmerio.menu.api;

import java.net.URI;
import java.util.List;
import java.util.Objects;

/**
 * Semantic action emitted by a menu front-end when the player interacts with an entry.
 * The menu stays low-level enough to represent any verb family without needing to know
 * command semantics; each action encodes a menu-native verb (run / suggest / navigate /
 * stage) that the presenter translates.
 */
public sealed interface MenuAction
        permits MenuAction.RunCommand, MenuAction.OpenSubmenu, MenuAction.ChangePage,
        MenuAction.SuggestInput, MenuAction.PromptAnvilInput, MenuAction.OpenExternalUri,
        MenuAction.StageValue, MenuAction.UnstageValue,
        MenuAction.ApplyStagedValues, MenuAction.DiscardStagedValues {

    /**
     * Chooses where a prompted value goes: RUN executes it, and STAGE stores it through a staging
     * sink instead.
     */
    enum Mode {
        RUN,
        STAGE
    }

    /** Execute a full command path. */
    record RunCommand(List<String> args) implements MenuAction {
        /**
         * Elements are null-checked one by one so the message names the index, such as args[2].
         * List.copyOf then stores an unmodifiable copy, so later changes to the caller's list do
         * not reach the record.
         */
        public RunCommand {
            Objects.requireNonNull(args, "args");
            for (int i = 0; i < args.size(); i++) {
                Objects.requireNonNull(args.get(i), "args[" + i + "]");
            }
            args = List.copyOf(args);
        }

        /**
         * Varargs form. List.of rejects null elements, so new RunCommand("tp", null) fails before
         * the canonical constructor runs.
         */
        public RunCommand(String... args) {
            this(List.of(Objects.requireNonNull(args, "args")));
        }
    }

    /** Open the submenu at {@code path}. */
    record OpenSubmenu(List<String> path) implements MenuAction {
        /**
         * Same null checks and defensive copy as RunCommand. An empty path is allowed, but
         * toBookFragment renders it as a non-clickable fragment.
         */
        public OpenSubmenu {
            Objects.requireNonNull(path, "path");
            for (int i = 0; i < path.size(); i++) {
                Objects.requireNonNull(path.get(i), "path[" + i + "]");
            }
            path = List.copyOf(path);
        }

        public OpenSubmenu(String... path) {
            this(List.of(Objects.requireNonNull(path, "path")));
        }
    }

    /** Navigate to a different page of the current menu. */
    record ChangePage(int pageIndex) implements MenuAction {
        /**
         * Zero is the first page. No upper bound is checked, because the record does not know how
         * many pages exist.
         */
        public ChangePage {
            if (pageIndex < 0) {
                throw new IllegalArgumentException("pageIndex must be >= 0, got " + pageIndex);
            }
        }
    }

    /**
     * Open a suggest-command style input (platform-dependent) pre-filled with
     * {@code prefix}.
     */
    record SuggestInput(String prefix) implements MenuAction {
        /**
         * toBookFragment passes this prefix straight into a suggest-command fragment, so an empty
         * prefix is rejected here.
         */
        public SuggestInput {
            Objects.requireNonNull(prefix, "prefix");
            if (prefix.isEmpty()) {
                throw new IllegalArgumentException("prefix must not be empty");
            }
        }
    }

    /**
     * Prompt for a single text value to fill a param.
     *
     * @param parentPath  command-tree path to the submenu (no leading slash); may be empty
     * @param paramName   name of the param being filled
     * @param prefill     initial text to show in the text field (may be empty)
     * @param mode        routing for submit value: {@link Mode#RUN} (execute) vs {@link Mode#STAGE} (stage)
     */
    record PromptAnvilInput(
            List<String> parentPath,
            String paramName,
            String prefill,
            Mode mode
    ) implements MenuAction {
        /**
         * paramName must be non-empty while prefill may be empty; parentPath may be empty but may
         * not contain nulls.
         */
        public PromptAnvilInput {
            Objects.requireNonNull(parentPath, "parentPath");
            Objects.requireNonNull(paramName, "paramName");
            Objects.requireNonNull(prefill, "prefill");
            Objects.requireNonNull(mode, "mode");
            if (paramName.isEmpty()) {
                throw new IllegalArgumentException("paramName must not be empty");
            }
            for (int i = 0; i < parentPath.size(); i++) {
                Objects.requireNonNull(parentPath.get(i), "parentPath[" + i + "]");
            }
            parentPath = List.copyOf(parentPath);
        }

        public PromptAnvilInput(List<String> parentPath,
                                String paramName,
                                String prefill) {
            // The three-argument form defaults to Mode.RUN, so prompts built without a mode
            // execute on submit.
            this(parentPath, paramName, prefill, Mode.RUN);
        }
    }

    /** Open an external browser target from a menu action (https only). */
    record OpenExternalUri(URI uri) implements MenuAction {
        public OpenExternalUri(URI uri) {
            Objects.requireNonNull(uri, "uri");
            String scheme = uri.getScheme();
            // Only https with a host passes: an http or mailto URI fails on its scheme, and an
            // opaque https URI fails because it has no host. The scheme check ignores case.
            if (scheme == null || !scheme.equalsIgnoreCase("https") || uri.getHost() == null) {
                throw new IllegalArgumentException("External menu URI must be https with a non-null host");
            }
            this.uri = uri;
        }
    }

    /**
     * Stage a value without executing anything.
     *
     * @param scopeName logical staging scope
     * @param key       staged value key
     * @param value     raw staged string value
     */
    record StageValue(
            String scopeName,
            String key,
            String value
    ) implements MenuAction {
        /**
         * The value may be empty, so an empty string can be staged; scope and key may not be
         * empty.
         */
        public StageValue {
            Objects.requireNonNull(scopeName, "scopeName");
            Objects.requireNonNull(key, "key");
            Objects.requireNonNull(value, "value");
            if (scopeName.isEmpty()) throw new IllegalArgumentException("scopeName must not be empty");
            if (key.isEmpty()) throw new IllegalArgumentException("key must not be empty");
        }
    }

    /**
     * Unstage a previously staged value (no execution).
     *
     * @param scopeName logical staging scope
     * @param key       staged value key
     */
    record UnstageValue(
            String scopeName,
            String key
    ) implements MenuAction {
        /**
         * Uses the same scope and key rules as StageValue, so any staged pair can also be named
         * for removal.
         */
        public UnstageValue {
            Objects.requireNonNull(scopeName, "scopeName");
            Objects.requireNonNull(key, "key");
            if (scopeName.isEmpty()) throw new IllegalArgumentException("scopeName must not be empty");
            if (key.isEmpty()) throw new IllegalArgumentException("key must not be empty");
        }
    }

    /** Apply all staged values for a scope. */
    record ApplyStagedValues(String scopeName) implements MenuAction {
        /**
         * Carries only a scope and no keys, so the action covers every value staged under that
         * scope name.
         */
        public ApplyStagedValues {
            Objects.requireNonNull(scopeName, "scopeName");
            if (scopeName.isEmpty()) throw new IllegalArgumentException("scopeName must not be empty");
        }
    }

    /** Discard all staged values for a scope (no execution). */
    record DiscardStagedValues(String scopeName) implements MenuAction {
        public DiscardStagedValues {
            Objects.requireNonNull(scopeName, "scopeName");
            if (scopeName.isEmpty()) throw new IllegalArgumentException("scopeName must not be empty");
        }
    }
}
