/*
 * Connects the living-entity lifecycle to the monster and elite systems. At death, it clears the
 * nameplate, boss bar and pending elite pulses. Each tick, it runs fire burn, elite and nameplate
 * updates in that order. It cancels heals when the elite service says to, reports landed hits to
 * three services, and scales experience for hostile mobs by monster level.
 */
package com.callavio.mixin;

import com.callavio.combat.ArpgFireBurnService;
import com.callavio.monster.ArpgEliteMonsterService;
import com.callavio.monster.ArpgMonsterNameplateService;
import com.callavio.monster.ArpgMonsterService;
import com.callavio.monster.ArpgNameplateDisplayService;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
public abstract class LivingEntityEliteMixin
{

	/**
	 * Runs at the head of die, so display state is cleared before vanilla death handling.
	 */
	@Inject(method = "die", at = @At("HEAD"))
	private void callavio$cleanupNameplateOnDeath(DamageSource damageSource, CallbackInfo ci)
	{
		LivingEntity self = (LivingEntity) (Object) this;
		ArpgNameplateDisplayService.hide(self);
		ArpgEliteMonsterService.clearEliteBossBar(self);
		ArpgEliteMonsterService.clearPendingElitePulses(self);
	}

	@Inject(method = "tick", at = @At("TAIL"))
	private void callavio$tickEliteMonsterState(CallbackInfo ci)
	{
		LivingEntity self = (LivingEntity) (Object) this;
		ArpgFireBurnService.tick(self);
		ArpgEliteMonsterService.tick(self);
		ArpgMonsterNameplateService.tick(self);
	}

	@Inject(method = "heal", at = @At("HEAD"), cancellable = true)
	private void callavio$blockHealingNearEliteTyrants(float amount, CallbackInfo ci)
	{
		// Zero, negative and NaN heals skip the elite check.
		if (!(amount > 0.0F))
		{
			return;
		}
		if (ArpgEliteMonsterService.shouldBlockHealing((LivingEntity) (Object) this))
		{
			// Cancelling drops the whole heal, not part of it.
			ci.cancel();
		}
	}

	@Inject(method = "hurtServer", at = @At("RETURN"))
	private void callavio$rememberEliteDamageWindow(
			ServerLevel level,
			DamageSource damageSource,
			float amount,
			CallbackInfoReturnable<Boolean> cir
	)
	{
		// Only landed positive hits are reported, so dodged or cancelled hits do not count.
		if (!(amount > 0.0F) || !cir.getReturnValueZ())
		{
			return;
		}

		LivingEntity self = (LivingEntity) (Object) this;
		ArpgMonsterService.onSuccessfulDamageTaken(self, damageSource);
		ArpgEliteMonsterService.onSuccessfulDamageTaken(self, damageSource);
		ArpgMonsterNameplateService.onSuccessfulDamageTaken(self, damageSource);
	}

	@Inject(method = "getExperienceReward", at = @At("RETURN"), cancellable = true)
	private void callavio$scaleExperienceWithMonsterLevel(
			ServerLevel level,
			Entity killedByEntity,
			CallbackInfoReturnable<Integer> cir
	)
	{
		LivingEntity self = (LivingEntity) (Object) this;
		int experience = cir.getReturnValueI();
		// Scaling applies only to Enemy entities on a server level that would drop positive
		// experience.
		if (experience <= 0 || !(self.level() instanceof ServerLevel serverLevel) || !(self instanceof Enemy))
		{
			return;
		}
		int monsterLevel = ArpgMonsterService.getMonsterLevel(self, serverLevel);
		double multiplier = ArpgEliteMonsterService.experienceMultiplier(self, monsterLevel);
		// The result is rounded and floored at 1. For example, 5 × 1.5 = 7.5 rounds to 8, and a
		// multiplier of 0.05 still yields 1.
		cir.setReturnValue((int) Math.max(1L, Math.round(experience * multiplier)));
	}
}
