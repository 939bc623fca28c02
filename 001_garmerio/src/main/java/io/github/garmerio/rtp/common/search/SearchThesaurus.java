/*
 * Maps search tokens written in many languages onto a small set of English root words, then uses
 * those maps to widen, compare and score query matches. Five default tables built by static
 * factory methods feed a private constructor. The constructor normalizes every entry and freezes
 * three derived lookups: token to root, root to synonym group, and token to wider expansion
 * targets. Every public method normalizes its input with the same rules before looking anything
 * up, so stored keys and queries agree. matchTokenCascade tries exact, co-occurrence, thesaurus or
 * pivot, then online terms, and reports the first hit with its stage weight. Instances never
 * change; withCustomSynsets returns a new one.
 */
package io.github.garmerio.rtp.common.search;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Shared linguistic expansion layer for search.
 *
 * <p>The thesaurus expands common English plus seeded multilingual support terms
 * (es/fr/de/pl/pt/it/nl/ru/tr/ja/zh/ko) onto English canonical roots.
 */
public final class SearchThesaurus {

    // =========================================================================
    //  4-Stage Match Cascade: Weight Constants
    // =========================================================================
    /** Stage 1: Local exact token match. Highest trust. */
    public static final double STAGE_1_LOCAL_WEIGHT = 1.0;

    /** Stage 1.5: Local statistical (PMI) co-occurrence relationship. Near-local trust. */
    public static final double STAGE_1_5_LOCAL_PMI_WEIGHT = 0.78;

    /** Stage 2: Local static thesaurus map or global cross-lingual pivot. Medium trust. */
    public static final double STAGE_2_THESAURUS_WEIGHT = 0.60;

    /** Stage 3: Remote/Online data expansion. Low trust (<0.5 penalty). */
    public static final double STAGE_3_ONLINE_WEIGHT = 0.40;

    /**
     * Result of a four-stage token cascade match attempt.
     *
     * @param queryToken the original query token
     * @param stage      the stage where the match occurred, or UNMATCHED
     * @param matchedTerm the matched document term or expanded synonym
     * @param crossLingualPivot true if the match was routed via a foreign-language pivot
     */
    public record StageMatchResult(
            @NotNull String queryToken,
            @NotNull MatchStage stage,
            @NotNull String matchedTerm,
            boolean crossLingualPivot
    ) {
        /**
         * Rejects nulls up front; a miss is represented by UNMATCHED with an empty matchedTerm,
         * never a null one.
         */
        public StageMatchResult {
            Objects.requireNonNull(queryToken, "queryToken");
            Objects.requireNonNull(stage, "stage");
            Objects.requireNonNull(matchedTerm, "matchedTerm");
        }

        /** Numeric weight for this match stage. */
        public double weight() {
            // Weight comes from the stage, so a STAGE_2_THESAURUS_OR_PIVOT result always reports
            // 0.60 whatever term matched.
            return stage.weight();
        }

        /** True when any stage matched. */
        public boolean isMatched() {
            return stage.isMatched();
        }
    }

    /** Enum representing the four-stage cascade levels plus no-match. */
    public enum MatchStage {
        /**
         * Declared from most to least trusted, matching the order matchTokenCascade tries them; it
         * returns at the first hit, so a lower weight only appears when every earlier stage
         * failed.
         */
        STAGE_1_LOCAL(STAGE_1_LOCAL_WEIGHT),
        STAGE_1_5_LOCAL_PMI(STAGE_1_5_LOCAL_PMI_WEIGHT),
        STAGE_2_THESAURUS_OR_PIVOT(STAGE_2_THESAURUS_WEIGHT),
        STAGE_3_ONLINE_EXPANSION(STAGE_3_ONLINE_WEIGHT),
        /**
         * The only constant for which isMatched is false; its weight is 0.0.
         */
        UNMATCHED(0.0);

        private final double weight;

        MatchStage(double weight) {
            this.weight = weight;
        }

        public double weight() {
            return weight;
        }

        public boolean isMatched() {
            return this != UNMATCHED;
        }
    }

    /**
     * Matches runs of combining accent marks left after NFD decomposition; foldDiacritics deletes
     * them so that, for example, "é" becomes "e".
     */
    private static final Pattern COMBINING_MARKS_RE = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");

    /**
     * Each greeting ends in a space, so it is only removed when more text follows, and the message
     * is whitespace-collapsed first so extra spaces after the greeting do not block the match.
     */
    private static final List<String> QUESTION_GREETING_PREFIXES = List.of(
            "hey ", "hi ", "hola ", "salut ", "hallo ", "hej ", "привет ");

    /**
     * Written without accents because the message is folded and lowercased before comparison, e.g.
     * "Dónde" arrives as "donde"; each entry must be followed by a non-letter, non-digit or the
     * end of text.
     */
    private static final List<String> QUESTION_WORD_PREFIXES = List.of(
            "how", "where", "what", "can i", "do i", "is there",
            "como", "donde", "que es", "puedo", "cual",
            "comment", "ou est", "puis je", "puisje", "puis-je", "est ce que", "estce que", "est-ce que",
            "wie kann", "wie komme", "wie geht", "wo ist", "wo sind", "wo kann", "kann ich",
            "jak moge", "jak wyjsc", "jak zarobic", "jak ustawic", "gdzie jest", "czy moge",
            "onde fica", "onde esta", "posso", "come posso", "come si", "come esco", "dove si",
            "hoe kan", "hoe kom", "waar is",
            "как", "где", "можно ли", "какие", "nasil", "nerede");

    /**
     * Tested as plain substrings anywhere in the message, not as leading words, and before any
     * whitespace collapsing.
     */
    private static final List<String> QUESTION_CJK_SUBSTRINGS = List.of(
            "怎么", "如何", "哪里", "在哪", "请问", "能不能", "怎么去",
            "どうやって", "どこ", "コマンドは",
            "어떻게", "어디", "나가는 법", "나가는법", "명령어");

    /**
     * Static fields initialize in textual order, so these five tables must stay above
     * DEFAULT_INSTANCE; moved below it, the constructor would receive null maps and fail with a
     * NullPointerException.
     */
    private static final Map<String, String> DEFAULT_PHRASE_REWRITES = createDefaultPhraseRewrites();
    private static final Map<String, List<String>> DEFAULT_COMPOUND_SPLITS = createDefaultCompoundSplits();
    private static final Map<String, List<String>> DEFAULT_CANONICAL_SYNSETS = createDefaultCanonicalSynsets();
    private static final Map<String, List<String>> DEFAULT_CONFIG_TARGET_SYNONYMS = createDefaultConfigTargetSynonyms();
    private static final Map<String, String> DEFAULT_CROSS_LINGUAL_PIVOTS = createDefaultCrossLingualPivots();
    /**
     * One shared instance built from the default tables; the data it holds is wrapped
     * unmodifiable, so sharing it across callers cannot change its lookups.
     */
    private static final SearchThesaurus DEFAULT_INSTANCE = new SearchThesaurus(
            DEFAULT_CANONICAL_SYNSETS,
            DEFAULT_CONFIG_TARGET_SYNONYMS,
            DEFAULT_PHRASE_REWRITES,
            DEFAULT_COMPOUND_SPLITS,
            DEFAULT_CROSS_LINGUAL_PIVOTS
    );

