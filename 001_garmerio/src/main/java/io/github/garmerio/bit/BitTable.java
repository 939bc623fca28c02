/*
 * Turns component results into ordered cell maps and renders them as comma-separated lines whose
 * columns are right-justified to a shared width. rows produces one summary row when there is no
 * result or no finding, and otherwise one row per finding that repeats the component summary
 * cells; every row carries the same column keys. render measures each requested column over the
 * header and all rows, then writes the header followed by the rows, letting a decorator style each
 * cell after padding. A coverage footer line is appended only when an enabled snapshot is
 * supplied.
 */
package io.github.garmerio.bit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * Table rendering contract for BIT diagnostics.
 *
 * <p>The caller supplies column and presentation decisions, while this class produces
 * comma-separated lines with right-justified columns. Line breaks inside cells become spaces, and
 * cells containing commas, quotes, or leading/trailing whitespace are quoted.
 *
 * <p>Each {@link Row} keeps exact cell values and an independent tone token.
 */
public final class BitTable {
	/**
	 * A run of CR and LF characters counts as one break, so a CR LF pair between two words becomes
	 * a single space.
	 */
	private static final Pattern LINE_BREAKS = Pattern.compile("[\\r\\n]+");

	/** Stable summary-column names reused by every BIT renderer. */
	public static final String COMPONENT = "component";
	public static final String TIER = "tier";
	public static final String SIDE_EFFECT = "sideEffect";
	public static final String HEALTH = "health";
	public static final String ERRORS = "E";
	public static final String WARNINGS = "W";
	public static final String SEVERITY = "severity";
	public static final String ID = "id";
	public static final String CODE = "code";
	public static final String PATH = "path";
	public static final String MESSAGE = "message";

	/** Default plain-text columns; {@code id} is rendered as {@code namespace:codeId}, or the bare code id without a namespace. */
	public static final List<String> COLUMNS = List.of(COMPONENT, TIER, SIDE_EFFECT, HEALTH,
			ERRORS, WARNINGS, SEVERITY, ID, CODE, PATH, MESSAGE);

	private BitTable() {
	}

	/**
	 * Converts a component result into summary or finding rows.
	 *
	 * <p>A null {@code result} deliberately produces a NOT_RUN summary row instead of an empty
	 * table. Summary rows and finding rows carry the same set of columns.
	 */
	public static List<Row> rows(BitComponent component, BitResult result) {
		Objects.requireNonNull(component, "component must not be null");
		if (result == null) return List.of(summaryRow(component, "NOT_RUN", 0, 0));
		BitReport report = result.report();
		// Severity is compared with System.Logger.Level, so only ERROR and WARNING are tallied;
		// findings at other levels still get rows but add to neither E nor W.
		int errors = count(report, System.Logger.Level.ERROR);
		int warnings = count(report, System.Logger.Level.WARNING);
		if (report.findings().isEmpty()) {
			return List.of(summaryRow(component, report.health().name(), errors, warnings));
		}
		List<Row> rows = new ArrayList<>(report.findings().size());
		for (BitFinding finding : report.findings()) {
			// Each finding row starts from a fresh copy of the summary cells, so component, health
			// and counts repeat on every row.
			LinkedHashMap<String, String> cells = baseCells(component, report.health().name(), errors, warnings);
			cells.put(SEVERITY, finding.severity().name());
			String namespace = finding.namespace();
			// Example: namespace "core" with code id 12 gives "core:12"; a blank namespace gives
			// "12".
			cells.put(ID, namespace.isBlank() ? Integer.toString(finding.codeId())
					: namespace + ":" + finding.codeId());
			cells.put(CODE, finding.code());
			cells.put(PATH, singleLine(finding.path()));
			cells.put(MESSAGE, singleLine(finding.message()));
			// Finding rows take the severity name as tone, summary rows the health name.
			rows.add(new Row(cells, finding.severity().name()));
		}
		return List.copyOf(rows);
	}

	/**
	 * Renders a header and body into complete CSV-like lines.
	 *
	 * <p>Every column is padded to the widest cell in that column. The {@code columns} list controls
	 * order and membership; a row without a requested column renders an empty cell.
	 */
	public static List<String> render(List<Row> rows, List<String> columns, Decorator decorator) {
		Objects.requireNonNull(rows, "rows must not be null");
		Objects.requireNonNull(columns, "columns must not be null");
		Objects.requireNonNull(decorator, "decorator must not be null");
		// Copied once so the widths array and the rendered columns come from the same snapshot of
		// the list.
		List<String> selectedColumns = List.copyOf(columns);
		int[] widths = new int[selectedColumns.size()];
		for (int columnIndex = 0; columnIndex < selectedColumns.size(); columnIndex++) {
			String column = Objects.requireNonNull(selectedColumns.get(columnIndex),
					"column must not be null");
			// Widths are measured on the escaped cell, quotes included, so padding matches what
			// renderRow writes; example: column E with cells 0 and 12 has width 2, and 0 is
			// written as a space then 0.
			widths[columnIndex] = csvCell(column).length();
			for (Row row : rows) {
				String value = csvCell(row.cells().getOrDefault(column, ""));
				widths[columnIndex] = Math.max(widths[columnIndex], value.length());
			}
		}
		List<String> output = new ArrayList<>(rows.size() + 1);
		// The header is rendered with a null row, so its cells are the column names.
		output.add(renderRow(null, selectedColumns, widths, decorator));
		for (Row row : rows) output.add(renderRow(row, selectedColumns, widths, decorator));
		return List.copyOf(output);
	}

