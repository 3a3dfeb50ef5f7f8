/*
 * Adjusts what every living entity takes from hits and effects, in two phases. Before a hit, it
 * rescales creeper explosion damage by monster level with a soft cap and rolls armor dodge. After
 * a hit lands, it applies cursed penalties. After magic absorption, it applies an on-fire physical
 * penalty, then capped affix reduction, then elite modification. It also runs per-tick unique
 * armor and weapon aura effects and shortens harmful effects by debuff resistance. Two per-entity
 * flags guard the re-entrant calls to hurtServer and addEffect, so the inner call does not repeat
 * the adjustment.
 */
package com.callavio.mixin;

import com.callavio.combat.ArpgArmorCombatStats;
import com.callavio.combat.ArpgAttackAffixService;
import com.callavio.combat.ArpgCursedPenaltyService;
import com.callavio.combat.ArpgUniqueAffixService;
import com.callavio.combat.ArpgWeaponAuraParticleService;
import com.callavio.effect.ArpgMobEffects;
import com.callavio.monster.ArpgEliteMonsterService;
import com.callavio.monster.ArpgMonsterService;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Creeper;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
public abstract class LivingEntityAffixArmorMixin
{

	/**
	 * The resistance is negative, so the multiplier below is 1 - (-10)/100 = 1.1: a 10% increase
	 * to physical melee or projectile damage while burning.
	 */
	@Unique
	private static final float ON_FIRE_PHYSICAL_RESISTANCE_PENALTY = -10.0F;

	/**
	 * Affix reduction removes at most 80% of the damage, whatever the summed percentage.
	 */
	@Unique
	private static final double MAX_AFFIX_DAMAGE_REDUCTION_MULTIPLIER = 0.8D;

	@Unique
	private boolean callavio$adjustingAffixEffect;

	@Unique
	private boolean callavio$applyingMonsterSoftCap;

	@Inject(method = "hurtServer", at = @At("HEAD"), cancellable = true)
	private void callavio$applyArmorDodge(ServerLevel level, DamageSource damageSource, float amount, CallbackInfoReturnable<Boolean> cir)
	{
		LivingEntity self = (LivingEntity) (Object) this;
		if (amount <= 0.0F || self.level().isClientSide())
		{
			return;
		}
		// Only explosions caused by a creeper are rescaled. If the scaled, capped amount differs
		// from the incoming one by more than a tiny epsilon, the hit is replaced by a fresh call;
		// otherwise it falls through to the dodge roll.
		if (!callavio$applyingMonsterSoftCap
				&& damageSource != null
				&& damageSource.is(DamageTypeTags.IS_EXPLOSION)
				&& damageSource.getEntity() instanceof Creeper creeper)
		{
			float scaledAmount = ArpgMonsterService.scaleOutgoingDamageByMonsterLevel(creeper, amount);
			float cappedAmount = ArpgAttackAffixService.applyMobDirectDamageSoftCap(creeper, scaledAmount);
			if (Math.abs(cappedAmount - amount) > 1.0E-6F)
			{
				// Re-enter hurtServer with the adjusted amount; the flag keeps it from being scaled twice.
				callavio$applyingMonsterSoftCap = true;
				try
				{
					cir.setReturnValue(self.hurtServer(level, damageSource, cappedAmount));
				}
				finally
				{
					callavio$applyingMonsterSoftCap = false;
				}
				// The inner call already ran the dodge roll, so the outer call returns without
				// rolling a second time.
				return;
			}
		}

		ArpgArmorCombatStats armorStats = ArpgArmorCombatStats.from(self);
		if (!armorStats.canDodge(damageSource))
		{
			return;
		}
		// For example, a dodge chance of 25 cancels the hit when the roll is below 0.25. Returning
		// false reports that no damage was taken.
		if (self.getRandom().nextDouble() < armorStats.dodgeChancePercent() / 100.0)
		{
			cir.setReturnValue(false);
		}
	}

	@Inject(method = "hurtServer", at = @At("RETURN"))
	private void callavio$applyArmorCursedHitPenalty(
			ServerLevel level,
			DamageSource damageSource,
			float amount,
			CallbackInfoReturnable<Boolean> cir
	)
	{
		// Penalties apply only to positive amounts that hurtServer reports as landed, so dodged
		// hits and NaN amounts trigger nothing.
		if (!(amount > 0.0F) || !cir.getReturnValueZ())
		{
			return;
		}
		ArpgCursedPenaltyService.applyReceivedHitPenalties((LivingEntity) (Object) this);
	}

