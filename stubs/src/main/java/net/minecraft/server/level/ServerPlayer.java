// Stand-in for the game's ServerPlayer: only the members this mod calls, plain state, no game rules.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

public class ServerPlayer extends Player {
    private final MinecraftServer server;
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode(this);
    public ServerGamePacketListenerImpl connection;
    private final PlayerAdvancements advancements = new PlayerAdvancements(this);
    private final List<Component> receivedMessages = new ArrayList<>();
    private final Set<BossEvent> shownBossBars = new LinkedHashSet<>();
    private Vec3 lastClientMoveIntent = Vec3.ZERO;

    public ServerPlayer(MinecraftServer server, ServerLevel level, String name) {
        super(level, name);
        this.server = server;
    }

    public MinecraftServer getServer() {
        return this.server;
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    public PlayerAdvancements getAdvancements() {
        return this.advancements;
    }

    public boolean setGameMode(GameType gameType) {
        boolean changed = this.gameMode.changeGameModeForPlayer(gameType);
        this.getAbilities().instabuild = gameType.isCreative();
        this.getAbilities().invulnerable = gameType.isCreative() || gameType == GameType.SPECTATOR;
        this.getAbilities().mayfly = this.getAbilities().invulnerable;
        return changed;
    }

    @Override
    public boolean isCreative() {
        return this.gameMode.isCreative();
    }

    @Override
    public boolean isSpectator() {
        return this.gameMode.getGameModeForPlayer() == GameType.SPECTATOR;
    }

    // What the client last reported as its movement input; set by the stand-in host or a test.
    public Vec3 getLastClientMoveIntent() {
        return this.lastClientMoveIntent;
    }

    // Every message is kept (for tests) and printed as plain text.
    public void sendSystemMessage(Component message) {
        this.sendSystemMessage(message, false);
    }

    public void sendSystemMessage(Component message, boolean overlay) {
        this.receivedMessages.add(message);
        System.out.println(message.getString());
    }

    public List<Component> getReceivedMessages() {
        return this.receivedMessages;
    }

    // The boss bars this player is shown: a ServerBossEvent adds and removes itself here.
    public Set<BossEvent> getShownBossBars() {
        return this.shownBossBars;
    }
}
