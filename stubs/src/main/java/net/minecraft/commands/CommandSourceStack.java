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

    public ServerLevel getLevel() {
        return level;
    }

    public Vec3 getPosition() {
        return position;
    }

    public Entity getEntity() {
        return entity;
    }

    public void sendSuccess(Supplier<Component> message, boolean broadcastToOps) {
        output.sendSystemMessage(message.get());
    }

    public void sendFailure(Component message) {
        output.sendSystemMessage(message);
    }
}
