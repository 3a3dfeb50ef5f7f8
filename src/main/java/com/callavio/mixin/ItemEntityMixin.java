/*
 * Gives dropped item entities a protected lifetime and protection from fire and environmental
 * damage, both decided from the stack they hold. Whenever the stack is set, the protected tick
 * limit is recomputed. When that limit is positive, the vanilla lifetime is made unlimited, so
 * this mixin's own counter in tick becomes the despawn timer. The limit and counter are written to
 * save data and read back, so a reload resumes the countdown rather than restarting it.
 */
package com.callavio.mixin;

import com.callavio.item.ArpgDroppedEquipmentProtectionService;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@SuppressWarnings("UnusedMixin")
@Mixin(ItemEntity.class)
public abstract class ItemEntityMixin extends Entity {
	@Unique private static final String CALLAVIO_PROTECTED_DESPAWN_TICKS_KEY = "CallaVioProtectedDespawnTicks";
	@Unique private static final String CALLAVIO_PROTECTED_LIFETIME_AGE_KEY = "CallaVioProtectedLifetimeAge";
	/**
	 * Ticks the item may exist while protected; zero or less means the vanilla despawn rules
	 * apply.
	 */
	@Unique private int callavio$protectedDespawnTicks;
	/**
	 * Server ticks counted since the stack was last set or since the saved count was loaded.
	 */
	@Unique private int callavio$protectedLifetimeAge;
	@Shadow private int age;

	protected ItemEntityMixin(EntityType<?> entityType, Level level) {
		super(entityType, level);
	}

	@Shadow
	public abstract ItemStack getItem();

	@Shadow
	public abstract void setUnlimitedLifetime();

	@Inject(method = "setItem", at = @At("RETURN"))
	private void callavio$refreshProtectedDespawnTicks(ItemStack itemStack, CallbackInfo ci) {
		boolean wasProtected = this.callavio$protectedDespawnTicks > 0;
		this.callavio$protectedDespawnTicks = ArpgDroppedEquipmentProtectionService.protectedDespawnTicks(itemStack);
		// Any new stack restarts the protected countdown from zero.
		this.callavio$protectedLifetimeAge = 0;
		if (this.callavio$protectedDespawnTicks > 0) {
			this.setUnlimitedLifetime();
		} else if (wasProtected && this.age == Short.MIN_VALUE) {
			this.age = 0;
		}
	}

	@Inject(method = "tick", at = @At("TAIL"))
	private void callavio$discardAfterProtectedLifetime(CallbackInfo ci) {
		// Counting runs only on the server; with a limit of 6000, for example, the entity is
		// discarded on the 6000th server tick after its stack was set.
		if (this.level().isClientSide() || this.isRemoved() || this.callavio$protectedDespawnTicks <= 0) {
			return;
		}

		this.callavio$protectedLifetimeAge++;
		if (this.callavio$protectedLifetimeAge >= this.callavio$protectedDespawnTicks) {
			this.discard();
		}
	}

	@Inject(method = "fireImmune", at = @At("HEAD"), cancellable = true)
	private void callavio$grantLegendaryDropFireImmunity(CallbackInfoReturnable<Boolean> cir) {
		if (ArpgDroppedEquipmentProtectionService.grantsFireImmunity(this.getItem())) {
			cir.setReturnValue(true);
		}
	}

	@Inject(method = "hurtClient", at = @At("HEAD"), cancellable = true)
	private void callavio$blockLegendaryDropClientDamage(DamageSource source, CallbackInfoReturnable<Boolean> cir) {
		if (ArpgDroppedEquipmentProtectionService.blocksEnvironmentalDamage(this.getItem(), source)) {
			cir.setReturnValue(false);
		}
	}

	@Inject(method = "hurtServer", at = @At("HEAD"), cancellable = true)
	private void callavio$blockLegendaryDropServerDamage(ServerLevel level, DamageSource source, float damage, CallbackInfoReturnable<Boolean> cir) {
		// Hits of zero damage are left to vanilla handling.
		if (damage > 0.0F && ArpgDroppedEquipmentProtectionService.blocksEnvironmentalDamage(this.getItem(), source)) {
			cir.setReturnValue(false);
		}
	}

	@Inject(method = "addAdditionalSaveData", at = @At("RETURN"))
	private void callavio$saveProtectedLifetime(ValueOutput output, CallbackInfo ci) {
		if (this.callavio$protectedDespawnTicks > 0) {
			output.putInt(CALLAVIO_PROTECTED_DESPAWN_TICKS_KEY, this.callavio$protectedDespawnTicks);
			output.putInt(CALLAVIO_PROTECTED_LIFETIME_AGE_KEY, this.callavio$protectedLifetimeAge);
		}
	}

	@Inject(method = "readAdditionalSaveData", at = @At("RETURN"))
	private void callavio$loadProtectedLifetime(ValueInput input, CallbackInfo ci) {
		// Saves without these keys fall back to the limit computed from the current stack, with
		// the count starting at 0; a negative saved count is clamped to 0.
		this.callavio$protectedDespawnTicks = input.getIntOr(
				CALLAVIO_PROTECTED_DESPAWN_TICKS_KEY,
				ArpgDroppedEquipmentProtectionService.protectedDespawnTicks(this.getItem())
		);
		this.callavio$protectedLifetimeAge = Math.max(0, input.getIntOr(CALLAVIO_PROTECTED_LIFETIME_AGE_KEY, 0));
		if (this.callavio$protectedDespawnTicks > 0) {
			this.setUnlimitedLifetime();
		}
	}
}
