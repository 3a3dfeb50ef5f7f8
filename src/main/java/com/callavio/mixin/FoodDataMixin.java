/*
 * Sends each heal that FoodData.tick gives a server player through
 * ArpgCursedPenaltyService.scaleNaturalHeal before the heal is applied.
 */
package com.callavio.mixin;

import com.callavio.combat.ArpgCursedPenaltyService;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.food.FoodData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(FoodData.class)
public abstract class FoodDataMixin {
    // The cursed natural-regen penalty scales the heal that a full food bar gives.
    @Redirect(method = "tick", at = @At(value = "INVOKE", target = "Lnet/minecraft/server/level/ServerPlayer;heal(F)V"))
    private void callavio$scaleNaturalHeal(ServerPlayer player, float amount) {
        // With no ordinal, the redirect covers every heal call in tick, so the penalty applies to
        // each branch that heals.
        player.heal(ArpgCursedPenaltyService.scaleNaturalHeal(player, amount));
    }
}
