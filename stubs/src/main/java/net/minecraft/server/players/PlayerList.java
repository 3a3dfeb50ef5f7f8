// Stand-in for the game's PlayerList: only the members this mod calls, plain state, no game rules.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

// The players on the server. placeNewPlayer only adds the player to the list and to its level;
// the join event is fired by whoever connects the player (the launcher).
public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public void placeNewPlayer(ServerPlayer player) {
        if (!players.contains(player)) {
            players.add(player);
            ((ServerLevel) player.level()).addNewPlayer(player);
        }
    }

    // A new player object takes the old one's place in the same level (the old one leaves it at once);
    // the copy event carries state over.
    public ServerPlayer respawn(ServerPlayer player, boolean keepAllPlayerData, Entity.RemovalReason reason) {
        ServerPlayer newPlayer = new ServerPlayer(server, player.level(), player.getScoreboardName());
        newPlayer.connection = player.connection;
        ServerPlayerEvents.COPY_FROM.invoker().copyFromPlayer(player, newPlayer, keepAllPlayerData);
        player.level().removePlayerImmediately(player, reason);
        players.remove(player);
        placeNewPlayer(newPlayer);
        return newPlayer;
    }

    public void remove(ServerPlayer player) {
        players.remove(player);
    }

    public List<ServerPlayer> getPlayers() {
        return Collections.unmodifiableList(players);
    }
}
