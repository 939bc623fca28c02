/*
 * The /rtp command (also registered as /wild) and its tree: test (all, status, teleport, action,
 * cancel and the accessor, api-compat, chunk-tickets, events and scheduler probes), admin setup
 * radius, docs, and menu (the clicks of the menus it shows). Constructing it builds the tree and makes it RTP.baseCommand. Given with no
 * sub-command, /rtp [region=<name>] teleports the calling player through RTPAPI.teleport, which
 * applies the sender's cooldown and delay (SenderTimings) and sends the player's messages; the
 * console is refused, and so is a player any added sender check rejects. Refusals the teleport
 * core does not message itself (core not loaded, unknown region, world not loaded) are sent here.
 */
package io.github.garmerio.rtp.common.commands;

import io.github.garmerio.commandsapi.common.CommandsAPI;
import io.github.garmerio.commandsapi.common.CommandsAPICommand;
import io.github.garmerio.menu.api.MenuBindingSupport;
import io.github.garmerio.rtp.api.RTPAPI;
import io.github.garmerio.rtp.api.RTPResult;
import io.github.garmerio.rtp.api.RtpTarget;
import io.github.garmerio.rtp.api.entity.RTPCommandSender;
import io.github.garmerio.rtp.api.entity.RTPPlayer;
import io.github.garmerio.rtp.api.menu.MenuRenderer;
import io.github.garmerio.rtp.api.server.RTPServerAccessor;
import io.github.garmerio.rtp.common.RTP;
import io.github.garmerio.rtp.common.commands.base.BaseRTPCmdImpl;
import io.github.garmerio.rtp.common.commands.base.GroupCmd;
import io.github.garmerio.rtp.common.commands.docs.DocsCmd;
import io.github.garmerio.rtp.common.commands.menu.MenuClickCmd;
import io.github.garmerio.rtp.common.commands.parameters.RegionParameter;
import io.github.garmerio.rtp.common.commands.setup.SetupBookMenuBuilder;
import io.github.garmerio.rtp.common.commands.setup.SetupRadiusCmd;
import io.github.garmerio.rtp.common.commands.setup.SetupSessionRegistry;
import io.github.garmerio.rtp.common.commands.test.TestAccessorCmd;
import io.github.garmerio.rtp.common.commands.test.TestActionCmd;
import io.github.garmerio.rtp.common.commands.test.TestAllCmd;
import io.github.garmerio.rtp.common.commands.test.TestApiCompatCmd;
import io.github.garmerio.rtp.common.commands.test.TestCancelCmd;
import io.github.garmerio.rtp.common.commands.test.TestChunkTicketCmd;
import io.github.garmerio.rtp.common.commands.test.TestEventsCmd;
import io.github.garmerio.rtp.common.commands.test.TestSchedulerCmd;
import io.github.garmerio.rtp.common.commands.test.TestStatusCmd;
import io.github.garmerio.rtp.common.commands.test.TestTeleportCmd;
import io.github.garmerio.rtp.common.runtime.RTPRuntime;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.logging.Level;

import org.jetbrains.annotations.Nullable;

public class CoreRtpRoot extends BaseRTPCmdImpl {
    private final List<Predicate<RTPCommandSender>> senderChecks = new CopyOnWriteArrayList<>();

    public CoreRtpRoot() {
        super(null);
        addParameter("region", new RegionParameter("rtp.use", "region to teleport in",
                (id, value) -> value != null && !value.isBlank()));

        GroupCmd test = new GroupCmd(this, "test", "rtp.test", "built-in tests");
        new TestAllCmd(test);
        new TestStatusCmd(test);
        new TestTeleportCmd(test);
        new TestActionCmd(test);
        new TestCancelCmd(test);
        new TestAccessorCmd(test);
        new TestApiCompatCmd(test);
        new TestChunkTicketCmd(test);
        new TestEventsCmd(test);
        new TestSchedulerCmd(test);

        GroupCmd admin = new GroupCmd(this, "admin", null, "administration");
        GroupCmd setup = new GroupCmd(admin, "setup", "rtp.admin.setup", "region setup");
        new SetupRadiusCmd(setup, new SetupSessionRegistry(), new SetupBookMenuBuilder(), setupRenderer());

        new DocsCmd(this);
        new MenuClickCmd(this);
        RTP.baseCommand = this;
    }

    /**
     * The platform's book renderer (or its accessor's), showing each /rtp click as a menu token;
     * null when neither exists yet.
     */
    @Nullable
    private static MenuRenderer setupRenderer() {
        io.github.garmerio.menu.api.MenuRenderer renderer =
                MenuBindingSupport.discoverRendererOrAccessor(MenuBindingSupport.DEFAULT_RENDERER_IDS, null);
        return renderer == null ? null : MenuRenderer.fromDescriptorRenderer(
                (viewer, menu) -> renderer.render(viewer, MenuClickCmd.tokenized(viewer, menu)));
    }

    @Override
    public String name() {
        return "rtp";
    }

    @Override
    public String permission() {
        return "rtp.use";
    }

    @Override
    public String description() {
        return "teleport to a random safe spot";
    }

    /** Adds a check a player must pass for /rtp to teleport them. */
    public void addSenderCheck(Predicate<RTPCommandSender> check) {
        senderChecks.add(check);
    }

    @Override
    public boolean onCommand(UUID callerId, Map<String, List<String>> parameterValues,
                             @Nullable CommandsAPICommand nextCommand) {
        if (nextCommand != null) return true;
        if (callerId == null || callerId.equals(CommandsAPI.serverId)) {
            message(callerId, "&cOnly players can use this command.");
            return false;
        }
        RTPServerAccessor accessor = RTPRuntime.serverAccessor();
        RTPPlayer player = accessor == null ? null : accessor.getPlayer(callerId);
        if (player != null) {
            for (Predicate<RTPCommandSender> check : senderChecks) {
                if (!check.test(player)) {
                    RTPRuntime.log(Level.FINE, "[RTP] /rtp refused for " + callerId + " by a sender check");
                    return false;
                }
            }
        }
        List<String> regions = parameterValues.get("region");
        String region = regions == null || regions.isEmpty() ? null : regions.get(0);
        RTPAPI.teleport(callerId, RtpTarget.region(region)).thenAccept(result -> refusal(callerId, region, result));
        return true;
    }

    private static void refusal(UUID callerId, @Nullable String region, RTPResult result) {
        if (result == null || result.isSuccess() || result.failure() == null) return;
        String text = switch (result.failure()) {
            case "NOT_LOADED" -> "&cRTP is not ready yet; try again in a moment.";
            case "NO_REGION" -> region == null ? "&cNo region applies to your world." : "&cUnknown region '" + region + "'.";
            case "NO_WORLD" -> "&cThe region's world is not loaded.";
            default -> null;
        };
        if (text != null) message(callerId, text);
    }
}
