/*
 * Stops a creeper from starting to swell while an explosion lock from its resistance state is
 * active, by cancelling setSwellDir on the server.
 */
package com.callavio.mixin;

import com.callavio.combat.ArpgResistanceStateAccess;

import net.minecraft.world.entity.monster.Creeper;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Creeper.class)
public abstract class CreeperSwellLockMixin {
    @Inject(method = "setSwellDir(I)V", at = @At("HEAD"), cancellable = true)
    private void callavio$blockSwellWhileLocked(int swellDir, CallbackInfo ci) {
        // Zero or negative directions, which do not start swelling, always pass through.
        if (swellDir <= 0) {
            return;
        }

        Creeper self = (Creeper) (Object) this;
        if (self.level().isClientSide()) {
            return;
        }

        if (self instanceof ArpgResistanceStateAccess stateAccess) {
            int currentTick = Math.max(self.tickCount, 0);
            // For example, tickCount 100 with an expire tick of 120 cancels the call; from tick
            // 120 on, the call goes through.
            if (currentTick < stateAccess.callavio$getCreeperExplosionLockedExpireTick()) {
                ci.cancel();
            }
        }
    }
}
