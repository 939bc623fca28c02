/*
 * Builds the setup book from a session: a page showing the last step done and the chosen radius, then one clickable line
 * per preset radius (smallest first) that runs the radius step with it, and a line that pre-fills
 * the command for a custom distance.
 */
package io.github.garmerio.rtp.common.commands.setup;

import io.github.garmerio.rtp.api.menu.MenuAction;
import io.github.garmerio.rtp.api.menu.MenuFragment;
import io.github.garmerio.rtp.api.menu.MenuLine;
import io.github.garmerio.rtp.api.menu.MenuModel;
import io.github.garmerio.rtp.api.menu.MenuPage;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class SetupBookMenuBuilder {
    static final String RADIUS_COMMAND = "rtp admin setup radius radius=";

    public MenuModel build(SetupSession session) {
        List<MenuLine> lines = new ArrayList<>();
        lines.add(MenuLine.of(MenuFragment.plain("&lRegion setup" + (session.stage().isEmpty() ? "" : " &7(step: " + session.stage() + ")"))));
        String choice = session.radiusChoice();
        lines.add(MenuLine.of(MenuFragment.plain(choice == null
                ? "&7Radius: &cnot set"
                : "&7Radius: &a" + choice + " &7(" + Math.round(session.radiusBlocks()) + " blocks)")));
        List<String> presets = new ArrayList<>(SetupRadiusCmd.PRESET_RADII);
        presets.sort(Comparator.comparingDouble(SetupSession::radiusBlocks));
        for (String preset : presets) {
            lines.add(MenuLine.of(new MenuFragment("&9[" + preset + "]", "Set the radius to " + preset,
                    MenuAction.fromDescriptorAction(new io.github.garmerio.menu.api.MenuAction.RunCommand(
                            (RADIUS_COMMAND + preset).split(" "))))));
        }
        lines.add(MenuLine.of(new MenuFragment("&9[custom]", "Type a distance such as 7.5km or 1234b",
                MenuAction.fromDescriptorAction(new io.github.garmerio.menu.api.MenuAction.SuggestInput("/" + RADIUS_COMMAND)))));
        return new MenuModel("RTP setup", List.of(new MenuPage(lines)));
    }
}
