/*
 * /rtp test cancel asks every test the caller has running (the jobs of ActiveTestJobs) to stop,
 * and names them; each stops at its next check of its cancel flag.
 */
package io.github.garmerio.rtp.common.commands.test;

import io.github.garmerio.commandsapi.common.CommandsAPICommand;
import io.github.garmerio.rtp.api.RTPAPI;
import io.github.garmerio.rtp.common.commands.base.BaseRTPCmdImpl;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

public class TestCancelCmd extends BaseRTPCmdImpl {
    public TestCancelCmd(@Nullable CommandsAPICommand parent) {
        super(parent);
    }

    @Override
    public String name() {
        return "cancel";
    }

    @Override
    public String permission() {
        return "rtp.test";
    }

    @Override
    public String description() {
        return "stops the tests you have running";
    }

    @Override
    public boolean onCommand(UUID callerId, Map<String, List<String>> parameterValues,
                             @Nullable CommandsAPICommand nextCommand) {
        if (nextCommand != null) return true;
        UUID owner = callerId != null ? callerId : RTPAPI.serverId;
        List<String> cancelled = ActiveTestJobs.cancel(owner);
        message(owner, cancelled.isEmpty() ? "&7[RTP test] no test is running"
                : "&7[RTP test] cancelling " + String.join(", ", cancelled));
        return true;
    }
}
