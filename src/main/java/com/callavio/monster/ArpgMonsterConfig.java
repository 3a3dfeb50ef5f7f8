/*
 * Loads, repairs and saves the monster scaling and loot JSON config, and keeps the result in a
 * static field that the rest of the mod reads through current(). load() calls ensureAndReadConfig.
 * That method picks the file, writes defaults when none exists, and parses the file with Gson. If
 * migration is on and the version differs, it replaces the file with defaults. Otherwise it runs
 * normalize and writes the result back when it changed. normalize clamps numbers, merges user
 * lists with the built-in defaults keyed by item or tier id, and checks that every tier reference
 * exists. Any exception during loading yields the built-in defaults instead.
 */
package com.callavio.monster;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;
import com.callavio.Runeforged;

import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.resources.Identifier;

/**
 * Has no instance state: every member is static, so a call to load() changes what every later
 * caller of current() sees.
 */
public final class ArpgMonsterConfig {
	/**
	 * Compared with the file's config_version to decide on migration, and stamped into every
	 * normalized config, so saved files always carry this value.
	 */
	private static final String CONFIG_VERSION = "0.1.1";
	/**
	 * Only the alien orb's extra chest rolls get the chance upgrade in
	 * maybeUpgradeAlienOrbChestRoll; this is compared against the normalized form of each roll's
	 * item id.
	 */
	private static final String ALIEN_ORB_ITEM_ID = "runeforged:alien_orb";
	/**
	 * HTML escaping is off so characters such as '=' in the "Y=50" comment lines are written
	 * literally rather than as unicode escapes; pretty printing keeps the file readable for hand
	 * editing.
	 */
	private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create();
	private static final Path CONFIG_PATH = FabricLoader.getInstance().getConfigDir().resolve("runeforged-monsters.json");
	/**
	 * Read only when CONFIG_PATH does not exist; its contents are then saved to CONFIG_PATH, and
	 * the legacy file itself is neither changed nor removed.
	 */
	private static final Path LEGACY_CONFIG_PATH = FabricLoader.getInstance().getConfigDir().resolve("callavio-monsters.json");
	/**
	 * Starts as the normalized defaults, so current() returns usable values even before load()
	 * runs.
	 */
	private static MonsterConfig current = createDefaultConfig();

	private ArpgMonsterConfig() {
	}

	/**
	 * Replaces the shared config wholesale; on any failure ensureAndReadConfig has already logged
	 * the error and returned defaults, so this never leaves current unset.
	 */
	public static void load() {
		current = ensureAndReadConfig();
		Runeforged.LOGGER.info("Loaded Runeforged monster config from {}", CONFIG_PATH);
	}

	/**
	 * Returns whatever the last load() produced, or the normalized defaults if load() has not run.
	 */
	public static MonsterConfig current() {
		return current;
	}

	/**
	 * Built once up front so every early return and the catch block hand back the same normalized
	 * default instance.
	 */
	private static MonsterConfig ensureAndReadConfig() {
		MonsterConfig defaults = createDefaultConfig();
		// Reading, migration, normalization and writing all sit in this try, so an I/O error, a
		// JSON syntax error or an IllegalArgumentException from normalize all end in the default
		// fallback below.
		try {
			Path readPath = configReadPath();
			// True only when the new file is absent and the legacy file exists, as chosen by
			// configReadPath.
			boolean fromLegacyPath = !CONFIG_PATH.equals(readPath);
			// Reached only when neither file exists, because the legacy path is chosen only if it
			// exists; the defaults are then written to CONFIG_PATH.
			if (Files.notExists(readPath)) {
				Files.createDirectories(CONFIG_PATH.getParent());
				writeConfig(defaults);
				return defaults;
			}

			try (Reader reader = Files.newBufferedReader(readPath)) {
				// Gson leaves JSON keys that are absent as null for object components and zero for
				// primitive ones; the null checks throughout normalize and the merge helpers rely
				// on this.
				MonsterConfig loaded = GSON.fromJson(reader, MonsterConfig.class);
				// Gson returns null for an empty file, which would otherwise fail later with a
				// NullPointerException; throwing here routes it into the fallback with a clear
				// message.
				if (loaded == null) {
					throw new JsonParseException("Monster config is empty");
				}
				// A legacy file is never replaced by defaults here, even with migrate_with_version
				// set; it always goes through normalize with migration disabled instead.
				if (!fromLegacyPath && shouldOverwriteConfigForVersion(loaded)) {
					writeConfig(defaults);
					if (loaded.configVersion() == null || loaded.configVersion().isBlank()) {
						Runeforged.LOGGER.info("Monster config has no config_version. Replaced with defaults for config version {}.", CONFIG_VERSION);
					} else {
						Runeforged.LOGGER.info("Monster config version {} differs from expected {}. Replaced with defaults.", loaded.configVersion(), CONFIG_VERSION);
					}
					return defaults;
				}
				// For a legacy file the second argument forces migrate_with_version to false in
				// the result that is saved to CONFIG_PATH.
				MonsterConfig normalized = normalize(loaded, fromLegacyPath);
				// Record equality compares every component, lists element by element. Because
				// normalize always stamps CONFIG_VERSION and the fixed comment lines, a file whose
				// version or _comment differs is rewritten, as is one where any value was clamped
				// or a default entry was merged in.
				if (fromLegacyPath || !normalized.equals(loaded)) {
					writeConfig(normalized);
				}
				return normalized;
			}
		} catch (Exception exception) {
			Runeforged.LOGGER.error("Failed to load monster config from {}. Falling back to built-in defaults.", CONFIG_PATH, exception);
			return defaults;
		}
	}

	/**
	 * Prefers CONFIG_PATH whenever it exists; the legacy file is read only when the new one is
	 * missing and the legacy one is present.
	 */
	private static Path configReadPath() {
		return Files.exists(CONFIG_PATH) || Files.notExists(LEGACY_CONFIG_PATH) ? CONFIG_PATH : LEGACY_CONFIG_PATH;
	}

	/**
	 * Used only by createDefaultConfig; passing false keeps migrate_with_version as given, which
	 * for the raw defaults is false.
	 */
	private static MonsterConfig normalize(MonsterConfig config) {
		return normalize(config, false);
	}

