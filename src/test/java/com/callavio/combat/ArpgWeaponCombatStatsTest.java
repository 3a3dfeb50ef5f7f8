/*
 * Checks that combat stats read from an iron dagger's random and fixed affixes match figures
 * worked out by hand, and that the stats object, the rating panel, the attack service and the dps
 * command all give the same numbers. One server player is started once before all tests and is
 * shared by them. The dps test gives that player a dagger, edits the held stack in place and
 * empties the main hand in a finally block. Every other test builds its own stack and reads stats
 * from it directly.
 */
package com.callavio.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callavio.item.ArpgAffixInstance;
import com.callavio.item.ArpgAffixTier;
import com.callavio.item.ArpgCustomWeapons;
import com.callavio.item.ArpgItemQuality;
import com.callavio.item.ArpgWeaponData;
import com.callavio.item.ArpgWeaponHelper;
import com.callavio.item.ArpgWeaponTransmutationService;
import com.callavio.item.ArpgWeaponTransmutationService.ArpgWeaponTransmutation;

import java.util.List;

import net.fabricmc.loader.impl.Launcher;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Figures are worked out by hand from the default affix ranges (ArpgAffixConfig), the iron dagger's
 * base stats (4 damage, 2.3 speed, implicit 15% crit) and the dagger's 0.8 affix strength on flat
 * damage affixes.
 */
class ArpgWeaponCombatStatsTest {
	/**
	 * Affix rolls are floats such as 0.5F, so sums like 10.92 are only close to the written
	 * figure, never exactly equal to it.
	 */
	private static final double EPS = 1.0E-4;
	/**
	 * Holds the dagger during the dps test and collects the chat lines that assertDps searches.
	 */
	private static ServerPlayer player;

	@BeforeAll
	static void start() throws Exception {
		// Runs once before any test; the dps test depends on this player already existing.
		player = Launcher.start();
	}

	/**
	 * The roll is a fraction of the tier's range, as the worked figures show: fire_damage T1 at
	 * roll .5 gives 2.5 + 1.5 * .5 = 3.25 before the dagger's 0.8.
	 */
	private static ArpgAffixInstance affix(String id, ArpgAffixTier tier, float roll) {
		return new ArpgAffixInstance(id, tier, roll);
	}

	/** A fresh iron dagger carrying the given random and fixed affixes, written through the mod's setter. */
	private static ItemStack dagger(List<ArpgAffixInstance> affixes, List<ArpgAffixInstance> fixed) {
		// A new stack each call, so no test sees another test's affixes.
		ItemStack stack = new ItemStack(ArpgCustomWeapons.IRON_DAGGER);
		// Up to three random affixes make the item MAGIC and more make it RARE, so the five-affix
		// element test builds a RARE dagger.
		ArpgItemQuality quality = affixes.size() <= 3 ? ArpgItemQuality.MAGIC : ArpgItemQuality.RARE;
		// Fixed affixes are stored apart from the random ones; the conversion test relies on this
		// to put its conversions in the fixed list.
		ArpgWeaponHelper.setWeaponData(stack, new ArpgWeaponData(quality, affixes).withFixedAffixes(fixed));
		return stack;
	}

	@Test
	void emptyStackHasNoStatsWhileAPlainDaggerKeepsItsImplicits() {
		// An empty stack and null both yield empty stats, so callers can pass either.
		assertTrue(ArpgWeaponCombatStats.from(ItemStack.EMPTY).isEmpty());
		assertTrue(ArpgWeaponCombatStats.from(null).isEmpty());
		// A stack with no weapon data written to it still keeps the dagger's implicit 15% crit.
		ArpgWeaponCombatStats plain = ArpgWeaponCombatStats.from(new ItemStack(ArpgCustomWeapons.IRON_DAGGER));
		assertFalse(plain.isEmpty());
		assertEquals(15.0, plain.criticalStrikeChancePercent(), EPS);
	}

