/*
 * Hides the vanilla wither boss bar whenever the elite-monster service says to suppress it, and
 * uses the service's tracked bar instead. When tracking starts, the player is removed from the
 * vanilla bar and added to the service. When tracking stops, the player is removed from the
 * service. Each server AI step also clears every vanilla bar player while suppression holds.
 */
package com.callavio.mixin;

import com.callavio.monster.ArpgEliteMonsterService;

import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.boss.wither.WitherBoss;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(WitherBoss.class)
public abstract class WitherBossMixin {
    @Shadow @Final private ServerBossEvent bossEvent;

    @Inject(method = "startSeenByPlayer", at = @At("TAIL"))
    private void callavio$suppressVanillaBossBarOnTrack(ServerPlayer player, CallbackInfo ci) {
        WitherBoss self = (WitherBoss) (Object) this;
        if (ArpgEliteMonsterService.shouldSuppressVanillaBossBar(self)) {
            // Runs after vanilla's startSeenByPlayer body, so this removal takes effect over any
            // addition made there.
            this.bossEvent.removePlayer(player);
            ArpgEliteMonsterService.addTrackedEliteBossBarPlayer(self, player);
        }
    }

    @Inject(method = "stopSeenByPlayer", at = @At("TAIL"))
    private void callavio$removeTrackedEliteBossBarOnUntrack(ServerPlayer player, CallbackInfo ci) {
        WitherBoss self = (WitherBoss) (Object) this;
        if (ArpgEliteMonsterService.shouldSuppressVanillaBossBar(self)) {
            ArpgEliteMonsterService.removeTrackedEliteBossBarPlayer(self, player);
        }
    }

    @Inject(method = "customServerAiStep", at = @At("TAIL"))
    private void callavio$clearVanillaBossBarPlayers(ServerLevel level, CallbackInfo ci) {
        WitherBoss self = (WitherBoss) (Object) this;
        if (ArpgEliteMonsterService.shouldSuppressVanillaBossBar(self)) {
            // Clearing on every AI step keeps the vanilla bar empty while suppression holds,
            // whoever was added since the last step.
            this.bossEvent.removeAllPlayers();
        }
    }
}