	/**
	 * Produces a config whose lists and map are unmodifiable copies. Item ids get a namespace,
	 * negative numbers are raised to zero or one, and user lists are merged with defaults. Any
	 * structural problem throws, and ensureAndReadConfig turns that into a fallback to defaults.
	 */
	private static MonsterConfig normalize(MonsterConfig config, boolean disableVersionMigration) {
		// Only these three sections are required; the weapon bracket, chest tier, loot table and
		// reward sections fall back to defaults when absent.
		if (config.levelFormula() == null || config.statScaling() == null || config.currencyDrops() == null) {
			throw new IllegalArgumentException("Monster config is missing required sections");
		}
		// Uses the raw, un-normalized defaults because createDefaultConfig itself calls normalize,
		// and calling it here would recurse without end.
		MonsterConfig defaults = rawDefaultConfig();
		// A null or absent migrate_with_version counts as false.
		boolean migrateWithVersion = !disableVersionMigration && Boolean.TRUE.equals(config.migrateWithVersion());
		LevelFormula defaultFormula = defaults.levelFormula();
		// Negative multiplier and minimum level become 0. A divisor or cap that is zero or
		// negative (or absent, which Gson reads as 0.0) takes the default. Example:
		// distance_divisor 0 becomes 1000.0 and distance_level_cap -5 becomes 10.0.
		LevelFormula normalizedFormula = new LevelFormula(
				Math.max(0.0D, config.levelFormula().localDifficultyMultiplier()),
				config.levelFormula().distanceDivisor() > 0.0D ? config.levelFormula().distanceDivisor() : defaultFormula.distanceDivisor(),
				config.levelFormula().distanceLevelCap() > 0.0D ? config.levelFormula().distanceLevelCap() : defaultFormula.distanceLevelCap(),
				Math.max(0, config.levelFormula().minimumLevel()),
				normalizeDimensionBonuses(config.levelFormula().dimensionBonuses())
		);
		// armor_per_level is a boxed Double, so an absent key can be told apart from an explicit 0
		// and filled with the default 0.10; the health and attack percents are primitives, so an
		// absent key there stays 0.0.
		Double armorPerLevel = config.statScaling().armorPerLevel();
		if (armorPerLevel == null) {
			armorPerLevel = defaults.statScaling().armorPerLevel();
		}
		StatScaling normalizedScaling = new StatScaling(
				Math.max(0.0D, config.statScaling().healthPerLevelPercent()),
				Math.max(0.0D, config.statScaling().attackPerLevelPercent()),
				Math.max(0.0D, armorPerLevel != null ? armorPerLevel : 0.0D)
		);
		// Merging first means every default currency drop is present even if the user deleted it;
		// to switch one off, its chances must be set to 0 instead.
		List<CurrencyDrop> normalizedDrops = mergeCurrencyDrops(config.currencyDrops(), defaults.currencyDrops()).stream()
				.map(ArpgMonsterConfig::normalizeDrop)
				.toList();
		List<WeaponQualityBracket> normalizedWeaponQualityBrackets = normalizeWeaponQualityBrackets(config.weaponQualityBrackets());
		List<ChestTier> normalizedChestTiers = normalizeChestTiers(config.chestTiers());
		// Loot table mappings and rewards are checked against the already normalized tier list, so
		// tiers must be normalized first.
		List<ChestLootTable> normalizedChestLootTables = normalizeChestLootTables(config.chestLootTables(), normalizedChestTiers);
		// Rewards are merged with defaults before validation, so the t1, t2 and t3 reward entries
		// are always present. If the user's chest_tiers omits any of those ids, the unknown-tier
		// check throws and the whole load falls back to defaults.
		List<ChestTierReward> normalizedChestTierRewards = normalizeChestTierRewards(
				mergeChestTierRewards(config.chestTierRewards(), defaults.chestTierRewards()),
				normalizedChestTiers
		);
		return new MonsterConfig(CONFIG_VERSION, configComments(), migrateWithVersion, normalizedFormula, normalizedScaling, normalizedDrops, normalizedWeaponQualityBrackets, normalizedChestTiers, normalizedChestLootTables, normalizedChestTierRewards);
	}

	/**
	 * Written under the _comment key. normalize always replaces any user-edited comment lines with
	 * these, which also triggers a rewrite of the file.
	 */
	private static List<String> configComments() {
		return List.of(
				"Monster scaling and loot tables.",
				"Set migrate_with_version to true to replace this file with new defaults when this config version changes.",
				"Distance grants +1 level per full distance_divisor, up to distance_level_cap.",
				"Below Y=50, every 10 blocks downward grants +1 level up to +10 at Y=-50.",
				"Above Y=100, every 10 blocks upward grants +1 level, up to +10.",
				"Common switches live in runeforged-general.json."
		);
	}

	/**
	 * Migration happens only when the file opts in with migrate_with_version true and its
	 * config_version is missing, blank or different from CONFIG_VERSION.
	 */
	private static boolean shouldOverwriteConfigForVersion(MonsterConfig loaded) {
		if (!Boolean.TRUE.equals(loaded.migrateWithVersion())) {
			return false;
		}
		String loadedVersion = loaded.configVersion();
		return loadedVersion == null || loadedVersion.isBlank() || !CONFIG_VERSION.equals(loadedVersion);
	}

	/**
	 * Always writes to CONFIG_PATH, never the legacy path, creating the config directory first;
	 * the file is truncated and rewritten in full.
	 */
	private static void writeConfig(MonsterConfig config) throws Exception {
		Files.createDirectories(CONFIG_PATH.getParent());
		try (Writer writer = Files.newBufferedWriter(CONFIG_PATH)) {
			GSON.toJson(config, writer);
		}
	}

	/**
	 * Keys entries by normalized item id, so "shaping_stone" and "runeforged:shaping_stone" are
	 * the same entry. A later duplicate in the file replaces an earlier one but keeps its
	 * position. Entries with a null or blank id are dropped. Defaults are then appended for every
	 * id the file did not mention. Example: a file listing only shaping_stone yields that entry
	 * followed by the other eleven defaults.
	 */
	private static List<CurrencyDrop> mergeCurrencyDrops(List<CurrencyDrop> loadedDrops, List<CurrencyDrop> defaultDrops) {
		Map<String, CurrencyDrop> merged = new LinkedHashMap<>();
		if (loadedDrops != null) {
			for (CurrencyDrop loadedDrop : loadedDrops) {
				if (loadedDrop == null || loadedDrop.itemId() == null || loadedDrop.itemId().isBlank()) {
					continue;
				}
				merged.put(normalizeItemId(loadedDrop.itemId()).toString(), loadedDrop);
			}
		}
		for (CurrencyDrop defaultDrop : defaultDrops) {
			String itemId = normalizeItemId(defaultDrop.itemId()).toString();
			merged.putIfAbsent(itemId, defaultDrop);
		}
		return List.copyOf(merged.values());
	}