    /**
     * Every normalized synset member and pivot word mapped to its root; when a token is claimed
     * twice, the first mapping written wins.
     */
    private final Map<String, String> tokenToCanonicalRoot;
    /**
     * Root to its whole group, including the root itself and any foreign pivot words attached to
     * it.
     */
    private final Map<String, Set<String>> rootToSynset;
    /**
     * Token to everything it should expand to: its synset group, plus config targets and the
     * reverse edges those targets create.
     */
    private final Map<String, Set<String>> tokenToExpandedTargets;
    /**
     * Stored exactly as given; normalizePhrases applies them in insertion order.
     */
    private final Map<String, String> phraseRewrites;
    private final Map<String, List<String>> compoundSplits;
    /**
     * Normalized foreign word to normalized English root.
     */
    private final Map<String, String> crossLingualPivots;

    /**
     * Builds the lookups in a fixed order (synsets, then pivots, then group expansion, then config
     * edges) because later steps read what earlier ones wrote and use putIfAbsent to keep first
     * mappings.
     */
    private SearchThesaurus(Map<String, ? extends Collection<String>> canonicalSynsets,
                            Map<String, ? extends Collection<String>> configTargetSynonyms,
                            Map<String, String> phraseRewrites,
                            Map<String, List<String>> compoundSplits,
                            Map<String, String> crossLingualPivots) {
        Map<String, String> rootMap = new LinkedHashMap<>();
        Map<String, Set<String>> synsetMap = new LinkedHashMap<>();
        Map<String, Set<String>> targetMap = new LinkedHashMap<>();
        Map<String, String> pivotMap = new LinkedHashMap<>();

        for (Map.Entry<String, ? extends Collection<String>> entry : canonicalSynsets.entrySet()) {
            // Roots go through normalizeToken, which drops every non-ASCII character, while
            // members keep non-Latin letters; a root key made only of non-Latin letters normalizes
            // to empty and its entry is skipped.
            String root = normalizeToken(entry.getKey());
            if (root.isEmpty()) continue;
            // A root seen twice merges both lists into one group rather than replacing it.
            Set<String> group = synsetMap.computeIfAbsent(root, k -> new LinkedHashSet<>());
            group.add(root);
            // A root already claimed as a member of an earlier synset keeps that earlier root.
            rootMap.putIfAbsent(root, root);
            // A null member list still leaves a group containing just the root.
            if (entry.getValue() == null) continue;
            for (String member : entry.getValue()) {
                String normMember = normalizeUnicodeToken(member);
                if (normMember.isEmpty()) continue;
                group.add(normMember);
                // A member listed under two roots resolves to the first root in iteration order,
                // though it still joins both groups.
                rootMap.putIfAbsent(normMember, root);
            }
        }

        // Runs after synsets, so a word that is both a synset member and a pivot key keeps its
        // synset root in rootMap but is still recorded in pivotMap; "dinero" is both a money
        // synset member and a money pivot.
        if (crossLingualPivots != null) {
            for (Map.Entry<String, String> entry : crossLingualPivots.entrySet()) {
                // ASCII foreign keys are stemmed like lookups are, so "amigos" is stored as
                // "amigo" and merges with the separate "amigo" entry.
                String foreign = normalizeUnicodeToken(entry.getKey());
                String pivotRoot = normalizeToken(entry.getValue());
                if (foreign.isEmpty() || pivotRoot.isEmpty()) continue;
                // A plain put: a later duplicate overwrites an earlier one, so the last root
                // listed for a foreign word is the one kept.
                pivotMap.put(foreign, pivotRoot);
                rootMap.putIfAbsent(foreign, pivotRoot);
                // Creates a group when no synset declared this root, so pivot-only roots still
                // expand.
                Set<String> group = synsetMap.computeIfAbsent(pivotRoot, k -> new LinkedHashSet<>());
                group.add(pivotRoot);
                group.add(foreign);
            }
        }

        // Every member of a group expands to the whole group, itself included; a token in two
        // groups gets the union of both.
        for (Map.Entry<String, Set<String>> entry : synsetMap.entrySet()) {
            Set<String> group = entry.getValue();
            for (String member : group) {
                // For the default spawn group, "hub" gets spawn, hub, lobby, citadel, spwan plus
                // any spawn pivot words.
                targetMap.computeIfAbsent(member, k -> new LinkedHashSet<>()).addAll(group);
            }
        }

        // Config edges go in both directions but only one hop: for leave -> rtp, wild, wilderness,
        // "leave" gains those three and "rtp" gains "leave", while "rtp" does not gain "wild" from
        // this entry.
        if (configTargetSynonyms != null) {
            for (Map.Entry<String, ? extends Collection<String>> entry : configTargetSynonyms.entrySet()) {
                String key = normalizeUnicodeToken(entry.getKey());
                if (key.isEmpty() || entry.getValue() == null) continue;
                // Created on demand, so a config key with no synset still gets a target set
                // holding itself.
                Set<String> targets = targetMap.computeIfAbsent(key, k -> new LinkedHashSet<>());
                targets.add(key);
                for (String val : entry.getValue()) {
                    String normVal = normalizeUnicodeToken(val);
                    if (normVal.isEmpty()) continue;
                    targets.add(normVal);
                    targetMap.computeIfAbsent(normVal, k -> new LinkedHashSet<>()).add(key);
                }
            }
        }

        // Each set is copied and wrapped unmodifiable so nothing returned from expandSynset or the
        // accessors can alter the stored tables.
        Map<String, Set<String>> frozenSynsets = new LinkedHashMap<>();
        synsetMap.forEach((k, v) -> frozenSynsets.put(k, Collections.unmodifiableSet(new LinkedHashSet<>(v))));
        Map<String, Set<String>> frozenTargets = new LinkedHashMap<>();
        targetMap.forEach((k, v) -> frozenTargets.put(k, Collections.unmodifiableSet(new LinkedHashSet<>(v))));

        this.tokenToCanonicalRoot = Collections.unmodifiableMap(rootMap);
        this.rootToSynset = Collections.unmodifiableMap(frozenSynsets);
        this.tokenToExpandedTargets = Collections.unmodifiableMap(frozenTargets);
        // Copied without normalization; phrase keys must already be lowercase and accent-free, and
        // compound keys must equal the output of normalizeUnicodeToken, or lookups will never hit
        // them.
        this.phraseRewrites = Collections.unmodifiableMap(new LinkedHashMap<>(phraseRewrites));
        this.compoundSplits = Collections.unmodifiableMap(new LinkedHashMap<>(compoundSplits));
        // The accessor exposes the normalized keys, not the raw defaults.
        this.crossLingualPivots = Collections.unmodifiableMap(pivotMap);
    }