	@Test
	void flatAndPercentPhysicalDamage() {
		// physical_damage T1 roll .5: (2.5 + 1.5 * .5) * 0.8 = 2.6; compound T1 roll 0: flat 1.5 * 0.8 = 1.2, percent 15.
		// physical_damage_percent T2 roll .5: 20 + 10 * .5 = 25.
		ItemStack stack = dagger(List.of(
				affix("physical_damage", ArpgAffixTier.T1, 0.5F),
				affix("physical_damage_compound", ArpgAffixTier.T1, 0.0F),
				affix("physical_damage_percent", ArpgAffixTier.T2, 0.5F)), List.of());
		// The compound affix feeds two stats: its flat 1.2 joins 2.6 for 3.8, and its 15% joins
		// the other 25% for 40.
		ArpgWeaponCombatStats stats = ArpgWeaponCombatStats.from(stack);
		assertEquals(3.8, stats.physicalDamage(), EPS);
		assertEquals(40.0, stats.physicalDamagePercent(), EPS);
		// Panel: (4 + 3.8) * 1.4 = 10.92.
		assertEquals(10.92, ArpgWeaponHelper.computeRatingPanelDamage(stack), EPS);
	}

	@Test
	void everyElementFlatConvertedAndScaledWithConversionCappedAtHundred() {
		// All conversions sit in the fixed list so that the check below can show they take
		// precedence over the random conversion.
		ItemStack stack = dagger(List.of(
				// flat fire (2.5 + 1.5 * .5) * .8 = 2.6
				affix("fire_damage", ArpgAffixTier.T1, 0.5F),
				// flat ice (1.5 + 1 * .5) * .8 = 1.6, ice +35%
				affix("ice_damage_compound", ArpgAffixTier.T1, 0.5F),
				// flat lightning .5 * .8 = .4
				affix("lightning_damage", ArpgAffixTier.T4, 0.0F),
				// flat holy 1.0 * .8 = .8, holy +20%
				affix("holy_damage_compound", ArpgAffixTier.T3, 1.0F),
				// all elements +30%
				affix("elemental_damage_percent", ArpgAffixTier.T3, 0.5F)), List.of(
				// conversions 50 + 50 + 50 + 75 = 225%, scaled to 100%: 2/9, 2/9, 2/9, 1/3
				// (T2/T1 only: the T3 minimum has moved between 25 and 20 across config versions)
				affix("physical_as_fire_percent", ArpgAffixTier.T2, 0.0F),
				affix("physical_as_ice_percent", ArpgAffixTier.T2, 0.0F),
				affix("physical_as_lightning_percent", ArpgAffixTier.T2, 0.0F),
				affix("physical_as_holy_percent", ArpgAffixTier.T1, 0.0F),
				// random conversion 50%, but nothing is left beside the fixed 100%
				affix("preview_rune_resonance_conversion_percent", ArpgAffixTier.T3, 0.5F)));
		ArpgWeaponCombatStats stats = ArpgWeaponCombatStats.from(stack);
		// The fixed conversions add up to 225% but are capped at 100.
		assertEquals(100.0, stats.staticPhysicalConversionPercent(), EPS);
		// The random conversion can only use what the fixed share leaves, here 100 - 100 = 0.
		assertEquals(0.0, stats.availableRandomElementalConversionPercent(), EPS);
		// Of 18 physical: fire 4, ice 4, lightning 4, holy 6 (18 in all, never more).
		double fire = stats.convertedPhysicalDamage(ArpgDamageElement.FIRE, 18.0);
		double ice = stats.convertedPhysicalDamage(ArpgDamageElement.ICE, 18.0);
		double lightning = stats.convertedPhysicalDamage(ArpgDamageElement.LIGHTNING, 18.0);
		double holy = stats.convertedPhysicalDamage(ArpgDamageElement.HOLY, 18.0);
		assertEquals(4.0, fire, EPS);
		assertEquals(4.0, ice, EPS);
		assertEquals(4.0, lightning, EPS);
		assertEquals(6.0, holy, EPS);
		// (flat + converted) * (1 + (30 + own) / 100)
		assertEquals(8.58, stats.scaledElementalDamage(ArpgDamageElement.FIRE, fire), EPS);           // (2.6 + 4) * 1.30
		assertEquals(9.24, stats.scaledElementalDamage(ArpgDamageElement.ICE, ice), EPS);             // (1.6 + 4) * 1.65
		assertEquals(5.72, stats.scaledElementalDamage(ArpgDamageElement.LIGHTNING, lightning), EPS); // (0.4 + 4) * 1.30
		assertEquals(10.2, stats.scaledElementalDamage(ArpgDamageElement.HOLY, holy), EPS);           // (0.8 + 6) * 1.50
	}

