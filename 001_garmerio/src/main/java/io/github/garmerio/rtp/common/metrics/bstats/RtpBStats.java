/*
 * The anonymous usage statistics (bStats) of the plug-in, sent through a platform host. start
 * does nothing when advanced/metrics.yml in the data folder sets bStats: false; otherwise it
 * starts the host with the service id and adds the charts: the jar variant, the server platform
 * and the number of regions. shutdown stops the host that start started.
 */
package io.github.garmerio.rtp.common.metrics.bstats;

import io.github.garmerio.rtp.common.RTP;
import io.github.garmerio.rtp.common.configuration.yaml.RtpYamlConfig;
import io.github.garmerio.rtp.common.runtime.RTPRuntime;
import io.github.garmerio.rtp.common.selection.ActiveSelection;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.logging.Level;

/** bStats charts of the plug-in. */
public final class RtpBStats {
    /** What a platform's bStats library offers. */
    public interface Host {
        void start(int serviceId);

        void addSimplePie(String chartId, Callable<String> value);

        void addSingleLineChart(String chartId, Callable<Integer> value);

        void shutdown();
    }

    private static volatile Host running;

    private RtpBStats() {
    }

    public static synchronized void start(Host host, int serviceId, String variant, File dataFolder) {
        if (!enabled(new File(dataFolder, "advanced/metrics.yml"))) {
            RTP.log(Level.FINE, "[RTP] bStats off (advanced/metrics.yml)");
            return;
        }
        host.start(serviceId);
        host.addSimplePie("variant", () -> variant);
        host.addSimplePie("platform", () -> RTPRuntime.serverAccessor() == null ? null : RTPRuntime.serverAccessor().getPlatform());
        host.addSingleLineChart("regions", () -> ActiveSelection.get() == null ? 0 : ActiveSelection.get().permRegionLookup.size());
        running = host;
    }

    private static boolean enabled(File metricsYml) {
        if (!metricsYml.isFile()) return true;
        try {
            Object value = RtpYamlConfig.load(metricsYml).get("bStats");
            return value == null || Boolean.parseBoolean(String.valueOf(value));
        } catch (Exception e) {
            return true;
        }
    }

    public static synchronized void shutdown() {
        Host host = running;
        running = null;
        if (host != null) host.shutdown();
    }
}
