/*
 * Holds the raised attribute limits and the armor math that extends vanilla protection past its
 * 30-point cap. Damage first passes through vanilla-style armor on up to 30 points. A second
 * linear reduction then covers armor from 30 up to 50.
 */
package com.callavio.combat;

import net.minecraft.util.Mth;

public final class ArpgAttributeCaps {
	public static final double MAX_HEALTH_ATTRIBUTE_CAP = 8192.0;
	public static final double ARMOR_ATTRIBUTE_CAP = 50.0;
	public static final double MAX_LEVEL_BONUS_HEALTH_PER_100_PERCENT = 128.0;
	public static final double MAX_ELITE_BONUS_HEALTH_PER_100_PERCENT = 256.0;
	public static final float VANILLA_ARMOR_ATTRIBUTE_CAP = 30.0F;
	public static final float VANILLA_MAX_EFFECTIVE_ARMOR = 20.0F;
	public static final float VANILLA_ARMOR_PROTECTION_DIVIDER = 25.0F;
	public static final float MAX_EFFECTIVE_ARMOR = 50.0F;
	public static final float OVERFLOW_ARMOR_PROTECTION_DIVIDER = 60.0F;
	public static final float MIN_ARMOR_RATIO = 0.2F;

	private static final String MAX_HEALTH_DESCRIPTION_ID = "attribute.name.max_health";
	private static final String ARMOR_DESCRIPTION_ID = "attribute.name.armor";

	private ArpgAttributeCaps() {
	}

	/**
	 * Matches attributes by their translation key and raises only the max health and armor
	 * ceilings; a vanilla max already above the cap is kept.
	 */
	public static double overrideAttributeMax(String descriptionId, double vanillaMax) {
		if (MAX_HEALTH_DESCRIPTION_ID.equals(descriptionId)) {
			return Math.max(vanillaMax, MAX_HEALTH_ATTRIBUTE_CAP);
		}
		if (ARMOR_DESCRIPTION_ID.equals(descriptionId)) {
			return Math.max(vanillaMax, ARMOR_ATTRIBUTE_CAP);
		}
		return vanillaMax;
	}

	public static double cappedLevelBonusHealthAmount(double baseHealth, double requestedAmount) {
		return cappedBonusHealthAmount(baseHealth, requestedAmount, MAX_LEVEL_BONUS_HEALTH_PER_100_PERCENT);
	}

	public static double cappedEliteBonusHealthAmount(double baseHealth, double requestedAmount) {
		return cappedBonusHealthAmount(baseHealth, requestedAmount, MAX_ELITE_BONUS_HEALTH_PER_100_PERCENT);
	}

	/**
	 * requestedAmount is a fraction where 1.0 means 100 percent, and each unit adds the smaller of
	 * base health and the cap. Example: base 300 with the elite cap 256 and 1.5 requested gives
	 * 384, while base 20 gives 30.
	 */
	public static double cappedBonusHealthAmount(double baseHealth, double requestedAmount, double maxBonusHealthPer100Percent) {
		if (requestedAmount <= 0.0) {
			return 0.0;
		}
		if (maxBonusHealthPer100Percent <= 0.0) {
			return 0.0;
		}
		double effectiveBaseHealth = Math.max(1.0, baseHealth);
		double maxBonusHealthPerPercent = Math.min(effectiveBaseHealth, maxBonusHealthPer100Percent);
		return maxBonusHealthPerPercent * requestedAmount;
	}

	/**
	 * Armor minus damage over (2 + toughness/4), held between 20% of the armor and the given
	 * maximum. Example: armor 20, damage 8 and toughness 0 give 16.
	 */
	public static float resolveEffectiveArmor(float armor, float damage, float armorToughness, float maxEffectiveArmor) {
		if (armor <= 0.0F || damage <= 0.0F) {
			return 0.0F;
		}

		float armorFactor = 2.0F + armorToughness / 4.0F;
		return Mth.clamp(armor - damage / armorFactor, armor * MIN_ARMOR_RATIO, maxEffectiveArmor);
	}

	public static float resolveVanillaEffectiveArmor(float armor, float damage, float armorToughness) {
		return resolveEffectiveArmor(Math.min(armor, VANILLA_ARMOR_ATTRIBUTE_CAP), damage, armorToughness, VANILLA_MAX_EFFECTIVE_ARMOR);
	}

	public static float applyOverflowArmorReduction(float damageAfterVanilla, float totalArmor) {
		if (damageAfterVanilla <= 0.0F || totalArmor <= VANILLA_ARMOR_ATTRIBUTE_CAP) {
			return Math.max(0.0F, damageAfterVanilla);
		}

		float overflowArmor = Math.max(0.0F, Math.min(totalArmor, MAX_EFFECTIVE_ARMOR) - VANILLA_ARMOR_ATTRIBUTE_CAP);
		float overflowMultiplier = Math.max(0.0F, 1.0F - overflowArmor / OVERFLOW_ARMOR_PROTECTION_DIVIDER);
		return damageAfterVanilla * overflowMultiplier;
	}

	/**
	 * Example: damage 10, armor 40, toughness 0. The vanilla stage uses 30 armor, whose effective
	 * value of 25 clamps to 20, so 2 damage remains. The 10 overflow points then multiply that by
	 * 1 − 10/60, leaving about 1.67.
	 */
	public static float damageAfterExtendedArmor(float damage, float armor, float armorToughness, float maxEffectiveArmor) {
		float vanillaArmor = Math.min(armor, VANILLA_ARMOR_ATTRIBUTE_CAP);
		float vanillaEffectiveArmor = resolveEffectiveArmor(vanillaArmor, damage, armorToughness, VANILLA_MAX_EFFECTIVE_ARMOR);
		float damageAfterVanilla = damage * (1.0F - vanillaEffectiveArmor / VANILLA_ARMOR_PROTECTION_DIVIDER);
		return applyOverflowArmorReduction(damageAfterVanilla, Math.min(armor, maxEffectiveArmor));
	}
}
