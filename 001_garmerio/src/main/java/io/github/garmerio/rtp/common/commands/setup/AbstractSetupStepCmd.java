/*
 * Base of the /rtp admin setup steps (permission rtp.admin.setup). updateStageAndRender applies a
 * step's change to the caller's session, records the step as the session's stage and shows the
 * setup book again: through the menu renderer for a player, or as text lines for the console or
 * when there is no renderer.
 */
package io.github.garmerio.rtp.common.commands.setup;

import io.github.garmerio.commandsapi.common.CommandsAPI;
import io.github.garmerio.commandsapi.common.CommandsAPICommand;
import io.github.garmerio.rtp.api.menu.MenuFragment;
import io.github.garmerio.rtp.api.menu.MenuLine;
import io.github.garmerio.rtp.api.menu.MenuModel;
import io.github.garmerio.rtp.api.menu.MenuPage;
import io.github.garmerio.rtp.api.menu.MenuRenderer;
import io.github.garmerio.rtp.common.commands.base.BaseRTPCmdImpl;

import java.util.UUID;
import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

public abstract class AbstractSetupStepCmd extends BaseRTPCmdImpl {
    protected final SetupSessionRegistry sessions;
    protected final SetupBookMenuBuilder bookBuilder;
    @Nullable
    protected final MenuRenderer menuRenderer;

    protected AbstractSetupStepCmd(@Nullable CommandsAPICommand parent, SetupSessionRegistry sessions,
                                   SetupBookMenuBuilder bookBuilder, @Nullable MenuRenderer menuRenderer) {
        super(parent);
        this.sessions = sessions;
        this.bookBuilder = bookBuilder;
        this.menuRenderer = menuRenderer;
    }

    @Override
    public String permission() {
        return "rtp.admin.setup";
    }

    protected boolean updateStageAndRender(UUID callerId, Consumer<SetupSession> update) {
        SetupSession session = sessions.session(callerId == null ? CommandsAPI.serverId : callerId);
        MenuModel book;
        synchronized (session) {
            update.accept(session);
            session.setStage(name());
            book = bookBuilder.build(session);
        }
        if (menuRenderer != null && callerId != null && !callerId.equals(CommandsAPI.serverId)) {
            menuRenderer.render(callerId, book);
            return true;
        }
        for (MenuPage page : book.pages()) {
            for (MenuLine line : page.lines()) {
                StringBuilder text = new StringBuilder();
                for (MenuFragment fragment : line.fragments()) text.append(fragment.text());
                SetupHandlerSupport.sendMessage(callerId, text.toString());
            }
        }
        return true;
    }
}