	/**
	 * Merges per tier id, compared exactly without normalization. For each default tier, a present
	 * user guaranteed_sets or equipment_reward replaces the default wholesale; an empty list still
	 * counts as present and removes the sets. Extra rolls and the ultra-rare group are merged
	 * entry by entry. User tiers with no default counterpart are appended unchanged after the
	 * defaults.
	 */
	private static List<ChestTierReward> mergeChestTierRewards(List<ChestTierReward> loadedRewards, List<ChestTierReward> defaultRewards) {
		Map<String, ChestTierReward> loadedByTier = new LinkedHashMap<>();
		if (loadedRewards != null) {
			for (ChestTierReward loadedReward : loadedRewards) {
				if (loadedReward == null || loadedReward.tierId() == null || loadedReward.tierId().isBlank()) {
					continue;
				}
				loadedByTier.put(loadedReward.tierId(), loadedReward);
			}
		}
		Map<String, ChestTierReward> merged = new LinkedHashMap<>();
		for (ChestTierReward defaultReward : defaultRewards) {
			ChestTierReward loadedReward = loadedByTier.get(defaultReward.tierId());
			if (loadedReward == null) {
				merged.put(defaultReward.tierId(), defaultReward);
				continue;
			}
			merged.put(
					defaultReward.tierId(),
					new ChestTierReward(
							defaultReward.tierId(),
							loadedReward.guaranteedSets() != null ? loadedReward.guaranteedSets() : defaultReward.guaranteedSets(),
							mergeChestRewardRolls(loadedReward.extraRolls(), defaultReward.extraRolls(), defaultReward.tierId()),
							mergeUltraRareRewardGroup(loadedReward.ultraRareRewardGroup(), defaultReward.ultraRareRewardGroup()),
							loadedReward.equipmentReward() != null ? loadedReward.equipmentReward() : defaultReward.equipmentReward()
					)
			);
		}
		for (ChestTierReward loadedReward : loadedByTier.values()) {
			merged.putIfAbsent(loadedReward.tierId(), loadedReward);
		}
		return List.copyOf(merged.values());
	}

	/**
	 * Loaded rolls first pass the alien orb check, then are keyed by normalized item id, so two
	 * rolls for the same item collapse into the last one. Default rolls for items the user did not
	 * list are appended; null rolls or ones without an item id are dropped.
	 */
	private static List<ChestRewardRoll> mergeChestRewardRolls(List<ChestRewardRoll> loadedRolls, List<ChestRewardRoll> defaultRolls, String tierId) {
		Map<String, ChestRewardRoll> merged = new LinkedHashMap<>();
		if (loadedRolls != null) {
			for (ChestRewardRoll loadedRoll : loadedRolls) {
				loadedRoll = maybeUpgradeAlienOrbChestRoll(loadedRoll, tierId);
				String key = rewardRollKey(loadedRoll);
				if (key != null) {
					merged.put(key, loadedRoll);
				}
			}
		}
		for (ChestRewardRoll defaultRoll : defaultRolls) {
			String key = rewardRollKey(defaultRoll);
			if (key != null) {
				merged.putIfAbsent(key, defaultRoll);
			}
		}
		return List.copyOf(merged.values());
	}

	/**
	 * Either side being null returns the other unchanged. Otherwise the user's chance_percent is
	 * kept and the entries are merged by item id, with default entries appended for missing items.
	 * A deleted entry therefore comes back; a weight of 0 is the way to disable one.
	 */
	private static UltraRareRewardGroup mergeUltraRareRewardGroup(UltraRareRewardGroup loadedGroup, UltraRareRewardGroup defaultGroup) {
		if (loadedGroup == null) {
			return defaultGroup;
		}
		if (defaultGroup == null) {
			return loadedGroup;
		}
		Map<String, WeightedRewardEntry> merged = new LinkedHashMap<>();
		if (loadedGroup.entries() != null) {
			for (WeightedRewardEntry loadedEntry : loadedGroup.entries()) {
				String key = weightedRewardEntryKey(loadedEntry);
				if (key != null) {
					merged.put(key, loadedEntry);
				}
			}
		}
		if (defaultGroup.entries() != null) {
			for (WeightedRewardEntry defaultEntry : defaultGroup.entries()) {
				String key = weightedRewardEntryKey(defaultEntry);
				if (key != null) {
					merged.putIfAbsent(key, defaultEntry);
				}
			}
		}
		return new UltraRareRewardGroup(loadedGroup.chancePercent(), List.copyOf(merged.values()));
	}

	/**
	 * Returns null for an entry with no usable item id, which makes the merge skip it.
	 */
	private static String weightedRewardEntryKey(WeightedRewardEntry entry) {
		if (entry == null || entry.entry() == null || entry.entry().itemId() == null || entry.entry().itemId().isBlank()) {
			return null;
		}
		return normalizeItemId(entry.entry().itemId()).toString();
	}

	/**
	 * Same rule as weightedRewardEntryKey but for extra rolls.
	 */
	private static String rewardRollKey(ChestRewardRoll roll) {
		if (roll == null || roll.entry() == null || roll.entry().itemId() == null || roll.entry().itemId().isBlank()) {
			return null;
		}
		return normalizeItemId(roll.entry().itemId()).toString();
	}

	/**
	 * Returns the roll unchanged unless it is an alien orb roll whose chance matches, within 1e-6,
	 * the value this tier's switch expects: 1.0 for t3, 6.0 for t2, 12.0 for t1. A match is
	 * replaced by 2.0, 12.0 or 24.0, the values in defaultChestTierRewards. Example: a t2 roll at
	 * 6.0 becomes 12.0, while 6.5 stays. Once upgraded, the new value no longer matches, so
	 * reloading does not double it again.
	 */
	private static ChestRewardRoll maybeUpgradeAlienOrbChestRoll(ChestRewardRoll roll, String tierId) {
		if (roll == null || roll.entry() == null || roll.entry().itemId() == null) {
			return roll;
		}
		if (!ALIEN_ORB_ITEM_ID.equals(normalizeItemId(roll.entry().itemId()).toString())) {
			return roll;
		}

		boolean wasOldDefault = switch (tierId) {
			case "t3" -> Math.abs(roll.chancePercent() - 1.0D) < 1.0E-6D;
			case "t2" -> Math.abs(roll.chancePercent() - 6.0D) < 1.0E-6D;
			case "t1" -> Math.abs(roll.chancePercent() - 12.0D) < 1.0E-6D;
			default -> false;
		};
		if (!wasOldDefault) {
			return roll;
		}

		// The default arm cannot be reached because wasOldDefault is false for any other tier.
		double upgradedChance = switch (tierId) {
			case "t3" -> 2.0D;
			case "t2" -> 12.0D;
			case "t1" -> 24.0D;
			default -> roll.chancePercent();
		};
		return new ChestRewardRoll(upgradedChance, roll.entry());
	}

	/**
	 * Keys are parsed into Identifier form, so two keys that normalize to the same id keep only
	 * the later value. A null bonus becomes 0.0. The final Map.copyOf result is unmodifiable and
	 * does not keep insertion order.
	 */
	private static Map<String, Double> normalizeDimensionBonuses(Map<String, Double> dimensionBonuses) {
		Map<String, Double> normalized = new LinkedHashMap<>();
		if (dimensionBonuses != null) {
			for (Map.Entry<String, Double> entry : dimensionBonuses.entrySet()) {
				Identifier dimensionId = Identifier.parse(Runeforged.normalizeLegacyNamespace(entry.getKey()));
				normalized.put(dimensionId.toString(), entry.getValue() != null ? entry.getValue() : 0.0D);
			}
		}
		return Map.copyOf(normalized);
	}

