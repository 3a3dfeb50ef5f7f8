/*
 * Ties the vanilla ender dragon fight to the monster services. After the fight marks the dragon
 * killed, the kill is recorded if the monster service reports one for this level. After the fight
 * updates its boss bar players, a live dragon that the elite service flags has its vanilla bar
 * emptied and its viewers handed to that service.
 */
package com.callavio.mixin;

import com.callavio.monster.ArpgEliteMonsterService;
import com.callavio.monster.ArpgMonsterService;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.level.dimension.end.EnderDragonFight;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(EnderDragonFight.class)
public abstract class EnderDragonFightMixin {
    @Shadow
    private ServerLevel level;

    @Shadow
    private ServerBossEvent dragonEvent;

    @Shadow
    private UUID dragonUUID;

    @Inject(method = "setDragonKilled", at = @At("TAIL"))
    private void callavio$recordDragonKilledDay(EnderDragon dragon, CallbackInfo ci) {
        if (ArpgMonsterService.hasKilledEnderDragon(this.level)) {
            ArpgMonsterService.recordEnderDragonKilled(this.level);
        }
    }

    @Inject(method = "updatePlayers", at = @At("TAIL"))
    private void callavio$suppressVanillaDragonBossBar(CallbackInfo ci) {
        // Without a dragon UUID there is no dragon to look up, so the vanilla bar is left as it
        // is.
        if (this.dragonUUID == null) {
            return;
        }
        Entity entity = this.level.getEntity(this.dragonUUID);
        if (entity instanceof EnderDragon dragon && ArpgEliteMonsterService.shouldSuppressVanillaBossBar(dragon)) {
            // The viewer list is copied before removeAllPlayers clears the event, so the service
            // still gets the players who were watching.
            ArpgEliteMonsterService.syncTrackedEliteBossBarPlayers(dragon, List.copyOf(this.dragonEvent.getPlayers()));
            this.dragonEvent.removeAllPlayers();
        }
    }
}
