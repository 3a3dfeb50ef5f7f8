/*
 * Applies ranged weapon stats to crossbows. The value from getChargeDuration is replaced with the
 * service's adjusted duration, each projectile's launch speed is rescaled before shoot, and each
 * launched projectile has its origin recorded afterwards. It mirrors the bow hooks, except that
 * speed sits at a different argument index and a non-arrow projectile falls back to the shooter's
 * weapon item.
 */
package com.callavio.mixin;

import com.callavio.combat.ArpgRangedCombatService;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArgs;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;
import org.spongepowered.asm.mixin.injection.invoke.arg.Args;

@Mixin(CrossbowItem.class)
public abstract class CrossbowItemMixin {
    @Inject(
            method = "getChargeDuration",
            at = @At("RETURN"),
            cancellable = true
    )
    private static void callavio$reduceCrossbowChargeDuration(
            ItemStack weaponStack,
            LivingEntity livingEntity,
            CallbackInfoReturnable<Integer> cir
    ) {
        // Runs at return so that the service adjusts the duration vanilla computed rather than
        // replacing that calculation.
        cir.setReturnValue(ArpgRangedCombatService.modifyCrossbowChargeDuration(
                weaponStack,
                cir.getReturnValue()));
    }

    @ModifyArgs(
            method = "shootProjectile",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/projectile/Projectile;shoot(DDDFF)V"
            )
    )
    private void callavio$increaseCrossbowProjectileSpeed(
            Args args,
            LivingEntity shooter,
            Projectile projectile,
            int shotIndex,
            float speedArg,
            float inaccuracy,
            float angle,
            LivingEntity target
    ) {
        // shoot takes the x, y and z direction doubles followed by speed and inaccuracy, so index
        // 3 is the speed.
        float speed = args.get(3);
        // Projectiles that are not arrows, such as fireworks, use the shooter's weapon item
        // instead of an empty stack.
        ItemStack weaponStack = projectile instanceof AbstractArrow arrow ? arrow.getWeaponItem() : shooter.getWeaponItem();
        args.set(3, ArpgRangedCombatService.modifyProjectileSpeed(weaponStack, speed));
    }

    @Inject(
            method = "shootProjectile",
            at = @At("TAIL")
    )
    private void callavio$recordCrossbowProjectileOrigin(
            LivingEntity shooter,
            Projectile projectile,
            int shotIndex,
            float speed,
            float inaccuracy,
            float angle,
            LivingEntity target,
            CallbackInfo ci
    ) {
        ArpgRangedCombatService.recordProjectileOrigin(projectile);
    }
}