    @NotNull
    public static SearchThesaurus defaultInstance() {
        return DEFAULT_INSTANCE;
    }

    /**
     * Returns a new instance; this one is never changed.
     */
    @NotNull
    public SearchThesaurus withCustomSynsets(@Nullable Map<String, ? extends Collection<String>> customSynsets) {
        // Null or empty input returns this same instance rather than a copy.
        if (customSynsets == null || customSynsets.isEmpty()) return this;
        Map<String, List<String>> mergedSynsets = new LinkedHashMap<>();
        // Starts from the current groups, which already include pivot words, so every existing
        // relation is fed back through the constructor.
        for (Map.Entry<String, Set<String>> e : rootToSynset.entrySet()) {
            mergedSynsets.put(e.getKey(), new ArrayList<>(e.getValue()));
        }
        for (Map.Entry<String, ? extends Collection<String>> e : customSynsets.entrySet()) {
            // Custom root and synonym keys are normalized the same way as queries before merging.
            String root = normalizeUnicodeToken(e.getKey());
            if (root.isEmpty() || e.getValue() == null) continue;
            // A new root starts its list with itself; for an existing root, duplicates are skipped
            // by the contains check below.
            List<String> list = mergedSynsets.computeIfAbsent(root, k -> new ArrayList<>(List.of(root)));
            for (String syn : e.getValue()) {
                String normSyn = normalizeUnicodeToken(syn);
                if (!normSyn.isEmpty() && !list.contains(normSyn)) {
                    list.add(normSyn);
                }
            }
        }
        // The current expansion targets are passed as config synonyms, so earlier config edges
        // survive and their reverse edges are rebuilt; the already-normalized pivots go back in
        // unchanged.
        return new SearchThesaurus(mergedSynsets, tokenToExpandedTargets, phraseRewrites, compoundSplits, crossLingualPivots);
    }

    /** Returns canonical root for {@code rawToken}, or an empty string when empty. */
    @NotNull
    public String canonicalRoot(@Nullable String rawToken) {
        // Normalizes first; only blank or symbol-only input gives the empty string.
        String norm = normalizeUnicodeToken(rawToken);
        if (norm.isEmpty()) return "";
        // Pivot lookup runs before the root map, and the pivot itself is then resolved, so "salir"
        // becomes "leave" and stays "leave".
        String pivot = crossLingualPivots.get(norm);
        if (pivot != null) {
            return tokenToCanonicalRoot.getOrDefault(pivot, pivot);
        }
        // Unknown tokens come back as themselves, e.g. "foo" returns "foo", so callers can compare
        // roots without a null check.
        return tokenToCanonicalRoot.getOrDefault(norm, norm);
    }

    /** Routes a non-English word to its canonical English pivot, or empty when unmapped. */
    @NotNull
    public String translateToCanonicalPivot(@Nullable String rawToken) {
        String norm = normalizeUnicodeToken(rawToken);
        if (norm.isEmpty()) return "";
        // English members are not pivots: "hub" returns empty here even though
        // canonicalRoot("hub") is "spawn".
        return crossLingualPivots.getOrDefault(norm, "");
    }

    /** Returns true when {@code rawMessage} resembles a multilingual question / help request. */
    public boolean hasMultilingualQuestionIntent(@Nullable String rawMessage) {
        // Null, empty or whitespace-only messages are never questions.
        if (rawMessage == null || rawMessage.isBlank()) return false;
        // Any ASCII, full-width or inverted question mark decides the result before any other
        // test.
        if (rawMessage.indexOf('?') >= 0
                || rawMessage.indexOf('？') >= 0
                || rawMessage.indexOf('¿') >= 0) {
            return true;
        }
        // Folds before lowercasing, so uppercase accented letters such as "Ł" are folded too.
        String folded = foldDiacritics(rawMessage.trim()).toLowerCase(Locale.ROOT);
        for (String cjk : QUESTION_CJK_SUBSTRINGS) {
            if (folded.contains(cjk)) return true;
        }
        // Collapsing makes greeting and prefix checks independent of how many spaces or tabs
        // separate words.
        String collapsed = collapseAsciiSpaces(folded);
        // Trace: "Hey   where is spawn" becomes "hey where is spawn", the "hey " greeting is
        // stripped to "where is spawn", and "where" followed by a space returns true.
        for (String greeting : QUESTION_GREETING_PREFIXES) {
            if (collapsed.startsWith(greeting)) {
                // Only the first greeting found is removed; leftover leading whitespace is dropped
                // so the prefix check starts at the next word.
                collapsed = collapsed.substring(greeting.length()).stripLeading();
                break;
            }
        }
        // The first listed prefix that matches with a word boundary returns true; no match means
        // false.
        for (String prefix : QUESTION_WORD_PREFIXES) {
            if (startsWithWordBoundary(collapsed, prefix)) return true;
        }
        return false;
    }

