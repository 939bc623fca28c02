/*
 * The action add-on's start: a Bukkit plug-in loaded beside the core (plugin.yml depends on RTP,
 * so the core is enabled first). On enable it hands its BIT component to the core: the class is
 * queued as an owner for the core's later owner scans, and the component goes to the shared
 * runner at once, so /rtp test all and the checker run it.
 */
package io.github.garmerio.rtp.actionaddon;

import io.github.garmerio.rtp.common.bit.RtpBit;
import io.github.garmerio.rtp.common.bit.RtpBitCodes;
import org.bukkit.plugin.java.JavaPlugin;

import java.util.List;

public final class ActionAddonPlugin extends JavaPlugin {
    @Override
    public void onEnable() {
        RtpBitCodes.addOwners(List.of(ActionSetupBit.class));
        RtpBit.RUNNER.register(ActionSetupBit.COMPONENT);
    }
}
