// Stand-in for the game's EnderDragonFight: only the members this mod calls, plain state, no game rules.
package net.minecraft.world.level.dimension.end;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;

// The End's fight record: which dragon is tracked, whether it was ever killed, and the boss bar
// shown to the players in the End. No arena, crystals, portal or respawn sequence.
public class EnderDragonFight {
    private ServerLevel level;
    private ServerBossEvent dragonEvent = new ServerBossEvent(
            Component.translatable("entity.minecraft.ender_dragon"),
            BossEvent.BossBarColor.PINK,
            BossEvent.BossBarOverlay.PROGRESS);
    private UUID dragonUUID;
    private boolean dragonKilled;
    private boolean previouslyKilled;
    private int ticksSinceLastPlayerScan;

    public EnderDragonFight(ServerLevel level) {
        this.level = level;
        this.dragonEvent.setPlayBossMusic(true).setCreateWorldFog(true);
    }

    public void tick() {
        if (dragonUUID == null) {
            for (Entity entity : level.getAllEntities()) {
                if (entity instanceof EnderDragon dragon && dragon.isAlive()) {
                    dragonUUID = dragon.getUUID();
                    dragonKilled = false;
                    break;
                }
            }
        }
        dragonEvent.setVisible(!dragonKilled && dragonUUID != null);
        if (++ticksSinceLastPlayerScan >= 20) {
            updatePlayers();
            ticksSinceLastPlayerScan = 0;
        }
    }

    // Shows the bar to exactly the players currently in the End.
    private void updatePlayers() {
        Set<ServerPlayer> inLevel = new HashSet<>(level.players());
        for (ServerPlayer player : inLevel) {
            dragonEvent.addPlayer(player);
        }
        for (ServerPlayer player : Set.copyOf(dragonEvent.getPlayers())) {
            if (!inLevel.contains(player)) {
                dragonEvent.removePlayer(player);
            }
        }
    }

    public void setDragonKilled(EnderDragon dragon) {
        dragonEvent.setProgress(0.0F);
        dragonEvent.setVisible(false);
        dragonKilled = true;
        previouslyKilled = true;
        dragonUUID = null;
    }

    public boolean hasPreviouslyKilledDragon() {
        return previouslyKilled;
    }
}