	/**
	 * Clamps the level and chance ranges so that neither end lies below its start. Example:
	 * start_level 10 with cap_level 5 gives cap 10, and start chance 2.0 with cap chance 1.0 gives
	 * cap chance 2.0.
	 */
	private static CurrencyDrop normalizeDrop(CurrencyDrop drop) {
		if (drop == null || drop.itemId() == null || drop.itemId().isBlank()) {
			throw new IllegalArgumentException("Monster config has a currency drop entry without a valid item_id");
		}
		Identifier itemId = normalizeItemId(drop.itemId());
		int startLevel = Math.max(0, drop.startLevel());
		int capLevel = Math.max(startLevel, drop.capLevel());
		double startChance = Math.max(0.0D, drop.startChancePercent());
		double capChance = Math.max(startChance, drop.capChancePercent());
		return new CurrencyDrop(itemId.toString(), startLevel, startChance, capLevel, capChance);
	}

	/**
	 * A null or empty list takes the defaults. The result is sorted by min_level with a stable
	 * sort; overlapping or gapped ranges are not checked.
	 */
	private static List<WeaponQualityBracket> normalizeWeaponQualityBrackets(List<WeaponQualityBracket> weaponQualityBrackets) {
		List<WeaponQualityBracket> source = weaponQualityBrackets == null || weaponQualityBrackets.isEmpty() ? defaultWeaponQualityBrackets() : weaponQualityBrackets;
		return source.stream()
				.map(ArpgMonsterConfig::normalizeWeaponQualityBracket)
				.sorted(Comparator.comparingInt(WeaponQualityBracket::minLevel))
				.toList();
	}

	/**
	 * A null max_level becomes -1, the value the last default bracket uses. A non-negative max is
	 * raised to at least min_level, for example min 20 with max 10 gives max 20. Negative values
	 * are kept as given.
	 */
	private static WeaponQualityBracket normalizeWeaponQualityBracket(WeaponQualityBracket bracket) {
		if (bracket == null) {
			throw new IllegalArgumentException("Monster config contains a null weapon quality bracket");
		}
		int minLevel = Math.max(0, bracket.minLevel());
		Integer maxLevel = bracket.maxLevel();
		int normalizedMaxLevel = maxLevel == null ? -1 : maxLevel;
		if (normalizedMaxLevel >= 0) {
			normalizedMaxLevel = Math.max(minLevel, normalizedMaxLevel);
		}
		return new WeaponQualityBracket(
				minLevel,
				normalizedMaxLevel,
				Math.max(0.0D, bracket.commonWeightPercent()),
				Math.max(0.0D, bracket.magicWeightPercent()),
				Math.max(0.0D, bracket.rareWeightPercent())
		);
	}

	/**
	 * A null or empty list takes the three default tiers. Ids are compared exactly, with no
	 * trimming or case folding, and a duplicate id throws.
	 */
	private static List<ChestTier> normalizeChestTiers(List<ChestTier> chestTiers) {
		List<ChestTier> source = chestTiers == null || chestTiers.isEmpty() ? defaultChestTiers() : chestTiers;
		Map<String, ChestTier> normalizedById = new LinkedHashMap<>();
		for (ChestTier tier : source) {
			ChestTier normalized = normalizeChestTier(tier);
			if (normalizedById.putIfAbsent(normalized.id(), normalized) != null) {
				throw new IllegalArgumentException("Duplicate chest tier id in monster config: " + normalized.id());
			}
		}
		return List.copyOf(normalizedById.values());
	}

	/**
	 * A missing label defaults to the upper-cased id, for example "t4" gives "T4"; toUpperCase
	 * uses the default locale.
	 */
	private static ChestTier normalizeChestTier(ChestTier tier) {
		if (tier == null || tier.id() == null || tier.id().isBlank()) {
			throw new IllegalArgumentException("Monster config contains a chest tier without a valid id");
		}
		String label = tier.label() == null || tier.label().isBlank() ? tier.id().toUpperCase() : tier.label();
		return new ChestTier(tier.id(), label);
	}

	/**
	 * A list shorter than the default list of 56 mappings is discarded entirely in favour of the
	 * defaults, so the list cannot be shortened. A list of at least that size is used as is,
	 * without merging. Loot table ids are compared after parsing, so two spellings that normalize
	 * to the same id throw as a duplicate.
	 */
	private static List<ChestLootTable> normalizeChestLootTables(List<ChestLootTable> chestLootTables, List<ChestTier> chestTiers) {
		List<ChestLootTable> defaults = defaultChestLootTables();
		List<ChestLootTable> source = chestLootTables == null || chestLootTables.isEmpty() || chestLootTables.size() < defaults.size()
				? defaultChestLootTables()
				: chestLootTables;
		Set<String> validTierIds = chestTiers.stream()
				.map(ChestTier::id)
				.collect(Collectors.toSet());
		Map<String, ChestLootTable> normalizedByLootTable = new LinkedHashMap<>();
		for (ChestLootTable chestLootTable : source) {
			ChestLootTable normalized = normalizeChestLootTable(chestLootTable, validTierIds);
			if (normalizedByLootTable.putIfAbsent(normalized.lootTable(), normalized) != null) {
				throw new IllegalArgumentException("Duplicate chest loot table mapping in monster config: " + normalized.lootTable());
			}
		}
		return List.copyOf(normalizedByLootTable.values());
	}

	/**
	 * After mergeChestTierRewards the list always holds at least the three default tiers. Each
	 * tier id may appear once and must exist in the normalized chest tiers.
	 */
	private static List<ChestTierReward> normalizeChestTierRewards(List<ChestTierReward> chestTierRewards, List<ChestTier> chestTiers) {
		List<ChestTierReward> defaults = defaultChestTierRewards();
		List<ChestTierReward> source = chestTierRewards == null || chestTierRewards.isEmpty() || chestTierRewards.size() < defaults.size()
				? defaults
				: chestTierRewards;
		Set<String> validTierIds = chestTiers.stream()
				.map(ChestTier::id)
				.collect(Collectors.toSet());
		Map<String, ChestTierReward> normalizedByTierId = new LinkedHashMap<>();
		for (ChestTierReward chestTierReward : source) {
			ChestTierReward normalized = normalizeChestTierReward(chestTierReward, validTierIds);
			if (normalizedByTierId.putIfAbsent(normalized.tierId(), normalized) != null) {
				throw new IllegalArgumentException("Duplicate chest reward definition in monster config: " + normalized.tierId());
			}
		}
		return List.copyOf(normalizedByTierId.values());
	}

