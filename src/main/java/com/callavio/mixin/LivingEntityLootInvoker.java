/*
 * Lets other code call LivingEntity's dropFromLootTable directly with a level, a damage source and
 * a player-kill flag, rolling the entity's loot table drops on demand.
 */
package com.callavio.mixin;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(LivingEntity.class)
public interface LivingEntityLootInvoker {
    @Invoker("dropFromLootTable")
    void callavio$dropFromLootTable(ServerLevel level, DamageSource damageSource, boolean playerKill);
}
