/*
 * /rtp menu <token>: what a click in a menu runs. A menu shown to a player has each click that runs
 * an /rtp command replaced by this command with a one-time token for that player (MenuTokenService:
 * five minutes, at most 256 live); redeeming the token runs the command the click stood for, as the
 * player, through the /rtp tree, so the player's permissions still apply. A token that is unknown,
 * expired, used or another player's runs nothing.
 */
package io.github.garmerio.rtp.common.commands.menu;

import io.github.garmerio.commandsapi.common.CommandParameter;
import io.github.garmerio.commandsapi.common.CommandsAPICommand;
import io.github.garmerio.menu.api.MenuAction;
import io.github.garmerio.menu.api.MenuDescriptor;
import io.github.garmerio.menu.api.MenuTokenService;
import io.github.garmerio.rtp.common.RTP;
import io.github.garmerio.rtp.common.commands.base.BaseRTPCmdImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.jetbrains.annotations.Nullable;

public class MenuClickCmd extends BaseRTPCmdImpl {
    static final MenuTokenService TOKENS = new MenuTokenService();

    public MenuClickCmd(@Nullable CommandsAPICommand parent) {
        super(parent);
    }

    /** The menu as {@code viewer} is shown it: each click running an /rtp command runs /rtp menu with a token instead. */
    public static MenuDescriptor tokenized(UUID viewer, MenuDescriptor menu) {
        List<MenuDescriptor.Page> pages = new ArrayList<>();
        for (MenuDescriptor.Page page : menu.pages()) {
            List<MenuDescriptor.Line> lines = new ArrayList<>();
            for (MenuDescriptor.Line line : page.lines()) {
                List<MenuDescriptor.Fragment> fragments = new ArrayList<>();
                for (MenuDescriptor.Fragment fragment : line.fragments()) {
                    MenuAction action = fragment.action();
                    if (action instanceof MenuAction.RunCommand run && !run.args().isEmpty()
                            && run.args().get(0).replace("/", "").equalsIgnoreCase("rtp")) {
                        action = new MenuAction.RunCommand(List.of("rtp", "menu", TOKENS.issue(viewer, run)));
                    }
                    fragments.add(new MenuDescriptor.Fragment(fragment.text(), fragment.hover(), action));
                }
                lines.add(new MenuDescriptor.Line(fragments));
            }
            pages.add(new MenuDescriptor.Page(lines, page.items()));
        }
        return new MenuDescriptor(menu.title(), menu.rows(), pages, menu.styleMetadata());
    }

    @Override
    public String name() {
        return "menu";
    }

    @Override
    public String permission() {
        return null;
    }

    @Override
    public String description() {
        return "run a menu click";
    }

    @Override
    public CompletableFuture<Boolean> onCommand(UUID callerId, Predicate<String> permissionCheckMethod,
                                                Consumer<String> messageMethod, String[] args, int startIndex,
                                                @Nullable Map<String, CommandParameter> tempParameters) {
        String token = startIndex < args.length && args[startIndex] != null ? args[startIndex] : "";
        MenuAction action = token.isBlank() ? null : TOKENS.redeem(callerId, token).orElse(null);
        if (!(action instanceof MenuAction.RunCommand run) || RTP.baseCommand == null) {
            messageMethod.accept("&cThis menu entry has expired; open the menu again.");
            return CompletableFuture.completedFuture(false);
        }
        String[] command = run.args().subList(1, run.args().size()).toArray(new String[0]);
        return RTP.baseCommand.onCommand(callerId, permissionCheckMethod, messageMethod, command, 0, null);
    }

    @Override
    public boolean onCommand(UUID callerId, Map<String, List<String>> parameterValues,
                             @Nullable CommandsAPICommand nextCommand) {
        return true;
    }
}
