/*
 * /rtp test api-compat: probes that the public API and the runtime see the same server. RTPAPI,
 * RTPRuntime and ServerAccessors must hold the same accessor, RTPAPI and CommandsAPI must use the
 * same id for the console, the accessor must hand out the runtime's scheduler, and the platform
 * must be one the API knows, with a readable server version.
 */
package io.github.garmerio.rtp.common.commands.test;

import io.github.garmerio.bit.BitCode;
import io.github.garmerio.bit.BitComponent;
import io.github.garmerio.bit.BitReport;
import io.github.garmerio.bit.BitSideEffect;
import io.github.garmerio.bit.BitTier;
import io.github.garmerio.commandsapi.common.CommandsAPI;
import io.github.garmerio.commandsapi.common.CommandsAPICommand;
import io.github.garmerio.rtp.api.RTPAPI;
import io.github.garmerio.rtp.api.server.RTPServerAccessor;
import io.github.garmerio.rtp.common.bit.RtpBitCodes;
import io.github.garmerio.rtp.common.runtime.RTPRuntime;
import io.github.garmerio.server.api.PlatformFamily;
import io.github.garmerio.server.api.ServerAccessors;

import org.jetbrains.annotations.Nullable;

/**
 * Runs as the api-compat test command: ProbeCmd gets COMPONENT, whose probe method does the work,
 * and each check is recorded against a BitCode and a dotted path such as api.accessor.rtpapi.
 */
public class TestApiCompatCmd extends ProbeCmd {
    /**
     * Owner name given to all five codes and to COMPONENT.
     */
    private static final String OWNER = "test.api";

    /**
     * Codes 3401 to 3405 are registered in RtpBitCodes.PROBE when the class loads. A missing
     * accessor, a foreign accessor and a foreign console id are ERROR; a foreign scheduler and an
     * unknown platform are only WARNING.
     */
    public static final BitCode PROBE_API_UNAVAILABLE = RtpBitCodes.PROBE.register(3401,
            "PROBE_API_UNAVAILABLE", System.Logger.Level.ERROR, BitTier.IBIT, OWNER, "",
            "Start the platform so that it installs its server accessor.");
    public static final BitCode PROBE_API_ACCESSOR_MISMATCH = RtpBitCodes.PROBE.register(3402,
            "PROBE_API_ACCESSOR_MISMATCH", System.Logger.Level.ERROR, BitTier.IBIT, OWNER, "",
            "Install the accessor through RTPRuntime.setServerAccessor, which keeps RTPAPI and ServerAccessors in step.");
    public static final BitCode PROBE_API_SERVER_ID_MISMATCH = RtpBitCodes.PROBE.register(3403,
            "PROBE_API_SERVER_ID_MISMATCH", System.Logger.Level.ERROR, BitTier.IBIT, OWNER, "",
            "RTPAPI.serverId must equal CommandsAPI.serverId, or console commands are taken for a player's.");
    public static final BitCode PROBE_API_SCHEDULER_MISMATCH = RtpBitCodes.PROBE.register(3404,
            "PROBE_API_SCHEDULER_MISMATCH", System.Logger.Level.WARNING, BitTier.IBIT, OWNER, "",
            "The accessor's scheduler should be the runtime's, so core and platform tasks share one scheduler.");
    public static final BitCode PROBE_API_PLATFORM_UNKNOWN = RtpBitCodes.PROBE.register(3405,
            "PROBE_API_PLATFORM_UNKNOWN", System.Logger.Level.WARNING, BitTier.IBIT, OWNER, "",
            "The accessor must name a known platform and a parsable server version.");

    /**
     * Marked SAFE with a 5_000 ms limit, since the probe only reads static fields and accessor
     * getters and changes nothing.
     */
    public static final BitComponent COMPONENT = new BitComponent("api-compat", OWNER, BitTier.IBIT,
            BitSideEffect.SAFE, 5_000L, TestApiCompatCmd::probe);

    public TestApiCompatCmd(@Nullable CommandsAPICommand parent) {
        super(parent, COMPONENT);
    }

    @Override
    public String description() {
        return "probes that the public API, the runtime and the platform agree";
    }

    /**
     * The id check needs no accessor, so it runs first and is still reported when the accessor is
     * missing and the probe stops early.
     */
    static BitReport probe() {
        ProbeBitReport.Builder report = ProbeBitReport.forProbe("api-compat");
        report.check(PROBE_API_SERVER_ID_MISMATCH, CommandsAPI.serverId.equals(RTPAPI.serverId), "api.serverId",
                "RTPAPI.serverId " + RTPAPI.serverId + " differs from CommandsAPI.serverId " + CommandsAPI.serverId + ".");
        // The runtime's accessor is the reference, and RTPAPI and ServerAccessors are each
        // compared against it.
        RTPServerAccessor accessor = RTPRuntime.serverAccessor();
        if (accessor == null) {
            // Stops here because every later check calls the accessor; the report then holds the
            // id check and this failure.
            return report.check(PROBE_API_UNAVAILABLE, false, "api.accessor", "No server accessor is installed.").build();
        }
        // Compared by identity, so an equal but separate accessor object still fails. Both
        // accessor checks share one code and differ only by path.
        report.check(PROBE_API_ACCESSOR_MISMATCH, RTPAPI.serverAccessor == accessor, "api.accessor.rtpapi",
                "RTPAPI.serverAccessor is not the runtime's accessor.");
        report.check(PROBE_API_ACCESSOR_MISMATCH, ServerAccessors.get() == accessor, "api.accessor.serverAccessors",
                "ServerAccessors.get() is not the runtime's accessor.");
        // Also identity: the accessor must return the very scheduler instance that RTPRuntime
        // holds.
        report.check(PROBE_API_SCHEDULER_MISMATCH, accessor.getScheduler() == RTPRuntime.scheduler(), "api.scheduler",
                "The accessor's scheduler is not RTPRuntime.scheduler().");
        PlatformFamily family = accessor.getPlatformFamily();
        // A null family fails just like UNKNOWN. The message quotes getPlatform's raw text so the
        // unrecognised value shows.
        report.check(PROBE_API_PLATFORM_UNKNOWN, family != null && family != PlatformFamily.UNKNOWN, "api.platform",
                "Platform '" + accessor.getPlatform() + "' is not a known family.");
        // A null int version counts as unreadable, and the message quotes getServerVersion's text.
        report.check(PROBE_API_PLATFORM_UNKNOWN, accessor.getServerIntVersion() != null, "api.version",
                "Server version '" + accessor.getServerVersion() + "' could not be read.");
        return report.build();
    }
}