	/**
	 * Null lists become empty lists. A null ultra-rare group or equipment reward gets a
	 * zero-chance replacement, so later reads of these components do not need null checks.
	 */
	private static ChestTierReward normalizeChestTierReward(ChestTierReward chestTierReward, Set<String> validTierIds) {
		if (chestTierReward == null || chestTierReward.tierId() == null || chestTierReward.tierId().isBlank()) {
			throw new IllegalArgumentException("Monster config contains a chest reward entry without a valid tier_id");
		}
		if (!validTierIds.contains(chestTierReward.tierId())) {
			throw new IllegalArgumentException("Unknown chest tier id in monster config rewards: " + chestTierReward.tierId());
		}
		List<ChestRewardSet> guaranteedSets = Optional.ofNullable(chestTierReward.guaranteedSets()).orElse(List.of()).stream()
				.map(ArpgMonsterConfig::normalizeChestRewardSet)
				.toList();
		List<ChestRewardRoll> extraRolls = Optional.ofNullable(chestTierReward.extraRolls()).orElse(List.of()).stream()
				.map(ArpgMonsterConfig::normalizeChestRewardRoll)
				.toList();
		UltraRareRewardGroup ultraRareRewardGroup = normalizeUltraRareRewardGroup(chestTierReward.ultraRareRewardGroup());
		EquipmentReward equipmentReward = normalizeEquipmentReward(chestTierReward.equipmentReward());
		return new ChestTierReward(chestTierReward.tierId(), guaranteedSets, extraRolls, ultraRareRewardGroup, equipmentReward);
	}

	/**
	 * picks below 1 is raised to 1. Entries here may keep a weight of 0, but the set must keep at
	 * least one entry or the load fails.
	 */
	private static ChestRewardSet normalizeChestRewardSet(ChestRewardSet chestRewardSet) {
		if (chestRewardSet == null) {
			throw new IllegalArgumentException("Monster config contains a null guaranteed chest reward set");
		}
		List<ChestRewardEntry> entries = Optional.ofNullable(chestRewardSet.entries()).orElse(List.of()).stream()
				.map(entry -> normalizeChestRewardEntry(entry, true))
				.toList();
		if (entries.isEmpty()) {
			throw new IllegalArgumentException("Guaranteed chest reward set must contain at least one entry");
		}
		return new ChestRewardSet(Math.max(1, chestRewardSet.picks()), entries);
	}

	/**
	 * The chance is clamped to at least 0. The entry's weight is forced to at least 1.0 because
	 * allowZeroWeight is false, so a weight of 0 becomes 1.0.
	 */
	private static ChestRewardRoll normalizeChestRewardRoll(ChestRewardRoll chestRewardRoll) {
		if (chestRewardRoll == null) {
			throw new IllegalArgumentException("Monster config contains a null extra chest reward roll");
		}
		return new ChestRewardRoll(
				Math.max(0.0D, chestRewardRoll.chancePercent()),
				normalizeChestRewardEntry(chestRewardRoll.entry(), false)
		);
	}

	/**
	 * A missing group becomes chance 0 with no entries; a negative chance becomes 0.
	 */
	private static UltraRareRewardGroup normalizeUltraRareRewardGroup(UltraRareRewardGroup ultraRareRewardGroup) {
		if (ultraRareRewardGroup == null) {
			return new UltraRareRewardGroup(0.0D, List.of());
		}
		List<WeightedRewardEntry> entries = Optional.ofNullable(ultraRareRewardGroup.entries()).orElse(List.of()).stream()
				.map(ArpgMonsterConfig::normalizeWeightedRewardEntry)
				.toList();
		return new UltraRareRewardGroup(Math.max(0.0D, ultraRareRewardGroup.chancePercent()), entries);
	}

	/**
	 * When the section is absent, the defaults are chance 0, cursed chance 20, and magic weight
	 * 100 with the other weights 0; since the chance is 0, this tier gives no equipment reward.
	 */
	private static EquipmentReward normalizeEquipmentReward(EquipmentReward equipmentReward) {
		if (equipmentReward == null) {
			return new EquipmentReward(0.0D, 20.0D, 100.0D, 0.0D, 0.0D);
		}
		return new EquipmentReward(
				Math.max(0.0D, equipmentReward.chancePercent()),
				Math.max(0.0D, equipmentReward.cursedChancePercent()),
				Math.max(0.0D, equipmentReward.magicWeightPercent()),
				Math.max(0.0D, equipmentReward.rareWeightPercent()),
				Math.max(0.0D, equipmentReward.legendaryWeightPercent())
		);
	}

	/**
	 * Requires an item id, then adds the namespace. The count is clamped to at least 1 with max no
	 * smaller than min: min 0 and max 0 give 1 and 1, while min 3 and max 2 give 3 and 3.
	 */
	private static ChestRewardEntry normalizeChestRewardEntry(ChestRewardEntry entry, boolean allowZeroWeight) {
		if (entry == null || entry.itemId() == null || entry.itemId().isBlank()) {
			throw new IllegalArgumentException("Chest reward entry is missing a valid item_id");
		}
		Identifier itemId = normalizeItemId(entry.itemId());
		int minCount = Math.max(1, entry.minCount());
		int maxCount = Math.max(minCount, entry.maxCount());
		double weight = allowZeroWeight ? Math.max(0.0D, entry.weight()) : Math.max(1.0D, entry.weight());
		return new ChestRewardEntry(itemId.toString(), minCount, maxCount, weight);
	}

	/**
	 * The inner entry's weight may be 0, and the outer weight is clamped to at least 0; the two
	 * weights are separate JSON fields.
	 */
	private static WeightedRewardEntry normalizeWeightedRewardEntry(WeightedRewardEntry entry) {
		if (entry == null) {
			throw new IllegalArgumentException("Ultra-rare reward entry is null");
		}
		return new WeightedRewardEntry(normalizeChestRewardEntry(entry.entry(), true), Math.max(0.0D, entry.weight()));
	}

	/**
	 * The loot table id is parsed before the tier check, so a malformed id is reported even when
	 * the tier is also unknown.
	 */
	private static ChestLootTable normalizeChestLootTable(ChestLootTable chestLootTable, Set<String> validTierIds) {
		if (chestLootTable == null || chestLootTable.lootTable() == null || chestLootTable.lootTable().isBlank()) {
			throw new IllegalArgumentException("Monster config contains a chest loot table entry without a valid loot_table");
		}
		if (chestLootTable.tierId() == null || chestLootTable.tierId().isBlank()) {
			throw new IllegalArgumentException("Monster config contains a chest loot table entry without a valid tier_id");
		}
		Identifier lootTableId = Identifier.parse(Runeforged.normalizeLegacyNamespace(chestLootTable.lootTable()));
		if (!validTierIds.contains(chestLootTable.tierId())) {
			throw new IllegalArgumentException("Unknown chest tier id in monster config: " + chestLootTable.tierId());
		}
		return new ChestLootTable(lootTableId.toString(), chestLootTable.tierId());
	}

	/**
	 * An id without a colon gets the runeforged namespace: "alien_orb" becomes
	 * runeforged:alien_orb. An id with a colon goes through Runeforged.normalizeLegacyNamespace
	 * before parsing. A null argument throws a NullPointerException, so every caller here checks
	 * for null first.
	 */
	public static Identifier normalizeItemId(String rawItemId) {
		return rawItemId.contains(":") ? Identifier.parse(Runeforged.normalizeLegacyNamespace(rawItemId)) : Identifier.fromNamespaceAndPath("runeforged", rawItemId);
	}

