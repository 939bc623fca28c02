/*
 * Covers the project's own YAML reader. TEXT exercises key order, quoted and folded scalars, a
 * plain "yes", nested and flow mappings, lists of sections, flow lists and a literal block. It
 * also holds @ directives inside comments, which DirectiveSchemaParser turns into ranges, units
 * and options. A second test checks that unsupported or malformed files are reported per file with
 * a message key. A third checks that a file written back through YamlFileCache reloads equal,
 * comments included.
 */
package io.github.garmerio.rtp.common.configuration.yaml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.garmerio.rtp.common.bit.config.ConfigSnapshot;
import io.github.garmerio.rtp.common.bit.config.DirectiveSchemaParser;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RtpYamlConfigTest {
    private static final String TEXT = """
            # @type integer
            # @range [0, null]
            radius: 128 # @unit chunk
            name: 'it''s'
            note: one
              two
            enabled: yes
            shape:
              # @options [circle, square]
              kind: circle
              center: {x: 0, z: -5}
            steps:
            - CONSOLE: say hi
              delay: 2.5
            - [a, "b c"]
            text: |
              one
              two
            """;

    @Test
    void keepsOrderSectionsListsScalarsAndTheDirectivesInComments() {
        RtpYamlConfig yaml = RtpYamlConfig.parse(TEXT);
        // getKeys(false) gives only the top-level keys, in file order.
        assertEquals(List.of("radius", "name", "note", "enabled", "shape", "steps", "text"), List.copyOf(yaml.getKeys(false)));
        assertEquals(128, yaml.get("radius"));
        assertEquals("it's", yaml.get("name"));
        // The indented continuation line is joined to the first with one space.
        assertEquals("one two", yaml.get("note"));
        // "yes" stays a string rather than becoming a boolean.
        assertEquals("yes", yaml.get("enabled"));
        // A dotted path reaches into the nested flow mapping, and "-5" is read as an integer.
        assertEquals(-5, yaml.get("shape.center.z"));
        // The literal block keeps its line breaks, including the final one.
        assertEquals("one\ntwo\n", yaml.get("text"));
        List<?> steps = (List<?>) yaml.get("steps");
        assertInstanceOf(RtpYamlSection.class, steps.get(0));
        // A list item that is a mapping comes back as an RtpYamlSection and compares equal to a
        // plain map.
        assertEquals(Map.of("CONSOLE", "say hi", "delay", 2.5), steps.get(0));
        assertEquals(List.of("a", "b c"), steps.get(1));
        // The apostrophe inside an unquoted flow item does not open a quote, so the next key still
        // parses.
        RtpYamlConfig apostrophe = RtpYamlConfig.parse("words: [don't, stop]\nnext: 1\n");
        assertEquals(List.of("don't", "stop"), apostrophe.get("words"));
        assertEquals(1, apostrophe.get("next"));

        Map<String, DirectiveSchemaParser> directives = DirectiveSchemaParser.parseAll(yaml);
        // "[0, null]" gives a minimum of 0.0 and no maximum.
        assertEquals(0.0, directives.get("radius").rangeMin());
        assertNull(directives.get("radius").rangeMax());
        // The unit comes from the trailing comment on the key's own line.
        assertEquals("chunk", directives.get("radius").unit());
        // Directives on nested keys are stored under their dotted path.
        assertEquals(List.of("circle", "square"), directives.get("shape.kind").options());
    }

    @Test
    void unsupportedAndMalformedYamlIsReportedWithItsKey(@TempDir Path dir) throws Exception {
        // Each file holds one fault: an anchor, a repeated key, a tab indent, a stray indent, and
        // a second document.
        Files.writeString(dir.resolve("anchor.yml"), "a: &x 1\nb: *x\n");
        Files.writeString(dir.resolve("twice.yml"), "a: 1\na: 2\n");
        Files.writeString(dir.resolve("tabs.yml"), "a:\n\tb: 1\n");
        Files.writeString(dir.resolve("indent.yml"), "a: 1\n  b: 2\n");
        Files.writeString(dir.resolve("more.yml"), "a: 1\n---\nb: 2\n");
        ConfigSnapshot snapshot = ConfigSnapshot.read(dir);
        assertEquals(Map.of("anchor.yml", "rtpYaml.unsupported.anchor", "twice.yml", "rtpYaml.syntax.duplicateKey",
                "tabs.yml", "rtpYaml.syntax.tab", "indent.yml", "rtpYaml.syntax.indent",
                "more.yml", "rtpYaml.unsupported.multiDocument"), snapshot.unparsableKeys());
        // The message text for the anchor file begins with the line where the fault was found.
        assertTrue(snapshot.unparsable().get("anchor.yml").startsWith("line 1:"));
    }

    @Test
    void savedFilesReadBackWithTheirComments(@TempDir Path dir) throws Exception {
        Files.writeString(dir.resolve("a.yml"), TEXT);
        YamlFileCache cache = new YamlFileCache(dir.toFile());
        Map<String, RtpYamlConfig> files = cache.connect();
        // The file is deleted before disconnect, so it exists afterwards only because disconnect
        // wrote it back.
        Files.delete(dir.resolve("a.yml"));
        cache.disconnect(files);
        RtpYamlConfig back = RtpYamlConfig.load(dir.resolve("a.yml").toFile());
        assertEquals(RtpYamlConfig.parse(TEXT), back);
        // The directive comment is kept, and returned without its leading '#'.
        assertEquals("@options [circle, square]", back.getComment("shape.kind"));
    }
}
