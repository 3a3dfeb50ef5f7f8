// Stand-in for the game's ServerBossEvent: only the members this mod calls, plain state, no game rules.
package net.minecraft.server.level;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;

// A boss bar with the set of players it is shown to; nothing is sent over a network.
public class ServerBossEvent extends BossEvent {
    private final Set<ServerPlayer> players = new LinkedHashSet<>();
    private final Collection<ServerPlayer> unmodifiablePlayers = Collections.unmodifiableSet(players);
    private boolean visible = true;

    public ServerBossEvent(UUID id, Component name, BossBarColor color, BossBarOverlay overlay) {
        super(id, name, color, overlay);
    }

    public ServerBossEvent(Component name, BossBarColor color, BossBarOverlay overlay) {
        this(UUID.randomUUID(), name, color, overlay);
    }

    @Override
    public void setProgress(float progress) {
        super.setProgress(Mth.clamp(progress, 0.0F, 1.0F));
    }

    public void addPlayer(ServerPlayer player) {
        players.add(player);
        player.getShownBossBars().add(this);
    }

    public void removePlayer(ServerPlayer player) {
        players.remove(player);
        player.getShownBossBars().remove(this);
    }

    public void removeAllPlayers() {
        players.forEach(player -> player.getShownBossBars().remove(this));
        players.clear();
    }

    public Collection<ServerPlayer> getPlayers() {
        return unmodifiablePlayers;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
