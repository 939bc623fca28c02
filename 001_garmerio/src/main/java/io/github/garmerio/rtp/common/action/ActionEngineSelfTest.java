/*
 * loads named action cases from a yaml resource, simulates each one and compares the recorded
 * commands with the expected list, folding every problem into a bit report. register stores a
 * class loader and adds the component to the shared runner, whose check calls checkBundled, which
 * opens the resource and hands it to run. run walks the cases, and runCase appends to one shared
 * findings list, so a bad case never stops the rest from running.
 */
package io.github.garmerio.rtp.common.action;

import io.github.garmerio.bit.BitCode;
import io.github.garmerio.bit.BitComponent;
import io.github.garmerio.bit.BitFinding;
import io.github.garmerio.bit.BitHealth;
import io.github.garmerio.bit.BitReport;
import io.github.garmerio.bit.BitSideEffect;
import io.github.garmerio.bit.BitTier;
import io.github.garmerio.rtp.api.action.ActionDefinition;
import io.github.garmerio.rtp.common.bit.RtpBit;
import io.github.garmerio.rtp.common.bit.RtpBitCodes;
import io.github.garmerio.rtp.common.configuration.yaml.RtpYamlConfig;
import io.github.garmerio.rtp.common.configuration.yaml.RtpYamlSection;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

/**
 * a self-test for the action engine. the resource
 * {@code bit/action-engine-selftest.yml} holds named cases; a case runs a
 * {@link ActionDefinition} through {@link ActionSimulator} for a given player
 * count and command script, and asserts the exact command sequence the engine
 * produces. this check fails when the engine disagrees with the recorded
 * expectation.
 */
public final class ActionEngineSelfTest {
    private ActionEngineSelfTest() {}

    /**
     * reported when a well-formed case simulates to a command list that differs from its expected
     * list.
     */
    public static final BitCode ACTION_SELFTEST_MISMATCH = RtpBitCodes.ACTION.register(
            2107,
            "ACTION_SELFTEST_MISMATCH",
            System.Logger.Level.ERROR,
            io.github.garmerio.bit.BitTier.PBIT,
            "action",
            "",
            "Make the bundled expected commands match the real action parser, gates, and session output.");
    /**
     * reported for an unopenable resource, a missing or empty cases mapping, malformed case
     * fields, or any exception raised while parsing or simulating.
     */
    public static final BitCode ACTION_SELFTEST_CASE_INVALID = RtpBitCodes.ACTION.register(
            2108,
            "ACTION_SELFTEST_CASE_INVALID",
            System.Logger.Level.ERROR,
            io.github.garmerio.bit.BitTier.PBIT,
            "action",
            "",
            "Repair the self-test case structure and use a supported deterministic simulation script.");

    private static final String COMPONENT_ID = "action-engine-selftest";
    private static final String RESOURCE = "bit/action-engine-selftest.yml";
    /**
     * set by register and cleared by unregister; when empty, checkBundled falls back to this
     * class's own loader.
     */
    private static final AtomicReference<ClassLoader> RESOURCE_LOADER = new AtomicReference<>();

    public static void register(ClassLoader classLoader) {
        if (classLoader == null) {
            throw new IllegalArgumentException("classLoader must not be null");
        }
        // the loader is stored before the component is registered, so a check started by the
        // runner already sees it.
        RESOURCE_LOADER.set(classLoader);
        RtpBit.RUNNER.register(COMPONENT);
    }

    public static void unregister() {
        // the component is removed before the loader is cleared, the reverse of register's order.
        RtpBit.RUNNER.unregister(COMPONENT_ID);
        RESOURCE_LOADER.set(null);
    }

    /**
     * input may be null and is closed here through the reader; every case runs even after earlier
     * failures, and the report is healthy only when no case added a finding.
     */
    public static BitReport run(InputStream input, String source) {
        if (input == null) {
            return invalid(source, "", "Self-test resource could not be opened.");
        }
        try (InputStreamReader reader = new InputStreamReader(input, StandardCharsets.UTF_8)) {
            RtpYamlConfig yaml = RtpYamlConfig.parse(reader);
            RtpYamlSection cases = yaml.getConfigurationSection("cases");
            if (cases == null || cases.getKeys(false).isEmpty()) {
                return invalid(source, "cases", "The case document must contain a non-empty cases mapping.");
            }
            List<BitFinding> findings = new ArrayList<>();
            for (String caseName : cases.getKeys(false)) {
                String path = "cases." + caseName;
                RtpYamlSection testCase = cases.getConfigurationSection(caseName);
                // an empty key or a scalar value under cases is recorded as invalid, and the loop
                // moves on to the next case.
                if (caseName.isEmpty() || testCase == null) {
                    findings.add(invalidFinding(source, path, "Each case needs a name and a mapping value."));
                    continue;
                }
                runCase(source, caseName, testCase, findings);
            }
            return findings.isEmpty()
                    ? new BitReport(1, BitHealth.HEALTHY, List.of())
                    : new BitReport(1, BitHealth.FAILED, findings);
        } catch (IOException | RuntimeException failure) {
            // parse errors and any unchecked exception escaping the loop collapse into a single
            // invalid report, dropping findings gathered so far; the message falls back to the
            // exception's class name.
            return invalid(source, "",
                    failure.getMessage() == null ? failure.getClass().getSimpleName() : failure.getMessage());
        }
    }

