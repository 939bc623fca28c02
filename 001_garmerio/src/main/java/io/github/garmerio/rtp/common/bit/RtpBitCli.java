/*
 * Parses command-line flags, loads the severity policy, loads action definitions (the action
 * manager they load into is the one the checks see through ActionServices), runs the BIT checks
 * selected by "tier:pbit" and can then simulate one action for a player count and event script.
 * Add-ons on the class path name their BIT owner classes, one per line, in META-INF/rtp-bit-owners;
 * those owners are queued before the policy initialises the owners, so their components run too. main sends output to RTP.log at INFO and problems at WARNING. Bad arguments and an
 * unreadable configuration return 2 before any check runs. An unknown action is only detected
 * after the checks have printed, and it raises the code to at least 2.
 */
package io.github.garmerio.rtp.common.bit;

import io.github.garmerio.bit.BitCli;
import io.github.garmerio.bit.BitSelector;
import io.github.garmerio.rtp.api.action.ActionDefinition;
import io.github.garmerio.rtp.common.RTP;
import io.github.garmerio.rtp.common.action.ActionConfigLoader;
import io.github.garmerio.rtp.common.action.ActionManager;
import io.github.garmerio.rtp.common.action.ActionServices;
import io.github.garmerio.rtp.common.action.ActionSimulator;
import io.github.garmerio.rtp.common.bit.config.ConfigPbit;
import io.github.garmerio.rtp.common.configuration.yaml.RtpYamlConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.logging.Level;

/**
 * Standalone command-line entry point for the RTP BIT checks.
 */
public final class RtpBitCli {
    private RtpBitCli() {}

    public static void main(String[] args) {
        int code = run(args, message -> RTP.log(Level.INFO, message), message -> RTP.log(Level.WARNING, message));
        // System.exit is called only for a nonzero code, so a run that passes returns normally
        // from main.
        if (code != 0) System.exit(code);
    }

    /**
     * Results go to out and problems to err, and the exit code is returned rather than acted on,
     * so callers other than main can capture everything.
     */
    static int run(String[] args, java.util.function.Consumer<String> out, java.util.function.Consumer<String> err) {
        File config = null;
        String action = null;
        int players = 2;
        List<String> script = List.of();
        // sawPlayers and sawScript record that the flags appeared even when the value equals the
        // default, so the check after the loop can reject them without --action.
        boolean sawPlayers = false, sawScript = false, json = false, strict = false;
        Iterator<String> it = Arrays.asList(args).iterator();
        while (it.hasNext()) {
            String argument = it.next();
            switch (argument) {
                case "--config" -> {
                    if (!it.hasNext()) return usage(err, "--config requires one directory");
                    String value = it.next();
                    // A second --config is rejected rather than silently replacing the first;
                    // --action below follows the same rule.
                    if (value.isBlank() || config != null) return usage(err, "--config requires one directory");
                    config = new File(value);
                }
                case "--action" -> {
                    if (!it.hasNext()) return usage(err, "--action requires one action id");
                    String value = it.next();
                    if (value.isBlank() || action != null) return usage(err, "--action requires one action id");
                    action = value;
                }
                case "--players" -> {
                    sawPlayers = true;
                    if (!it.hasNext()) return usage(err, "--players requires a number from 1 to 16");
                    try {
                        // "--players two" fails here and "--players 0" parses but fails the range
                        // check below; both print usage and return 2.
                        players = Integer.parseInt(it.next());
                    } catch (NumberFormatException e) {
                        return usage(err, "--players requires a number from 1 to 16");
                    }
                    if (players < 1 || players > 16) return usage(err, "--players must be between 1 and 16");
                }
                case "--script" -> {
                    sawScript = true;
                    if (!it.hasNext()) return usage(err, "--script requires comma-separated events");
                    // parseScript returns an empty list for a blank value and null for any unknown
                    // event, so only null is an error.
                    script = parseScript(it.next());
                    if (script == null) return usage(err, "--script supports violate,die,expire");
                }
                case "--json" -> json = true;
                case "--strict" -> strict = true;
                default -> {
                    return usage(err, "unknown argument: " + argument);
                }
            }
        }
        // The directory is checked after the loop so flags may appear in any order.
        if (config == null || !config.isDirectory()) return usage(err, "--config must name an existing directory");
        if (action == null && (sawPlayers || sawScript)) return usage(err, "--players and --script require --action");

        try {
            // The policy is loaded before actions and checks, so a failure here stops the run with
            // code 2 before any check output.
            RtpBitCodes.addOwners(addOnOwners());
            loadSeverityPolicy(config, strict);
        } catch (IOException | RuntimeException e) {
            err.accept("Unable to read BIT configuration: " + e.getMessage());
            return 2;
        }
        File actions = actionDirectory(config);
        // A data folder is handed to the config checks; a bare actions directory holds no config files.
        ConfigPbit.checkRoot(actions.equals(config) ? null : config.toPath());
        ActionManager manager = new ActionManager();
        ActionServices.setActionManager(manager);
        ActionConfigLoader.loadActionsDirectory(actions, manager);
        RtpBitComponents.registerDefaults();
        // The check result is kept as the exit code; simulation lines, if any, are printed after
        // the check output.
        int code = BitCli.run(RtpBit.RUNNER, BitSelector.parse("tier:pbit"), Runnable::run, json, out);
        if (action == null) return code;
        ActionDefinition definition = manager.getAction(action).orElse(null);
        if (definition == null) {
            err.accept("Unknown action definition: " + action);
            // Math.max keeps a worse check code: a check code of 0 becomes 2, while 3 stays 3.
            return Math.max(code, 2);
        }
        var simulation = ActionSimulator.simulate(definition, players, script);
        simulation.lines().forEach(out);
        return code;
    }

