/*
 * Tests the action add-on in three ways. First, its plug-in class is enabled through Bukkit's
 * PluginClassLoader and its BIT component is run on a loaded action. Second, it runs beside the
 * core on the stubbed Bukkit runner. Third, ActionSetupBit.report is fed a hand-built snapshot.
 * Findings are compared as exact lists, so both the set of findings and their order are pinned.
 */
package io.github.garmerio.rtp.actionaddon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.garmerio.bit.BitComponent;
import io.github.garmerio.bit.BitFinding;
import io.github.garmerio.rtp.api.action.ActionDefinition;
import io.github.garmerio.rtp.api.trigger.PhysicalTriggerSpec;
import io.github.garmerio.rtp.api.trigger.PhysicalTriggerSpec.TriggerType;
import io.github.garmerio.rtp.bukkit.lite.RTPBukkitLitePlugin;
import io.github.garmerio.rtp.common.action.ActionConfigLoader;
import io.github.garmerio.rtp.common.bit.RtpBit;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.PluginClassLoader;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.bukkit.Runner;

class ActionAddonPluginTest {

    @Test
    void enabledAddOnReportsALoadedDefinitionThatIsNotRegistered(@TempDir Path data) throws Exception {
        PluginDescriptionFile description;
        // The add-on's plugin.yml, read from the test class path, gives the main class name and
        // the description that the loader needs.
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
            description = new PluginDescriptionFile(in);
        }
        URL classes = ActionSetupBit.class.getProtectionDomain().getCodeSource().getLocation();
        // onEnable is called by hand and registers the component with RtpBit.RUNNER. The component
        // stays findable there after the loader is closed.
        try (PluginClassLoader loader = new PluginClassLoader(new URL[] {classes}, getClass().getClassLoader(),
                description, data.toFile(), data.toFile())) {
            ((JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance()).onEnable();
        }
        // This definition has only an alias and is loaded but never registered with an action
        // manager. The check reports it as ACTADDON_NOT_REGISTERED, with source
        // definitions/actions/duel.yml and path duel.
        Files.writeString(data.resolve("duel.yml"), "alias: fight\n");
        ActionConfigLoader.loadActionsDirectory(data.toFile(), null);

        BitComponent component = RtpBit.RUNNER.components().stream()
                .filter(c -> c.id().equals("action-setup")).findFirst().orElseThrow();
        assertEquals(List.of("ACTADDON_NOT_REGISTERED definitions/actions/duel.yml:duel"), component.check().call()
                .findings().stream().map(f -> f.code() + " " + f.source() + ":" + f.path()).toList());
    }

    @Test
    void anActionCommandNamedRtpIsACommandRegistrationFailure(@TempDir Path dir) throws Exception {
        Path actions = Files.createDirectories(dir.resolve("plugins/RTP/definitions/actions"));
        // This action's command is named rtp, the core's own command, which the BIT output reports
        // as a registration failure.
        Files.writeString(actions.resolve("clash.yml"), "command:\n  name: rtp\n");
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        // Both plug-ins load from their class locations, and the console types /rtp test all;
        // everything is printed into out.
        Runner.run(new String[] {"--plugin", RTPBukkitLitePlugin.class.getProtectionDomain().getCodeSource().getLocation().getPath(),
                "--plugin", ActionSetupBit.class.getProtectionDomain().getCodeSource().getLocation().getPath(),
                "--plugins-dir", dir.resolve("plugins").toString(), "--world-dir", dir.toString()},
                new ByteArrayInputStream("/rtp test all\n".getBytes(StandardCharsets.UTF_8)), new PrintStream(out, true, StandardCharsets.UTF_8));

        String text = out.toString(StandardCharsets.UTF_8);
        // (?s) lets .* span lines, so the finding can sit anywhere in the table. The &e and &f are
        // colour codes kept in the raw text.
        assertTrue(text.matches("(?s).*ACTADDON_COMMAND_REGISTER_FAILED,\\s+&ertp,\\s+&fCommand registration failed for action clash:"
                + " /rtp is RTP's own command.*"), text);
    }

    @Test
    void triggersAndNamesOfActiveActionsAreChecked() {
        // A gate trigger for duel with interval 10 is set beside a map holding another gate spec,
        // for race with interval 0. The expected findings on triggers.gate and
        // triggers.gate.batchInterval come from this setup.
        PhysicalTriggerSpec wave = new PhysicalTriggerSpec("gate", "duel", TriggerType.INTERACT_BLOCK, null, null, null, null, 10);
        // The alias "cancel" and the command name "wild" are flagged as actions.duel.alias and
        // actions.duel.command.name.
        ActionDefinition duel = new ActionDefinition("duel", "cancel", List.of(), List.of(wave),
                new ActionDefinition.CommandSpec("wild", List.of(), null), null, null);
        List<String> codes = ActionSetupBit.report(new ActionSetupBit.Snapshot(List.of(), Set.of("duel"), List.of(duel),
                List.of(), Map.of("gate", new PhysicalTriggerSpec("gate", "race", TriggerType.INTERACT_BLOCK, null, null, null, null, 0)),
                false)).findings().stream().map(BitFinding::path).toList();

        assertEquals(List.of("triggers.gate", "triggers.gate.batchInterval", "actions.duel.alias",
                "actions.duel.command.name"), codes);
    }
}
