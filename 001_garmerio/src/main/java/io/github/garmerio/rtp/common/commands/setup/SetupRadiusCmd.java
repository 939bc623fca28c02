/*
 * Handles the setup step that records the region's outer radius. The constructor registers one
 * shared parameter under both the radius and choice keys. onCommand reads radius first and falls
 * back to choice, and stops with a usage message when both are blank. It logs and rejects any
 * input that SetupSession.isValidRadius refuses. An accepted radius is written, in blocks, as the
 * shape radius of the file (definitions/regions) of the region /rtp sends the caller to (the
 * console's: default), the running selection is loaded again from the configs, and the text goes
 * to updateStageAndRender, which applies it to the caller's session through setRadiusChoice.
 */
package io.github.garmerio.rtp.common.commands.setup;

import io.github.garmerio.commandsapi.common.CommandParameter;
import io.github.garmerio.commandsapi.common.CommandsAPICommand;
import io.github.garmerio.rtp.api.menu.MenuRenderer;
import io.github.garmerio.rtp.common.configuration.ActiveConfigs;
import io.github.garmerio.rtp.common.configuration.Configs;
import io.github.garmerio.rtp.common.configuration.yaml.RtpYamlConfig;
import io.github.garmerio.rtp.common.configuration.yaml.RtpYamlSection;
import io.github.garmerio.rtp.common.runtime.RTPRuntime;
import io.github.garmerio.rtp.common.selection.ActiveSelection;
import io.github.garmerio.rtp.common.selection.SelectionAPI;
import io.github.garmerio.rtp.common.selection.region.Region;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import org.jetbrains.annotations.Nullable;

/**
 * {@code /rtp admin setup radius radius=<distance>}
 *
 * <p>Sets the outer radius for the generated region. Accepts distance shortcuts such as
 * {@code 2.5km}, {@code 5km}, {@code 10km}, {@code 25km}, {@code 4096b}, and {@code 500c},
 * or custom distance values like {@code 7.5km} and {@code 1234b}.
 */
public class SetupRadiusCmd extends AbstractSetupStepCmd {
    /**
     * These are offered as the parameter's known values, but input does not have to be one of
     * them, since custom distances go on to the radius check.
     */
    public static final Set<String> PRESET_RADII = Set.of("2.5km", "5km", "10km", "25km", "4096b", "500c");

    public SetupRadiusCmd(@Nullable CommandsAPICommand parent,
                          SetupSessionRegistry sessionRegistry,
                          SetupBookMenuBuilder bookBuilder,
                          @Nullable MenuRenderer menuRenderer) {
        super(parent, sessionRegistry, bookBuilder, menuRenderer);
        // The always-true check lets any text through at parameter level, so custom distances such
        // as 7.5km reach onCommand, where isValidRadius decides.
        CommandParameter radiusParam = new CommandParameter(
                "rtp.admin.setup",
                "region outer radius distance (e.g. 2.5km, 5km, 10km, 25km, 4096b, 500c)",
                (u, s) -> true
        ) {
            @Override
            public Set<String> values() {
                return PRESET_RADII;
            }
        };
        addParameter("radius", radiusParam);
        // The same parameter object backs choice, so either key takes the same presets and the
        // same free-form input.
        addParameter("choice", radiusParam);
    }

    @Override
    public String name() {
        return "radius";
    }

    @Override
    public String description() {
        return "set region outer radius (e.g. 2.5km, 5km, 10km, 25km, 4096b, 500c)";
    }

    @Override
    public boolean onCommand(UUID callerUUID,
                               Map<String, List<String>> parameterValues,
                               @Nullable CommandsAPICommand nextCommand) {
        // radius wins when both keys are given, and choice is read only when radius trims to
        // empty; for example, choice=5km on its own yields 5km.
        String rawRadius = SetupHandlerSupport.getFirstParam(parameterValues, "radius").trim();
        if (rawRadius.isEmpty()) {
            rawRadius = SetupHandlerSupport.getFirstParam(parameterValues, "choice").trim();
        }

        if (rawRadius.isEmpty()) {
            SetupHandlerSupport.sendMessage(callerUUID,
                    "&cUsage: &f/rtp admin setup radius radius=<distance> &7(e.g. 2.5km, 5km, 10km, 25km, 4096b, 500c)");
            return false;
        }

        if (!SetupSession.isValidRadius(rawRadius)) {
            RTPRuntime.log(Level.WARNING,
                    "[setup] Rejected invalid radius input '" + rawRadius + "' from caller=" + callerUUID);
            SetupHandlerSupport.sendMessage(callerUUID,
                    "&cInvalid radius distance: '" + rawRadius + "'. "
                            + "Use a positive distance such as 2.5km, 5km, 10km, 25km, 4096b, or 500c.");
            return false;
        }

        // rawRadius is reassigned above, so it is not effectively final and cannot be captured by
        // the lambda, but this final copy can.
        final String validRadius = rawRadius;
        if (!applyToRegion(callerUUID, SetupSession.radiusBlocks(validRadius))) return false;
        return updateStageAndRender(callerUUID, s -> s.setRadiusChoice(validRadius));
    }

    /** Writes the radius into the caller's region file and reloads the running selection from the configs. */
    private static boolean applyToRegion(UUID callerUUID, double blocks) {
        SelectionAPI selection = ActiveSelection.get();
        Configs configs = ActiveConfigs.get();
        Region region = selection == null || configs == null || RTPRuntime.serverAccessor() == null ? null
                : selection.getRegion(callerUUID == null ? null : RTPRuntime.serverAccessor().getPlayer(callerUUID));
        try {
            if (region == null) throw new IOException("no region applies");
            RtpYamlConfig file = RtpYamlConfig.load(new File(configs.pluginDirectory, "definitions/regions/" + region.name + ".yml"));
            RtpYamlSection shape = file.getConfigurationSection("shape");
            (shape == null ? file.createSection("shape", Map.of()) : shape).put("radius", Math.round(blocks) + "b");
            file.save();
        } catch (IOException | RuntimeException e) {
            RTPRuntime.log(Level.WARNING, "[setup] Radius not applied: " + e.getMessage());
            SetupHandlerSupport.sendMessage(callerUUID, "&cThe radius could not be written to the region file: " + e.getMessage());
            return false;
        }
        ActiveSelection.set(SelectionAPI.load(configs));
        selection.clear();
        RTPRuntime.log(Level.INFO, "[setup] Region " + region.name + " radius set to " + Math.round(blocks) + " blocks");
        return true;
    }
}
