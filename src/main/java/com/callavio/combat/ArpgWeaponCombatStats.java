package com.callavio.combat;

import com.callavio.enchantment.ArpgEnchantments;
import com.callavio.item.ArpgAffixInstance;
import com.callavio.item.ArpgAffixes;
import com.callavio.item.ArpgCustomWeapons;
import com.callavio.item.ArpgInfusionService;
import com.callavio.item.ArpgSpecialWeaponVariantService;
import com.callavio.item.ArpgWeaponData;
import com.callavio.item.ArpgWeaponHelper;
import com.callavio.item.ArpgWeaponTransmutationService;
import com.callavio.monster.ArpgEliteAffix;
import com.callavio.monster.ArpgEliteMonsterService;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.Level;

/**
 * Combat totals of one weapon stack: its affixes (plus the infusion affix while infusion is
 * enabled), its implicit bonuses as adjusted by a special variant, the variant's own bonuses, its
 * transmutation and its elemental enchantments. Percent fields are percentages, so 15.0 means 15%;
 * damage, range, armour ignore and food loss are flat values.
 */
public record ArpgWeaponCombatStats(double physicalDamage, double physicalDamagePercent, double basePhysicalDamagePercent,
									double fireDamage, double iceDamage, double lightningDamage, double holyDamage,
									double elementalDamagePercent, double fireDamagePercent, double iceDamagePercent,
									double lightningDamagePercent, double holyDamagePercent,
									double physicalAsFirePercent, double physicalAsIcePercent, double physicalAsLightningPercent,
									double physicalAsHolyPercent, double randomElementalConversionPercent,
									double totalRandomElementConversionPercent,
									double enchantFireDamage, double enchantIceDamage, double enchantLightningDamage, double enchantHolyDamage,
									double criticalStrikeChancePercent, double criticalStrikeDamagePercent,
									double allDamagePercent, double legendaryAllDamagePercent, double uniqueAllDamagePercent,
									double nonHolyElementalTotalDamagePercent, double cursedPhysicalDamagePercent,
									double cursedElementalDamagePercent, double mysteryCriticalPhysicalDamagePercent,
									double mysteryNonCriticalElementalDamagePercent,
									double undeadDamagePercent, double humanDamagePercent, double giantDamagePercent,
									double sunBlessingPercent, double shadowBlessingPercent, double stormBlessingPercent,
									double otherworldBlessingPercent,
									double singleWieldDamagePercent, double leapAttackDamagePercent, double dashAttackDamagePercent,
									double weaponSkillDamagePercent, double sweepingDamagePercent,
									double attackSpeedFlat, double attackSpeedPercent, double attackRange, double knockbackDistancePercent,
									double retreatDistance, double elementalResistancePenetrationPercent, double ignoreArmorFlat,
									boolean ignoreArmor, boolean lightningOnHit, boolean explosionOnHit,
									double extraProjectileChancePercent, double infiniteAmmoChancePercent, double projectileSpeedPercent,
									double bowDrawSpeedPercent, double crossbowChargeSpeedPercent, double distanceDamagePercent,
									double gluttonyFoodLoss, double naturalRegenPenaltyPercent,
									boolean orderTransmutation, ArpgDamageElement orderPenaltyElement, ArpgDamageElement orderBoostElement,
									boolean originTransmutation, boolean triadTransmutation, ArpgDamageElement triadBoostElement) {
	private static final ArpgWeaponCombatStats EMPTY = new ArpgWeaponCombatStats(
			0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0,
			0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0,
			0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0,
			false, false, false, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0,
			false, null, null, false, false, null);
	/**
	 * A living target at least this tall, or this wide, counts as giant (endermen, iron golems,
	 * ravagers and the like). Players and zombies stay below both.
	 */
	private static final double GIANT_MIN_HEIGHT = 2.5;
	private static final double GIANT_MIN_WIDTH = 1.5;

	/**
	 * A null or empty stack gives the all-zero stats. Flat damage affixes are scaled by the
	 * stack's affix strength, compound affixes also add their percent to their own damage type.
	 * Most fields are floored at zero. Flat physical damage, the damage and speed percents, attack
	 * range and knockback are not, so cursed affixes, variants and transmutations can push them
	 * negative.
	 */
	public static ArpgWeaponCombatStats from(ItemStack stack) {
		if (stack == null || stack.isEmpty()) {
			return EMPTY;
		}
		List<ArpgAffixInstance> affixes = collectAffixes(stack);
		ArpgCustomWeapons.ImplicitBonuses implicit = ArpgSpecialWeaponVariantService.adjustImplicitBonuses(stack, ArpgCustomWeapons.implicitBonuses(stack));
		ArpgSpecialWeaponVariantService.VariantStats variant = ArpgSpecialWeaponVariantService.stats(stack);
		ArpgWeaponTransmutationService.TransmutationStats transmutation = ArpgWeaponTransmutationService.stats(stack);
		return new ArpgWeaponCombatStats(
				flat(stack, "physical_damage", affixes) + flat(stack, "physical_damage_compound", affixes) + variant.physicalDamageFlat(),
				ArpgAffixes.sumValues("physical_damage_percent", affixes) + compoundPercent("physical_damage_compound", affixes)
						+ variant.physicalDamagePercent() + transmutation.physicalDamagePercent(),
				transmutation.basePhysicalDamagePercent(),
				Math.max(0.0, flat(stack, "fire_damage", affixes) + flat(stack, "fire_damage_compound", affixes)),
				Math.max(0.0, flat(stack, "ice_damage", affixes) + flat(stack, "ice_damage_compound", affixes)),
				Math.max(0.0, flat(stack, "lightning_damage", affixes) + flat(stack, "lightning_damage_compound", affixes)),
				Math.max(0.0, flat(stack, "holy_damage", affixes) + flat(stack, "holy_damage_compound", affixes)),
				// The ancient rune preview hides whether its damage percent is ice or lightning, so
				// it counts for every element there.
				ArpgAffixes.sumValues("elemental_damage_percent", affixes) + ArpgAffixes.sumValues("preview_rune_ancient_damage_percent", affixes)
						+ implicit.elementalDamagePercent() + variant.elementalDamagePercent(),
				compoundPercent("fire_damage_compound", affixes),
				compoundPercent("ice_damage_compound", affixes) + ArpgAffixes.sumValues("rune_ancient_ice_damage_percent", affixes),
				compoundPercent("lightning_damage_compound", affixes) + ArpgAffixes.sumValues("rune_ancient_lightning_damage_percent", affixes),
				compoundPercent("holy_damage_compound", affixes),
				Math.max(0.0, ArpgAffixes.sumValues("physical_as_fire_percent", affixes)),
				Math.max(0.0, ArpgAffixes.sumValues("physical_as_ice_percent", affixes)),
				Math.max(0.0, ArpgAffixes.sumValues("physical_as_lightning_percent", affixes)),
				Math.max(0.0, ArpgAffixes.sumValues("physical_as_holy_percent", affixes) + variant.physicalAsHolyPercent() + transmutation.physicalAsHolyPercent()),
				// Preview runes show their conversion under ids that hide the element, so it is
				// treated like a random one.
				Math.max(0.0, ArpgAffixes.sumValues("rune_resonance_random_conversion_percent", affixes)
						+ ArpgAffixes.sumValues("rune_nature_random_conversion_percent", affixes)
						+ ArpgAffixes.sumValues("preview_rune_resonance_conversion_percent", affixes)
						+ ArpgAffixes.sumValues("preview_rune_ancient_conversion_percent", affixes)),
				Math.max(0.0, transmutation.totalRandomElementConversionPercent()),
				enchantDamage(stack, ArpgEnchantments.FIRE),
				enchantDamage(stack, ArpgEnchantments.LOW_TEMPERATURE),
				enchantDamage(stack, ArpgEnchantments.LIGHTNING),
				enchantDamage(stack, ArpgEnchantments.HOLY),
				Math.max(0.0, ArpgAffixes.sumValues("critical_strike_chance", affixes)
						+ ArpgAffixes.sumValues("rune_bloodthirst_critical_strike_chance_percent", affixes)
						+ implicit.criticalStrikeChancePercent() + transmutation.criticalStrikeChancePercent()),
				ArpgAffixes.sumValues("rune_bloodthirst_critical_strike_damage_percent", affixes),
				ArpgAffixes.sumValues("rune_military_all_damage_percent", affixes),
				ArpgAffixes.sumValues("legendary_all_damage_percent", affixes),
				ArpgAffixes.sumValues("unique_all_damage_percent", affixes),
				transmutation.nonHolyElementalTotalDamagePercent(),
				// The variant's final physical percent and the transmutation's total percents act
				// on the finished damage, the same stage as the cursed penalties, so they compound
				// with them.
				compoundPercents(ArpgAffixes.sumValues("cursed_physical_damage_percent", affixes),
						variant.finalPhysicalDamagePercent(), transmutation.physicalTotalDamagePercent()),
				compoundPercents(ArpgAffixes.sumValues("cursed_elemental_damage_percent", affixes), transmutation.elementalTotalDamagePercent()),
				transmutation.mysteryCriticalPhysicalDamagePercent(),
				transmutation.mysteryNonCriticalElementalDamagePercent(),
				Math.max(0.0, ArpgAffixes.sumValues("undead_damage", affixes)),
				Math.max(0.0, ArpgAffixes.sumValues("human_damage", affixes)),
				Math.max(0.0, ArpgAffixes.sumValues("giant_damage", affixes)),
				Math.max(0.0, ArpgAffixes.sumValues("sun_blessing_percent", affixes)),
				Math.max(0.0, ArpgAffixes.sumValues("shadow_blessing_percent", affixes)),
				Math.max(0.0, ArpgAffixes.sumValues("storm_blessing_percent", affixes)),
				Math.max(0.0, ArpgAffixes.sumValues("otherworld_blessing_percent", affixes)),
				Math.max(0.0, ArpgAffixes.sumValues("single_wield_damage", affixes) + variant.singleWieldDamagePercent()),
				Math.max(0.0, ArpgAffixes.sumValues("leap_attack_damage", affixes) + implicit.leapAttackDamagePercent() + variant.leapAttackDamagePercent()),
				Math.max(0.0, ArpgAffixes.sumValues("dash_attack_damage", affixes) + implicit.dashAttackDamagePercent() + variant.dashAttackDamagePercent()),
				Math.max(0.0, ArpgAffixes.sumValues("weapon_skill_damage", affixes)),
				Math.max(0.0, ArpgAffixes.sumValues("sweeping_damage", affixes) + implicit.sweepingDamagePercent() + variant.sweepingDamagePercent()),
				variant.attackSpeedFlat(),
				ArpgAffixes.sumValues("attack_speed", affixes) + ArpgAffixes.sumValues("cursed_attack_speed", affixes) + transmutation.attackSpeedPercent(),
				ArpgAffixes.sumValues("attack_range", affixes) + ArpgAffixes.sumValues("rune_nature_attack_range", affixes)
						+ ArpgAffixes.sumValues("cursed_attack_range", affixes) + implicit.attackRange() + variant.attackRange(),
				ArpgAffixes.sumValues("knockback_distance", affixes) + ArpgAffixes.sumValues("cursed_knockback_distance", affixes)
						+ implicit.knockbackDistancePercent() + variant.knockbackDistancePercent(),
				Math.max(0.0, implicit.retreatDistance()),
				Math.max(0.0, ArpgAffixes.sumValues("elemental_resistance_penetration", affixes)),
				// Despite its id, ignore_armor_percent rolls flat armour points.
				Math.max(0.0, ArpgAffixes.sumValues("ignore_armor_percent", affixes) + variant.ignoreArmorFlat()),
				ArpgAffixes.sumValues("unique_ignore_armor", affixes) > 0.0,
				ArpgAffixes.sumValues("unique_lightning_on_hit", affixes) > 0.0,
				ArpgAffixes.sumValues("unique_explosion_on_hit", affixes) > 0.0,
				Math.max(0.0, ArpgAffixes.sumValues("extra_projectile_chance", affixes)),
				Math.max(0.0, ArpgAffixes.sumValues("infinite_ammo_chance", affixes)),
				ArpgAffixes.sumValues("projectile_speed", affixes) + ArpgAffixes.sumValues("cursed_projectile_speed", affixes),
				ArpgAffixes.sumValues("bow_draw_speed", affixes) + ArpgAffixes.sumValues("cursed_bow_draw_speed", affixes),
				ArpgAffixes.sumValues("crossbow_charge_speed", affixes) + ArpgAffixes.sumValues("cursed_crossbow_charge_speed", affixes),
				Math.max(0.0, ArpgAffixes.sumValues("distance_damage_percent", affixes)),
				Math.max(0.0, -ArpgAffixes.sumValues("cursed_gluttony", affixes)),
				Math.max(0.0, -ArpgAffixes.sumValues("cursed_natural_regen_percent", affixes)),
				transmutation.orderTransmutation(),
				transmutation.orderPenaltyElement(),
				transmutation.orderBoostElement(),
				transmutation.originTransmutation(),
				transmutation.triadTransmutation(),
				transmutation.triadBoostElement()
		);
	}

	/**
	 * Record equality with the all-zero stats, so a weapon counts as empty only when every source
	 * (affixes, implicits, variant, transmutation and enchantments) adds nothing.
	 */
	public boolean isEmpty() {
		return this.equals(EMPTY);
	}

	public static boolean isUndeadTarget(Entity target) {
		return target != null && target.getType().builtInRegistryHolder().is(EntityTypeTags.UNDEAD);
	}

	/**
	 * Membership comes from the human_mobs entity type tag of the data pack.
	 */
	public static boolean isHumanTarget(Entity target) {
		return target != null && target.getType().builtInRegistryHolder().is(ArpgEntityTags.HUMAN_MOBS);
	}

	/**
	 * Slayer percents of every family the target belongs to, added together. 0 for a null target.
	 */
	public double familyDamagePercent(Entity target) {
		double total = 0.0;
		if (this.undeadDamagePercent > 0.0 && isUndeadTarget(target)) {
			total += this.undeadDamagePercent;
		}
		if (this.humanDamagePercent > 0.0 && isHumanTarget(target)) {
			total += this.humanDamagePercent;
		}
		if (this.giantDamagePercent > 0.0 && isGiantTarget(target)) {
			total += this.giantDamagePercent;
		}
		return total;
	}

	/**
	 * The percent of the blessing in force, 0 when none is.
	 */
	public double situationalBlessingPercent(LivingEntity holder) {
		ArpgBlessingType blessing = this.activeBlessing(holder);
		return blessing == null ? 0.0 : this.blessingPercent(blessing);
	}

	/**
	 * The weapon's blessing whose world condition holds for the holder. Only the largest applicable
	 * one counts, and on a tie the first of sun, shadow, storm and otherworld wins. Null for a null
	 * holder or when no blessing with a positive percent applies.
	 */
	public ArpgBlessingType activeBlessing(LivingEntity holder) {
		if (holder == null) {
			return null;
		}
		Level level = holder.level();
		ArpgBlessingType best = null;
		double bestPercent = 0.0;
		for (ArpgBlessingType blessing : ArpgBlessingType.values()) {
			double percent = this.blessingPercent(blessing);
			if (percent > bestPercent && blessingConditionHolds(blessing, level, holder)) {
				best = blessing;
				bestPercent = percent;
			}
		}
		return best;
	}

	/**
	 * The mystery transmutation's physical penalty joins the final physical multiplier on critical
	 * strikes only.
	 */
	public double effectiveCursedPhysicalDamagePercent(boolean criticalStrike) {
		return criticalStrike
				? compoundPercents(this.cursedPhysicalDamagePercent, this.mysteryCriticalPhysicalDamagePercent)
				: this.cursedPhysicalDamagePercent;
	}

	/**
	 * The mystery transmutation's elemental penalty joins the final elemental multiplier on
	 * non-critical hits only.
	 */
	public double effectiveCursedElementalDamagePercent(boolean criticalStrike) {
		return criticalStrike
				? this.cursedElementalDamagePercent
				: compoundPercents(this.cursedElementalDamagePercent, this.mysteryNonCriticalElementalDamagePercent);
	}

	/**
	 * The four fixed physical-to-element conversions together, capped at 100.
	 */
	public double staticPhysicalConversionPercent() {
		return Math.min(100.0, this.uncappedStaticConversionPercent());
	}

	/**
	 * The random conversion that still fits beside the fixed ones, so both together never pass
	 * 100. For example, 70% fixed and 50% random leave 30% random.
	 */
	public double availableRandomElementalConversionPercent() {
		return Math.max(0.0, Math.min(this.randomElementalConversionPercent, 100.0 - this.staticPhysicalConversionPercent()));
	}

	/**
	 * The element's fixed share of the given physical damage. When the fixed shares add up to more
	 * than 100%, each is scaled down so together they convert exactly all of it. Physical, null
	 * and non-positive damage give 0.
	 */
	public double convertedPhysicalDamage(ArpgDamageElement element, double physicalDamage) {
		double percent = this.conversionPercent(element);
		if (physicalDamage <= 0.0 || percent <= 0.0) {
			return 0.0;
		}
		double total = this.uncappedStaticConversionPercent();
		if (total > 100.0) {
			percent *= 100.0 / total;
		}
		return physicalDamage * percent / 100.0;
	}

	/**
	 * Flat affix damage of the element, 0 for physical and null.
	 */
	public double flatElementalDamage(ArpgDamageElement element) {
		if (element == null) {
			return 0.0;
		}
		return switch (element) {
			case FIRE -> this.fireDamage;
			case ICE -> this.iceDamage;
			case LIGHTNING -> this.lightningDamage;
			case HOLY -> this.holyDamage;
			case PHYSICAL -> 0.0;
		};
	}

	/**
	 * 1 plus the general and the element's own percent, floored at 0. Null means the generic
	 * element and takes the general percent alone; physical is not scaled here and gives 1.
	 */
	public double elementalMultiplier(ArpgDamageElement element) {
		if (element == ArpgDamageElement.PHYSICAL) {
			return 1.0;
		}
		double elementPercent = element == null ? 0.0 : switch (element) {
			case FIRE -> this.fireDamagePercent;
			case ICE -> this.iceDamagePercent;
			case LIGHTNING -> this.lightningDamagePercent;
			case HOLY -> this.holyDamagePercent;
			case PHYSICAL -> 0.0;
		};
		return Math.max(0.0, 1.0 + (this.elementalDamagePercent + elementPercent) / 100.0);
	}

	/**
	 * Flat damage plus the converted damage, scaled by the element's multiplier. A base of zero or
	 * less gives 0. For example, 4 fire with 6 converted and +50% gives 15.
	 */
	public double scaledElementalDamage(ArpgDamageElement element, double convertedDamage) {
		double baseDamage = this.flatElementalDamage(element) + Math.max(0.0, convertedDamage);
		if (baseDamage <= 0.0) {
			return 0.0;
		}
		return baseDamage * this.elementalMultiplier(element);
	}

	private double conversionPercent(ArpgDamageElement element) {
		if (element == null) {
			return 0.0;
		}
		return switch (element) {
			case FIRE -> this.physicalAsFirePercent;
			case ICE -> this.physicalAsIcePercent;
			case LIGHTNING -> this.physicalAsLightningPercent;
			case HOLY -> this.physicalAsHolyPercent;
			case PHYSICAL -> 0.0;
		};
	}

	private double uncappedStaticConversionPercent() {
		return this.physicalAsFirePercent + this.physicalAsIcePercent + this.physicalAsLightningPercent + this.physicalAsHolyPercent;
	}

	private double blessingPercent(ArpgBlessingType blessing) {
		return switch (blessing) {
			case SUN -> this.sunBlessingPercent;
			case SHADOW -> this.shadowBlessingPercent;
			case STORM -> this.stormBlessingPercent;
			case OTHERWORLD -> this.otherworldBlessingPercent;
		};
	}

	private static boolean blessingConditionHolds(ArpgBlessingType blessing, Level level, LivingEntity holder) {
		return switch (blessing) {
			case SUN -> ArpgWorldConditionService.isOverworldDay(level);
			case SHADOW -> ArpgWorldConditionService.isOverworldNight(level);
			case STORM -> ArpgWorldConditionService.isStormContext(level, holder);
			case OTHERWORLD -> ArpgWorldConditionService.isOtherworld(level);
		};
	}

	/**
	 * Giant elites always count. Other living targets count by size.
	 */
	private static boolean isGiantTarget(Entity target) {
		if (!(target instanceof LivingEntity livingTarget)) {
			return false;
		}
		return ArpgEliteMonsterService.hasAffix(livingTarget, ArpgEliteAffix.GIANT)
				|| livingTarget.getBbHeight() >= GIANT_MIN_HEIGHT
				|| livingTarget.getBbWidth() >= GIANT_MIN_WIDTH;
	}

	/**
	 * Multiplies 1 + p / 100 for each percent, each floored at 0, and returns the product as a
	 * percent again. For example, -50 and -20 give -60.
	 */
	private static double compoundPercents(double... percents) {
		double multiplier = 1.0;
		for (double percent : percents) {
			multiplier *= Math.max(0.0, 1.0 + percent / 100.0);
		}
		return (multiplier - 1.0) * 100.0;
	}

	/**
	 * Flat damage affixes take the stack's affix strength. Other ids get a multiplier of 1.
	 */
	private static double flat(ItemStack stack, String affixId, List<ArpgAffixInstance> affixes) {
		return ArpgAffixes.sumValues(affixId, affixes) * ArpgWeaponHelper.affixStrengthMultiplier(stack, affixId);
	}

	/**
	 * The percent part of compound affixes, never scaled by affix strength.
	 */
	private static double compoundPercent(String affixId, List<ArpgAffixInstance> affixes) {
		double total = 0.0;
		for (ArpgAffixInstance affix : affixes) {
			if (affix.affixId().equals(affixId)) {
				total += ArpgAffixes.resolveCompoundDamagePercent(affix);
			}
		}
		return total;
	}

	private static double enchantDamage(ItemStack stack, ResourceKey<Enchantment> key) {
		return ArpgEnchantments.sharpnessStyleDamage(ArpgEnchantments.getLevel(stack, key));
	}

	/**
	 * Reads the stored data without refreshing it. The infusion affix counts only while infusion is
	 * enabled.
	 */
	private static List<ArpgAffixInstance> collectAffixes(ItemStack stack) {
		ArpgWeaponData weaponData = ArpgWeaponHelper.peekWeaponData(stack);
		List<ArpgAffixInstance> affixes = new ArrayList<>(ArpgWeaponHelper.collectAllAffixes(weaponData));
		if (weaponData != null && weaponData.infusionAffix() != null && ArpgInfusionService.infusionEnabled()) {
			affixes.add(weaponData.infusionAffix());
		}
		return affixes;
	}
}
