/*
 * Turns a BitCodeRegistry into catalog text and finds the classes that own BIT codes. json
 * re-indents the registry's compact catalog JSON. markdown writes a namespace index, then one
 * table per namespace, then a retired-codes table, and can be limited to one namespace.
 * declaredOwners walks a directory of compiled classes and uses a raw byte search as a cheap
 * filter. It then loads each candidate without initialising it and keeps those whose declared
 * fields qualify, sorted by class name.
 */
package io.github.garmerio.rtp.common.bit;

import io.github.garmerio.bit.BitCode;
import io.github.garmerio.bit.BitCodeNamespace;
import io.github.garmerio.bit.BitCodeRegistry;
import io.github.garmerio.bit.BitComponent;
import io.github.garmerio.bit.RetiredBitCode;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.stream.Stream;

/** Renders BIT code catalogs as JSON and Markdown and locates BIT owner classes. */
public final class RtpBitCodeCatalog {
    /**
     * JVM type descriptors, in the form a class file uses in its constant pool when it refers to
     * these types.
     */
    private static final String BIT_CODE_DESCRIPTOR = "Lio/github/garmerio/bit/BitCode;";
    private static final String BIT_COMPONENT_DESCRIPTOR = "Lio/github/garmerio/bit/BitComponent;";

    private RtpBitCodeCatalog() {}

    public static String json(BitCodeRegistry registry) {
        Objects.requireNonNull(registry, "registry must not be null");
        return prettyJson(registry.toCatalogJson());
    }

    public static String markdown(BitCodeRegistry registry) {
        return markdown(registry, null, "BIT Code Catalog");
    }

    public static String markdown(BitCodeRegistry registry, String namespace, String title) {
        Objects.requireNonNull(registry, "registry must not be null");
        // The namespace filter is trimmed and upper-cased, so " rtp " selects RTP; null or blank
        // selects every namespace.
        String selected = namespace == null || namespace.isBlank() ? null : namespace.trim().toUpperCase(Locale.ROOT);
        String heading = title == null || title.isBlank() ? "BIT Code Catalog" : title.trim();
        StringBuilder out = new StringBuilder()
                .append("# ").append(markdownCell(heading)).append("\n\n")
                .append("Generated from the registered BIT catalog. IDs and keys are stable; retired codes are not reused.\n\n");
        List<BitCodeNamespace> namespaces = registry.namespaces().stream()
                .filter(candidate -> selected == null || candidate.prefix().equals(selected)).toList();
        // The namespace index is only written for the full catalog, because a filtered catalog has
        // a single namespace section.
        if (selected == null) {
            out.append("## Namespaces\n\n").append("| Prefix |\n|---|\n");
            for (BitCodeNamespace candidate : namespaces) out.append("| `")
                    .append(markdownCell(candidate.prefix())).append("` |\n");
        }
        for (BitCodeNamespace candidate : namespaces) {
            out.append("\n## `").append(markdownCell(candidate.prefix())).append("`\n\n")
                    .append("| ID | Code | Severity | Tier | Subsystem | Message key | Remediation |\n")
                    .append("|---:|---|---|---|---|---|---|\n");
            // Every code is scanned once per namespace, and rows keep the order of
            // registry.codes(), so the work is namespaces times codes.
            for (BitCode code : registry.codes()) {
                if (!code.namespace().equals(candidate.prefix())) continue;
                out.append("| ").append(code.id())
                        .append(" | `").append(markdownCell(code.key())).append('`')
                        .append(" | ").append(code.defaultSeverity().name())
                        .append(" | ").append(code.tier().name())
                        .append(" | ").append(markdownCell(code.subsystem()))
                        .append(" | ").append(code.messageKey().isBlank() ? "-" : markdownCell(code.messageKey()))
                        .append(" | ").append(markdownCell(code.remediation())).append(" |\n");
            }
        }
        // The retired section is omitted entirely when no retired code falls in the selected
        // scope.
        List<RetiredBitCode> retired = registry.retired().stream()
                .filter(entry -> selected == null || entry.namespace().equals(selected)).toList();
        if (!retired.isEmpty()) {
            out.append("\n## Retired\n\n")
                    .append("| Namespace | ID | Code | Retired since |\n")
                    .append("|---|---:|---|---|\n");
            for (RetiredBitCode code : retired) out.append("| `").append(markdownCell(code.namespace()))
                    .append("` | ").append(code.id())
                    .append(" | `").append(markdownCell(code.key())).append('`')
                    .append(" | ").append(markdownCell(code.since())).append(" |\n");
        }
        return out.toString();
    }

