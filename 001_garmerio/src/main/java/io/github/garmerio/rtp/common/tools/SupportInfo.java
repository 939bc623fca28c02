/*
 * One line that identifies the running build and host for a support report: the plug-in version,
 * the platform and its version, the Java version and the operating system.
 */
package io.github.garmerio.rtp.common.tools;

import io.github.garmerio.rtp.api.server.RTPServerAccessor;
import io.github.garmerio.rtp.common.runtime.RTPRuntime;

public final class SupportInfo {
    private SupportInfo() {
    }

    public static String getSupportSignature() {
        String version = SupportInfo.class.getPackage().getImplementationVersion();
        RTPServerAccessor accessor = RTPRuntime.serverAccessor();
        String platform = "unknown";
        if (accessor != null) {
            try {
                platform = accessor.getPlatform() + " " + accessor.getServerVersion();
            } catch (RuntimeException e) {
                platform = "unreadable";
            }
        }
        return "RTP " + (version == null ? "dev" : version)
                + " | " + platform
                + " | Java " + System.getProperty("java.version")
                + " | " + System.getProperty("os.name") + " " + System.getProperty("os.arch");
    }
}