	@Test
	void statsPanelAndAttackServiceAgreeOnOneHit() {
		// physical (4 + 2.6) = 6.6; fire conversion 50% -> 3.3 converted, 3.3 stays physical;
		// fire (2.0 + 3.3) * 1.3 = 6.89; total 10.19.
		ItemStack stack = dagger(List.of(
				affix("physical_damage", ArpgAffixTier.T1, 0.5F),
				affix("fire_damage", ArpgAffixTier.T1, 0.0F),
				affix("physical_as_fire_percent", ArpgAffixTier.T2, 0.0F),
				affix("elemental_damage_percent", ArpgAffixTier.T3, 0.5F)), List.of());
		ArpgWeaponCombatStats stats = ArpgWeaponCombatStats.from(stack);
		// Half of the 6.6 physical, 3.3, is converted and then added to the flat 2.0 fire before
		// the 30% increase is applied.
		double statsFire = stats.scaledElementalDamage(ArpgDamageElement.FIRE, stats.convertedPhysicalDamage(ArpgDamageElement.FIRE, 6.6));
		assertEquals(6.89, statsFire, EPS);
		assertEquals(10.19, ArpgWeaponHelper.computeRatingPanelDamage(stack), EPS);
		// Passes no entities and 4.0 for both damage values. Its results are compared with the
		// figures above, so the attack service and the stats panel have to apply the same formula.
		ArpgAttackAffixService.AttackBreakdown hit = ArpgAttackAffixService.resolveAttack(null, stack, null, 4.0F, 4.0F, false, false);
		assertEquals(statsFire, hit.fireDamage(), EPS);
		// The part that is not converted stays physical: 6.6 - 3.3 = 3.3, and 3.3 + 6.89 = 10.19
		// in total.
		assertEquals(3.3, hit.physicalDamage(), EPS);
		assertEquals(ArpgWeaponHelper.computeRatingPanelDamage(stack), hit.totalDamage(), EPS);
	}

	@Test
	void undeadSlayerCountsOnAZombieOnly() {
		// The game's own entity tags are not shipped with the stand-in, so the undead tag is filled here as the game's data would.
		if (!EntityTypes.ZOMBIE.builtInRegistryHolder().is(EntityTypeTags.UNDEAD)) {
			BuiltInRegistries.ENTITY_TYPE.addToTag(EntityTypeTags.UNDEAD, Identifier.withDefaultNamespace("zombie"));
		}
		// undead_damage T2 roll .5: 30 + 10 * .5 = 35%.
		ItemStack stack = dagger(List.of(affix("undead_damage", ArpgAffixTier.T2, 0.5F)), List.of());
		ArpgWeaponCombatStats stats = ArpgWeaponCombatStats.from(stack);
		// Both mobs are created but never added to the level; only their types are checked against
		// the tag.
		Entity zombie = EntityTypes.ZOMBIE.create(Launcher.server().overworld(), EntitySpawnReason.COMMAND);
		Entity creeper = EntityTypes.CREEPER.create(Launcher.server().overworld(), EntitySpawnReason.COMMAND);
		assertEquals(35.0, stats.familyDamagePercent(zombie), EPS);
		// A creeper is not in the undead tag, so the undead bonus gives 0 against it.
		assertEquals(0.0, stats.familyDamagePercent(creeper), EPS);
	}

