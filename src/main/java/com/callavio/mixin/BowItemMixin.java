/*
 * Applies ranged weapon stats to bows at three points of a shot. While the bow is being released,
 * the number of ticks drawn is rescaled before it is turned into shot power. When each projectile
 * is launched, its speed is rescaled using the arrow's weapon stack. After launch, the
 * projectile's origin is recorded with the ranged combat service.
 */
package com.callavio.mixin;

import com.callavio.combat.ArpgRangedCombatService;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArgs;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.invoke.arg.Args;

@Mixin(BowItem.class)
public abstract class BowItemMixin {
    @ModifyArgs(
            method = "releaseUsing",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/item/BowItem;getPowerForTime(I)F"
            )
    )
    private void callavio$accelerateBowDraw(
            Args args,
            ItemStack weaponStack,
            Level level,
            LivingEntity shooter,
            int remainingUseDuration
    ) {
        // Argument 0 of getPowerForTime is the draw time in ticks, and the shot power is derived
        // from it. A larger returned count therefore acts like a longer draw.
        int usedTicks = args.get(0);
        args.set(0, ArpgRangedCombatService.modifyBowUseTicks(weaponStack, usedTicks));
    }

    @ModifyArgs(
            method = "shootProjectile",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/projectile/Projectile;shootFromRotation(Lnet/minecraft/world/entity/Entity;FFFFF)V"
            )
    )
    private void callavio$increaseBowProjectileSpeed(
            Args args,
            LivingEntity shooter,
            Projectile projectile,
            int shotIndex,
            float speedArg,
            float inaccuracy,
            float angle,
            LivingEntity target
    ) {
        // Index 4 of shootFromRotation, which comes after the shooter and three rotation floats,
        // is the launch speed.
        float speed = args.get(4);
        // Projectiles that are not arrows get an empty weapon stack, so only the service's
        // handling of EMPTY applies to them.
        ItemStack weaponStack = projectile instanceof AbstractArrow arrow ? arrow.getWeaponItem() : ItemStack.EMPTY;
        args.set(4, ArpgRangedCombatService.modifyProjectileSpeed(weaponStack, speed));
    }

    @Inject(
            method = "shootProjectile",
            at = @At("TAIL")
    )
    private void callavio$recordBowProjectileOrigin(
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
