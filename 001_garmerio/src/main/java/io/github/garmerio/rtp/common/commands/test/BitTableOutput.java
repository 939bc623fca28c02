/*
 * Turns BIT results into text for two audiences: an aligned, coloured table logged with the [RTP
 * bit] prefix, and a short status summary sent to a player's chat. Rows are built per component
 * through BitTable. emit then logs the full table, at WARNING when any row tone is a problem, and
 * for a real player with a server accessor it also sends compact lines wrapped in the chat font.
 * The compact path folds each row into a worst status per component and a count of repeated
 * non-passing findings, ranked FAIL over WARN over INFO over PASS over everything else.
 */
package io.github.garmerio.rtp.common.commands.test;

import io.github.garmerio.bit.BitComponent;
import io.github.garmerio.bit.BitResult;
import io.github.garmerio.bit.BitTable;
import io.github.garmerio.rtp.api.RTPAPI;
import io.github.garmerio.rtp.common.runtime.RTPRuntime;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.logging.Level;

/**
 * Console/player rendering for BIT results.
 */
public final class BitTableOutput {
    public static final String PREFIX = "[RTP bit] ";

    // Font tag wrapped around every player chat line. Console lines keep the aligned
    // [RTP bit] table.
    public static final String CHAT_FONT = "minecraft:uniform";

    // Colour codes for the parts of a rendered line.
    static final String HEADER = "&7";   // grey
    static final String TEXT = "&f";     // white
    static final String CODE = "&b";     // cyan
    static final String PATH = "&e";     // yellow
    static final String GOOD = "&a";     // green
    static final String WARN = "&6";     // gold
    static final String BAD = "&c";      // red
    static final String IDLE = "&8";     // dark grey

    private BitTableOutput() {
    }

    /**
     * Builds rows for each component from its last result.
     */
    static List<BitTable.Row> rows(List<BitComponent> components, Function<String, BitResult> lastResult) {
        List<BitTable.Row> rows = new ArrayList<>();
        for (BitComponent component : components) {
            rows.addAll(BitTable.rows(component, lastResult.apply(component.id())));
        }
        return rows;
    }

    /** Builds the table rows of each result. */
    static List<BitTable.Row> rows(List<BitResult> results) {
        List<BitTable.Row> rows = new ArrayList<>();
        for (BitResult result : results) {
            rows.addAll(BitTable.rows(result.component(), result));
        }
        return rows;
    }

    /**
     * Renders RTP's shared bit table with the RTP log prefix.
     */
    static List<String> render(List<BitTable.Row> rows) {
        // The grey prefix is added to whole rendered lines, outside the cells that decorate
        // colours.
        List<String> lines = BitTable.render(rows, BitTable.COLUMNS, BitTableOutput::decorate);
        List<String> out = new ArrayList<>(lines.size());
        for (String line : lines) {
            out.add(HEADER + PREFIX + line);
        }
        return out;
    }

    /**
     * Compact human smoke summary: status-first overall line with per-status component counts,
     * then FAIL, WARN and INFO findings with repeat counts. Passed and skipped rows are counted,
     * not printed.
     */
    static List<String> compact(List<BitTable.Row> rows) {
        Map<String, String> components = new LinkedHashMap<>();
        Map<List<String>, Integer> findings = new LinkedHashMap<>();
        for (BitTable.Row row : rows) {
            addRow(row, components, findings);
        }

        int pass = count(components, "PASS");
        int warn = count(components, "WARN");
        int fail = count(components, "FAIL");
        int info = count(components, "INFO");
        int skip = count(components, "SKIP");
        // Reduces the per-component statuses to the single worst one; with no rows at all the
        // summary reads PASS with 0 components.
        String overall = components.values().stream().reduce(BitTableOutput::worseStatus).orElse("PASS");

        // Every stored finding is FAIL, WARN or INFO, so each one prints exactly once below,
        // giving one line per finding plus the header.
        List<String> out = new ArrayList<>(findings.size() + 1);
        out.add(HEADER + PREFIX + statusTone(overall) + overall + TEXT + " " + components.size()
                + " components: " + pass + " pass, " + warn + " warn, " + fail + " fail, "
                + info + " info, " + skip + " skip");
        // This order sets the printing: all FAIL findings first, then WARN, then INFO, each group
        // in first-seen order because both maps are LinkedHashMaps.
        for (String status : List.of("FAIL", "WARN", "INFO")) {
            appendFindings(out, findings, status);
        }
        return out;
    }

    private static void addRow(BitTable.Row row, Map<String, String> components, Map<List<String>, Integer> findings) {
        String component = row.cells().getOrDefault("component", "");
        String code = row.cells().getOrDefault("code", "");
        // A missing health cell maps through status to INFO, not PASS.
        String healthStatus = status(row.cells().getOrDefault("health", ""));
        String rowStatus = status(row.tone());

        // The component keeps the worst status seen across all its rows; for example, health
        // HEALTHY (PASS) with row tone FAILED (FAIL) records FAIL.
        components.merge(component, worseStatus(healthStatus, rowStatus), BitTableOutput::worseStatus);

        // Rows with a code are judged by their tone, and rows without one by their health cell.
        // The key of status, component and code makes duplicates add to a count, so two identical
        // FAIL rows print once with x2.
        String findingStatus = code.isEmpty() ? healthStatus : rowStatus;
        if (!"PASS".equals(findingStatus) && !"SKIP".equals(findingStatus)) {
            findings.merge(List.of(findingStatus, component, code), 1, Integer::sum);
        }
    }

