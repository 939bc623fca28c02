/*
 * Logs an exception as a multi-line error report with a context line and a support signature from
 * SupportInfo, then hands the throwable to RTPRuntime.log at the given level.
 */
package io.github.garmerio.rtp.common.tools;

import io.github.garmerio.rtp.common.runtime.RTPRuntime;

import java.util.logging.Level;

public class SupportLogger {
    private SupportLogger() {
    }

    public static void logException(Level level, String context, Throwable throwable) {
        StringBuilder sb = new StringBuilder();
        sb.append("[RTP ERROR REPORT]\n");
        sb.append("Context: ").append(context).append("\n");
        sb.append("Support Signature: ").append(SupportInfo.getSupportSignature()).append("\n");
        sb.append("Stack Trace:");
        RTPRuntime.log(level, sb.toString(), throwable);
    }
}
