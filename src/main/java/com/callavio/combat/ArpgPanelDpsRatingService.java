/*
 * Computes a weapon stack's theoretical damage per second from its combat stats, then scores and
 * grades it against per-item percentile thresholds read from a bundled JSON resource. rate looks
 * up a table entry by item id and variant id, computes DPS, and turns DPS into a piecewise-linear
 * score and a letter grade. Ranged weapons use full-charge shot damage times the expected crit and
 * extra-projectile factors. Melee weapons use damage per hit times attack speed times the expected
 * crit factor. The JSON is parsed once and indexed by table_id into volatile caches; if loading
 * fails, an empty table is cached and no stack matches.
 */
package com.callavio.combat;

import com.google.gson.Gson;
import com.callavio.Runeforged;
import com.callavio.item.ArpgSpecialWeaponVariantService;
import com.callavio.item.ArpgWeaponHelper;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public final class ArpgPanelDpsRatingService {
	private static final Gson GSON = new Gson();
	private static final String RESOURCE_PATH = "data/runeforged/panel_dps_ratings.json";

	private static volatile RatingData cachedData;
	private static volatile Map<String, RatingEntry> cachedEntriesById;

	private ArpgPanelDpsRatingService() {
	}

	/**
	 * Null or empty stacks report zero DPS. A stack with no table entry still reports its computed
	 * DPS, but with score 0, grade "-" and matched false.
	 */
	public static RatingResult rate(ItemStack stack, LivingEntity attacker) {
		if (stack == null || stack.isEmpty()) {
			return RatingResult.missing(0.0D);
		}

		RatingEntry entry = entryFor(stack);
		double dps = theoreticalPanelDps(stack, attacker);
		if (entry == null) {
			return RatingResult.missing(dps);
		}

		double score = scoreFor(dps, entry);
		return new RatingResult(dps, score, gradeFor(dps, score, entry), true);
	}

	private static double theoreticalPanelDps(ItemStack stack, LivingEntity attacker) {
		ArpgWeaponHelper.ensureDerivedComponents(stack);
		ArpgWeaponCombatStats stats = ArpgWeaponCombatStats.from(stack);
		double critChance = clampPercent(stats.criticalStrikeChancePercent());
		// Crit damage adds on top of a 50% base bonus, and negative totals are floored so a crit
		// never lowers a hit. For example, 20% crit damage gives a 1.7 multiplier, and with 30%
		// chance the expected factor is 1 + 0.3 × 0.7 = 1.21.
		double critMultiplier = 1.0D + Math.max(0.0D, 50.0D + stats.criticalStrikeDamagePercent()) / 100.0D;
		double critExpectedMultiplier = 1.0D + (critChance / 100.0D) * Math.max(0.0D, critMultiplier - 1.0D);

		if (ArpgWeaponHelper.isRangedWeapon(stack)) {
			double shotDamage = ArpgRangedCombatService.computeFullChargeShotDamage(stack, attacker);
			// Extra projectile chance counts as expected extra shots, so 40% gives ×1.4. Unlike
			// crit chance, it is not capped at 100.
			double projectileExpectedMultiplier = 1.0D + Math.max(0.0D, stats.extraProjectileChancePercent()) / 100.0D;
			return Math.max(0.0D, shotDamage * critExpectedMultiplier * projectileExpectedMultiplier);
		}

		double damagePerHit = ArpgWeaponHelper.computeRatingPanelDamage(stack, attacker);
		double attackSpeed = Math.max(0.0D, ArpgWeaponHelper.computeDisplayedAttackSpeed(stack));
		return Math.max(0.0D, damagePerHit * attackSpeed * critExpectedMultiplier);
	}

	private static RatingEntry entryFor(ItemStack stack) {
		// The lookup key is "itemId|variantId"; a stack with no variant uses an empty variant
		// after the pipe.
		String itemId = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
		String variantId = ArpgSpecialWeaponVariantService.currentVariantId(stack).orElse("");
		return entriesById().get(itemId + "|" + variantId);
	}

	private static Map<String, RatingEntry> entriesById() {
		Map<String, RatingEntry> cached = cachedEntriesById;
		if (cached != null) {
			return cached;
		}

		// Entries that are null or have no table_id are skipped, and a duplicate table_id keeps
		// the last entry read.
		Map<String, RatingEntry> indexed = new HashMap<>();
		RatingData data = loadData();
		if (data.entries != null) {
			for (RatingEntry entry : data.entries) {
				if (entry != null && entry.table_id != null) {
					indexed.put(entry.table_id, entry);
				}
			}
		}

		cachedEntriesById = indexed;
		return indexed;
	}

	private static RatingData loadData() {
		RatingData cached = cachedData;
		if (cached != null) {
			return cached;
		}

		// A missing resource, or any read or parse exception, caches an empty RatingData, so
		// loading is not retried.
		try (InputStream stream = ArpgPanelDpsRatingService.class.getClassLoader().getResourceAsStream(RESOURCE_PATH)) {
			if (stream == null) {
				Runeforged.LOGGER.warn("Missing panel DPS rating resource: {}", RESOURCE_PATH);
				cachedData = new RatingData();
				return cachedData;
			}

			try (InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
				cachedData = GSON.fromJson(reader, RatingData.class);
				// Gson returns null for an empty document, which is also treated as an empty
				// table.
				if (cachedData == null) {
					cachedData = new RatingData();
				}
				return cachedData;
			}
		} catch (Exception exception) {
			Runeforged.LOGGER.warn("Failed to load panel DPS ratings from {}", RESOURCE_PATH, exception);
			cachedData = new RatingData();
			return cachedData;
		}
	}

	/**
	 * Walks the base thresholds in ascending order and returns the grade of the first one the DPS
	 * falls below. Null or non-finite thresholds count as 0, so that tier is skipped. Below p10
	 * the score splits the E tiers: score 20 corresponds to DPS of p10/3. Above p98 the grade
	 * stays A+ unless all high thresholds are usable. Only the EX bound h999 is inclusive.
	 */
	private static String gradeFor(double dps, double score, RatingEntry entry) {
		Thresholds base = entry.base_thresholds;
		if (base == null) {
			return "-";
		}

		if (dps < safe(base.p10)) {
			if (score < 20.0D) {
				return "E-";
			}
			if (score < 40.0D) {
				return "E";
			}
			return "E+";
		}
		if (dps < safe(base.p20)) {
			return "D-";
		}
		if (dps < safe(base.p30)) {
			return "D";
		}
		if (dps < safe(base.p40)) {
			return "D+";
		}
		if (dps < safe(base.p50)) {
			return "C-";
		}
		if (dps < safe(base.p60)) {
			return "C";
		}
		if (dps < safe(base.p70)) {
			return "C+";
		}
		if (dps < safe(base.p75)) {
			return "B-";
		}
		if (dps < safe(base.p80)) {
			return "B";
		}
		if (dps < safe(base.p85)) {
			return "B+";
		}
		if (dps < safe(base.p90)) {
			return "A-";
		}
		if (dps < safe(base.p95)) {
			return "A";
		}
		if (dps < safe(base.p98)) {
			return "A+";
		}

		if (!hasHighThresholds(entry)) {
			return "A+";
		}

		HighThresholds high = entry.high_thresholds;
		if (dps < safe(high.h50)) {
			return "S-";
		}
		if (dps < safe(high.h75)) {
			return "S";
		}
		if (dps < safe(high.h90)) {
			return "S+";
		}
		if (dps < safe(high.h95)) {
			return "SS";
		}
		if (dps < safe(high.h99)) {
			return "SSS";
		}
		if (dps <= safe(high.h999)) {
			return "EX";
		}
		return "EX+";
	}

	/**
	 * Score rises 0–60 up to p10, then 10 points per band to reach 100 at p98. With high
	 * thresholds it gains 20 points per band up to 200 at h99, and 50 more to 250 at h999. For
	 * example, with p40=100 and p70=160, a DPS of 130 scores 75. Without high thresholds, any DPS
	 * above p98 is clamped to 100 by remap.
	 */
	private static double scoreFor(double dps, RatingEntry entry) {
		Thresholds base = entry.base_thresholds;
		if (base == null) {
			return 0.0D;
		}

		double p10 = safe(base.p10);
		double p40 = safe(base.p40);
		double p70 = safe(base.p70);
		double p85 = safe(base.p85);
		double p98 = safe(base.p98);

		if (dps <= p10) {
			// A zero or negative p10 cannot serve as a divisor, so the score is 0.
			if (p10 <= 1.0e-6D) {
				return 0.0D;
			}
			return clamp((dps / p10) * 60.0D, 0.0D, 60.0D);
		}
		if (dps <= p40) {
			return remap(dps, p10, p40, 60.0D, 70.0D);
		}
		if (dps <= p70) {
			return remap(dps, p40, p70, 70.0D, 80.0D);
		}
		if (dps <= p85) {
			return remap(dps, p70, p85, 80.0D, 90.0D);
		}
		if (dps <= p98 || !hasHighThresholds(entry)) {
			return remap(dps, p85, p98, 90.0D, 100.0D);
		}

		HighThresholds high = entry.high_thresholds;
		double h50 = safe(high.h50);
		double h75 = safe(high.h75);
		double h90 = safe(high.h90);
		double h95 = safe(high.h95);
		double h99 = safe(high.h99);
		double h999 = safe(high.h999);

		if (dps <= h50) {
			return remap(dps, p98, h50, 100.0D, 120.0D);
		}
		if (dps <= h75) {
			return remap(dps, h50, h75, 120.0D, 140.0D);
		}
		if (dps <= h90) {
			return remap(dps, h75, h90, 140.0D, 160.0D);
		}
		if (dps <= h95) {
			return remap(dps, h90, h95, 160.0D, 180.0D);
		}
		if (dps <= h99) {
			return remap(dps, h95, h99, 180.0D, 200.0D);
		}
		if (dps <= h999) {
			return remap(dps, h99, h999, 200.0D, 250.0D);
		}
		// Beyond the top threshold the score keeps growing linearly, scaled by the last threshold gap
		return 250.0D + 50.0D * Math.max(0.0D, dps - h999) / Math.max(1.0e-6D, h999 - h99);
	}

	/**
	 * True only when high_thresholds is present and all six values are finite; a partly filled
	 * table acts as if it were absent.
	 */
	private static boolean hasHighThresholds(RatingEntry entry) {
		HighThresholds high = entry.high_thresholds;
		return high != null
				&& isFinite(high.h50)
				&& isFinite(high.h75)
				&& isFinite(high.h90)
				&& isFinite(high.h95)
				&& isFinite(high.h99)
				&& isFinite(high.h999);
	}

	/**
	 * An empty or inverted input range returns outMax, so a collapsed band scores at its top.
	 * Clamping t keeps the result within the output band.
	 */
	private static double remap(double value, double inMin, double inMax, double outMin, double outMax) {
		if (inMax <= inMin) {
			return outMax;
		}
		double t = clamp((value - inMin) / (inMax - inMin), 0.0D, 1.0D);
		return outMin + (outMax - outMin) * t;
	}

	private static double clamp(double value, double min, double max) {
		return Math.max(min, Math.min(max, value));
	}

	private static double clampPercent(double value) {
		return clamp(value, 0.0D, 100.0D);
	}

	/**
	 * Null, NaN and infinite values read as 0.
	 */
	private static double safe(Double value) {
		return isFinite(value) ? value : 0.0D;
	}

	private static boolean isFinite(Double value) {
		return value != null && Double.isFinite(value);
	}

	/**
	 * dps is always filled in; matched tells whether a threshold entry was found.
	 */
	public record RatingResult(double dps, double score, String grade, boolean matched) {
		private static RatingResult missing(double dps) {
			return new RatingResult(dps, 0.0D, "-", false);
		}
	}

	private static final class RatingData {
		List<RatingEntry> entries;
	}

	/**
	 * Gson fills these fields by name from the JSON keys, so renaming a field changes the resource
	 * format it expects.
	 */
	private static final class RatingEntry {
		String table_id;
		Thresholds base_thresholds;
		HighThresholds high_thresholds;
	}

	private static final class Thresholds {
		Double p2_5;
		Double p7_5;
		Double p10;
		Double p20;
		Double p30;
		Double p40;
		Double p50;
		Double p60;
		Double p70;
		Double p75;
		Double p80;
		Double p85;
		Double p90;
		Double p95;
		Double p98;
	}

	private static final class HighThresholds {
		Double h50;
		Double h75;
		Double h90;
		Double h95;
		Double h99;
		Double h999;
	}
}
