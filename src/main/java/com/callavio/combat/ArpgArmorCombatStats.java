/*
 * Gathers the affixes from the four worn armor pieces into one fixed snapshot of defensive totals,
 * then answers damage questions against it. from() builds the snapshot. canDodge, reductionPercent
 * and totalReductionPercent then sort a DamageSource with the static melee, elemental, physical
 * and fire tests and pick which totals apply. Sources that bypass effects or invulnerability skip
 * every affix path. Percent fields are plain percentages, so 25.0 means a quarter.
 */
package com.callavio.combat;

import com.callavio.item.ArpgAffixInstance;
import com.callavio.item.ArpgAffixes;
import com.callavio.item.ArpgWeaponData;
import com.callavio.item.ArpgWeaponHelper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Each component is a summed affix total. from() floors most at zero, but maxHealth, armor,
 * armorToughness, the two armor percents, knockback, movement speed and debuff resistance can go
 * negative.
 */
public record ArpgArmorCombatStats(double maxHealth, double armor, double armorToughness, double armorPercent, double armorToughnessPercent,
								   double knockbackResistancePercent, double movementSpeedPercent, double dodgeChancePercent,
								   double debuffResistancePercent, double slowResistancePercent,
								   double meleeDamageReductionPercent, double projectileDamageReductionPercent,
								   double explosionDamageReductionPercent, double fireDamageReductionPercent,
								   double physicalDamageReductionPercent, double elementalDamageReductionPercent,
								   double suffocationDamageReductionPercent, double helmetPhysicalDamagePercent,
								   double helmetElementalDamagePercent, double sunShelterPercent, double shadowShelterPercent,
								   double stormShelterPercent, double otherworldShelterPercent,
								   double elementalVulnerabilityPercent, double allDamageReductionPercent,
								   double legendaryAllDamageReductionPercent,
								   double regenPer5Seconds, double gluttonyFoodLoss, double naturalRegenPenaltyPercent) {
	/**
	 * Reads head, chest, legs and feet into one list, then sums each affix id across it; an empty
	 * or non-ARPG piece adds nothing. Gluttony and natural regen are negated, so a negative cursed
	 * sum becomes a positive penalty. For example, a cursed_gluttony sum of -2 gives
	 * gluttonyFoodLoss 2, while a positive sum clamps to 0. Debuff resistance subtracts the cursed
	 * debuff duration.
	 */
	public static ArpgArmorCombatStats from(LivingEntity entity) {
		List<ArpgAffixInstance> affixes = new ArrayList<>();
		collectAffixes(entity.getItemBySlot(EquipmentSlot.HEAD), affixes);
		collectAffixes(entity.getItemBySlot(EquipmentSlot.CHEST), affixes);
		collectAffixes(entity.getItemBySlot(EquipmentSlot.LEGS), affixes);
		collectAffixes(entity.getItemBySlot(EquipmentSlot.FEET), affixes);
		return new ArpgArmorCombatStats(
				ArpgAffixes.sumValues("max_health", affixes) + ArpgAffixes.sumValues("cursed_max_health", affixes),
				ArpgAffixes.sumValues("armor", affixes),
				ArpgAffixes.sumValues("armor_toughness", affixes),
				ArpgAffixes.sumValues("cursed_armor_percent", affixes),
				ArpgAffixes.sumValues("cursed_armor_toughness_percent", affixes),
				ArpgAffixes.sumValues("knockback_resistance_percent", affixes),
				ArpgAffixes.sumValues("movement_speed_percent", affixes) + ArpgAffixes.sumValues("cursed_movement_speed_percent", affixes),
				Math.max(0.0, ArpgAffixes.sumValues("dodge_chance", affixes)),
				ArpgAffixes.sumValues("chest_debuff_resistance_percent", affixes) - ArpgAffixes.sumValues("cursed_debuff_duration_percent", affixes),
				Math.max(0.0, ArpgAffixes.sumValues("leggings_slow_resistance_percent", affixes)),
				Math.max(0.0, ArpgAffixes.sumValues("melee_damage_reduction_percent", affixes)),
				Math.max(0.0, ArpgAffixes.sumValues("projectile_damage_reduction_percent", affixes)),
				Math.max(0.0, ArpgAffixes.sumValues("explosion_damage_reduction_percent", affixes)),
				Math.max(0.0, ArpgAffixes.sumValues("fire_damage_reduction_percent", affixes)),
				Math.max(0.0, ArpgAffixes.sumValues("chest_physical_damage_reduction_percent", affixes)),
				Math.max(0.0, ArpgAffixes.sumValues("chest_elemental_damage_reduction_percent", affixes)),
				Math.max(0.0, ArpgAffixes.sumValues("helmet_suffocation_damage_reduction_percent", affixes)),
				Math.max(0.0, ArpgAffixes.sumValues("helmet_physical_damage_percent", affixes)),
				Math.max(0.0, ArpgAffixes.sumValues("helmet_elemental_damage_percent", affixes)),
				Math.max(0.0, ArpgAffixes.sumValues("sun_shelter_percent", affixes)),
				Math.max(0.0, ArpgAffixes.sumValues("shadow_shelter_percent", affixes)),
				Math.max(0.0, ArpgAffixes.sumValues("storm_shelter_percent", affixes)),
				Math.max(0.0, ArpgAffixes.sumValues("otherworld_shelter_percent", affixes)),
				Math.max(0.0, ArpgAffixes.sumValues("cursed_elemental_vulnerability_percent", affixes)),
				Math.max(0.0, ArpgAffixes.sumValues("unique_all_damage_reduction_percent", affixes)),
				Math.max(0.0, ArpgAffixes.sumValues("legendary_all_damage_reduction_percent", affixes)),
				Math.max(0.0, ArpgAffixes.sumValues("unique_regen_per_5s", affixes)),
				Math.max(0.0, -ArpgAffixes.sumValues("cursed_gluttony", affixes)),
				Math.max(0.0, -ArpgAffixes.sumValues("cursed_natural_regen_percent", affixes))
		);
	}

	/**
	 * Tests every component for non-zero, so a negative total such as a net-cursed debuff
	 * resistance also counts.
	 */
	public boolean hasAnyStats() {
		return this.maxHealth != 0.0
				|| this.armor != 0.0
				|| this.armorToughness != 0.0
				|| this.armorPercent != 0.0
				|| this.armorToughnessPercent != 0.0
				|| this.knockbackResistancePercent != 0.0
				|| this.movementSpeedPercent != 0.0
				|| this.dodgeChancePercent != 0.0
				|| this.debuffResistancePercent != 0.0
				|| this.slowResistancePercent != 0.0
				|| this.meleeDamageReductionPercent != 0.0
				|| this.projectileDamageReductionPercent != 0.0
				|| this.explosionDamageReductionPercent != 0.0
				|| this.fireDamageReductionPercent != 0.0
				|| this.physicalDamageReductionPercent != 0.0
				|| this.elementalDamageReductionPercent != 0.0
				|| this.suffocationDamageReductionPercent != 0.0
				|| this.helmetPhysicalDamagePercent != 0.0
				|| this.helmetElementalDamagePercent != 0.0
				|| this.sunShelterPercent != 0.0
				|| this.shadowShelterPercent != 0.0
				|| this.stormShelterPercent != 0.0
				|| this.otherworldShelterPercent != 0.0
				|| this.elementalVulnerabilityPercent != 0.0
				|| this.allDamageReductionPercent != 0.0
				|| this.legendaryAllDamageReductionPercent != 0.0
				|| this.regenPer5Seconds != 0.0
				|| this.gluttonyFoodLoss != 0.0
				|| this.naturalRegenPenaltyPercent != 0.0;
	}

	/**
	 * A hit can be dodged only if the chance is positive and it is a melee or projectile hit;
	 * bypassing sources never qualify. The roll itself happens elsewhere.
	 */
	public boolean canDodge(DamageSource damageSource) {
		if (!(this.dodgeChancePercent > 0.0) || bypassesArmorAffixes(damageSource)) {
			return false;
		}
		return isMeleeDamage(damageSource) || damageSource.is(DamageTypeTags.IS_PROJECTILE);
	}

	/**
	 * Adds the all-damage reduction to every category the source matches, so one hit can stack
	 * several: vanilla fire gets fire plus elemental, and a player attack gets melee plus
	 * physical. Example: all 5, melee 10 and physical 8 give 23. Drowning and in-wall damage use
	 * the suffocation bonus. Only the floor at 0 applies here.
	 */
	public double reductionPercent(DamageSource damageSource) {
		if (bypassesArmorAffixes(damageSource)) {
			return 0.0;
		}
		double total = this.allDamageReductionPercent;
		if (isMeleeDamage(damageSource)) {
			total += this.meleeDamageReductionPercent;
		}
		if (damageSource.is(DamageTypeTags.IS_PROJECTILE)) {
			total += this.projectileDamageReductionPercent;
		}
		if (damageSource.is(DamageTypeTags.IS_EXPLOSION)) {
			total += this.explosionDamageReductionPercent;
		}
		if (isFireDamage(damageSource)) {
			total += this.fireDamageReductionPercent;
		}
		if (damageSource.is(DamageTypes.IN_WALL) || damageSource.is(DamageTypes.DROWN)) {
			total += this.suffocationDamageReductionPercent;
		}
		if (isPhysicalDamage(damageSource)) {
			total += this.physicalDamageReductionPercent;
		}
		if (isElementalDamage(damageSource)) {
			total += this.elementalDamageReductionPercent;
		}
		return Math.max(0.0, total);
	}

	/**
	 * Adds the best shelter bonus to the category reduction, then applies the legendary reduction,
	 * capped at 80, as a separate factor. Example: additive 30 and legendary 20 give 100 × (1 −
	 * 0.7 × 0.8) = 44. An additive pool of 100 or more zeroes its multiplier, so the result is
	 * 100.
	 */
	public double totalReductionPercent(LivingEntity defender, DamageSource damageSource) {
		if (bypassesArmorAffixes(damageSource)) {
			return 0.0;
		}
		double additiveReduction = Math.max(0.0, this.reductionPercent(damageSource) + this.situationalShelterPercent(defender));
		double independentReduction = Math.max(0.0, Math.min(80.0, this.legendaryAllDamageReductionPercent));
		if (independentReduction <= 0.0) {
			return additiveReduction;
		}

		// The legendary reduction stacks multiplicatively with the additive pool
		double additiveMultiplier = Math.max(0.0, 1.0 - additiveReduction / 100.0);
		double independentMultiplier = Math.max(0.0, 1.0 - independentReduction / 100.0);
		return Math.max(0.0, 100.0 * (1.0 - additiveMultiplier * independentMultiplier));
	}

	/**
	 * Vulnerability raises elemental damage taken: 25 gives 1.25. There is no floor here, but
	 * from() keeps the field at zero or above.
	 */
	public double elementalDamageTakenMultiplier() {
		return 1.0 + this.elementalVulnerabilityPercent / 100.0;
	}

	/**
	 * A helmet physical bonus of 20 gives 1.2.
	 */
	public double helmetPhysicalDamageMultiplier() {
		return Math.max(0.0, 1.0 + this.helmetPhysicalDamagePercent / 100.0);
	}

	public double helmetElementalDamageMultiplier() {
		return Math.max(0.0, 1.0 + this.helmetElementalDamagePercent / 100.0);
	}

	/**
	 * Checks day, night, storm and otherworld separately and keeps only the largest matching
	 * shelter, so shelters never stack: sun 10 and storm 15 during a daytime storm yield 15. A
	 * null defender gets no bonus.
	 */
	public double situationalShelterPercent(LivingEntity defender) {
		if (defender == null) {
			return 0.0;
		}
		Level level = defender.level();
		double bonus = 0.0;
		if (ArpgWorldConditionService.isOverworldDay(level)) {
			bonus = Math.max(bonus, this.sunShelterPercent);
		}
		if (ArpgWorldConditionService.isOverworldNight(level)) {
			bonus = Math.max(bonus, this.shadowShelterPercent);
		}
		if (ArpgWorldConditionService.isStormContext(level, defender)) {
			bonus = Math.max(bonus, this.stormShelterPercent);
		}
		if (ArpgWorldConditionService.isOtherworld(level)) {
			bonus = Math.max(bonus, this.otherworldShelterPercent);
		}
		return bonus;
	}

	/**
	 * Projectile, explosion and fire tags rule a source out first, even when it is also a mob or
	 * player attack. Otherwise the listed attack types count, as does any source that a living
	 * entity dealt directly as itself rather than through an intermediary.
	 */
	public static boolean isMeleeDamage(DamageSource damageSource) {
		if (damageSource.is(DamageTypeTags.IS_PROJECTILE)
				|| damageSource.is(DamageTypeTags.IS_EXPLOSION)
				|| damageSource.is(DamageTypeTags.IS_FIRE)) {
			return false;
		}
		if (damageSource.is(DamageTypes.PLAYER_ATTACK)
				|| damageSource.is(DamageTypes.MOB_ATTACK)
				|| damageSource.is(DamageTypes.MOB_ATTACK_NO_AGGRO)
				|| damageSource.is(DamageTypes.STING)
				|| damageSource.is(DamageTypes.MACE_SMASH)) {
			return true;
		}
		return damageSource.getDirectEntity() instanceof LivingEntity && damageSource.getDirectEntity() == damageSource.getEntity();
	}

	/**
	 * Custom element types and the vanilla freezing, lightning, explosion and fire tags all count,
	 * so explosions also take the elemental reduction.
	 */
	public static boolean isElementalDamage(DamageSource damageSource) {
		return damageSource.is(ArpgDamageTypes.FIRE)
				|| damageSource.is(ArpgDamageTypes.ICE)
				|| damageSource.is(ArpgDamageTypes.LIGHTNING)
				|| damageSource.is(ArpgDamageTypes.HOLY)
				|| damageSource.is(DamageTypeTags.IS_FREEZING)
				|| damageSource.is(DamageTypeTags.IS_LIGHTNING)
				|| damageSource.is(DamageTypeTags.IS_EXPLOSION)
				|| damageSource.is(DamageTypeTags.IS_FIRE);
	}

	/**
	 * Physical damage is anything neither elemental nor one of the listed magic, wither, drowning,
	 * starvation, border or kill types.
	 */
	private static boolean isPhysicalDamage(DamageSource damageSource) {
		return !isElementalDamage(damageSource)
				&& !damageSource.is(DamageTypes.MAGIC)
				&& !damageSource.is(DamageTypes.INDIRECT_MAGIC)
				&& !damageSource.is(DamageTypes.WITHER)
				&& !damageSource.is(DamageTypes.DROWN)
				&& !damageSource.is(DamageTypes.STARVE)
				&& !damageSource.is(DamageTypes.OUTSIDE_BORDER)
				&& !damageSource.is(DamageTypes.GENERIC_KILL);
	}

	private static boolean isFireDamage(DamageSource damageSource) {
		return damageSource.is(DamageTypeTags.IS_FIRE) || damageSource.is(ArpgDamageTypes.FIRE);
	}

	/**
	 * Sources with either tag ignore every armor affix: no dodge, no reduction and no shelter.
	 */
	private static boolean bypassesArmorAffixes(DamageSource damageSource) {
		return damageSource.is(DamageTypeTags.BYPASSES_EFFECTS) || damageSource.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
	}

	/**
	 * Appends each affix group in turn: rolled, legendary, fixed, sealed fixed, unique, cursed and
	 * infusion, skipping null single slots. Duplicate ids across groups or pieces are all kept, so
	 * sumValues adds them together.
	 */
	private static void collectAffixes(ItemStack stack, List<ArpgAffixInstance> collector) {
		if (stack.isEmpty()) {
			return;
		}
		ArpgWeaponData weaponData = ArpgWeaponHelper.getWeaponData(stack);
		if (weaponData == null) {
			return;
		}
		collector.addAll(weaponData.affixes());
		if (weaponData.legendaryAffix() != null) {
			collector.add(weaponData.legendaryAffix());
		}
		collector.addAll(weaponData.fixedAffixes());
		collector.addAll(weaponData.sealedFixedAffixes());
		if (weaponData.uniqueAffix() != null) {
			collector.add(weaponData.uniqueAffix());
		}
		if (weaponData.cursedAffix() != null) {
			collector.add(weaponData.cursedAffix());
		}
		if (weaponData.infusionAffix() != null) {
			collector.add(weaponData.infusionAffix());
		}
	}
}
