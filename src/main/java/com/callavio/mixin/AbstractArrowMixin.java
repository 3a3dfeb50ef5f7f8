/*
 * Hooks arrow hits on entities so that ranged damage follows the custom combat rules. When an
 * arrow strikes, the first hook may swap the damage source and always rescales the damage given to
 * hurtOrSimulate. After vanilla post-hurt effects, the second hook applies the service's post-hit
 * effects. For player-owned arrows it then spawns a damage popup built from the pending
 * per-element values the arrow carries. Both hooks read the arrow's weapon stack and treat null as
 * ItemStack.EMPTY.
 */
package com.callavio.mixin;

import com.callavio.combat.ArpgAttackAffixService;
import com.callavio.combat.ArpgDamagePopupService;
import com.callavio.combat.ArpgDamageTypes;
import com.callavio.combat.ArpgRangedCombatService;
import com.callavio.combat.ArpgUniqueAffixService;
import com.callavio.combat.ArpgWeaponCombatStats;
import com.callavio.monster.ArpgProjectileAffixAccess;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.EntityHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArgs;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.invoke.arg.Args;

@Mixin(AbstractArrow.class)
public abstract class AbstractArrowMixin {
    /**
     * Rewrites the arguments of the hurtOrSimulate call inside onHitEntity: index 0 is the
     * DamageSource and index 1 is the float damage.
     */
    @ModifyArgs(
            method = "onHitEntity",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/Entity;hurtOrSimulate(Lnet/minecraft/world/damagesource/DamageSource;F)Z")
    )
    private void callavio$modifyArrowMainDamage(Args args, EntityHitResult entityHitResult) {
        float originalDamage = args.get(1);
        AbstractArrow arrow = (AbstractArrow) (Object) this;
        ItemStack weaponStack = arrow.getWeaponItem();
        // Turns a missing weapon into EMPTY so the affix check below always gets a non-null stack.
        weaponStack = weaponStack == null ? ItemStack.EMPTY : weaponStack;
        Entity owner = arrow.getOwner();
        // The source is replaced only for player-owned arrows fired from a weapon with the
        // piercing-physical affix, and only on the server, because ArpgDamageTypes.create is given
        // the ServerLevel.
        if (owner instanceof Player && ArpgUniqueAffixService.usesPiercingPhysical(weaponStack)
                && arrow.level() instanceof ServerLevel serverLevel) {
            args.set(0, ArpgDamageTypes.create(
                    serverLevel,
                    ArpgDamageTypes.PHYSICAL_PIERCE,
                    owner,
                    arrow));
        }
        // Damage is rescaled for every arrow, whoever owns it and whether or not the source was
        // swapped above.
        float adjustedDamage = ArpgRangedCombatService.modifyArrowPhysicalDamage(arrow, entityHitResult.getEntity(), originalDamage);
        args.set(1, adjustedDamage);
    }

    @Inject(method = "doPostHurtEffects", at = @At("TAIL"))
    private void callavio$applyArrowElementalDamage(LivingEntity target, CallbackInfo ci) {
        AbstractArrow arrow = (AbstractArrow) (Object) this;
        float displayedDamage = ArpgRangedCombatService.applyArrowPostHitEffects(arrow, target);
        // The popup needs a positive displayed amount, a player owner, and an arrow that exposes
        // its pending damage through ArpgProjectileAffixAccess; otherwise only the effects applied
        // above take place.
        if (displayedDamage > 0.0F && arrow.getOwner() instanceof Player && this instanceof ArpgProjectileAffixAccess projectileAccess) {
            ArpgAttackAffixService.AttackBreakdown breakdown = new ArpgAttackAffixService.AttackBreakdown(
                    projectileAccess.callavio$getPendingPhysicalDamage(),
                    projectileAccess.callavio$getPendingFireDamage(),
                    projectileAccess.callavio$getPendingIceDamage(),
                    projectileAccess.callavio$getPendingLightningDamage(),
                    projectileAccess.callavio$getPendingHolyDamage(),
                    projectileAccess.callavio$getPendingCriticalStrike(),
                    ArpgWeaponCombatStats.from(arrow.getWeaponItem() == null ? ItemStack.EMPTY : arrow.getWeaponItem()).familyDamagePercent(target) > 0.0
            );
            ArpgDamagePopupService.spawn(target, breakdown, displayedDamage);
        }
    }
}
