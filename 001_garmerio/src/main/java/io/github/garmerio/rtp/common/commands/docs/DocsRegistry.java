/*
 * The searchable index of the documentation pages in the data folder's docs directory (Markdown,
 * text and HTML files, any depth). rebuildFromDataFolder reads them again; search ranks pages for
 * a query. Page and query words are normalised the same way through SearchThesaurus; each query
 * word scores a page by the stage of the thesaurus cascade that finds it there (exact word,
 * thesaurus or cross-language pivot, online related words when that expander is on), or, when the
 * cascade misses, a lower weight for a page word within a small edit distance of it. A page's
 * score is the mean over the query words.
 */
package io.github.garmerio.rtp.common.commands.docs;

import io.github.garmerio.rtp.common.runtime.RTPRuntime;
import io.github.garmerio.rtp.common.search.FuzzySearchEngine;
import io.github.garmerio.rtp.common.search.OnlineQueryExpander;
import io.github.garmerio.rtp.common.search.SearchThesaurus;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public final class DocsRegistry {
    /** Weight of a word found only by edit distance, below every cascade stage. */
    static final double FUZZY_WEIGHT = 0.3;
    private static final Pattern WORD_SPLIT = Pattern.compile("[^\\p{L}\\p{N}_]+");
    private static final Set<String> EXTENSIONS = Set.of("md", "txt", "html", "htm");
    private static final SearchThesaurus THESAURUS = SearchThesaurus.defaultInstance();

    private static volatile List<Page> pages = List.of();

    private DocsRegistry() {
    }

    /** One indexed page: its path under docs/, its title and its normalised words. */
    public record Page(String path, String title, Set<String> words) {
    }

    /** A page found for a query and its score (0 to 1). */
    public record Hit(Page page, double score) {
    }

    /** Reads every page under {@code dataFolder}/docs; a missing directory gives an empty index. */
    public static void rebuildFromDataFolder(File dataFolder) {
        Path root = new File(dataFolder, "docs").toPath();
        List<Page> read = new ArrayList<>();
        if (Files.isDirectory(root)) {
            try (Stream<Path> files = Files.walk(root)) {
                for (Path file : files.filter(Files::isRegularFile).sorted().toList()) {
                    String name = file.getFileName().toString();
                    int dot = name.lastIndexOf('.');
                    if (dot < 0 || !EXTENSIONS.contains(name.substring(dot + 1).toLowerCase(Locale.ROOT))) continue;
                    try {
                        String text = Files.readString(file, StandardCharsets.UTF_8);
                        read.add(new Page(root.relativize(file).toString().replace(File.separatorChar, '/'),
                                title(text, name), words(text)));
                    } catch (IOException | RuntimeException e) {
                        RTPRuntime.log(Level.WARNING, "[RTP docs] unable to read " + file + ": " + e.getMessage());
                    }
                }
            } catch (IOException e) {
                RTPRuntime.log(Level.WARNING, "[RTP docs] unable to list " + root + ": " + e.getMessage());
            }
        }
        pages = List.copyOf(read);
        RTPRuntime.log(Level.FINE, "[RTP docs] indexed " + read.size() + " page(s) from " + root);
    }

    /** The pages matching {@code query}, best first (equal scores by path), at most {@code limit}. */
    public static List<Hit> search(String query, int limit) {
        Set<String> queryWords = new LinkedHashSet<>();
        for (String word : words(query)) {
            queryWords.add(word);
            queryWords.addAll(THESAURUS.splitCompoundToken(word));
        }
        if (queryWords.isEmpty() || limit < 1) return List.of();
        long now = System.currentTimeMillis();
        OnlineQueryExpander online = OnlineQueryExpander.defaultInstance();
        List<Hit> hits = new ArrayList<>();
        for (Page page : pages) {
            double total = 0;
            for (String word : queryWords) {
                SearchThesaurus.StageMatchResult match = THESAURUS.matchTokenCascade(word, page.words(), null, online, now);
                total += match.isMatched() ? match.weight() : fuzzyWeight(word, page.words());
            }
            if (total > 0) hits.add(new Hit(page, total / queryWords.size()));
        }
        hits.sort(Comparator.comparingDouble(Hit::score).reversed().thenComparing(hit -> hit.page().path()));
        return hits.size() > limit ? List.copyOf(hits.subList(0, limit)) : List.copyOf(hits);
    }

    /** Words under 4 characters never match fuzzily; 4 allow one edit, 5 or more two. */
    private static double fuzzyWeight(String word, Set<String> pageWords) {
        if (word.length() < 4) return 0;
        int maxDistance = word.length() >= 5 ? 2 : 1;
        for (String candidate : pageWords) {
            if (candidate.length() >= 4 && FuzzySearchEngine.levenshtein(word, candidate, maxDistance) <= maxDistance) {
                return FUZZY_WEIGHT;
            }
        }
        return 0;
    }

    private static Set<String> words(String text) {
        Set<String> words = new LinkedHashSet<>();
        for (String raw : WORD_SPLIT.split(THESAURUS.normalizePhrases(text))) {
            String word = SearchThesaurus.normalizeUnicodeToken(raw);
            if (!word.isEmpty()) words.add(word);
        }
        return words;
    }

    /** The first Markdown heading or HTML title, else the file name. */
    private static String title(String text, String fileName) {
        for (String line : text.split("\\R")) {
            String trimmed = line.strip();
            if (trimmed.startsWith("#")) return trimmed.replaceFirst("^#+\\s*", "");
            int open = trimmed.toLowerCase(Locale.ROOT).indexOf("<title>");
            int close = trimmed.toLowerCase(Locale.ROOT).indexOf("</title>");
            if (open >= 0 && close > open) return trimmed.substring(open + 7, close).strip();
        }
        return fileName;
    }
}
