/*
 * /rtp docs <words> searches the documentation pages through DocsRegistry and lists the best five
 * with their scores. Bare words are read as query= values, since a bare word would otherwise name
 * a sub-command.
 */
package io.github.garmerio.rtp.common.commands.docs;

import io.github.garmerio.commandsapi.common.CommandParameter;
import io.github.garmerio.commandsapi.common.CommandsAPICommand;
import io.github.garmerio.rtp.common.commands.base.BaseRTPCmdImpl;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.jetbrains.annotations.Nullable;

public class DocsCmd extends BaseRTPCmdImpl {
    /**
     * The most hits searched for and listed per query.
     */
    static final int LIMIT = 5;

    public DocsCmd(@Nullable CommandsAPICommand parent) {
        super(parent);
        // The validator rejects blank words, so a blank query value is never accepted.
        addParameter("query", new CommandParameter(null, "words to look up", (id, value) -> !value.isBlank()));
    }

    @Override
    public String name() {
        return "docs";
    }

    @Override
    public String permission() {
        return null;
    }

    @Override
    public String description() {
        return "search the documentation";
    }

    @Override
    public CompletableFuture<Boolean> onCommand(UUID callerId, Predicate<String> permissionCheckMethod,
                                                Consumer<String> messageMethod, String[] args, int startIndex,
                                                @Nullable Map<String, CommandParameter> tempParameters) {
        // Works on a clone so that the caller's argument array is left unchanged.
        String[] words = args.clone();
        for (int i = startIndex; i < words.length; i++) {
            // Only words from startIndex on are prefixed, and only when they are not blank and
            // contain no '='. Words with '=' pass through as given parameters. Example: "/rtp docs
            // region setup" becomes "query=region query=setup".
            if (words[i] != null && !words[i].isBlank() && words[i].indexOf('=') < 0) words[i] = "query=" + words[i];
        }
        return defaultOnCommand(callerId, permissionCheckMethod, messageMethod, words, startIndex, tempParameters);
    }

    @Override
    public boolean onCommand(UUID callerId, Map<String, List<String>> parameterValues,
                             @Nullable CommandsAPICommand nextCommand) {
        // Each prefixed word becomes one query value, and they are joined back with single spaces.
        List<String> query = parameterValues.get("query");
        if (query == null || query.isEmpty()) {
            message(callerId, "&cUsage: &f/rtp docs <words>");
            // Returns false on a missing query, unlike the no-match case, which returns true.
            return false;
        }
        String text = String.join(" ", query);
        List<DocsRegistry.Hit> hits = DocsRegistry.search(text, LIMIT);
        if (hits.isEmpty()) {
            message(callerId, "&7No documentation page matches '" + text + "'.");
            return true;
        }
        for (DocsRegistry.Hit hit : hits) {
            // The score is shown with two decimals in the root locale, so the separator is always
            // a dot.
            message(callerId, "&a" + hit.page().title() + " &7(" + hit.page().path() + ", "
                    + String.format(Locale.ROOT, "%.2f", hit.score()) + ")");
        }
        return true;
    }
}
