/*
 * /rtp test accessor: probes the server accessor the core runs on. It must be installed, list the
 * loaded worlds, find each world again by its id, give each world a height range (min below max),
 * and have a plug-in directory.
 */
package io.github.garmerio.rtp.common.commands.test;

import io.github.garmerio.bit.BitCode;
import io.github.garmerio.bit.BitComponent;
import io.github.garmerio.bit.BitReport;
import io.github.garmerio.bit.BitSideEffect;
import io.github.garmerio.bit.BitTier;
import io.github.garmerio.commandsapi.common.CommandsAPICommand;
import io.github.garmerio.rtp.api.server.RTPServerAccessor;
import io.github.garmerio.rtp.api.world.RTPWorld;
import io.github.garmerio.rtp.common.bit.RtpBitCodes;
import io.github.garmerio.rtp.common.runtime.RTPRuntime;

import java.io.File;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Checks the server accessor the core runs on and records each finding as a BIT check. probe is
 * the component's work: with no accessor it reports only that and stops. Otherwise it checks that
 * worlds are listed. For each listed world it checks that looking it up by its id returns a world
 * with that same id, and that its minimum height lies below its maximum. Last, it checks that the
 * plug-in directory exists. A null entry in the world list is reported as a lookup failure and
 * skipped.
 */
public class TestAccessorCmd extends ProbeCmd {
    /**
     * Owner recorded with every code below and with the component itself.
     */
    private static final String OWNER = "test.accessor";

    /**
     * Codes 3301 to 3305 are registered in the PROBE set when the class loads; three are ERROR,
     * while an empty world list and a missing directory are only WARNING.
     */
    public static final BitCode PROBE_ACCESSOR_UNAVAILABLE = RtpBitCodes.PROBE.register(3301,
            "PROBE_ACCESSOR_UNAVAILABLE", System.Logger.Level.ERROR, BitTier.IBIT, OWNER, "",
            "Start the platform so that it installs its server accessor.");
    public static final BitCode PROBE_ACCESSOR_NO_WORLDS = RtpBitCodes.PROBE.register(3302,
            "PROBE_ACCESSOR_NO_WORLDS", System.Logger.Level.WARNING, BitTier.IBIT, OWNER, "",
            "Load at least one world; the accessor lists none.");
    public static final BitCode PROBE_ACCESSOR_WORLD_LOOKUP = RtpBitCodes.PROBE.register(3303,
            "PROBE_ACCESSOR_WORLD_LOOKUP", System.Logger.Level.ERROR, BitTier.IBIT, OWNER, "",
            "getRTPWorld(id) must return the listed world for its own id.");
    public static final BitCode PROBE_ACCESSOR_WORLD_HEIGHT = RtpBitCodes.PROBE.register(3304,
            "PROBE_ACCESSOR_WORLD_HEIGHT", System.Logger.Level.ERROR, BitTier.IBIT, OWNER, "",
            "The world's minimum height must lie below its maximum height.");
    public static final BitCode PROBE_ACCESSOR_PLUGIN_DIRECTORY = RtpBitCodes.PROBE.register(3305,
            "PROBE_ACCESSOR_PLUGIN_DIRECTORY", System.Logger.Level.WARNING, BitTier.IBIT, OWNER, "",
            "The accessor's plug-in directory must exist; configuration and reports are written there.");

    /**
     * Marked SAFE in tier IBIT; probe is the function the runner calls to produce the report.
     */
    public static final BitComponent COMPONENT = new BitComponent("accessor", OWNER, BitTier.IBIT,
            BitSideEffect.SAFE, 10_000L, TestAccessorCmd::probe);

    public TestAccessorCmd(@Nullable CommandsAPICommand parent) {
        super(parent, COMPONENT);
    }

    @Override
    public String description() {
        return "probes the server accessor: worlds, world lookup, heights, plug-in directory";
    }

    static BitReport probe() {
        ProbeBitReport.Builder report = ProbeBitReport.forProbe("accessor");
        RTPServerAccessor accessor = RTPRuntime.serverAccessor();
        // Without an accessor nothing else can be checked, so the report holds just this failed
        // check.
        if (accessor == null) {
            return report.check(PROBE_ACCESSOR_UNAVAILABLE, false, "accessor", "No server accessor is installed.").build();
        }
        List<RTPWorld<?>> worlds = accessor.getRTPWorlds();
        // A null list fails this check like an empty one, and the world loop below is then
        // skipped.
        report.check(PROBE_ACCESSOR_NO_WORLDS, worlds != null && !worlds.isEmpty(), "accessor.worlds",
                "getRTPWorlds() lists no world.");
        if (worlds != null) {
            for (RTPWorld<?> world : worlds) {
                if (world == null) {
                    report.check(PROBE_ACCESSOR_WORLD_LOOKUP, false, "accessor.worlds", "getRTPWorlds() lists a null world.");
                    continue;
                }
                String path = "accessor.world." + world.name();
                // The lookup must round-trip: the world found for a listed world's id must carry
                // that same id; a null result fails and its message says null.
                RTPWorld<?> found = accessor.getRTPWorld(world.id());
                report.check(PROBE_ACCESSOR_WORLD_LOOKUP, found != null && found.id().equals(world.id()), path,
                        "getRTPWorld(" + world.id() + ") returned " + (found == null ? "null" : found.name()) + ".");
                // Example: a range -64..320 passes, but equal bounds such as 0..0 fail, since the
                // minimum must be strictly below the maximum.
                report.check(PROBE_ACCESSOR_WORLD_HEIGHT, world.getMinHeight() < world.getMaxHeight(), path,
                        "Height range " + world.getMinHeight() + ".." + world.getMaxHeight() + ".");
            }
        }
        File directory = accessor.getPluginDirectory();
        // A null directory, or a path that exists but is a regular file, fails just as a missing
        // one does; the message prints the path or null.
        report.check(PROBE_ACCESSOR_PLUGIN_DIRECTORY, directory != null && directory.isDirectory(),
                "accessor.pluginDirectory", "Plug-in directory " + directory + " does not exist.");
        return report.build();
    }
}