	@Test
	void heavyTransmutationChangesDamageAndSpeedAsItsStatsSay() {
		// fire_damage T1 roll 1: 4.0 * .8 = 3.2. Before: 4 + 3.2 = 7.2 per hit at 2.3 speed.
		ItemStack stack = dagger(List.of(affix("fire_damage", ArpgAffixTier.T1, 1.0F)), List.of());
		assertEquals(7.2, ArpgWeaponHelper.computeRatingPanelDamage(stack), EPS);
		// Reads the weapon data, adds HEAVY and writes it back to the same stack, so the 7.2
		// figure before and the 6.6 figure after describe the same item.
		ArpgWeaponHelper.setWeaponData(stack, ArpgWeaponTransmutationService.withTransmutation(
				ArpgWeaponHelper.getWeaponData(stack), ArpgWeaponTransmutation.HEAVY));
		// HEAVY: +25% physical, -50% elemental (total), -10% attack speed.
		ArpgWeaponCombatStats stats = ArpgWeaponCombatStats.from(stack);
		assertEquals(25.0, stats.physicalDamagePercent(), EPS);
		assertEquals(-50.0, stats.cursedElementalDamagePercent(), EPS);
		assertEquals(-10.0, stats.attackSpeedPercent(), EPS);
		// 4 * 1.25 + 3.2 * .5 = 6.6 per hit; 2.3 * .9 = 2.07 speed.
		assertEquals(6.6, ArpgWeaponHelper.computeRatingPanelDamage(stack), EPS);
		// Speed is affected only by HEAVY's -10%: 2.3 * 0.9 = 2.07.
		assertEquals(2.07, ArpgWeaponHelper.computeDisplayedAttackSpeed(stack), EPS);
	}

	@Test
	void dpsCommandReflectsFireCritChanceAndCritDamage() {
		// Plain iron dagger: 4 damage, 2.3 speed, implicit 15% crit at +50%: x(1 + .15 * .5) = x1.075.
		// Per hit 4 * 1.075 = 4.3, DPS 4 * 2.3 * 1.075 = 9.89.
		try {
			// Gives the player a plain dagger; the steps below rewrite that held stack instead of
			// replacing it.
			Launcher.runCommand("give runeforged:iron_dagger");
			assertDps("Melee DPS: 9.89", "Avg. damage per hit: 4.3 | Attack speed: 2.3/s");

			// fire_damage T1 roll 0: 2.5 * .8 = 2 -> 6 per hit; critical_strike_chance T1 roll 0: 35 -> 50%.
			// x(1 + .5 * .5) = x1.25: per hit 7.5, DPS 6 * 2.3 * 1.25 = 17.25.
			List<ArpgAffixInstance> fireAndCrit = List.of(
					affix("fire_damage", ArpgAffixTier.T1, 0.0F),
					affix("critical_strike_chance", ArpgAffixTier.T1, 0.0F));
			// Writing new weapon data replaces the stack's earlier affix set entirely.
			ArpgWeaponHelper.setWeaponData(player.getMainHandItem(), new ArpgWeaponData(ArpgItemQuality.MAGIC, fireAndCrit));
			assertDps("Melee DPS: 17.25", "Avg. damage per hit: 7.5 | Attack speed: 2.3/s");

			// Adding +50% crit damage: crit x2.0, x(1 + .5 * 1) = x1.5: per hit 9, DPS 6 * 2.3 * 1.5 = 20.7.
			ArpgWeaponHelper.setWeaponData(player.getMainHandItem(), new ArpgWeaponData(ArpgItemQuality.MAGIC, fireAndCrit)
					.withFixedAffixes(List.of(affix("rune_bloodthirst_critical_strike_damage_percent", ArpgAffixTier.T3, 0.0F))));
			assertDps("Melee DPS: 20.7", "Avg. damage per hit: 9 | Attack speed: 2.3/s");
		} finally {
			// Emptying the hand in finally keeps the dagger from carrying over into later tests
			// when an assertion fails.
			player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
		}
	}

	/**
	 * Records the message count first and searches only the lines received after it, so lines from
	 * an earlier dps run cannot satisfy the check. The command must return 1.
	 */
	private static void assertDps(String summary, String perHitLine) {
		int before = player.getReceivedMessages().size();
		assertEquals(1, Launcher.runCommand("rf dps"));
		List<String> sent = player.getReceivedMessages().subList(before, player.getReceivedMessages().size())
				.stream().map(Component::getString).toList();
		// The failure text lists every new line, so a mismatch in rounding such as 9 against 9.0
		// is easy to spot.
		assertTrue(sent.contains(summary), () -> "expected \"" + summary + "\" in " + sent);
		assertTrue(sent.contains(perHitLine), () -> "expected \"" + perHitLine + "\" in " + sent);
	}
}