    private static BitReport checkBundled() {
        ClassLoader loader = RESOURCE_LOADER.get();
        if (loader == null) {
            loader = ActionEngineSelfTest.class.getClassLoader();
        }
        // getResourceAsStream gives null for a missing resource; try-with-resources skips closing
        // a null resource, and run turns it into an invalid report.
        try (InputStream input = loader.getResourceAsStream(RESOURCE)) {
            return run(input, RESOURCE);
        } catch (IOException failure) {
            return invalid(RESOURCE, "", failure.getMessage() == null
                    ? "Unable to close the self-test resource." : failure.getMessage());
        }
    }

    private static void runCase(String source, String caseName, RtpYamlSection caseSection,
                                List<BitFinding> findings) {
        String path = "cases." + caseName;
        Map<String, Object> testCase = caseSection.getValues(false);
        Object definitionValue = testCase.get("definition");
        // a missing players value defaults to 2 and a missing script to an empty list, but a
        // missing expected is rejected below even though parseStringList would return an empty
        // list for it.
        int players = parsePlayers(testCase.get("players"));
        List<String> script = parseStringList(testCase.get("script"));
        Object expectedValue = testCase.get("expected");
        List<String> expected = parseStringList(expectedValue);
        // this range check also covers string players, which parsePlayers parses without bounds;
        // for example "20" parses to 20 and is rejected here.
        if (!(definitionValue instanceof RtpYamlSection definitionSection) || players < 1 || players > 16
                || expectedValue == null || expected == null || script == null) {
            findings.add(invalidFinding(source, path,
                    "Case requires a definition mapping, players in 1..16, and string-list script/expected values."));
            return;
        }
        try {
            io.github.garmerio.rtp.api.action.ActionDefinition definition =
                    ActionConfigLoader.parseDefinition(caseName, definitionSection);
            ActionSimulator.Result result = ActionSimulator.simulate(definition, players, script);
            // list equality, so the order, count and duplicates of commands must all match.
            if (!result.commands().equals(expected)) {
                findings.add(BitFinding.of(ACTION_SELFTEST_MISMATCH, source, path,
                        "Recorded action commands differ from the bundled expectation. Expected "
                                + expected + " but recorded " + result.commands() + ".",
                        "expected commands equal recorded commands",
                        "Update the action definition or expected output."));
            }
        } catch (RuntimeException failure) {
            // a definition that fails to parse or a simulation that throws becomes an invalid
            // finding for this case only.
            findings.add(invalidFinding(source, path,
                    failure.getMessage() == null ? failure.getClass().getSimpleName() : failure.getMessage()));
        }
    }

    /**
     * returns -1 for anything unusable; numbers must be finite and whole, so 3.0 gives 3 while 2.5
     * or 17 give -1, and a string such as " 4 " is trimmed and parsed.
     */
    private static int parsePlayers(Object value) {
        if (value == null) {
            return 2;
        }
        if (value instanceof Number number) {
            double parsed = number.doubleValue();
            if (!Double.isFinite(parsed) || parsed != Math.rint(parsed) || parsed < 1 || parsed > 16) {
                return -1;
            }
            return (int) parsed;
        }
        try {
            return Integer.parseInt(value.toString().trim());
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    /**
     * returns null rather than an empty list for a wrong type, so runCase can tell a malformed
     * value from an absent one.
     */
    private static List<String> parseStringList(Object value) {
        if (value == null) {
            return List.of();
        }
        if (value instanceof String string) {
            if (string.isBlank()) {
                return List.of();
            }
            // the -1 limit keeps empty entries, so "a,,b" gives [a, , b] and "say hi," ends with
            // an empty command.
            return Stream.of(string.split(",", -1)).map(String::trim).toList();
        }
        if (value instanceof List<?> values) {
            List<String> result = new ArrayList<>(values.size());
            for (Object item : values) {
                if (item instanceof String string) {
                    result.add(string);
                    continue;
                }
                // a single non-string item rejects the whole list, which makes the case invalid.
                return null;
            }
            return List.copyOf(result);
        }
        return null;
    }

    /**
     * wraps one invalid finding in a failed report, for errors that stop the whole run.
     */
    private static BitReport invalid(String source, String path, String message) {
        return new BitReport(1, BitHealth.FAILED, List.of(invalidFinding(source, path, message)));
    }

    private static BitFinding invalidFinding(String source, String path, String message) {
        return BitFinding.of(ACTION_SELFTEST_CASE_INVALID, System.Logger.Level.ERROR, source, path, message,
                "valid action self-test case", ACTION_SELFTEST_CASE_INVALID.remediation());
    }

    /**
     * the runner reaches checkBundled through this component, which the owner scan of
     * RtpBitCodes.initialiseOwners (or register) adds and unregister removes by COMPONENT_ID.
     */
    public static final BitComponent COMPONENT = new BitComponent(
            COMPONENT_ID,
            "action",
            io.github.garmerio.bit.BitTier.PBIT,
            BitSideEffect.SAFE,
            10_000L,
            ActionEngineSelfTest::checkBundled);
}
