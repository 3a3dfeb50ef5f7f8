/*
 * Exposes LivingEntity's private lastHurt float so that other code can read or overwrite the
 * stored amount of the last hurt.
 */
package com.callavio.mixin;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(LivingEntity.class)
public interface LivingEntityLastHurtAccessor {
    @Accessor("lastHurt")
    float callavio$getLastHurt();

    @Accessor("lastHurt")
    void callavio$setLastHurt(float value);
}
