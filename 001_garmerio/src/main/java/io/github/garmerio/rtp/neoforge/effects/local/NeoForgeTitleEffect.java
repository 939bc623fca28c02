/*
 * Shows a title for the NeoForge effect handles: the timings first, then the subtitle (when there
 * is one) and the title, both read as legacy-formatted text.
 */
package io.github.garmerio.rtp.neoforge.effects.local;

import io.github.garmerio.rtp.neoforge.tools.NeoForgeLegacyText;

import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.level.ServerPlayer;

final class NeoForgeTitleEffect {

    private NeoForgeTitleEffect() {
    }

    static void sendToPlayer(ServerPlayer player, String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        if (player.connection == null) return;
        player.connection.send(new ClientboundSetTitlesAnimationPacket(fadeIn, stay, fadeOut));
        if (subtitle != null && !subtitle.isEmpty()) {
            player.connection.send(new ClientboundSetSubtitleTextPacket(NeoForgeLegacyText.parse(subtitle)));
        }
        player.connection.send(new ClientboundSetTitleTextPacket(NeoForgeLegacyText.parse(title)));
    }
}