	/**
	 * Gives the defaults the same shape a loaded file would have after normalize; used for the
	 * static field and for every fallback.
	 */
	private static MonsterConfig createDefaultConfig() {
		return normalize(rawDefaultConfig());
	}

	/**
	 * Un-normalized source of defaults. normalize merges user lists against it, and takes the
	 * distance divisor, distance cap and armor fallbacks from it.
	 */
	private static MonsterConfig rawDefaultConfig() {
		return new MonsterConfig(
				CONFIG_VERSION,
				configComments(),
				false,
				new LevelFormula(5.0D, 1000.0D, 10.0D, 0, Map.of(
						"minecraft:the_nether", 10.0D,
						"minecraft:the_end", 10.0D
				)),
				new StatScaling(5.0D, 2.0D, 0.10D),
				List.of(
						new CurrencyDrop("runeforged:shaping_stone", 0, 1.2D, 50, 2.0D),
						new CurrencyDrop("runeforged:reinforcement_stone", 0, 0.8D, 50, 2.4D),
						new CurrencyDrop("runeforged:tempering_stone", 5, 0.6D, 50, 1.2D),
						new CurrencyDrop("runeforged:reforging_stone", 10, 0.6D, 50, 0.8D),
						new CurrencyDrop("runeforged:stripping_stone", 15, 0.4D, 50, 0.8D),
						new CurrencyDrop("runeforged:alien_orb", 5, 0.12D, 50, 0.2D),
						new CurrencyDrop("runeforged:penance_stone", 20, 0.08D, 50, 0.12D),
						new CurrencyDrop("runeforged:celestial_fragment", 20, 0.08D, 50, 0.12D),
						new CurrencyDrop("runeforged:edict_stone", 25, 0.08D, 50, 0.15D),
						new CurrencyDrop("runeforged:sealed_gem", 20, 0.12D, 50, 0.20D),
						new CurrencyDrop("runeforged:infusion_gem", 20, 0.12D, 50, 0.20D),
						new CurrencyDrop("runeforged:ascension_stone", 30, 0.04D, 50, 0.08D)
				),
				defaultWeaponQualityBrackets(),
				defaultChestTiers(),
				defaultChestLootTables(),
				defaultChestTierRewards()
		);
	}

	/**
	 * The last bracket's max of -1 matches what normalizeWeaponQualityBracket produces for an
	 * absent max_level.
	 */
	private static List<WeaponQualityBracket> defaultWeaponQualityBrackets() {
		return List.of(
				new WeaponQualityBracket(0, 15, 60.0D, 30.0D, 10.0D),
				new WeaponQualityBracket(16, 35, 30.0D, 50.0D, 20.0D),
				new WeaponQualityBracket(36, -1, 0.0D, 60.0D, 40.0D)
		);
	}

	private static List<ChestTier> defaultChestTiers() {
		return List.of(
				new ChestTier("t3", "T3"),
				new ChestTier("t2", "T2"),
				new ChestTier("t1", "T1")
		);
	}

	/**
	 * Its size also sets the minimum length a user's chest_loot_tables list must have to be used
	 * instead of these defaults.
	 */
	private static List<ChestLootTable> defaultChestLootTables() {
		return List.of(
				new ChestLootTable("minecraft:chests/abandoned_mineshaft", "t3"),
				new ChestLootTable("minecraft:chests/ancient_city", "t1"),
				new ChestLootTable("minecraft:chests/ancient_city_ice_box", "t2"),
				new ChestLootTable("minecraft:chests/bastion_bridge", "t2"),
				new ChestLootTable("minecraft:chests/bastion_hoglin_stable", "t2"),
				new ChestLootTable("minecraft:chests/bastion_other", "t2"),
				new ChestLootTable("minecraft:chests/bastion_treasure", "t1"),
				new ChestLootTable("minecraft:chests/buried_treasure", "t2"),
				new ChestLootTable("minecraft:chests/desert_pyramid", "t2"),
				new ChestLootTable("minecraft:chests/end_city_treasure", "t1"),
				new ChestLootTable("minecraft:chests/igloo_chest", "t3"),
				new ChestLootTable("minecraft:chests/jungle_temple", "t2"),
				new ChestLootTable("minecraft:chests/jungle_temple_dispenser", "t3"),
				new ChestLootTable("minecraft:chests/nether_bridge", "t2"),
				new ChestLootTable("minecraft:chests/pillager_outpost", "t2"),
				new ChestLootTable("minecraft:chests/ruined_portal", "t3"),
				new ChestLootTable("minecraft:chests/shipwreck_map", "t3"),
				new ChestLootTable("minecraft:chests/shipwreck_supply", "t3"),
				new ChestLootTable("minecraft:chests/shipwreck_treasure", "t2"),
				new ChestLootTable("minecraft:chests/simple_dungeon", "t2"),
				new ChestLootTable("minecraft:chests/spawn_bonus_chest", "t3"),
				new ChestLootTable("minecraft:chests/stronghold_corridor", "t2"),
				new ChestLootTable("minecraft:chests/stronghold_crossing", "t2"),
				new ChestLootTable("minecraft:chests/stronghold_library", "t2"),
				new ChestLootTable("minecraft:chests/trial_chambers/corridor", "t3"),
				new ChestLootTable("minecraft:chests/trial_chambers/entrance", "t3"),
				new ChestLootTable("minecraft:chests/trial_chambers/intersection", "t3"),
				new ChestLootTable("minecraft:chests/trial_chambers/intersection_barrel", "t3"),
				new ChestLootTable("minecraft:chests/trial_chambers/reward", "t2"),
				new ChestLootTable("minecraft:chests/trial_chambers/reward_common", "t2"),
				new ChestLootTable("minecraft:chests/trial_chambers/reward_ominous", "t1"),
				new ChestLootTable("minecraft:chests/trial_chambers/reward_ominous_common", "t2"),
				new ChestLootTable("minecraft:chests/trial_chambers/reward_ominous_rare", "t1"),
				new ChestLootTable("minecraft:chests/trial_chambers/reward_ominous_unique", "t1"),
				new ChestLootTable("minecraft:chests/trial_chambers/reward_rare", "t2"),
				new ChestLootTable("minecraft:chests/trial_chambers/reward_unique", "t1"),
				new ChestLootTable("minecraft:chests/trial_chambers/supply", "t2"),
				new ChestLootTable("minecraft:chests/underwater_ruin_big", "t2"),
				new ChestLootTable("minecraft:chests/underwater_ruin_small", "t3"),
				new ChestLootTable("minecraft:chests/village/village_armorer", "t3"),
				new ChestLootTable("minecraft:chests/village/village_butcher", "t3"),
				new ChestLootTable("minecraft:chests/village/village_cartographer", "t3"),
				new ChestLootTable("minecraft:chests/village/village_desert_house", "t3"),
				new ChestLootTable("minecraft:chests/village/village_fisher", "t3"),
				new ChestLootTable("minecraft:chests/village/village_fletcher", "t3"),
				new ChestLootTable("minecraft:chests/village/village_mason", "t3"),
				new ChestLootTable("minecraft:chests/village/village_plains_house", "t3"),
				new ChestLootTable("minecraft:chests/village/village_savanna_house", "t3"),
				new ChestLootTable("minecraft:chests/village/village_shepherd", "t3"),
				new ChestLootTable("minecraft:chests/village/village_snowy_house", "t3"),
				new ChestLootTable("minecraft:chests/village/village_taiga_house", "t3"),
				new ChestLootTable("minecraft:chests/village/village_tannery", "t3"),
				new ChestLootTable("minecraft:chests/village/village_temple", "t3"),
				new ChestLootTable("minecraft:chests/village/village_toolsmith", "t3"),
				new ChestLootTable("minecraft:chests/village/village_weaponsmith", "t3"),
				new ChestLootTable("minecraft:chests/woodland_mansion", "t2")
		);
	}

