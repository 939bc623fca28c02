/*
 * Runs a command as the target player (or the player at the target location), through the effect
 * accessor's dispatchPlayerCommand when it is a HandleProvider; with no player it runs from the
 * console. All config tokens are joined with spaces into the command, so "command.spawn" and
 * "command say hi" both work.
 */
package io.github.garmerio.effectsapi.common.effects;

import io.github.garmerio.effectsapi.common.Effect;
import io.github.garmerio.effectsapi.common.spi.EffectTarget;
import io.github.garmerio.effectsapi.common.spi.HandleProvider;
import io.github.garmerio.effectsapi.common.spi.LocationHandle;
import io.github.garmerio.effectsapi.common.spi.PlayerHandle;
import io.github.garmerio.server.api.ServerAccessors;

import java.util.EnumMap;

public class CommandEffect extends Effect<CommandEffect.CommandKeys> {

    public enum CommandKeys {
        COMMAND
    }

    public CommandEffect() {
        super(new EnumMap<>(CommandKeys.class));
        data.put(CommandKeys.COMMAND, "");
        defaults = data.clone();
    }

    @Override
    @SuppressWarnings("deprecation")
    public void run() {
        String command = String.valueOf(data.get(CommandKeys.COMMAND)).trim();
        if (command.isEmpty()) return;
        PlayerHandle ph = EffectTarget.wrapPlayer(target);
        LocationHandle lh = EffectTarget.wrapLocation(target);
        if (ph == null && lh != null) ph = EffectTarget.playerAt(lh);
        if (ph == null) {
            ServerAccessors.dispatchConsoleCommand(command);
        } else if (ServerAccessors.effectAccessor() instanceof HandleProvider hp) {
            hp.dispatchPlayerCommand(ph, command);
        } else {
            ph.performCommand(command);
        }
    }

    @Override
    public void setData(EnumMap<CommandKeys, Object> data) {
        mergeData(data);
    }

    @Override
    public void setData(String... tokens) {
        setTokens(CommandKeys.values(), new String[] {String.join(" ", tokens)}, (key, token) -> token);
    }

    @Override
    public String toPermission() {
        return permission("command");
    }
}
