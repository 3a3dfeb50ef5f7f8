// Stand-in for the game's CommandSourceStack: only the members this mod calls, plain state, no game rules.
package net.minecraft.commands;

import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

// Who runs a command, where, and with which permission level. Messages go to the output source:
// a player (ServerPlayer.sendSystemMessage) or the server console (printed as plain text).
public class CommandSourceStack {
    private final CommandSource output;
    private final MinecraftServer server;
    private final ServerLevel level;
    private final Vec3 position;
    private final Entity entity;
    private final int permissionLevel;

    public CommandSourceStack(CommandSource output, MinecraftServer server, ServerLevel level, Vec3 position,
            Entity entity, int permissionLevel) {
        this.output = output;
        this.server = server;
        this.level = level;
        this.position = position;
        this.entity = entity;
        this.permissionLevel = permissionLevel;
    }

    /** A source for a player: position and level from the player, messages to the player. */
    public static CommandSourceStack forPlayer(ServerPlayer player, int permissionLevel) {
        ServerLevel level = (ServerLevel) player.level();
        return new CommandSourceStack(player::sendSystemMessage, level.getServer(), level,
                new Vec3(player.getX(), player.getY(), player.getZ()), player, permissionLevel);
    }

    public CommandSourceStack withEntity(Entity entity) {
        return new CommandSourceStack(output, server, level, position, entity, permissionLevel);
    }

    public CommandSourceStack withPosition(Vec3 position) {
        return new CommandSourceStack(output, server, level, position, entity, permissionLevel);
    }

    public CommandSourceStack withLevel(ServerLevel level) {
        return new CommandSourceStack(output, server, level, position, entity, permissionLevel);
    }

    public CommandSourceStack withPermission(int permissionLevel) {
        return new CommandSourceStack(output, server, level, position, entity, permissionLevel);
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    public int getPermissionLevel() {
        return permissionLevel;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public Vec3 getPosition() {
        return position;
    }

    public Entity getEntity() {
        return entity;
    }

    public boolean isPlayer() {
        return entity instanceof ServerPlayer;
    }

    public ServerPlayer getPlayer() {
        return entity instanceof ServerPlayer player ? player : null;
    }

    public ServerPlayer getPlayerOrException() {
        if (entity instanceof ServerPlayer player) {
            return player;
        }
        throw new IllegalStateException("A player is required to run this command here");
    }

    public Entity getEntityOrException() {
        if (entity == null) {
            throw new IllegalStateException("An entity is required to run this command here");
        }
        return entity;
    }

    public String getTextName() {
        return entity instanceof ServerPlayer player ? player.getScoreboardName() : "Server";
    }

    public void sendSuccess(Supplier<Component> message, boolean broadcastToOps) {
        output.sendSystemMessage(message.get());
    }

    public void sendFailure(Component message) {
        output.sendSystemMessage(message);
    }

    public void sendSystemMessage(Component message) {
        output.sendSystemMessage(message);
    }
}