	/**
	 * Each tier's extra rolls and ultra-rare entries act as the merge base for the matching user
	 * tier. The alien orb chances here (2, 12, 24) are the targets of
	 * maybeUpgradeAlienOrbChestRoll.
	 */
	private static List<ChestTierReward> defaultChestTierRewards() {
		return List.of(
				new ChestTierReward(
						"t3",
						List.of(),
						List.of(
								new ChestRewardRoll(12.0D, new ChestRewardEntry("runeforged:shaping_stone", 1, 1, 1.0D)),
								new ChestRewardRoll(12.0D, new ChestRewardEntry("runeforged:reinforcement_stone", 1, 1, 1.0D)),
								new ChestRewardRoll(3.0D, new ChestRewardEntry("runeforged:tempering_stone", 1, 1, 1.0D)),
								new ChestRewardRoll(1.0D, new ChestRewardEntry("runeforged:reforging_stone", 1, 1, 1.0D)),
								new ChestRewardRoll(1.0D, new ChestRewardEntry("runeforged:stripping_stone", 1, 1, 1.0D)),
								new ChestRewardRoll(2.0D, new ChestRewardEntry("runeforged:alien_orb", 1, 1, 1.0D))
						),
						new UltraRareRewardGroup(0.15D, List.of(
								new WeightedRewardEntry(new ChestRewardEntry("runeforged:penance_stone", 1, 1, 1.0D), 40.0D),
								new WeightedRewardEntry(new ChestRewardEntry("runeforged:celestial_fragment", 1, 1, 1.0D), 40.0D),
								new WeightedRewardEntry(new ChestRewardEntry("runeforged:edict_stone", 1, 1, 1.0D), 40.0D),
								new WeightedRewardEntry(new ChestRewardEntry("runeforged:sealed_gem", 1, 1, 1.0D), 40.0D),
								new WeightedRewardEntry(new ChestRewardEntry("runeforged:infusion_gem", 1, 1, 1.0D), 40.0D),
								new WeightedRewardEntry(new ChestRewardEntry("runeforged:ascension_stone", 1, 1, 1.0D), 20.0D)
						)),
						new EquipmentReward(10.0D, 20.0D, 80.0D, 20.0D, 0.0D)
				),
				new ChestTierReward(
						"t2",
						List.of(
								new ChestRewardSet(1, List.of(
										new ChestRewardEntry("runeforged:shaping_stone", 2, 4, 1.0D),
										new ChestRewardEntry("runeforged:reinforcement_stone", 2, 4, 1.0D)
								))
						),
						List.of(
								new ChestRewardRoll(24.0D, new ChestRewardEntry("runeforged:shaping_stone", 1, 2, 1.0D)),
								new ChestRewardRoll(24.0D, new ChestRewardEntry("runeforged:reinforcement_stone", 1, 2, 1.0D)),
								new ChestRewardRoll(12.0D, new ChestRewardEntry("runeforged:tempering_stone", 1, 1, 1.0D)),
								new ChestRewardRoll(6.0D, new ChestRewardEntry("runeforged:reforging_stone", 1, 1, 1.0D)),
								new ChestRewardRoll(6.0D, new ChestRewardEntry("runeforged:stripping_stone", 1, 1, 1.0D)),
								new ChestRewardRoll(12.0D, new ChestRewardEntry("runeforged:alien_orb", 1, 1, 1.0D)),
								new ChestRewardRoll(0.5D, new ChestRewardEntry("runeforged:penance_stone", 1, 1, 1.0D)),
								new ChestRewardRoll(0.5D, new ChestRewardEntry("runeforged:celestial_fragment", 1, 1, 1.0D)),
								new ChestRewardRoll(0.5D, new ChestRewardEntry("runeforged:edict_stone", 1, 1, 1.0D)),
								new ChestRewardRoll(0.5D, new ChestRewardEntry("runeforged:sealed_gem", 1, 1, 1.0D)),
								new ChestRewardRoll(0.5D, new ChestRewardEntry("runeforged:infusion_gem", 1, 1, 1.0D))
						),
						new UltraRareRewardGroup(0.30D, List.of(
								new WeightedRewardEntry(new ChestRewardEntry("runeforged:penance_stone", 1, 1, 1.0D), 40.0D),
								new WeightedRewardEntry(new ChestRewardEntry("runeforged:celestial_fragment", 1, 1, 1.0D), 40.0D),
								new WeightedRewardEntry(new ChestRewardEntry("runeforged:edict_stone", 1, 1, 1.0D), 40.0D),
								new WeightedRewardEntry(new ChestRewardEntry("runeforged:sealed_gem", 1, 1, 1.0D), 40.0D),
								new WeightedRewardEntry(new ChestRewardEntry("runeforged:infusion_gem", 1, 1, 1.0D), 40.0D),
								new WeightedRewardEntry(new ChestRewardEntry("runeforged:ascension_stone", 1, 1, 1.0D), 20.0D)
						)),
						new EquipmentReward(20.0D, 20.0D, 50.0D, 50.0D, 0.0D)
				),
				new ChestTierReward(
						"t1",
						List.of(
								new ChestRewardSet(1, List.of(new ChestRewardEntry("runeforged:tempering_stone", 1, 1, 1.0D)))
						),
						List.of(
								new ChestRewardRoll(48.0D, new ChestRewardEntry("runeforged:shaping_stone", 2, 4, 1.0D)),
								new ChestRewardRoll(48.0D, new ChestRewardEntry("runeforged:reinforcement_stone", 2, 4, 1.0D)),
								new ChestRewardRoll(32.0D, new ChestRewardEntry("runeforged:tempering_stone", 1, 1, 1.0D)),
								new ChestRewardRoll(12.0D, new ChestRewardEntry("runeforged:reforging_stone", 1, 1, 1.0D)),
								new ChestRewardRoll(12.0D, new ChestRewardEntry("runeforged:stripping_stone", 1, 1, 1.0D)),
								new ChestRewardRoll(24.0D, new ChestRewardEntry("runeforged:alien_orb", 1, 1, 1.0D)),
								new ChestRewardRoll(1.5D, new ChestRewardEntry("runeforged:penance_stone", 1, 1, 1.0D)),
								new ChestRewardRoll(1.5D, new ChestRewardEntry("runeforged:celestial_fragment", 1, 1, 1.0D)),
								new ChestRewardRoll(1.5D, new ChestRewardEntry("runeforged:edict_stone", 1, 1, 1.0D)),
								new ChestRewardRoll(1.5D, new ChestRewardEntry("runeforged:sealed_gem", 1, 1, 1.0D)),
								new ChestRewardRoll(1.5D, new ChestRewardEntry("runeforged:infusion_gem", 1, 1, 1.0D)),
								new ChestRewardRoll(0.5D, new ChestRewardEntry("runeforged:ascension_stone", 1, 1, 1.0D))
						),
						new UltraRareRewardGroup(0.30D, List.of(
								new WeightedRewardEntry(new ChestRewardEntry("runeforged:penance_stone", 1, 1, 1.0D), 40.0D),
								new WeightedRewardEntry(new ChestRewardEntry("runeforged:celestial_fragment", 1, 1, 1.0D), 40.0D),
								new WeightedRewardEntry(new ChestRewardEntry("runeforged:edict_stone", 1, 1, 1.0D), 40.0D),
								new WeightedRewardEntry(new ChestRewardEntry("runeforged:sealed_gem", 1, 1, 1.0D), 40.0D),
								new WeightedRewardEntry(new ChestRewardEntry("runeforged:infusion_gem", 1, 1, 1.0D), 40.0D),
								new WeightedRewardEntry(new ChestRewardEntry("runeforged:ascension_stone", 1, 1, 1.0D), 20.0D)
						)),
						new EquipmentReward(35.0D, 20.0D, 0.0D, 95.0D, 5.0D)
				)
		);
	}

