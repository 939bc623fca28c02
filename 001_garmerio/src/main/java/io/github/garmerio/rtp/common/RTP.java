/*
 * The core's static front: logging (handed to RTPRuntime, which routes it to the server accessor
 * or buffers it during start-up) and the shared last-teleport time per player, kept as the latest
 * time reported for that player; also the /rtp command tree and the test commands' platform context.
 */
package io.github.garmerio.rtp.common;

import io.github.garmerio.commandsapi.common.localCommands.TreeCommand;
import io.github.garmerio.rtp.common.commands.test.TestUmbrellaContext;
import io.github.garmerio.rtp.common.runtime.RTPRuntime;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

/** Core entry point. */
public final class RTP {
    /** Last teleport time (epoch ms) per player, shared by every region. */
    public static final Map<UUID, Long> sharedLastTeleportTime = new ConcurrentHashMap<>();

    /** The /rtp command tree (a CoreRtpRoot once the platform has registered its commands). */
    public static volatile TreeCommand baseCommand;

    /** What the platform lends the /rtp test commands; null until the platform installs it. */
    public static volatile TestUmbrellaContext testUmbrellaContext;

    public static void log(Level level, String msg) {
        RTPRuntime.log(level, msg);
    }

    public static void log(Level level, String msg, Throwable throwable) {
        RTPRuntime.log(level, msg, throwable);
    }

    /** Records a teleport time; an older time than the one held is ignored. */
    public static void updateSharedLastTeleportTime(UUID playerId, long epochMs) {
        sharedLastTeleportTime.merge(playerId, epochMs, Math::max);
    }
}