	@Inject(method = "tick", at = @At("TAIL"))
	private void callavio$applyArmorUniqueTickEffects(CallbackInfo ci)
	{
		ArpgUniqueAffixService.applyArmorTickEffects((LivingEntity) (Object) this);
		ArpgWeaponAuraParticleService.tick((LivingEntity) (Object) this);
	}

	@Inject(method = "getDamageAfterMagicAbsorb", at = @At("RETURN"), cancellable = true)
	private void callavio$applyArmorAffixReduction(DamageSource damageSource, float amount, CallbackInfoReturnable<Float> cir)
	{
		float postMagicDamage = cir.getReturnValue();
		// Zero or negative damage passes through untouched and skips elite modification too.
		if (postMagicDamage <= 0.0F)
		{
			return;
		}
		LivingEntity self = (LivingEntity) (Object) this;
		if (self.isOnFire() && isPhysicalAttackDamage(damageSource))
		{
			float multiplier = 1.0F - ON_FIRE_PHYSICAL_RESISTANCE_PENALTY / 100.0F;
			postMagicDamage = (float) Math.max(0.0, postMagicDamage * multiplier);
			if (postMagicDamage <= 0.0F)
			{
				cir.setReturnValue(0.0F);
				return;
			}
		}
		ArpgArmorCombatStats armorStats = ArpgArmorCombatStats.from(self);
		// For example, 10 damage with 90% reduction would drop by 9, but the cap limits that to 10
		// × 0.8 = 8, leaving 2 before elite modification.
		double reductionPercent = armorStats.totalReductionPercent(self, damageSource);
		if (reductionPercent <= 0.0)
		{
			// Elite modification still applies when there is no affix reduction.
			cir.setReturnValue(ArpgEliteMonsterService.modifyIncomingDamage(self, damageSource, postMagicDamage));
			return;
		}
		double reductionAmount = postMagicDamage * reductionPercent / 100.0;
		reductionAmount = Math.min(reductionAmount, postMagicDamage * MAX_AFFIX_DAMAGE_REDUCTION_MULTIPLIER);
		postMagicDamage = (float) Math.max(0.0, postMagicDamage - reductionAmount);
		cir.setReturnValue(ArpgEliteMonsterService.modifyIncomingDamage(self, damageSource, postMagicDamage));
	}

	/**
	 * Physical here means non-elemental melee or projectile damage, and a null source is never
	 * physical.
	 */
	@Unique
	private static boolean isPhysicalAttackDamage(DamageSource damageSource)
	{
		return damageSource != null
				&& !ArpgArmorCombatStats.isElementalDamage(damageSource)
				&& (ArpgArmorCombatStats.isMeleeDamage(damageSource) || damageSource.is(DamageTypeTags.IS_PROJECTILE));
	}

	@Inject(method = "addEffect(Lnet/minecraft/world/effect/MobEffectInstance;Lnet/minecraft/world/entity/Entity;)Z", at = @At("HEAD"), cancellable = true)
	private void callavio$scaleArmorDebuffDuration(MobEffectInstance effectInstance, Entity source, CallbackInfoReturnable<Boolean> cir)
	{
		// The flag stops the inner addEffect call from scaling the effect again. Beneficial and
		// neutral effects pass through unchanged.
		if (callavio$adjustingAffixEffect
				|| effectInstance == null
				|| effectInstance.getEffect().value().getCategory() != MobEffectCategory.HARMFUL)
		{
			return;
		}
		// Healing denial is exempt from debuff resistance.
		if (effectInstance.is(ArpgMobEffects.HEALING_DENIAL))
		{
			return;
		}
		ArpgArmorCombatStats armorStats = ArpgArmorCombatStats.from((LivingEntity) (Object) this);
		if (Math.abs(armorStats.debuffResistancePercent()) < 1.0E-6)
		{
			return;
		}
		// For example, 30% resistance gives scale 0.7, resistance of 100 or more gives 0, and
		// negative resistance lengthens the effect.
		float scale = (float) Math.max(0.0, 1.0 - armorStats.debuffResistancePercent() / 100.0);
		MobEffectInstance adjustedEffect = effectInstance.withScaledDuration(scale);
		// When scaling leaves the instance unchanged, vanilla continues with the original effect.
		if (adjustedEffect.equals(effectInstance))
		{
			return;
		}
		callavio$adjustingAffixEffect = true;
		try
		{
			cir.setReturnValue(((LivingEntity) (Object) this).addEffect(adjustedEffect, source));
		}
		finally
		{
			callavio$adjustingAffixEffect = false;
		}
	}
}