	/**
	 * Maps straight onto the top-level JSON object. migrate_with_version is a boxed Boolean, so an
	 * absent key arrives as null, which shouldOverwriteConfigForVersion and normalize treat as
	 * false.
	 */
	public record MonsterConfig(
			@SerializedName("config_version") String configVersion,
			@SerializedName("_comment") List<String> comment,
			@SerializedName("migrate_with_version") Boolean migrateWithVersion,
			@SerializedName("level_formula") LevelFormula levelFormula,
			@SerializedName("stat_scaling") StatScaling statScaling,
			@SerializedName("currency_drops") List<CurrencyDrop> currencyDrops,
			@SerializedName("weapon_quality_brackets") List<WeaponQualityBracket> weaponQualityBrackets,
			@SerializedName("chest_tiers") List<ChestTier> chestTiers,
			@SerializedName("chest_loot_tables") List<ChestLootTable> chestLootTables,
			@SerializedName("chest_tier_rewards") List<ChestTierReward> chestTierRewards
	) {
	}

	/**
	 * When read from a file, the bonus map keys are dimension ids in whatever form the file uses;
	 * normalize rewrites them to parsed Identifier strings.
	 */
	public record LevelFormula(
			@SerializedName("local_difficulty_multiplier") double localDifficultyMultiplier,
			@SerializedName("distance_divisor") double distanceDivisor,
			@SerializedName("distance_level_cap") double distanceLevelCap,
			@SerializedName("minimum_level") int minimumLevel,
			@SerializedName("dimension_bonuses") Map<String, Double> dimensionBonuses
	) {
	}

	/**
	 * armorPerLevel is boxed so an absent value can be told apart from zero; normalize never
	 * leaves it null.
	 */
	public record StatScaling(
			@SerializedName("health_per_level_percent") double healthPerLevelPercent,
			@SerializedName("attack_per_level_percent") double attackPerLevelPercent,
			@SerializedName("armor_per_level") Double armorPerLevel
	) {
	}

	/**
	 * After normalization startLevel is at most capLevel and startChancePercent at most
	 * capChancePercent.
	 */
	public record CurrencyDrop(
			@SerializedName("item_id") String itemId,
			@SerializedName("start_level") int startLevel,
			@SerializedName("start_chance_percent") double startChancePercent,
			@SerializedName("cap_level") int capLevel,
			@SerializedName("cap_chance_percent") double capChancePercent
	) {
	}

	/**
	 * maxLevel is boxed so an absent max_level can be told apart from zero; it becomes -1 in
	 * normalization.
	 */
	public record WeaponQualityBracket(
			@SerializedName("min_level") int minLevel,
			@SerializedName("max_level") Integer maxLevel,
			@SerializedName("common_weight_percent") double commonWeightPercent,
			@SerializedName("magic_weight_percent") double magicWeightPercent,
			@SerializedName("rare_weight_percent") double rareWeightPercent
	) {
	}

	public record ChestTier(String id, String label) {
	}

	public record ChestLootTable(
			@SerializedName("loot_table") String lootTable,
			@SerializedName("tier_id") String tierId
	) {
	}

	/**
	 * tierId must match a ChestTier id; the other components may be absent in the file and are
	 * filled from defaults or empty values.
	 */
	public record ChestTierReward(
			@SerializedName("tier_id") String tierId,
			@SerializedName("guaranteed_sets") List<ChestRewardSet> guaranteedSets,
			@SerializedName("extra_rolls") List<ChestRewardRoll> extraRolls,
			@SerializedName("ultra_rare_reward_group") UltraRareRewardGroup ultraRareRewardGroup,
			@SerializedName("equipment_reward") EquipmentReward equipmentReward
	) {
	}

	/**
	 * JSON keys are "picks" and "entries"; after normalization picks is at least 1 and entries is
	 * never empty.
	 */
	public record ChestRewardSet(int picks, List<ChestRewardEntry> entries) {
	}

	public record ChestRewardRoll(
			@SerializedName("chance_percent") double chancePercent,
			ChestRewardEntry entry
	) {
	}

	public record ChestRewardEntry(
			@SerializedName("item_id") String itemId,
			@SerializedName("min_count") int minCount,
			@SerializedName("max_count") int maxCount,
			double weight
	) {
	}

	public record UltraRareRewardGroup(
			@SerializedName("chance_percent") double chancePercent,
			List<WeightedRewardEntry> entries
	) {
	}

	/**
	 * Nests a full ChestRewardEntry that has its own weight, next to this group-level weight; both
	 * are serialized under the key "weight" at different levels.
	 */
	public record WeightedRewardEntry(ChestRewardEntry entry, double weight) {
	}

	/**
	 * Every component is clamped to at least 0 by normalizeEquipmentReward; the three weight
	 * components are not required to add up to any total.
	 */
	public record EquipmentReward(
			@SerializedName("chance_percent") double chancePercent,
			@SerializedName("cursed_chance_percent") double cursedChancePercent,
			@SerializedName("magic_weight_percent") double magicWeightPercent,
			@SerializedName("rare_weight_percent") double rareWeightPercent,
			@SerializedName("legendary_weight_percent") double legendaryWeightPercent
	) {
	}
}
