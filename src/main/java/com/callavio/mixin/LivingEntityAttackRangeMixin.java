/*
 * Extends the reach of spear-tagged weapons by their attack range stat. Variants that replace
 * attack range start from the wielder's interaction range, which for players excludes the weapon's
 * own modifier. They add the bonus and keep vanilla's gap between creative and normal max reach.
 * Other spears add the bonus on top of both vanilla maxima. Minimum reaches, hitbox margin and mob
 * factor stay as vanilla.
 */
package com.callavio.mixin;

import com.callavio.combat.ArpgPlayerAttributeService;
import com.callavio.combat.ArpgWeaponCombatStats;
import com.callavio.item.ArpgItemTags;
import com.callavio.item.ArpgSpecialWeaponVariantService;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.AttackRange;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
public abstract class LivingEntityAttackRangeMixin
{

	@Inject(method = "getAttackRangeWith", at = @At("RETURN"), cancellable = true)
	private void callavio$adjustSpearAttackRange(ItemStack weaponItem, CallbackInfoReturnable<AttackRange> cir)
	{
		if (weaponItem == null || weaponItem.isEmpty() || !weaponItem.is(ArpgItemTags.SPEARS))
		{
			return;
		}

		AttackRange baseAttackRange = cir.getReturnValue();
		if (baseAttackRange == null)
		{
			return;
		}

		LivingEntity self = (LivingEntity) (Object) this;
		ArpgWeaponCombatStats weaponStats = ArpgWeaponCombatStats.from(weaponItem);
		double weaponAttackRangeBonus = weaponStats.attackRange();
		// This gap is reapplied below so creative max reach stays the same distance above normal
		// max reach.
		double creativeRangeDelta = baseAttackRange.maxCreativeReach() - baseAttackRange.maxReach();
		double targetMaxReach;
		double targetCreativeMaxReach;
		if (ArpgSpecialWeaponVariantService.replacesAttackRange(weaponItem))
		{
			double baselineInteractionRange = self instanceof Player player
					? ArpgPlayerAttributeService.interactionRangeWithoutWeaponModifier(player)
					: self.getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE);
			if (self instanceof Player player && player.isCreative())
			{
				// The gap is removed here and added back below. For example, a baseline of 4.5, a
				// gap of 0.5 and a bonus of 1.0 give max 5.0 and creative max 5.5.
				baselineInteractionRange = Math.max(0.0D, baselineInteractionRange - creativeRangeDelta);
			}
			targetMaxReach = Math.max(0.0D, baselineInteractionRange + weaponAttackRangeBonus);
			targetCreativeMaxReach = Math.max(0.0D, targetMaxReach + creativeRangeDelta);
		}
		else
		{
			// The bonus is added to both maxima, and a negative bonus larger than the reach clamps
			// at zero.
			targetMaxReach = Math.max(0.0D, baseAttackRange.maxReach() + weaponAttackRangeBonus);
			targetCreativeMaxReach = Math.max(0.0D, baseAttackRange.maxCreativeReach() + weaponAttackRangeBonus);
		}
		cir.setReturnValue(new AttackRange(
				baseAttackRange.minReach(),
				(float) Math.max(0.0D, targetMaxReach),
				baseAttackRange.minCreativeReach(),
				(float) targetCreativeMaxReach,
				baseAttackRange.hitboxMargin(),
				baseAttackRange.mobFactor()
		));
	}
}