	/** Appends a supplied coverage footer to a fully rendered table body. */
	public static List<String> render(List<Row> rows, List<String> columns,
			Decorator decorator, BitCoverageSnapshot coverage) {
		List<String> base = render(rows, columns, decorator);
		String footer = coverageFooter(coverage);
		if (footer.isEmpty()) return base;
		List<String> output = new ArrayList<>(base.size() + 1);
		output.addAll(base);
		output.add(footer);
		return List.copyOf(output);
	}

	/** Returns the coverage summary, or an empty string when coverage is absent or disabled. */
	public static String coverageFooter(BitCoverageSnapshot coverage) {
		// A null or disabled snapshot gives an empty footer, which makes the four-argument render
		// return the table unchanged.
		return coverage == null || !coverage.isEnabled() ? "" : coverage.summary();
	}

	private static String renderRow(Row row, List<String> columns, int[] widths,
			Decorator decorator) {
		StringBuilder output = new StringBuilder();
		for (int index = 0; index < columns.size(); index++) {
			// Cells are joined by a comma and a space, and each cell's padding goes to its left.
			if (index > 0) output.append(", ");
			String column = columns.get(index);
			// The header passes a null row, so a decorator must accept a null row.
			String value = csvCell(row == null ? column : row.cells().getOrDefault(column, ""));
			// Apply the right-justification before styling so the terminal bytes cannot move padding.
			output.append(" ".repeat(widths[index] - value.length()));
			output.append(decorator.decorate(column, value, row));
		}
		return output.toString();
	}

	private static Row summaryRow(BitComponent component, String health, int errors, int warnings) {
		LinkedHashMap<String, String> cells = baseCells(component, health, errors, warnings);
		return new Row(cells, health);
	}

	private static LinkedHashMap<String, String> baseCells(BitComponent component, String health,
			int errors, int warnings) {
		LinkedHashMap<String, String> cells = new LinkedHashMap<>();
		cells.put(COMPONENT, component.id());
		cells.put(TIER, component.tier().name());
		cells.put(SIDE_EFFECT, component.sideEffect().name());
		cells.put(HEALTH, health);
		cells.put(ERRORS, Integer.toString(errors));
		cells.put(WARNINGS, Integer.toString(warnings));
		// Finding columns are present but empty, so summary and finding rows share one key set and
		// order.
		cells.put(SEVERITY, "");
		cells.put(ID, "");
		cells.put(CODE, "");
		cells.put(PATH, "");
		cells.put(MESSAGE, "");
		return cells;
	}

	private static int count(BitReport report, System.Logger.Level level) {
		return (int) report.findings().stream().filter(finding -> finding.severity() == level).count();
	}

	private static String singleLine(String value) {
		return LINE_BREAKS.matcher(value).replaceAll(" ");
	}

	private static String csvCell(String value) {
		String singleLine = singleLine(value);
		// Quotes a cell that holds a comma or double quote, or starts or ends with whitespace;
		// example: the cell a"b is written as "a""b" with the inner quote doubled.
		boolean quote = singleLine.indexOf(',') >= 0
				|| singleLine.indexOf('"') >= 0
				|| (!singleLine.isEmpty() && (Character.isWhitespace(singleLine.charAt(0))
						|| Character.isWhitespace(singleLine.charAt(singleLine.length() - 1))));
		if (!quote) return singleLine;
		return "\"" + singleLine.replace("\"", "\"\"") + "\"";
	}

	/** Immutable row with exact values plus an independent tone token. */
	public record Row(Map<String, String> cells, String tone) {
		public Row {
			Objects.requireNonNull(cells, "cells must not be null");
			// Copies into a new LinkedHashMap, keeping insertion order, so later changes to the
			// caller's map do not reach the row.
			cells = Collections.unmodifiableMap(new LinkedHashMap<>(cells));
			Objects.requireNonNull(tone, "tone must not be null");
		}
	}

	/** Applies presentation to padded plain text without transforming identifiers or message text. */
	@FunctionalInterface
	public interface Decorator {
		/**
		 * NONE returns the escaped cell as is; decorate receives only the cell text, never its
		 * padding.
		 */
		Decorator NONE = (column, plainCell, row) -> plainCell;

		String decorate(String column, String plainCell, Row row);
	}
}
