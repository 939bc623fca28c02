// Stand-in for Minecraft's ServerBossEvent: a boss bar shown to a set of players (each change is
// sent to them).
package net.minecraft.server.level;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBossEventPacket;
import net.minecraft.world.BossEvent;

public class ServerBossEvent extends BossEvent {
    private final Set<ServerPlayer> players = new CopyOnWriteArraySet<>();

    public ServerBossEvent(UUID id, Component name, BossBarColor color, BossBarOverlay overlay) { super(id, name, color, overlay); }

    /**
     * Sends every change whatever the bar's visibility, unlike the game, which sends only while
     * the bar is visible.
     */
    private void broadcast(String operation) {
        for (ServerPlayer p : players) p.connection.send(packet(operation));
    }

    private ClientboundBossEventPacket packet(String operation) {
        return new ClientboundBossEventPacket(getId(), operation, name, progress, color.name());
    }

    public void addPlayer(ServerPlayer player) {
        if (players.add(player)) player.connection.send(packet("add"));
    }

    public void removePlayer(ServerPlayer player) {
        if (players.remove(player)) player.connection.send(packet("remove"));
    }

    public void removeAllPlayers() {
        for (ServerPlayer p : List.copyOf(players)) removePlayer(p);
    }

    public Collection<ServerPlayer> getPlayers() { return Set.copyOf(players); }

    @Override
    public void setName(Component name) {
        // Compares plain text only, so a restyled name with the same words is ignored, while the
        // game compares whole components.
        if (!name.getString().equals(this.name.getString())) {
            super.setName(name);
            broadcast("update name");
        }
    }

    @Override
    public void setColor(BossBarColor color) {
        if (color != this.color) {
            super.setColor(color);
            broadcast("update style");
        }
    }

    @Override
    public void setProgress(float progress) {
        if (progress != this.progress) {
            super.setProgress(progress);
            broadcast("update progress");
        }
    }
}
