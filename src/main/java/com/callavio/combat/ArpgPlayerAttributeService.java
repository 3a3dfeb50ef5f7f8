/*
 * Keeps a player's vanilla attributes in line with the main-hand weapon and armor stats by
 * maintaining transient modifiers under fixed ids. apply updates the weapon modifiers first, then
 * the armor ones: max health, armor, toughness, knockback resistance, movement speed and slowness
 * compensation. It then clamps current health to the new maximum. updateModifier writes only when
 * the amount or operation changed and removes near-zero modifiers, so repeated calls with
 * unchanged stats leave the attributes alone. baselineValueWithoutModifier backs out one modifier
 * to recover the value without it; the max-health floor and the interaction-range helpers depend
 * on it.
 */
package com.callavio.combat;

import net.minecraft.resources.Identifier;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class ArpgPlayerAttributeService {
	/**
	 * Each id names one modifier slot, so an update replaces the previous modifier under that id
	 * instead of stacking a new one.
	 */
	private static final Identifier ATTACK_SPEED_PERCENT_ID = id("mainhand_attack_speed");
	private static final Identifier ATTACK_SPEED_FLAT_ID = id("mainhand_attack_speed_flat");
	private static final Identifier ATTACK_RANGE_ID = id("mainhand_attack_range");
	private static final Identifier ATTACK_KNOCKBACK_ID = id("mainhand_attack_knockback");
	private static final Identifier MAX_HEALTH_ID = id("armor_max_health");
	private static final Identifier ARMOR_ID = id("armor_flat");
	private static final Identifier ARMOR_PERCENT_ID = id("armor_percent");
	private static final Identifier ARMOR_TOUGHNESS_ID = id("armor_toughness_flat");
	private static final Identifier ARMOR_TOUGHNESS_PERCENT_ID = id("armor_toughness_percent");
	private static final Identifier KNOCKBACK_RESISTANCE_ID = id("armor_knockback_resistance");
	private static final Identifier MOVEMENT_SPEED_ID = id("armor_movement_speed");
	private static final Identifier SLOWNESS_COMPENSATION_ID = id("armor_slow_resistance_compensation");

	private ArpgPlayerAttributeService() {
	}

	public static void apply(Player player) {
		applyWeapon(player, player.getWeaponItem());
		ArpgArmorCombatStats armorStats = ArpgArmorCombatStats.from(player);

		AttributeInstance maxHealth = player.getAttribute(Attributes.MAX_HEALTH);
		updateModifier(maxHealth, MAX_HEALTH_ID,
				capMaxHealthModifier(maxHealth, armorStats.maxHealth()),
				AttributeModifier.Operation.ADD_VALUE);
		updateModifier(player.getAttribute(Attributes.ARMOR), ARMOR_ID, armorStats.armor(), AttributeModifier.Operation.ADD_VALUE);
		// Percent stats become fractions for ADD_MULTIPLIED_TOTAL: 25 becomes 0.25, which scales
		// the total by 1.25.
		updateModifier(player.getAttribute(Attributes.ARMOR), ARMOR_PERCENT_ID,
				armorStats.armorPercent() / 100.0D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
		updateModifier(player.getAttribute(Attributes.ARMOR_TOUGHNESS), ARMOR_TOUGHNESS_ID,
				armorStats.armorToughness(), AttributeModifier.Operation.ADD_VALUE);
		updateModifier(player.getAttribute(Attributes.ARMOR_TOUGHNESS), ARMOR_TOUGHNESS_PERCENT_ID,
				armorStats.armorToughnessPercent() / 100.0D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
		// Knockback resistance is added as a flat value, so 10% becomes +0.1.
		updateModifier(player.getAttribute(Attributes.KNOCKBACK_RESISTANCE), KNOCKBACK_RESISTANCE_ID,
				armorStats.knockbackResistancePercent() / 100.0D, AttributeModifier.Operation.ADD_VALUE);
		updateModifier(player.getAttribute(Attributes.MOVEMENT_SPEED), MOVEMENT_SPEED_ID,
				armorStats.movementSpeedPercent() / 100.0D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
		updateModifier(player.getAttribute(Attributes.MOVEMENT_SPEED), SLOWNESS_COMPENSATION_ID,
				slownessCompensationAmount(player, armorStats), AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);

		// Lowering max health does not lower current health on its own, so it is clamped here.
		if (player.getHealth() > player.getMaxHealth()) {
			player.setHealth(player.getMaxHealth());
		}
	}

	public static void applyWeapon(Player player, ItemStack weapon) {
		ArpgWeaponCombatStats weaponStats = ArpgWeaponCombatStats.from(weapon);

		updateModifier(player.getAttribute(Attributes.ATTACK_SPEED), ATTACK_SPEED_FLAT_ID,
				weaponStats.attackSpeedFlat(), AttributeModifier.Operation.ADD_VALUE);
		updateModifier(player.getAttribute(Attributes.ATTACK_SPEED), ATTACK_SPEED_PERCENT_ID,
				weaponStats.attackSpeedPercent() / 100.0D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
		updateModifier(player.getAttribute(Attributes.ENTITY_INTERACTION_RANGE), ATTACK_RANGE_ID,
				weaponStats.attackRange(), AttributeModifier.Operation.ADD_VALUE);
		updateModifier(player.getAttribute(Attributes.ATTACK_KNOCKBACK), ATTACK_KNOCKBACK_ID,
				weaponStats.knockbackDistancePercent() / 100.0D, AttributeModifier.Operation.ADD_VALUE);
	}

	/**
	 * Starts from the range without the currently applied weapon modifier, so any weapon,
	 * including one not held, can be measured. The result is floored at 0.
	 */
	public static double effectiveInteractionRange(Player player, ItemStack weapon) {
		return Math.max(0.0D, interactionRangeWithoutWeaponModifier(player) + ArpgWeaponCombatStats.from(weapon).attackRange());
	}

	public static double interactionRangeWithoutWeaponModifier(Player player) {
		AttributeInstance attackRange = player.getAttribute(Attributes.ENTITY_INTERACTION_RANGE);
		return attackRange != null
				? baselineValueWithoutModifier(attackRange, ATTACK_RANGE_ID)
				: player.getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE);
	}

	private static void updateModifier(
			AttributeInstance attribute,
			Identifier modifierId,
			double amount,
			AttributeModifier.Operation operation
	) {
		if (attribute == null) {
			return;
		}

		AttributeModifier existing = attribute.getModifier(modifierId);
		// Near-zero amounts remove the modifier instead of leaving an inert one. The same 1e-6
		// tolerance below prevents rewrites caused by float noise.
		if (Math.abs(amount) < 1.0E-6D) {
			if (existing != null) {
				attribute.removeModifier(modifierId);
			}
			return;
		}

		if (existing != null
				&& Math.abs(existing.amount() - amount) < 1.0E-6D
				&& existing.operation() == operation) {
			return;
		}

		// Transient modifiers are not written to save data.
		attribute.addOrUpdateTransientModifier(new AttributeModifier(modifierId, amount, operation));
	}

	private static double capMaxHealthModifier(AttributeInstance attribute, double requestedAmount) {
		if (attribute == null) {
			return requestedAmount;
		}

		double baseline = baselineValueWithoutModifier(attribute, MAX_HEALTH_ID);
		// Keeps max health at 2 or more. For example, with a baseline of 20 and a requested -25,
		// the modifier becomes max(-25, -18) = -18, leaving 2.
		return Math.max(requestedAmount, 2.0D - baseline);
	}

	/**
	 * Undoes one modifier by its operation. ADD_VALUE subtracts the amount (4.5 with +1.5 gives
	 * 3), ADD_MULTIPLIED_BASE subtracts base × amount, and ADD_MULTIPLIED_TOTAL divides by 1 +
	 * amount (6 with +0.5 gives 4). A divisor near zero returns the value unchanged.
	 */
	private static double baselineValueWithoutModifier(AttributeInstance attribute, Identifier modifierId) {
		double value = attribute.getValue();
		AttributeModifier existing = attribute.getModifier(modifierId);
		if (existing == null) {
			return value;
		}

		return switch (existing.operation()) {
			case ADD_VALUE -> value - existing.amount();
			case ADD_MULTIPLIED_BASE -> value - (attribute.getBaseValue() * existing.amount());
			case ADD_MULTIPLIED_TOTAL -> {
				double divisor = 1.0D + existing.amount();
				yield Math.abs(divisor) < 1.0E-6D ? value : value / divisor;
			}
		};
	}

	private static double slownessCompensationAmount(Player player, ArpgArmorCombatStats armorStats) {
		// Compensation is zero unless the armor has slow resistance and Slowness is active.
		if (armorStats.slowResistancePercent() <= 0.0D) {
			return 0.0D;
		}

		MobEffectInstance slowness = player.getEffect(MobEffects.SLOWNESS);
		if (slowness == null) {
			return 0.0D;
		}

		// Offsets a share of a 15% per level penalty. The slowness multiplier also applies, so the
		// offset is divided by it. For example, amplifier 1 with 50% slow resistance gives
		// (0.3 * 0.5) / (1 - 0.3) = +0.214.
		double basePenalty = 0.15D * (slowness.getAmplifier() + 1);
		double offset = basePenalty * armorStats.slowResistancePercent() / 100.0D;
		return offset / (1.0D - basePenalty);
	}

	/**
	 * Every modifier id lives in the runeforged namespace.
	 */
	private static Identifier id(String path) {
		return Identifier.fromNamespaceAndPath("runeforged", path);
	}
}
