/*
 * Sends a translated welcome message to joining players according to the configured mode.
 * Per-world progress data records which players have already seen it.
 */
package com.callavio;

import com.callavio.config.ArpgGeneralConfig;
import com.callavio.monster.ArpgWorldProgressData;

import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class RuneforgedWelcomeService {
    private RuneforgedWelcomeService() {
    }

    public static void register() {
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> onPlayerJoin(handler.player));
    }

    private static void onPlayerJoin(ServerPlayer player) {
        if (player == null) {
            return;
        }

        ArpgGeneralConfig.WelcomeMessageMode mode = ArpgGeneralConfig.current().display().welcomeMessageMode();
        // Disabled mode, or a player whose level is not a ServerLevel, returns before any world
        // data is loaded.
        if (mode == ArpgGeneralConfig.WelcomeMessageMode.DISABLED || !(player.level() instanceof ServerLevel level)) {
            return;
        }

        ArpgWorldProgressData data = ArpgWorldProgressData.get(level);
        boolean shouldSend = switch (mode) {
            case FIRST_JOIN_ONCE -> !data.hasSeenWelcomeMessage(player.getUUID());
            case EVERY_JOIN -> true;
            // DISABLED has already returned above; the case is here only to keep the switch
            // exhaustive.
            case DISABLED -> false;
        };
        if (!shouldSend) {
            return;
        }

        player.sendSystemMessage(Component.translatable("message.runeforged.welcome"));
        // The player is marked as seen in every sending mode, including EVERY_JOIN. A later switch
        // to FIRST_JOIN_ONCE therefore will not resend to them.
        data.markWelcomeMessageSeen(player.getUUID());
    }
}