    private static void appendFindings(List<String> out, Map<List<String>, Integer> findings, String status) {
        for (Map.Entry<List<String>, Integer> entry : findings.entrySet()) {
            if (!status.equals(entry.getKey().get(0))) {
                continue;
            }
            String component = entry.getKey().get(1);
            String code = entry.getKey().get(2);
            StringBuilder line = new StringBuilder(HEADER).append(PREFIX).append(statusTone(status)).append(status)
                    .append(' ').append(TEXT).append(component);
            if (!code.isEmpty()) {
                line.append(' ').append(CODE).append(code);
            }
            // A repeat count is shown only when it is above one.
            if (entry.getValue() > 1) {
                line.append(' ').append(HEADER).append('x').append(entry.getValue());
            }
            out.add(line.toString());
        }
    }

    private static int count(Map<String, String> components, String status) {
        return (int) components.values().stream().filter(status::equals).count();
    }

    private static String worseStatus(String first, String second) {
        // Ties keep the first argument, so merge and reduce leave the earlier status in place when
        // the ranks are equal.
        return statusRank(second) > statusRank(first) ? second : first;
    }

    private static int statusRank(String status) {
        return switch (status) {
            case "FAIL" -> 4;
            case "WARN" -> 3;
            case "INFO" -> 2;
            case "PASS" -> 1;
            // SKIP and any unknown status rank lowest, so they never outweigh a PASS.
            default -> 0;
        };
    }

    /**
     * Emits rows through RTP logging and, for players, as a compact summary in chat.
     *
     * <p>Player chat is wrapped in {@link #CHAT_FONT}; the log keeps the aligned table.</p>
     */
    static void emit(UUID callerId, List<BitTable.Row> rows) {
        // Only FAILED, DEGRADED, ERROR and WARNING tones raise the whole table to WARNING;
        // NOT_RUN, HEALTHY and unlisted tones keep it at INFO.
        Level level = rows.stream().anyMatch(row -> isProblem(row.tone()))
                ? Level.WARNING
                : Level.INFO;
        for (String line : render(rows)) {
            RTPRuntime.log(level, line);
        }

        // Chat is skipped for a null caller, for the server's own id, or when no server accessor
        // is available, while the log output above is written in every case.
        boolean chat = callerId != null
                && !callerId.equals(RTPAPI.serverId)
                && RTPRuntime.serverAccessor() != null;
        if (!chat) {
            return;
        }
        for (String line : compact(rows)) {
            RTPRuntime.serverAccessor().sendMessage(callerId, chatLine(line));
        }
    }

    /** Maps a BIT/table tone to the smoke status (PASS, FAIL, WARN, SKIP or INFO). */
    static String status(String tone) {
        return switch (tone) {
            case "HEALTHY" -> "PASS";
            // FAILED and ERROR become one status, as do DEGRADED and WARNING; any tone not listed
            // becomes INFO.
            case "FAILED", "ERROR" -> "FAIL";
            case "DEGRADED", "WARNING" -> "WARN";
            case "NOT_RUN" -> "SKIP";
            default -> "INFO";
        };
    }

    private static String statusTone(String status) {
        return switch (status) {
            case "PASS" -> GOOD;
            case "FAIL" -> BAD;
            case "WARN" -> WARN;
            case "INFO" -> TEXT;
            default -> IDLE;
        };
    }

    /**
     * Wraps one already-colored line in the {@code uniform} font tag for player chat.
     */
    static String chatLine(String line) {
        return "<font:" + CHAT_FONT + ">" + line + "</font>";
    }

    private static String decorate(String column, String cell, BitTable.Row row) {
        // A null row means the cell does not come from a data row, so it is drawn in header grey
        // whatever its column.
        if (row == null) {
            return HEADER + cell;
        }
        return switch (column) {
            case "health" -> tone(cell) + cell;
            case "severity" -> tone(cell) + cell;
            case "code" -> CODE + cell;
            case "id" -> CODE + cell;
            case "path" -> PATH + cell;
            default -> TEXT + cell;
        };
    }

    private static String tone(String value) {
        return switch (value) {
            case "HEALTHY" -> GOOD;
            case "FAILED" -> BAD;
            case "DEGRADED" -> WARN;
            case "ERROR" -> BAD;
            case "WARNING" -> WARN;
            // A table cell reading INFO is green here, unlike statusTone, which shows the INFO
            // status in white.
            case "INFO" -> GOOD;
            default -> IDLE;
        };
    }

    private static boolean isProblem(String tone) {
        return "FAILED".equals(tone)
                || "DEGRADED".equals(tone)
                || "ERROR".equals(tone)
                || "WARNING".equals(tone);
    }
}
