/*
 * Helpers the setup steps share: the first value given for a parameter ("" when none) and the
 * route of a line to the caller (a player's chat, or the log for the console).
 */
package io.github.garmerio.rtp.common.commands.setup;

import io.github.garmerio.rtp.common.commands.base.BaseRTPCmdImpl;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

public final class SetupHandlerSupport {
    private SetupHandlerSupport() {
    }

    public static String getFirstParam(@Nullable Map<String, List<String>> parameterValues, String name) {
        List<String> values = parameterValues == null ? null : parameterValues.get(name);
        if (values == null || values.isEmpty() || values.get(0) == null) return "";
        return values.get(0);
    }

    public static void sendMessage(UUID callerId, String message) {
        BaseRTPCmdImpl.message(callerId, message);
    }
}