    /**
     * Finds BIT owner classes by scanning class files for the BitCode or BitComponent descriptor.
     */
    public static List<Class<?>> declaredOwners(Path classesRoot, ClassLoader loader) throws IOException {
        Objects.requireNonNull(classesRoot, "classesRoot must not be null");
        Objects.requireNonNull(loader, "loader must not be null");
        if (!Files.isDirectory(classesRoot)) {
            throw new IllegalArgumentException("class output directory does not exist: " + classesRoot);
        }
        List<Class<?>> owners = new ArrayList<>();
        try (Stream<Path> paths = Files.walk(classesRoot)) {
            // Paths are sorted so classes load in a fixed order; the result is re-sorted by class
            // name at the end anyway.
            for (Path path : paths.filter(candidate -> candidate.toString().endsWith(".class")).sorted().toList()) {
                String file = path.getFileName().toString();
                // ISO_8859_1 maps every byte to exactly one char, so arbitrary class bytes become
                // a string without decoding errors and the ASCII descriptors can be searched
                // directly.
                String bytes = new String(Files.readAllBytes(path), StandardCharsets.ISO_8859_1);
                if (file.equals("module-info.class") || file.equals("package-info.class")) continue;
                // A class that merely refers to BitCode or BitComponent passes this filter; the
                // reflective field check below makes the final decision.
                if (!bytes.contains(BIT_CODE_DESCRIPTOR) && !bytes.contains(BIT_COMPONENT_DESCRIPTOR)) continue;
                // For root/a/b/C.class the relative path a/b/C.class becomes a.b.C after the
                // suffix is cut. Nested classes keep their $, as in a.b.Outer$Inner, which is the
                // binary name Class.forName expects.
                String name = classesRoot.relativize(path).toString()
                        .replace(path.getFileSystem().getSeparator(), ".");
                String className = name.substring(0, name.length() - ".class".length());
                Class<?> candidate;
                try {
                    // Passing false loads the class without running its static initialisers during
                    // the scan.
                    candidate = Class.forName(className, false, loader);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException("BIT owner class could not be loaded: " + className, e);
                }
                if (declaresOwnerField(candidate)) owners.add(candidate);
            }
        }
        owners.sort(Comparator.comparing(Class::getName));
        return List.copyOf(owners);
    }

    /**
     * Any static BitCode field qualifies whatever its visibility, while a BitComponent field must
     * be public, static and final.
     */
    private static boolean declaresOwnerField(Class<?> type) {
        for (Field field : type.getDeclaredFields()) {
            int modifiers = field.getModifiers();
            if (field.getType() == BitCode.class && Modifier.isStatic(modifiers)) return true;
            if (field.getType() == BitComponent.class
                    && Modifier.isPublic(modifiers)
                    && Modifier.isStatic(modifiers)
                    && Modifier.isFinal(modifiers)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Re-indents compact JSON by tracking whether the scan is inside a string literal, so
     * brackets, commas and colons inside strings are copied unchanged. The escaped flag stops \"
     * from ending a string. {"a":[1,2]} becomes the lines {, then  "a": [, then 1, and 2 indented
     * deeper, then  ], then }. Text outside strings other than structural characters is copied as
     * it stands.
     */
    private static String prettyJson(String compact) {
        StringBuilder out = new StringBuilder(compact.length() + 64);
        int depth = 0;
        boolean inString = false;
        boolean escaped = false;
        for (int index = 0; index < compact.length(); index++) {
            char c = compact.charAt(index);
            if (inString) {
                out.append(c);
                if (escaped) escaped = false;
                else if (c == '\\') escaped = true;
                else if (c == '"') inString = false;
                continue;
            }
            switch (c) {
                case '"' -> { inString = true; out.append(c); }
                case '{', '[' -> {
                    char close = c == '{' ? '}' : ']';
                    // Empty {} and [] are written together on one line, and index++ skips the
                    // closing bracket so depth is not changed.
                    if (index + 1 < compact.length() && compact.charAt(index + 1) == close) {
                        out.append(c).append(close);
                        index++;
                    } else {
                        out.append(c).append('\n');
                        depth++;
                        appendIndent(out, depth);
                    }
                }
                case '}', ']' -> {
                    out.append('\n');
                    depth--;
                    appendIndent(out, depth);
                    out.append(c);
                }
                case ',' -> out.append(c).append('\n').append("  ".repeat(depth));
                case ':' -> out.append(": ");
                default -> out.append(c);
            }
        }
        return out.append('\n').toString();
    }

    private static void appendIndent(StringBuilder out, int depth) {
        out.append("  ".repeat(depth));
    }

    private static String markdownCell(String value) {
        // Pipes are escaped, carriage returns dropped and newlines turned into <br>, so any value
        // stays inside one Markdown table cell.
        return value.replace("|", "\\|").replace("\r", "").replace("\n", "<br>");
    }
}
