/*
 * Applies cursed-gear costs to players: hunger drained on each hit they land or take, scaled-down
 * natural and peaceful-mode regeneration, and a block on adding enchantments to items whose
 * quality forbids it. Weapon and armor stats supply the food-loss and regen-penalty numbers.
 * Fractional amounts become whole food points by random rounding in applyHungerLoss and
 * scalePeacefulFoodTarget. Hit penalties run only on the server and only for players.
 */
package com.callavio.combat;

import com.callavio.item.ArpgWeaponHelper;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.ItemEnchantments;

public final class ArpgCursedPenaltyService {
	private ArpgCursedPenaltyService() {
	}

	public static void applySuccessfulHitPenalties(LivingEntity attacker, ItemStack weaponStack) {
		if (!(attacker instanceof Player player) || attacker.level().isClientSide() || weaponStack.isEmpty()) {
			return;
		}

		// Stats come from the weapon stack passed in, not from the player's held item; losses at
		// or below 1e-6 count as zero.
		ArpgWeaponCombatStats stats = ArpgWeaponCombatStats.from(weaponStack);
		double hungerLoss = stats.gluttonyFoodLoss();
		if (hungerLoss <= 1.0E-6D) {
			return;
		}

		applyHungerLoss(player, hungerLoss);
	}

	public static void applyReceivedHitPenalties(LivingEntity target) {
		if (!(target instanceof Player player) || target.level().isClientSide()) {
			return;
		}

		ArpgArmorCombatStats stats = ArpgArmorCombatStats.from(player);
		double hungerLoss = stats.gluttonyFoodLoss();
		if (hungerLoss <= 1.0E-6D) {
			return;
		}

		applyHungerLoss(player, hungerLoss);
	}

	/**
	 * Non-positive heals pass through untouched; otherwise the heal is multiplied by the combined
	 * regen multiplier, so a 1.0 heal with a 30% total penalty becomes 0.7.
	 */
	public static float scaleNaturalHeal(ServerPlayer player, float originalHeal) {
		if (originalHeal <= 0.0F) {
			return originalHeal;
		}

		return (float) (originalHeal * naturalRegenMultiplier(player));
	}

	/**
	 * Only the rise above the current saturation is scaled. With current 2, target 5 and
	 * multiplier 0.5 the result is 3.5. A target below the current value returns the current
	 * value, not the target.
	 */
	public static float scalePeacefulSaturationTarget(ServerPlayer player, float targetSaturation) {
		float currentSaturation = player.getFoodData().getSaturationLevel();
		float gain = Math.max(0.0F, targetSaturation - currentSaturation);
		return currentSaturation + gain * (float) naturalRegenMultiplier(player);
	}

	public static int scalePeacefulFoodTarget(ServerPlayer player, int targetFoodLevel) {
		int currentFoodLevel = player.getFoodData().getFoodLevel();
		int gain = Math.max(0, targetFoodLevel - currentFoodLevel);
		if (gain <= 0) {
			return targetFoodLevel;
		}

		// The scaled gain is split into a whole part and a fraction, and the fraction is granted
		// as one extra point with that probability. A gain of 3 at multiplier 0.5 is 1.5: one
		// point always, a second point half the time.
		double scaledGain = gain * naturalRegenMultiplier(player);
		int appliedGain = Mth.floor(scaledGain);
		double fractionalGain = scaledGain - appliedGain;
		if (fractionalGain > 1.0E-6D && player.getRandom().nextDouble() < fractionalGain) {
			appliedGain++;
		}

		return currentFoodLevel + appliedGain;
	}

	/**
	 * Blocked only when the base item's quality disables enchanting and the addition carries
	 * enchantments, either applied or stored, as on enchanted books.
	 */
	public static boolean blocksAdditionalEnchanting(ItemStack baseStack, ItemStack additionStack) {
		return ArpgWeaponHelper.peekQuality(baseStack).disablesEnchanting() && hasEnchantments(additionStack);
	}

	private static boolean hasEnchantments(ItemStack stack) {
		if (stack.isEmpty()) {
			return false;
		}

		ItemEnchantments enchantments = stack.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY);
		if (!enchantments.isEmpty()) {
			return true;
		}

		ItemEnchantments storedEnchantments = stack.getOrDefault(DataComponents.STORED_ENCHANTMENTS, ItemEnchantments.EMPTY);
		return !storedEnchantments.isEmpty();
	}

	/**
	 * Weapon and armor penalty percents add together, and the multiplier is 1 minus their sum over
	 * 100, clamped at 0. Penalties of 60% and 50% therefore yield 0 rather than negative healing.
	 */
	private static double naturalRegenMultiplier(ServerPlayer player) {
		double penaltyPercent = ArpgWeaponCombatStats.from(player.getWeaponItem()).naturalRegenPenaltyPercent();
		penaltyPercent += ArpgArmorCombatStats.from(player).naturalRegenPenaltyPercent();
		return Math.max(0.0D, 1.0D - (penaltyPercent / 100.0D));
	}

	private static void applyHungerLoss(Player player, double hungerLoss) {
		// Same whole-plus-random-fraction rounding: a loss of 1.25 always takes one food point and
		// takes a second with 25% chance.
		int guaranteedLoss = Mth.floor(hungerLoss);
		double fractionalLoss = hungerLoss - guaranteedLoss;
		int totalLoss = guaranteedLoss;
		if (fractionalLoss > 1.0E-6D && player.getRandom().nextDouble() < fractionalLoss) {
			totalLoss++;
		}

		if (totalLoss <= 0) {
			return;
		}

		// Food level stops at zero.
		int targetFoodLevel = Math.max(0, player.getFoodData().getFoodLevel() - totalLoss);
		player.getFoodData().setFoodLevel(targetFoodLevel);
		// Saturation is capped at the new food level so it never exceeds the reduced food.
		if (player.getFoodData().getSaturationLevel() > targetFoodLevel) {
			player.getFoodData().setSaturation(targetFoodLevel);
		}
	}
}
