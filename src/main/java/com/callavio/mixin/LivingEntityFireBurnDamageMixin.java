/*
 * Cancels server-side ON_FIRE damage to a living entity while it has at least one unexpired custom
 * fire burn stack, so that burn state stands in for the normal fire tick damage. All other damage
 * passes through unchanged.
 */
package com.callavio.mixin;

import com.callavio.combat.ArpgFireBurnStateAccess;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
public abstract class LivingEntityFireBurnDamageMixin {
    @Inject(method = "hurtServer", at = @At("HEAD"), cancellable = true)
    private void callavio$blockVanillaOnFireDamageDuringCustomBurn(
            ServerLevel level, DamageSource damageSource, float amount, CallbackInfoReturnable<Boolean> cir) {
        // Zero or negative amounts, a null source and every damage type other than ON_FIRE leave
        // the call untouched.
        if (amount <= 0.0F || damageSource == null || !damageSource.is(DamageTypes.ON_FIRE)) {
            return;
        }

        LivingEntity self = (LivingEntity) (Object) this;
        // The tick count is clamped at zero so the stack query never receives a negative tick.
        int currentTick = Math.max(self.tickCount, 0);

        if (!(self instanceof ArpgFireBurnStateAccess stateAccess) || !stateAccess.callavio$hasFireBurnStacks(currentTick)) {
            return;
        }

        // Returning false reports the hit as not applied and skips the rest of hurtServer.
        cir.setReturnValue(false);
    }
}
