/*
 * Adjusts the damage call made when a thrown trident hits an entity. For a player-owned trident on
 * a server level whose weapon the unique-affix service marks as piercing physical, the damage
 * source becomes the physical-pierce type, with the owner as attacker and the trident as direct
 * source. The damage amount is always passed through the ranged combat service.
 */
package com.callavio.mixin;

import com.callavio.combat.ArpgDamageTypes;
import com.callavio.combat.ArpgRangedCombatService;
import com.callavio.combat.ArpgUniqueAffixService;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.arrow.ThrownTrident;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.EntityHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArgs;
import org.spongepowered.asm.mixin.injection.invoke.arg.Args;

@Mixin(ThrownTrident.class)
public abstract class ThrownTridentMixin {
    // Replaces the damage source for piercing uniques and rescales the trident's physical damage.
    @ModifyArgs(method = "onHitEntity", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/Entity;hurtOrSimulate(Lnet/minecraft/world/damagesource/DamageSource;F)Z"))
    private void callavio$modifyTridentMainDamage(Args args, EntityHitResult entityHitResult) {
        ThrownTrident trident = (ThrownTrident) (Object) this;
        ItemStack weaponStack = trident.getWeaponItem();
        // A null weapon item is turned into the empty stack, so the affix check below never
        // receives null.
        weaponStack = weaponStack == null ? ItemStack.EMPTY : weaponStack;

        Entity owner = trident.getOwner();
        if (owner instanceof Player && ArpgUniqueAffixService.usesPiercingPhysical(weaponStack) && trident.level() instanceof ServerLevel serverLevel) {
            args.set(0, ArpgDamageTypes.create(serverLevel, ArpgDamageTypes.PHYSICAL_PIERCE, owner, trident));
        }

        // Argument 1 is the float amount given to hurtOrSimulate, and it is rescaled against the
        // hit entity even when the source was not replaced.
        float originalDamage = args.get(1);
        float adjustedDamage = ArpgRangedCombatService.modifyArrowPhysicalDamage(trident, entityHitResult.getEntity(), originalDamage);
        args.set(1, adjustedDamage);
    }
}
