/*
 * Reads numbers carried by permission nodes such as rtp.cooldown.30. getInt looks through the
 * sender's granted permissions for nodes of the form <prefix><N> (N a whole number, 0 or more) and
 * returns the smallest N, the most lenient grant when several apply; -1 when none does.
 */
package io.github.garmerio.rtp.common.tools;

import io.github.garmerio.rtp.api.entity.RTPCommandSender;

import java.util.Locale;
import java.util.Set;

public final class ParsePermissions {
    private ParsePermissions() {
    }

    public static int getInt(RTPCommandSender sender, String prefix) {
        if (sender == null || prefix == null) return -1;
        Set<String> granted = sender.getEffectivePermissions();
        if (granted == null) return -1;
        String wanted = prefix.toLowerCase(Locale.ROOT);
        int best = -1;
        for (String node : granted) {
            if (node == null) continue;
            String lower = node.toLowerCase(Locale.ROOT);
            if (!lower.startsWith(wanted) || lower.length() == wanted.length()) continue;
            try {
                int value = Integer.parseInt(lower.substring(wanted.length()));
                if (value >= 0 && (best < 0 || value < best)) best = value;
            } catch (NumberFormatException ignored) {
                // Not a number node, e.g. rtp.cooldown.bypass.
            }
        }
        return best;
    }
}