    private static void loadSeverityPolicy(File config, boolean cliStrict) throws IOException {
        // The file is optional; without it the policy gets only the command-line strict flag and
        // no overrides.
        File bitConfig = new File(config, "advanced/bit.yml");
        if (!bitConfig.isFile()) {
            BitSeverityPolicy.load(cliStrict, Map.of());
            return;
        }
        RtpYamlConfig yaml;
        try (Reader reader = new InputStreamReader(new FileInputStream(bitConfig), StandardCharsets.UTF_8)) {
            yaml = RtpYamlConfig.parse(reader);
        }
        Map<?, ?> values = yaml.getValues(false);
        Object strictValue = values.get("strictActions");
        // A command-line --strict cannot be switched off by the file. A string "true" also enables
        // strict mode, and a missing key becomes "null", which parses as false.
        boolean strict = cliStrict || (strictValue instanceof Boolean value ? value : Boolean.parseBoolean(String.valueOf(strictValue)));
        Object overridesValue = values.get("overrides");
        // A value under overrides that is not a map is ignored and treated as no overrides.
        BitSeverityPolicy.load(strict, overridesValue instanceof Map<?, ?> overrides ? overrides : Map.of());
    }

    /** The owner classes the add-ons on the class path name in META-INF/rtp-bit-owners. */
    private static List<Class<?>> addOnOwners() throws IOException {
        List<Class<?>> owners = new ArrayList<>();
        ClassLoader loader = RtpBitCli.class.getClassLoader();
        for (URL list : Collections.list(loader.getResources("META-INF/rtp-bit-owners"))) {
            try (InputStream in = list.openStream()) {
                for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\\R")) {
                    if (line.isBlank()) continue;
                    try {
                        owners.add(Class.forName(line.trim(), false, loader));
                    } catch (ClassNotFoundException e) {
                        throw new IOException("BIT owner class not found: " + line.trim() + " (" + list + ")", e);
                    }
                }
            }
        }
        return owners;
    }

    private static File actionDirectory(File config) {
        // A config.yml file or a definitions folder marks a data folder whose actions live in
        // definitions/actions; otherwise the given directory is read as the actions directory
        // itself.
        if (new File(config, "config.yml").isFile() || new File(config, "definitions").isDirectory()) {
            return new File(config, "definitions/actions");
        }
        return config;
    }

    private static int usage(java.util.function.Consumer<String> err, String problem) {
        err.accept(problem);
        err.accept("Usage: RtpBitCli --config <directory> [--json] [--strict] [--action <id> [--players <n>] [--script <violate,die,expire>]]");
        return 2;
    }

    private static List<String> parseScript(String value) {
        if (value == null || value.isBlank()) return List.of();
        List<String> parsed = new ArrayList<>();
        // The limit -1 keeps trailing empty pieces, so "die," yields an empty event that fails the
        // check and rejects the script. " Violate,DIE" becomes [violate, die].
        for (String raw : value.split(",", -1)) {
            String event = raw.trim().toLowerCase(Locale.ROOT);
            if (!List.of("violate", "die", "expire").contains(event)) return null;
            parsed.add(event);
        }
        return List.copyOf(parsed);
    }
}