    /**
     * Turns every run of Character.isWhitespace characters, including tabs and newlines, into a
     * single space; leading and trailing runs become one space rather than being removed.
     */
    private static String collapseAsciiSpaces(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        boolean prevSpace = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                if (!prevSpace) {
                    sb.append(' ');
                    prevSpace = true;
                }
            } else {
                sb.append(c);
                prevSpace = false;
            }
        }
        return sb.toString();
    }

    /**
     * True when text starts with prefix and the next character is not a letter or digit: "how do"
     * and "how?" match "how", "however" does not.
     */
    private static boolean startsWithWordBoundary(String text, String prefix) {
        if (!text.startsWith(prefix)) return false;
        // An exact whole-text match counts as a boundary.
        if (text.length() == prefix.length()) return true;
        return !Character.isLetterOrDigit(text.charAt(prefix.length()));
    }

    // =========================================================================
    //  Four-Stage Cascade Matcher (Stages 1, 1.5, 2, 3)
    // =========================================================================

    /**
     * Evaluates a query token against a document token corpus using a four-stage cascade.
     *
     * <p>Stage 1: Direct local lookup in {@code documentTokens}.
     * <p>Stage 1.5: PMI co-occurrence match.
     * <p>Stage 2: Local static map or cross-lingual pivot match.
     * <p>Stage 3: Remote {@link OnlineQueryExpander} lookup (if {@code onlineExpander} is provided).
     *
     * @param queryToken the query token to match
     * @param documentTokens tokens present in the local document corpus
     * @param localCooccurrenceTerms co-occurring local terms (may be null)
     * @param onlineExpander optional remote expander; null disables Stage 3
     * @param nowEpochMs current timestamp for cache management
     * @return the stage result with matched term and weight
     */
    @NotNull
    public StageMatchResult matchTokenCascade(
            @Nullable String queryToken,
            @Nullable Set<String> documentTokens,
            @Nullable Set<String> localCooccurrenceTerms,
            @Nullable OnlineQueryExpander onlineExpander,
            long nowEpochMs
    ) {
        // The returned result always carries the normalized token, even on an early miss.
        String norm = normalizeUnicodeToken(queryToken);
        // documentTokens are compared as given, so the caller must supply them already normalized
        // with the same rules.
        if (norm.isEmpty() || documentTokens == null || documentTokens.isEmpty()) {
            return new StageMatchResult(norm, MatchStage.UNMATCHED, "", false);
        }

        // Stage 1: Direct Local Vocabulary Check
        if (documentTokens.contains(norm)) {
            // Stage 1 reports the query token itself as the matched term.
            return new StageMatchResult(norm, MatchStage.STAGE_1_LOCAL, norm, false);
        }

        // Stage 1.5: Local Statistical Co-occurrence (PMI)
        if (localCooccurrenceTerms != null && !localCooccurrenceTerms.isEmpty()) {
            // Co-occurrence terms are not compared with the query token; the first one present in
            // the documents, in the set's own iteration order, is returned as the matched term.
            for (String pmiTerm : localCooccurrenceTerms) {
                if (documentTokens.contains(pmiTerm)) {
                    return new StageMatchResult(norm, MatchStage.STAGE_1_5_LOCAL_PMI, pmiTerm, false);
                }
            }
        }

        // Stage 2: Static Synonyms & Cross-Lingual Pivot Bridging
        String pivot = crossLingualPivots.get(norm);
        // Remembered so that later Stage 2 hits for a foreign word are also flagged as
        // cross-lingual.
        boolean isCrossLingual = (pivot != null);
        // Trace: "salir" against documents {"leave"} fails Stage 1, has a pivot "leave" that is
        // present, and returns Stage 2 with weight 0.60 and crossLingualPivot true.
        if (pivot != null && documentTokens.contains(pivot)) {
            return new StageMatchResult(norm, MatchStage.STAGE_2_THESAURUS_OR_PIVOT, pivot, true);
        }
        
        // Static synset hit in documents
        String root = canonicalRoot(norm);
        // Skipped when the root equals the token, because Stage 1 already tested that string;
        // "hub" against {"spawn"} matches here with the flag false.
        if (!root.equals(norm) && documentTokens.contains(root)) {
            return new StageMatchResult(norm, MatchStage.STAGE_2_THESAURUS_OR_PIVOT, root, isCrossLingual);
        }
        
        // Candidates come in expandSynset order (token, pivot, root, group, targets), and the
        // first document hit wins; "exit" against {"flee"} matches via the leave group.
        Set<String> syns = expandSynset(norm);
        for (String syn : syns) {
            if (!syn.equals(norm) && documentTokens.contains(syn)) {
                return new StageMatchResult(norm, MatchStage.STAGE_2_THESAURUS_OR_PIVOT, syn, isCrossLingual);
            }
        }

        // Stage 3: Remote Dynamic Expansion
        if (onlineExpander != null) {
            // nowEpochMs is used only here, passed through to the expander; Stage 3 runs only when
            // every local stage failed.
            Set<String> onlineTerms = onlineExpander.getCachedOrScheduleAsync(norm, nowEpochMs);
            for (String remoteTerm : onlineTerms) {
                if (documentTokens.contains(remoteTerm)) {
                    return new StageMatchResult(norm, MatchStage.STAGE_3_ONLINE_EXPANSION, remoteTerm, false);
                }
                // Each remote term is also resolved through the thesaurus, so a remote "hub" still
                // matches documents holding "spawn".
                String remoteRoot = canonicalRoot(remoteTerm);
                if (documentTokens.contains(remoteRoot)) {
                    return new StageMatchResult(norm, MatchStage.STAGE_3_ONLINE_EXPANSION, remoteRoot, false);
                }
            }
        }

        // Reached when every stage missed, or when Stage 3 was skipped for a null expander.
        return new StageMatchResult(norm, MatchStage.UNMATCHED, "", false);
    }

    /** Expands a single token into a synset set (root, pivots, config mappings) without compound splitting. */
    @NotNull
    public Set<String> expandSynset(@Nullable String rawToken) {
        // Blank input yields an empty immutable set; otherwise the token itself is always the
        // first element.
        String norm = normalizeUnicodeToken(rawToken);
        if (norm.isEmpty()) return Set.of();
        Set<String> result = new LinkedHashSet<>();
        result.add(norm);
        // A foreign word adds its pivot root directly, before root resolution.
        String pivot = crossLingualPivots.get(norm);
        if (pivot != null) result.add(pivot);
        // Adds the root and its whole group, so "hub" yields hub, spawn, lobby, citadel, spwan and
        // the spawn pivot words.
        String root = canonicalRoot(norm);
        if (!root.isEmpty()) {
            result.add(root);
            Set<String> synset = rootToSynset.get(root);
            if (synset != null) result.addAll(synset);
        }
        // Targets of both the token and its root are added, so a foreign word such as "salir" also
        // picks up leave's config targets rtp, wild and wilderness.
        Set<String> targets = tokenToExpandedTargets.get(norm);
        if (targets != null) result.addAll(targets);
        if (!root.isEmpty()) {
            Set<String> rootTargets = tokenToExpandedTargets.get(root);
            if (rootTargets != null) result.addAll(rootTargets);
        }
        return Collections.unmodifiableSet(result);
    }

    /** Expands a collection of raw tokens including compound splits, synsets, and fuzzy edit-distance matches. */
    @NotNull
    public Set<String> expandTokens(@Nullable Collection<String> tokens) {
        // Empty or null input yields an empty immutable set; order follows input tokens, then each
        // token's expansions.
        if (tokens == null || tokens.isEmpty()) return Set.of();
        Set<String> expanded = new LinkedHashSet<>();
        for (String raw : tokens) {
            // Tokens that normalize to empty are skipped without affecting the rest.
            String norm = normalizeUnicodeToken(raw);
            if (norm.isEmpty()) continue;
            expanded.addAll(expandSynset(norm));
            // Each compound part is expanded too; splitting is one level only, since parts are not
            // split again.
            for (String split : splitCompoundToken(norm)) {
                expanded.addAll(expandSynset(split));
            }
            // Non-ASCII text often arrives as one long unspaced token, so any non-ASCII pivot key
            // contained in it expands its root; ASCII keys are skipped so short Latin keys such as
            // "ev" cannot match inside unrelated words.
            if (containsNonAsciiLetter(norm)) {
                for (Map.Entry<String, String> piv : crossLingualPivots.entrySet()) {
                    if (containsNonAsciiLetter(piv.getKey()) && norm.contains(piv.getKey())) {
                        expanded.addAll(expandSynset(piv.getValue()));
                    }
                }
            }
            // Fuzzy matching against roots: tokens under 4 characters are never fuzzy-matched,
            // 4-character tokens allow 1 edit, 5 or more allow 2.
            if (norm.length() >= 4) {
                int maxDist = norm.length() >= 5 ? 2 : 1;
                for (Map.Entry<String, Set<String>> entry : rootToSynset.entrySet()) {
                    String root = entry.getKey();
                    // Every root within the allowed distance adds its whole group, so one
                    // misspelling can pull in several groups.
                    if (FuzzySearchEngine.levenshtein(norm, root, maxDist) <= maxDist) {
                        expanded.addAll(entry.getValue());
                    }
                }
            }
        }
        return Collections.unmodifiableSet(expanded);
    }

    /**
     * Treats two tokens as synonyms when they are equal, share a root, or either expansion
     * contains the other token or its root; blank input is never a synonym.
     */
    public boolean areSynonyms(@Nullable String tokenA, @Nullable String tokenB) {
        String normA = normalizeUnicodeToken(tokenA);
        String normB = normalizeUnicodeToken(tokenB);
        if (normA.isEmpty() || normB.isEmpty()) return false;
        if (normA.equals(normB)) return true;
        // The shape and radius pair is forced to false in either order before any thesaurus check
        // runs.
        if ("shape".equals(normA) && "radius".equals(normB) || "radius".equals(normA) && "shape".equals(normB)) {
            return false;
        }
        // Same root decides quickly: "hub" and "lobby" both resolve to "spawn".
        String rootA = canonicalRoot(normA);
        String rootB = canonicalRoot(normB);
        if (rootA.equals(rootB)) return true;
        Set<String> expandedA = expandSynset(normA);
        // Checked in both directions because config edges widen expansions: "leave" and "rtp" have
        // different roots, but expandSynset("leave") contains "rtp", so the result is true.
        if (expandedA.contains(normB) || expandedA.contains(rootB)) return true;
        Set<String> expandedB = expandSynset(normB);
        return expandedB.contains(normA) || expandedB.contains(rootA);
    }

    /**
     * Same lookups as Stage 2 of the cascade but returns only a boolean and does not check
     * co-occurrence or online terms.
     */
    public boolean matchesAnyInDocument(@Nullable String queryToken, @Nullable Set<String> documentTokens) {
        if (queryToken == null || documentTokens == null || documentTokens.isEmpty()) return false;
        String norm = normalizeUnicodeToken(queryToken);
        if (norm.isEmpty()) return false;
        // Exact and root checks are shortcuts; expandSynset already includes both the token and
        // its root.
        if (documentTokens.contains(norm)) return true;
        String root = canonicalRoot(norm);
        if (documentTokens.contains(root)) return true;
        for (String syn : expandSynset(norm)) {
            if (documentTokens.contains(syn)) return true;
        }
        return false;
    }

    /**
     * Exact lookup on the normalized token; unknown tokens, including every part of a compound not
     * listed, yield an empty list, and "tpdelay" yields teleport, delay, teleportdelay.
     */
    @NotNull
    public List<String> splitCompoundToken(@Nullable String rawToken) {
        String norm = normalizeUnicodeToken(rawToken);
        if (norm.isEmpty()) return List.of();
        // Returns the stored list itself, which the default table built with List.of.
        List<String> split = compoundSplits.get(norm);
        return split != null ? split : List.of();
    }

    /** Applies multi-word phrase rewrites (e.g. {@code "fast travel" -> "teleport"}). */
    @NotNull
    public String normalizePhrases(@Nullable String rawText) {
        // Null or blank input returns an empty string, not null.
        if (rawText == null || rawText.isBlank()) return "";
        // Lowercased and folded so keys can be written in plain lowercase; spacing and punctuation
        // are left as they are.
        String normalized = foldDiacritics(rawText.toLowerCase(Locale.ROOT));
        // Rewrites run in insertion order and replace plain substrings: "get out of the hub?"
        // first becomes "get leave spawn?", after which "get out of" no longer matches.
        for (Map.Entry<String, String> entry : phraseRewrites.entrySet()) {
            if (normalized.contains(entry.getKey())) {
                normalized = normalized.replace(entry.getKey(), entry.getValue());
            }
        }
        return normalized;
    }

    /**
     * Returns the frozen map itself; keys are normalized roots and cannot be modified.
     */
    @NotNull
    public Map<String, Set<String>> canonicalSynsets() {
        return rootToSynset;
    }

    /**
     * Keys are normalized foreign words, values are normalized English roots.
     */
    @NotNull
    public Map<String, String> crossLingualPivots() {
        return crossLingualPivots;
    }

    /**
     * ASCII-only normalization used for roots: "Golden-Shovel" becomes "goldenshovel", and any
     * letter outside a to z after folding is dropped.
     */
    @NotNull
    public static String normalizeToken(@Nullable String rawToken) {
        if (rawToken == null || rawToken.isBlank()) return "";
        // Trimming and folding happen before filtering, so "Dónde" keeps its o as plain "o"
        // instead of losing it.
        String clean = foldDiacritics(rawToken.trim().toLowerCase(Locale.ROOT));
        StringBuilder sb = new StringBuilder(clean.length());
        for (int i = 0; i < clean.length(); i++) {
            char c = clean.charAt(i);
            // Digits and underscores survive, so "golden_shovel" and "goldenshovel" stay distinct
            // tokens.
            if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_') {
                sb.append(c);
            }
        }
        // Stemming runs after filtering, so "Teleporting!" ends as "teleport".
        return stemEnglishSuffix(sb.toString());
    }

    /**
     * Like normalizeToken but keeps letters and digits of any script; spaces and punctuation are
     * still removed, so "co op" becomes "coop".
     */
    @NotNull
    public static String normalizeUnicodeToken(@Nullable String rawToken) {
        if (rawToken == null || rawToken.isBlank()) return "";
        String clean = foldDiacritics(rawToken.trim().toLowerCase(Locale.ROOT));
        StringBuilder sb = new StringBuilder(clean.length());
        boolean allAscii = true;
        for (int i = 0; i < clean.length(); i++) {
            char c = clean.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_') {
                sb.append(c);
            } else if (Character.isLetterOrDigit(c)) {
                sb.append(c);
                allAscii = false;
            }
        }
        String tok = sb.toString();
        // Stemming applies only to all-ASCII tokens, so a Cyrillic or CJK word is never trimmed.
        return allAscii ? stemEnglishSuffix(tok) : tok;
    }

    /**
     * Trims one English suffix from tokens longer than 4 characters: "spawning" becomes "spawn"
     * and "claims" becomes "claim", while "grass", "bonus" and "tps" are unchanged.
     */
    private static String stemEnglishSuffix(String tok) {
        // Only the first matching suffix is trimmed; the result is not stemmed again.
        if (tok.length() > 4 && tok.endsWith("ing")) {
            return tok.substring(0, tok.length() - 3);
        }
        // "rules" is exempt so it stays the root of its own synset instead of turning into its
        // member "rule".
        if (tok.length() > 4 && tok.endsWith("s")
                && !tok.endsWith("ss") && !tok.endsWith("us")
                && !tok.equals("rules")) {
            return tok.substring(0, tok.length() - 1);
        }
        return tok;
    }

    /**
     * Only characters in the U+00C0 to U+024F Latin range are changed; Cyrillic, CJK and other
     * scripts pass through untouched.
     */
    private static String foldDiacritics(String input) {
        if (input == null || input.isEmpty()) return "";
        boolean hasLatinExtended = false;
        // A quick scan lets plain ASCII or non-Latin input return without allocating a builder.
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            if (c >= 0x00C0 && c <= 0x024F) {
                hasLatinExtended = true;
                break;
            }
        }
        // Input with no Latin-extended characters is returned as the same string.
        if (!hasLatinExtended) return input;
        StringBuilder sb = new StringBuilder(input.length());
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            // These letters are handled by hand because NFD leaves them unchanged: "Łódź" folds to
            // "lodz" and "ß" becomes "ss".
            if (c == 'ł' || c == 'Ł') sb.append('l');
            else if (c == 'ı') sb.append('i');
            else if (c == 'ß') sb.append("ss");
            else if (c >= 0x00C0 && c <= 0x024F) {
                // Each Latin-extended character is decomposed and its combining marks stripped, so
                // "é" yields "e".
                String nfd = Normalizer.normalize(String.valueOf(c), Normalizer.Form.NFD);
                sb.append(COMBINING_MARKS_RE.matcher(nfd).replaceAll(""));
            } else sb.append(c);
        }
        return sb.toString();
    }

    /**
     * True for any character above 127, not only letters, so a stray symbol also enables the pivot
     * substring scan in expandTokens.
     */
    private static boolean containsNonAsciiLetter(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) > 127) return true;
        }
        return false;
    }

    /**
     * Insertion order matters because normalizePhrases applies entries in sequence; longer phrases
     * sit before shorter ones that would otherwise consume their words.
     */
    private static Map<String, String> createDefaultPhraseRewrites() {
        Map<String, String> m = new LinkedHashMap<>();
        // Values may contain spaces and are meant to be read by later tokenizing.
        m.put("fast travel", "teleport");
        m.put("out of the hub", "leave spawn");
        m.put("out of the lobby", "leave spawn");
        m.put("out of hub", "leave spawn");
        m.put("out of lobby", "leave spawn");
        m.put("out of spawn", "leave spawn");
        // Listed after the hub, lobby and spawn phrases so those become "leave spawn" before this
        // generic rule can rewrite part of them.
        m.put("get out of", "leave");
        m.put("way out of", "leave");
        m.put("golden shovel", "claim");
        m.put("land claim", "claim");
        m.put("keep inventory", "keepinventory");
        m.put("world border", "worldborder");
        m.put("set a home", "sethome");
        m.put("set my home", "sethome");
        m.put("set home", "sethome");
        // Values need not be roots; "rtp" is a member of the wild group rather than a key of its
        // own.
        m.put("random teleport", "rtp");
        
        // Multilingual phrase seeds
        m.put("salir del spawn", "leave spawn");
        // Keys are written lowercase and accent-free because rewrites are tested against folded
        // text.
        m.put("salgo del spawn", "leave spawn");
        m.put("escapar del spawn", "leave spawn");
        m.put("sortir du spawn", "leave spawn");
        m.put("quitter le spawn", "leave spawn");
        m.put("aus dem spawn", "leave spawn");
        m.put("spawn verlassen", "leave spawn");
        m.put("wyjsc ze spawnu", "leave spawn");
        m.put("sair do spawn", "leave spawn");
        m.put("uscire dallo spawn", "leave spawn");
        m.put("выйти со спавна", "leave spawn");
        m.put("покинуть спавн", "leave spawn");
        // Non-Latin keys keep their script; folding does not alter them.
        m.put("как выйти", "how leave");
        return m;
    }

    /**
     * Keys must match the form normalizeUnicodeToken gives, since splitCompoundToken looks them up
     * after normalizing.
     */
    private static Map<String, List<String>> createDefaultCompoundSplits() {
        Map<String, List<String>> m = new LinkedHashMap<>();
        // Parts may include the full compound form too, so a config key such as "teleportdelay"
        // can still be hit.
        m.put("tpdelay", List.of("teleport", "delay", "teleportdelay"));
        m.put("tpcooldown", List.of("teleport", "cooldown", "teleportcooldown"));
        m.put("tpradius", List.of("teleport", "radius", "maxradius", "minradius"));
        m.put("netherroof", List.of("nether", "roof", "maxy"));
        m.put("hopperlag", List.of("hopper", "cooldown", "batch", "lag"));
        m.put("pvptimer", List.of("pvp", "combat", "duration", "timeout"));
        m.put("claimblocks", List.of("claim", "claims", "initialblocks", "minimumwidth"));
        m.put("worldborder", List.of("world", "border", "radius", "enforcement"));
        m.put("brushsize", List.of("brush", "radius", "limits"));
        m.put("wakeradius", List.of("wake", "radius", "wakeradiusblocks"));
        m.put("sleepradius", List.of("sleep", "radius", "sleepradiusblocks"));
        m.put("fasttravel", List.of("tp", "teleport", "warp", "rtp"));
        m.put("goldenshovel", List.of("claim", "protect", "land"));
        
        // Multilingual compound splits
        m.put("retrasoteletransporte", List.of("teleport", "delay", "teleportdelay"));
        // Spanish compounds are also listed as delay and cooldown pivots, so they both split here
        // and resolve to a root there.
        m.put("enfriamientoteletransporte", List.of("teleport", "cooldown", "teleportcooldown"));
        m.put("radiomaximo", List.of("border", "radius", "maxradius"));
        m.put("radiominimo", List.of("border", "radius", "minradius"));
        return m;
    }

    /**
     * Every member is normalized on load, so plurals collapse into singular forms: "items" becomes
     * "item" and "commands" becomes "command".
     */
    private static Map<String, List<String>> createDefaultCanonicalSynsets() {
        Map<String, List<String>> m = new LinkedHashMap<>();
        // Misspellings such as "spwan" are listed as members so they resolve to the correct root
        // without fuzzy matching.
        m.put("spawn", List.of("spawn", "hub", "lobby", "citadel", "spwan"));
        m.put("leave", List.of("leave", "escape", "exit", "depart", "flee"));
        // "rtp" appears only in this group, so its canonical root is "wild".
        m.put("wild", List.of("wild", "wilderness", "survival", "overworld", "rtp", "unclaimed"));
        m.put("tp", List.of("tp", "teleport", "tpa", "tpahere", "warp", "goto", "fast_travel", "fasttravel"));
        m.put("home", List.of("home", "sethome", "bed", "base", "house", "sanctuary", "headquarters"));
        m.put("claim", List.of("claim", "protect", "protection", "lock", "secure", "shield", "land", "plot", "golden_shovel", "goldenshovel", "griefprevention", "worldguard", "towny", "lands", "residence"));
        m.put("grief", List.of("grief", "griefer", "steal", "raid", "raider", "vandalize", "pillage"));
        m.put("chest", List.of("chest", "stash", "container", "barrel", "shulker", "storage", "vault"));
        m.put("friend", List.of("friend", "buddy", "mate", "teammate", "partner", "pal", "coop", "co_op"));
        m.put("trust", List.of("trust", "untrust", "accesstrust", "containertrust", "permissiontrust"));
        m.put("die", List.of("die", "died", "death", "perish", "killed", "respawn"));
        m.put("loot", List.of("loot", "stuff", "item", "items", "gear", "inventory", "drops", "corpse", "grave", "gravestone", "backpack"));
        m.put("keepinventory", List.of("keepinventory", "keep_inventory", "keep_items", "lose_items", "drop_items"));
        
        // Economy keywords
        m.put("money", List.of("money", "cash", "coin", "coins", "buck", "bucks", "balance", "bal", "currency", "economy", "eco", "dollar", "dollars", "funds", "price", "cost", "fee", "refund", "dinero", "precio", "argent", "prix", "geld", "kosten", "pieniadze", "cena"));
        // Short abbreviations such as "ah" and "bal" are under the stemming length and stay as
        // written.
        m.put("shop", List.of("shop", "market", "marketplace", "store", "bazaar", "auction", "ah", "trade", "buy", "sell", "worth", "merchant"));
        m.put("earn", List.of("earn", "grind", "job", "jobs", "salary", "income", "wage", "pay"));
        m.put("border", List.of("border", "worldborder", "boundary", "perimeter", "edge", "limit", "radius", "rad", "raduis", "maxradius", "minradius", "centerradius", "bounds", "range", "distance", "dist", "reach", "diameter", "extent", "distancia", "radio", "abstand", "umkreis", "reichweite", "rayon", "odleglosc", "promien"));
        m.put("height", List.of("height", "vertical", "vert", "altitude", "elevation", "miny", "maxy", "cave", "underground", "altura", "hauteur", "hoehe", "wysokosc"));
        // The root key keeps its plural form because stemEnglishSuffix exempts "rules".
        m.put("rules", List.of("rules", "rule", "law", "allowed", "legal", "ban", "bannable", "punishment", "tos"));
        m.put("command", List.of("command", "commands", "cmd", "cmds", "help", "guide", "faq", "manual", "tutorial", "info"));
        m.put("lag", List.of("lag", "laggy", "slow", "freeze", "tps", "mspt", "performance", "rendement", "leistung", "wydajnosc"));
        m.put("delay", List.of("delay", "dealy", "warmup", "timer", "wait", "teleportdelay", "retraso", "delai", "wartezeit", "opoznienie"));
        m.put("cooldown", List.of("cooldown", "cooldwon", "teleportcooldown", "reloadcooldown", "transfercooldown"));
        
        // PvP & combat synonyms
        m.put("pvp", List.of("pvp", "combat", "fight", "bleed", "blead", "blood", "damage", "combattimeout"));
        
        m.put("hopper", List.of("hopper", "hoppr", "funnel", "transfer"));
        m.put("liquid", List.of("liquid", "liquids", "water", "lava", "ocean", "river"));
        return m;
    }

    /**
     * Each entry adds one-way targets from the key plus a reverse edge from every target back to
     * the key; these do not change canonical roots.
     */
    private static Map<String, List<String>> createDefaultConfigTargetSynonyms() {
        Map<String, List<String>> m = new LinkedHashMap<>();
        // A leave query therefore also reaches rtp and wilderness settings, and "rtp" gains
        // "leave" in return.
        m.put("leave", List.of("rtp", "wild", "wilderness"));
        m.put("wild", List.of("rtp", "wild", "wilderness"));
        // "claims" is stemmed to "claim" on load, so it adds nothing beyond the "claim" already
        // listed.
        m.put("claim", List.of("claim", "claims", "protect", "grief", "chest", "house", "base", "minimumwidth", "initialblocks", "griefprevention", "worldguard", "safety"));
        m.put("grief", List.of("claim", "claims", "protect", "grief", "chest", "griefprevention", "worldguard", "enforcement"));
        m.put("chest", List.of("claim", "protect", "chest", "container", "lock"));
        m.put("home", List.of("home", "sethome", "claim", "protect", "chest"));
        m.put("tp", List.of("tpa", "teleport", "rtp", "warp", "teleportdelay", "teleportcooldown"));
        m.put("friend", List.of("tpa", "friend", "player", "trust", "teleport"));
        
        // Death and Loot
        m.put("die", List.of("keepinventory", "death", "die", "loot"));
        // Repeated target lists across related keys make each key reach the others without needing
        // a second hop.
        m.put("loot", List.of("keepinventory", "death", "die", "loot", "inventory"));
        m.put("keepinventory", List.of("keepinventory", "death", "die", "loot", "inventory"));
        
        // Economy mappings
        m.put("money", List.of("shop", "balance", "money", "coin", "sell", "buy", "price", "economy", "vault", "cost", "fee", "refund", "paramsprice", "biomeprice", "balancefloor"));
        m.put("shop", List.of("shop", "balance", "money", "coin", "sell", "buy", "price", "economy"));
        m.put("earn", List.of("shop", "balance", "money", "coin", "sell", "jobs"));
        
        m.put("border", List.of("border", "radius", "worldborder", "worldborderoverride", "centerradius", "minradius", "maxradius", "bounds", "enforcement"));
        m.put("command", List.of("help", "guide", "command", "commands", "faq", "info"));
        
        // Lag, delay, and cooldown synonyms
        m.put("lag", List.of("cooldown", "interval", "batch", "queue", "mspt", "timeout", "wake", "sleep", "unload", "cachecap", "backlogcachecap", "activechunkcap", "ttl", "thread", "cpu"));
        m.put("delay", List.of("delay", "teleportdelay", "cooldown", "cancel", "timer", "duration", "ticks", "seconds"));
        m.put("cooldown", List.of("cooldown", "teleportcooldown", "teleportdelay", "timer", "cancel", "transfercooldownticks", "reloadcooldownticks"));
        
        m.put("height", List.of("vert", "miny", "maxy", "linear", "jump", "unsafeblocks", "ceiling"));
        m.put("liquid", List.of("water", "lava", "liquids", "safety", "unsafeblocks", "checkblocks"));
        // "farm" has no synset, so it gets a target set created just for this entry.
        m.put("farm", List.of("wakeradiusblocks", "sleepradiusblocks", "rehibernate", "hysteresis", "governor"));
        return m;
    }

    /**
     * Each loop maps a list of foreign words to one English root; a word listed twice keeps the
     * last root written.
     */
    private static Map<String, String> createDefaultCrossLingualPivots() {
        Map<String, String> m = new LinkedHashMap<>();
        // Leave / Exit maps
        for (String w : List.of("salir", "salgo", "escapar", "sortir", "quitter", "echapper", "verlassen", "entkommen", "ausgang", "wyjsc", "uciec", "sair", "uscire", "fuggire", "verlaten", "ontsnappen", "cikis", "ayrilmak", "выйти", "покинуть", "выбраться", "离开", "出去", "出る", "脱出", "나가기", "나가", "나가요", "탈출")) {
            // Every word in this list resolves to "leave" through canonicalRoot.
            m.put(w, "leave");
        }
        // Spawn / Lobby maps
        for (String w : List.of("inicio", "vestibulo", "apparition", "spawnpunkt", "спавн", "спавна", "хаб", "лобби", "出生点", "主城", "大厅", "スポーン", "ロビー", "스폰", "로비")) {
            // Spawn pivot words join the spawn group, so expanding "hub" also yields these words.
            m.put(w, "spawn");
        }
        // Wild maps
        for (String w : List.of("salvaje", "supervivencia", "aleatorio", "sauvage", "survie", "aleatoire", "wildnis", "uberleben", "zufall", "dzicz", "przetrwanie", "losowy", "selvagem", "sobrevivencia", "selvaggio", "sopravvivenza", "wildernis", "overleven", "vahsi", "дикий", "выживание", "ртп", "荒野", "生存", "随机传送", "サバイバル", "ランダムテレポ", "야생", "서바이벌", "랜덤텔포")) {
            // Wild pivots resolve to "wild", the root that also holds "rtp".
            m.put(w, "wild");
        }
        // TP / Teleport maps
        for (String w : List.of("teletransporte", "teletransportar", "teleporter", "teleportieren", "teleportacja", "teleporte", "teletrasporto", "teleporteren", "isinlanma", "телепорт", "телепортация", "传送", "テレポート", "텔레포트")) {
            // Teleport words across languages all resolve to "tp".
            m.put(w, "tp");
        }
        // Protect / Claim maps
        for (String w : List.of("proteger", "reclamar", "terreno", "parcela", "proteger", "revendiquer", "terrain", "schutzen", "grundstuck", "gebiet", "dzialka", "chron", "terreno", "proteggere", "beschermen", "arsa", "koruma", "приват", "заприватить", "защитить", "территория", "领地", "圈地", "保护", "保護", "土地", "땅", "보호")) {
            // Repeated entries such as "proteger" and "terreno" just rewrite the same value.
            m.put(w, "claim");
        }
        // Friend maps
        for (String w : List.of("amigo", "amigos", "ami", "amis", "freund", "freunde", "znajomy", "koledzy", "amico", "vriend", "arkadas", "друг", "другу", "друзья", "朋友", "好友", "友達", "フレンド", "친구")) {
            // ASCII plurals here are stemmed on load, so "amigos" and "amigo" share one key.
            m.put(w, "friend");
        }
        // Home maps
        for (String w : List.of("casa", "hogar", "maison", "zuhause", "heim", "dom", "ev", "дом", "домой", "сетхом", "家", "设家", "拠点", "ホーム", "집", "셋홈")) {
            // Short ASCII keys such as "ev" and "dom" match only whole tokens, since the substring
            // scan in expandTokens looks only at non-ASCII keys.
            m.put(w, "home");
        }
        // Death / Die maps
        for (String w : List.of("morir", "muerte", "mourir", "mort", "sterben", "tod", "smierc", "umrzec", "morrer", "morte", "dood", "olum", "смерть", "умереть", "умер", "死亡", "死ぬ", "죽음")) {
            // Death words resolve to "die", which links to keepinventory through config targets.
            m.put(w, "die");
        }
        // Loot maps
        for (String w : List.of("inventario", "cosas", "objetos", "inventaire", "objets", "inventar", "sachen", "ekwipunek", "rzeczy", "przedmioty", "esyalar", "инвентарь", "вещи", "лут", "掉落", "死亡不掉落", "物品", "アイテム", "아이템", "인벤세이브")) {
            // Loot pivots reach inventory-related settings through the loot config targets.
            m.put(w, "loot");
        }
        // Economy maps
        for (String w : List.of("dinero", "monedas", "precio", "argent", "monnaie", "prix", "geld", "munzen", "kosten", "preis", "pieniadze", "monety", "cena", "dinheiro", "moedas", "preco", "soldi", "prezzo", "para", "fiyat", "деньги", "монеты", "баланс", "цена", "钱", "金币", "货币", "お金", "コイン", "돈", "코인")) {
            // Several of these words are also money synset members; their root is the same either
            // way.
            m.put(w, "money");
        }
        for (String w : List.of("tienda", "mercado", "vender", "comprar", "boutique", "magasin", "vendre", "laden", "markt", "verkaufen", "kaufen", "sklep", "sprzedac", "kupic", "loja", "vender", "negozio", "winkel", "magaza", "satmak", "магазин", "рынок", "продать", "купить", "商店", "市场", "出售", "ショップ", "상점")) {
            // Duplicates such as "vender" are harmless because they map to the same root.
            m.put(w, "shop");
        }
        // Border / Radius maps
        for (String w : List.of("borde", "frontera", "radiomaximo", "radiominimo", "radiocentro", "bordure", "frontiere", "rayon", "weltgrenze", "grenze", "umkreis", "abstand", "granica", "promien", "odleglosc", "borda", "limite", "confine", "grens", "sinir", "граница", "радиус", "максрадиус", "边界", "世界边界", "半径", "ワールド境界", "境界", "월드보더", "경계")) {
            // Compound forms such as "radiomaximo" are also compound-split keys, so they both
            // resolve here and split into border parts.
            m.put(w, "border");
        }
        // Delay maps
        for (String w : List.of("retraso", "retrasoteletransporte", "delai", "delaiteleportation", "wartezeit", "teleportationsverzogerung", "opoznienie", "atraso", "ritardo", "vertraging", "gecikme", "отсрочка", "отсрочкателепорта", "задержка", "传送延迟", "延迟", "遅延", "딜레이")) {
            // Long compound forms are kept whole because normalization removes spaces rather than
            // splitting on them.
            m.put(w, "delay");
        }
        // Cooldown maps
        for (String w : List.of("enfriamiento", "enfriamientoteletransporte", "tempsderecharge", "abklingzeit", "odnowienie", "czasodnowienia", "recarga", "ricarica", "afkoeltijd", "beklemesuresi", "перезарядка", "кулдаун", "冷却", "クールダウン", "쿨타임")) {
            // Cooldown pivots stay separate from delay even though the cooldown config targets
            // include teleportdelay.
            m.put(w, "cooldown");
        }
        // Rules maps
        for (String w : List.of("reglas", "normas", "regles", "regeln", "zasady", "regulamin", "regras", "regole", "regels", "kurallar", "правила", "规则", "ルール", "규칙")) {
            // ASCII keys such as "reglas" are stemmed to "regla" on load, matching how queries are
            // normalized.
            m.put(w, "rules");
        }
        // Command / Guide maps
        for (String w : List.of("comandos", "ayuda", "commandes", "aide", "befehle", "hilfe", "komendy", "pomoc", "ajuda", "comandi", "aiuto", "commando", "hulp", "komutlar", "yardim", "команды", "помощь", "命令", "指令", "帮助", "コマンド", "ヘルプ", "명령어", "도움말")) {
            // Command pivots resolve to "command", whose group holds help, guide and faq.
            m.put(w, "command");
        }
        return m;
    }
}
