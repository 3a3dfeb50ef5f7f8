/*
 * Loads, repairs and saves the mod's general JSON settings, keeping the active copy in a static
 * field that the rest of the program reads through current(). load() chooses which file to read:
 * the current path, or the legacy path when only that one exists. Gson parses the file into a tree
 * of records. On a version change the file is replaced with built-in defaults; otherwise normalize
 * rebuilds every section from defaults plus the loaded values clamped into range, and the result
 * is written back whenever it differs from what was read. save() runs the same normalization on a
 * caller-supplied tree, installs it as current and writes it, and any read or parse failure falls
 * back to defaults without throwing.
 */
package com.callavio.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;
import com.callavio.Runeforged;

import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Everything here is static and the private constructor blocks instances, so the class acts as one
 * process-wide holder for the general settings.
 */
public final class ArpgGeneralConfig {
    /**
     * Stamped into every default or normalized tree and compared with the loaded config_version.
     * Changing it replaces files that have migrate_with_version true with defaults on the next
     * load. Every other current-path file is rewritten with the new version string and keeps its
     * values, because normalize changes the version and the equality check then sees a difference.
     */
    private static final String CONFIG_VERSION = "0.1.1";
    private static final Gson GSON = new GsonBuilder()
            .disableHtmlEscaping()
            .setPrettyPrinting()
            .create();
    /**
     * Both paths resolve inside the Fabric config directory. Every write in this class goes to
     * this path, never to the legacy one.
     */
    private static final Path CONFIG_PATH = FabricLoader.getInstance().getConfigDir().resolve("runeforged-general.json");
    /**
     * Used only as a read source, as chosen in configReadPath. After a successful read its
     * contents are written to CONFIG_PATH, and from then on the current file exists and is read
     * instead.
     */
    private static final Path LEGACY_CONFIG_PATH = FabricLoader.getInstance().getConfigDir().resolve("callavio-general.json");

    /**
     * Starts as defaults, so current() returns a complete tree even before load() runs. load() and
     * save() replace the whole reference rather than editing it.
     */
    private static GeneralConfig current = createDefaultConfig();

    private ArpgGeneralConfig() {
    }

    /**
     * ensureAndReadConfig never returns null: it falls back to defaults on any failure, so current
     * stays fully populated after this call.
     */
    public static void load() {
        current = ensureAndReadConfig();
        Runeforged.LOGGER.info("Loaded Runeforged general config from {}", CONFIG_PATH);
    }

    /**
     * Returns the shared tree as it is. Callers see a different tree only after load() or save()
     * swaps the field, so a reference held across those calls keeps the old values.
     */
    public static GeneralConfig current() {
        return current;
    }

    /**
     * Builds a new default tree on every call, so a caller can hold or compare the result without
     * affecting current.
     */
    public static GeneralConfig defaults() {
        return createDefaultConfig();
    }

    /**
     * A null argument is treated as defaults. Normalizing with migration allowed keeps the
     * caller's migrate_with_version value, with null becoming false. current is set before the
     * write, so the in-memory change stays in effect even if writing fails; a write failure is
     * only logged, never thrown to the caller.
     */
    public static synchronized void save(GeneralConfig config) {
        GeneralConfig normalized = normalize(config != null ? config : createDefaultConfig());
        current = normalized;
        try {
            Files.createDirectories(CONFIG_PATH.getParent());
            writeConfig(normalized);
            Runeforged.LOGGER.info("Saved Runeforged general config to {}", CONFIG_PATH);
        } catch (Exception exception) {
            Runeforged.LOGGER.error("Failed to save general config to {}", CONFIG_PATH, exception);
        }
    }

    /**
     * Returns defaults in three cases: neither file exists (defaults are also written), a
     * current-path file has migration on and a differing version (defaults are also written), or
     * any step throws. Otherwise it returns the normalized tree, writing it back when it came from
     * the legacy path or when normalization changed something.
     */
    private static GeneralConfig ensureAndReadConfig() {
        GeneralConfig defaults = createDefaultConfig();
        try {
            Path readPath = configReadPath();
            // True only while the legacy file is being read. That turns off version-based
            // replacement and forces the write to CONFIG_PATH further down.
            boolean fromLegacyPath = !CONFIG_PATH.equals(readPath);
            // Reached only when neither file exists, because configReadPath picks the legacy path
            // only when that file is present. A fresh defaults file is then created at
            // CONFIG_PATH.
            if (Files.notExists(readPath)) {
                Files.createDirectories(CONFIG_PATH.getParent());
                writeConfig(defaults);
                return defaults;
            }

            try (Reader reader = Files.newBufferedReader(readPath)) {
                GeneralConfig loaded = GSON.fromJson(reader, GeneralConfig.class);
                // Gson yields null for an empty or whitespace-only file. Throwing sends that case
                // to the catch below, so defaults are returned and the empty file stays on disk
                // unchanged.
                if (loaded == null) {
                    throw new JsonParseException("General config is empty");
                }
                // Legacy files skip this branch, so they are never swapped for defaults on load.
                // For example, a current file with migrate_with_version true and config_version
                // "0.1.0" is overwritten with defaults here, and all of its user values are
                // dropped.
                if (!fromLegacyPath && shouldOverwriteConfigForVersion(loaded)) {
                    writeConfig(defaults);
                    // Both branches have already written defaults; they differ only in the message
                    // logged for a missing version versus a mismatched one.
                    if (loaded.configVersion() == null || loaded.configVersion().isBlank()) {
                        Runeforged.LOGGER.info(
                                "General config has no config_version. Replaced with defaults for config version {}.",
                                CONFIG_VERSION
                        );
                    } else {
                        Runeforged.LOGGER.info(
                                "General config version {} differs from expected {}. Replaced with defaults.",
                                loaded.configVersion(),
                                CONFIG_VERSION
                        );
                    }
                    return defaults;
                }
                // A legacy source disables migration, so the copy written to CONFIG_PATH always
                // carries migrate_with_version false.
                GeneralConfig normalized = normalize(loaded, fromLegacyPath);
                // Record equality compares every component, including the comment lists and
                // config_version. A file whose only difference is an edited _comment, or an old
                // version string with migration off, is therefore still rewritten. A file that
                // already matches its normalized form is left untouched.
                if (fromLegacyPath || !normalized.equals(loaded)) {
                    writeConfig(normalized);
                }
                return normalized;
            }
        } catch (Exception exception) {
            Runeforged.LOGGER.error(
                    "Failed to load general config from {}. Falling back to built-in defaults.",
                    CONFIG_PATH,
                    exception
            );
            return defaults;
        }
    }

    // The legacy file is only read when the current file is missing and the legacy one may exist.
    private static Path configReadPath() {
        // With only the legacy file present, the legacy path is returned. With both files present,
        // or with neither, CONFIG_PATH is returned.
        if (Files.exists(CONFIG_PATH) || Files.notExists(LEGACY_CONFIG_PATH)) {
            return CONFIG_PATH;
        }
        return LEGACY_CONFIG_PATH;
    }

    /**
     * Used by save(), where the caller's migrate_with_version value is kept rather than forced to
     * false.
     */
    private static GeneralConfig normalize(GeneralConfig config) {
        return normalize(config, false);
    }

    /**
     * Rebuilds the tree section by section. A null section is swapped for its default, then each
     * field takes the loaded value, or the default when the value is null, and passes it through
     * one of the clamping helpers below. Comment lists always come from defaults and
     * config_version is always CONFIG_VERSION, so user edits to either are discarded. The input is
     * only read, and a new tree is returned.
     */
    private static GeneralConfig normalize(GeneralConfig config, boolean disableVersionMigration) {
        GeneralConfig defaults = createDefaultConfig();
        // Example: a legacy file with migrate_with_version true yields false here, so the copy
        // written to CONFIG_PATH cannot later be wiped by a version change.
        boolean migrateWithVersion = !disableVersionMigration
                && boolOrDefault(config.migrateWithVersion(), defaults.migrateWithVersion());
        DisplayConfig defaultDisplay = defaults.display();
        // Using the whole default section when one is absent lets the field lookups below run
        // without per-field null checks on the section itself.
        DisplayConfig loadedDisplay = config.display() != null ? config.display() : defaultDisplay;
        DisplayConfig normalizedDisplay = new DisplayConfig(
                defaultDisplay.comment(),
                welcomeMessageModeOrDefault(loadedDisplay.welcomeMessageMode(), defaultDisplay.welcomeMessageMode()),
                boolOrDefault(loadedDisplay.damagePopupsEnabled(), defaultDisplay.damagePopupsEnabled()),
                boolOrDefault(loadedDisplay.normalMonsterNameplatesEnabled(), defaultDisplay.normalMonsterNameplatesEnabled()),
                boolOrDefault(loadedDisplay.eliteMonsterNameplatesEnabled(), defaultDisplay.eliteMonsterNameplatesEnabled()),
                boolOrDefault(loadedDisplay.eliteBossBarsEnabled(), defaultDisplay.eliteBossBarsEnabled())
        );
        MonsterProgressionConfig defaultMonsterProgression = defaults.monsterProgression();
        MonsterProgressionConfig loadedMonsterProgression = config.monsterProgression() != null
                ? config.monsterProgression()
                : defaultMonsterProgression;
        DeathLevelDownConfig defaultDeathLevelDown = defaultMonsterProgression.deathLevelDown();
        DeathLevelDownConfig loadedDeathLevelDown = loadedMonsterProgression.deathLevelDown() != null
                ? loadedMonsterProgression.deathLevelDown()
                : defaultDeathLevelDown;
        // Enforced ranges: the window, first step, both repeat targets and the recovery rate are
        // at least 1, and min_adjustment is at most 0. Example: first_step 0 becomes 1,
        // min_adjustment 5 becomes 0, and a missing trigger_window_seconds becomes the default 10.
        DeathLevelDownConfig normalizedDeathLevelDown = new DeathLevelDownConfig(
                defaultDeathLevelDown.comment(),
                positiveInt(
                        loadedDeathLevelDown.triggerWindowSeconds(),
                        defaultDeathLevelDown.triggerWindowSeconds()
                ),
                positiveInt(loadedDeathLevelDown.firstStep(), defaultDeathLevelDown.firstStep()),
                positiveInt(loadedDeathLevelDown.lowRepeatTarget(), defaultDeathLevelDown.lowRepeatTarget()),
                positiveInt(loadedDeathLevelDown.highRepeatTarget(), defaultDeathLevelDown.highRepeatTarget()),
                nonPositiveInt(loadedDeathLevelDown.minAdjustment(), defaultDeathLevelDown.minAdjustment()),
                positiveInt(
                        loadedDeathLevelDown.recoveryLevelsPerHalfDay(),
                        defaultDeathLevelDown.recoveryLevelsPerHalfDay()
                )
        );
        WorldProgressionConfig defaultWorldProgression = defaultMonsterProgression.worldProgression();
        WorldProgressionConfig loadedWorldProgression = loadedMonsterProgression.worldProgression() != null
                ? loadedMonsterProgression.worldProgression()
                : defaultWorldProgression;
        // days_per_level and global_level_cap are at least 1, while the day cap and the dragon
        // bonus may be 0. Example: day_level_cap -3 becomes 0 and days_per_level 0 becomes 1.
        WorldProgressionConfig normalizedWorldProgression = new WorldProgressionConfig(
                defaultWorldProgression.comment(),
                positiveInt(loadedWorldProgression.daysPerLevel(), defaultWorldProgression.daysPerLevel()),
                nonNegativeInt(loadedWorldProgression.dayLevelCap(), defaultWorldProgression.dayLevelCap()),
                nonNegativeInt(
                        loadedWorldProgression.dragonKilledLevelBonus(),
                        defaultWorldProgression.dragonKilledLevelBonus()
                ),
                positiveInt(loadedWorldProgression.globalLevelCap(), defaultWorldProgression.globalLevelCap())
        );
        // random_bonus_levels_max may be 0. experience_bonus_per_monster_level_percent goes
        // through anyDouble, so a negative bonus such as -5 is kept, and only null, NaN or
        // infinite values fall back to the default 2.0.
        MonsterProgressionConfig normalizedMonsterProgression = new MonsterProgressionConfig(
                defaultMonsterProgression.comment(),
                boolOrDefault(loadedMonsterProgression.levelsEnabled(), defaultMonsterProgression.levelsEnabled()),
                boolOrDefault(
                        loadedMonsterProgression.deathLevelDownEnabled(),
                        defaultMonsterProgression.deathLevelDownEnabled()
                ),
                normalizedDeathLevelDown,
                nonNegativeInt(
                        loadedMonsterProgression.randomBonusLevelsMax(),
                        defaultMonsterProgression.randomBonusLevelsMax()
                ),
                anyDouble(
                        loadedMonsterProgression.experienceBonusPerMonsterLevelPercent(),
                        defaultMonsterProgression.experienceBonusPerMonsterLevelPercent()
                ),
                normalizedWorldProgression
        );
        EliteConfig defaultElite = defaults.elite();
        EliteConfig loadedElite = config.elite() != null ? config.elite() : defaultElite;
        // Every numeric elite field is clamped to zero or above, with no upper limit. A
        // base_spawn_chance_percent of 250 is kept as 250, and -1 becomes 0.
        EliteConfig normalizedElite = new EliteConfig(
                defaultElite.comment(),
                boolOrDefault(loadedElite.randomElitesEnabled(), defaultElite.randomElitesEnabled()),
                boolOrDefault(loadedElite.randomEliteChunkCapEnabled(), defaultElite.randomEliteChunkCapEnabled()),
                nonNegativeDouble(loadedElite.baseSpawnChancePercent(), defaultElite.baseSpawnChancePercent()),
                nonNegativeDouble(loadedElite.spawnChancePerLevelPercent(), defaultElite.spawnChancePerLevelPercent()),
                nonNegativeInt(loadedElite.maxRandomElitesPerChunk(), defaultElite.maxRandomElitesPerChunk()),
                nonNegativeInt(
                        loadedElite.maxExtraPersistentElitesPerChunk(),
                        defaultElite.maxExtraPersistentElitesPerChunk()
                ),
                nonNegativeInt(loadedElite.bonusLevelsPerAffix(), defaultElite.bonusLevelsPerAffix()),
                nonNegativeInt(loadedElite.maxDropLevel(), defaultElite.maxDropLevel()),
                nonNegativeInt(loadedElite.currencyRollsPerAffix(), defaultElite.currencyRollsPerAffix()),
                nonNegativeInt(loadedElite.extraBaseLootRolls(), defaultElite.extraBaseLootRolls()),
                nonNegativeDouble(loadedElite.experienceMultiplier(), defaultElite.experienceMultiplier()),
                nonNegativeDouble(loadedElite.armorDropBasePercent(), defaultElite.armorDropBasePercent()),
                nonNegativeDouble(loadedElite.armorDropPerAffixPercent(), defaultElite.armorDropPerAffixPercent())
        );
        MonsterEquipmentConfig defaultMonsterEquipment = defaults.monsterEquipment();
        MonsterEquipmentConfig loadedMonsterEquipment = config.monsterEquipment() != null
                ? config.monsterEquipment()
                : defaultMonsterEquipment;
        MonsterEquipmentConfig normalizedMonsterEquipment = new MonsterEquipmentConfig(
                defaultMonsterEquipment.comment(),
                boolOrDefault(
                        loadedMonsterEquipment.weaponUpgradesEnabled(),
                        defaultMonsterEquipment.weaponUpgradesEnabled()
                ),
                boolOrDefault(
                        loadedMonsterEquipment.armorUpgradesEnabled(),
                        defaultMonsterEquipment.armorUpgradesEnabled()
                )
        );
        LootConfig defaultLoot = defaults.loot();
        // The loot section is rebuilt from four separately normalized subsections. A missing
        // subsection is replaced alone, without resetting its siblings.
        LootConfig loadedLoot = config.loot() != null ? config.loot() : defaultLoot;
        MonsterCurrencyLootConfig defaultMonsterCurrency = defaultLoot.monsterCurrency();
        MonsterCurrencyLootConfig loadedMonsterCurrency = loadedLoot.monsterCurrency() != null
                ? loadedLoot.monsterCurrency()
                : defaultMonsterCurrency;
        MonsterCurrencyLootConfig normalizedMonsterCurrency = new MonsterCurrencyLootConfig(
                defaultMonsterCurrency.comment(),
                boolOrDefault(loadedMonsterCurrency.enabled(), defaultMonsterCurrency.enabled()),
                nonNegativeDouble(loadedMonsterCurrency.chanceMultiplier(), defaultMonsterCurrency.chanceMultiplier())
        );
        EliteBonusLootConfig defaultEliteBonus = defaultLoot.eliteBonus();
        EliteBonusLootConfig loadedEliteBonus = loadedLoot.eliteBonus() != null
                ? loadedLoot.eliteBonus()
                : defaultEliteBonus;
        EliteBonusLootConfig normalizedEliteBonus = new EliteBonusLootConfig(
                defaultEliteBonus.comment(),
                boolOrDefault(loadedEliteBonus.enabled(), defaultEliteBonus.enabled()),
                nonNegativeDouble(loadedEliteBonus.chanceMultiplier(), defaultEliteBonus.chanceMultiplier()),
                nonNegativeDouble(loadedEliteBonus.countMultiplier(), defaultEliteBonus.countMultiplier())
        );
        FishingLootConfig defaultFishing = defaultLoot.fishing();
        FishingLootConfig loadedFishing = loadedLoot.fishing() != null ? loadedLoot.fishing() : defaultFishing;
        FishingLootWeights defaultFishingWeights = defaultFishing.weights();
        FishingLootWeights loadedFishingWeights = loadedFishing.weights() != null ? loadedFishing.weights() : defaultFishingWeights;
        // Each weight is clamped to zero or above, and a weight of 0 keeps the entry in the
        // record. The default weights add up to 107.5, of which rare_iron_weapon_weight's 40 is
        // about 37 percent.
        FishingLootWeights normalizedFishingWeights = new FishingLootWeights(
                defaultFishingWeights.comment(),
                nonNegativeDouble(loadedFishingWeights.rareIronWeaponWeight(), defaultFishingWeights.rareIronWeaponWeight()),
                nonNegativeDouble(loadedFishingWeights.alienCursedIronWeaponWeight(), defaultFishingWeights.alienCursedIronWeaponWeight()),
                nonNegativeDouble(loadedFishingWeights.shapingStoneWeight(), defaultFishingWeights.shapingStoneWeight()),
                nonNegativeDouble(loadedFishingWeights.reinforcementStoneWeight(), defaultFishingWeights.reinforcementStoneWeight()),
                nonNegativeDouble(loadedFishingWeights.reforgingStoneWeight(), defaultFishingWeights.reforgingStoneWeight()),
                nonNegativeDouble(loadedFishingWeights.temperingStoneWeight(), defaultFishingWeights.temperingStoneWeight()),
                nonNegativeDouble(loadedFishingWeights.strippingStoneWeight(), defaultFishingWeights.strippingStoneWeight()),
                nonNegativeDouble(loadedFishingWeights.alienOrbWeight(), defaultFishingWeights.alienOrbWeight()),
                nonNegativeDouble(loadedFishingWeights.edictStoneWeight(), defaultFishingWeights.edictStoneWeight()),
                nonNegativeDouble(loadedFishingWeights.penanceStoneWeight(), defaultFishingWeights.penanceStoneWeight()),
                nonNegativeDouble(loadedFishingWeights.celestialFragmentWeight(), defaultFishingWeights.celestialFragmentWeight()),
                nonNegativeDouble(loadedFishingWeights.sealedGemWeight(), defaultFishingWeights.sealedGemWeight()),
                nonNegativeDouble(loadedFishingWeights.infusionGemWeight(), defaultFishingWeights.infusionGemWeight()),
                nonNegativeDouble(loadedFishingWeights.ascensionStoneWeight(), defaultFishingWeights.ascensionStoneWeight())
        );
        FishingLootConfig normalizedFishing = new FishingLootConfig(
                defaultFishing.comment(),
                boolOrDefault(loadedFishing.enabled(), defaultFishing.enabled()),
                nonNegativeDouble(loadedFishing.replacementChanceMultiplier(), defaultFishing.replacementChanceMultiplier()),
                normalizedFishingWeights
        );
        ChestLootConfig defaultChests = defaultLoot.chests();
        ChestLootConfig loadedChests = loadedLoot.chests() != null ? loadedLoot.chests() : defaultChests;
        ChestLootConfig normalizedChests = new ChestLootConfig(
                defaultChests.comment(),
                boolOrDefault(loadedChests.enabled(), defaultChests.enabled()),
                nonNegativeDouble(loadedChests.extraRollChanceMultiplier(), defaultChests.extraRollChanceMultiplier()),
                nonNegativeDouble(loadedChests.rewardCountMultiplier(), defaultChests.rewardCountMultiplier()),
                boolOrDefault(loadedChests.ultraRareRewardsEnabled(), defaultChests.ultraRareRewardsEnabled()),
                boolOrDefault(loadedChests.extraWeaponRewardsEnabled(), defaultChests.extraWeaponRewardsEnabled())
        );
        LootConfig normalizedLoot = new LootConfig(
                defaultLoot.comment(),
                normalizedMonsterCurrency,
                normalizedEliteBonus,
                normalizedFishing,
                normalizedChests
        );
        CombatConfig defaultCombat = defaults.combat();
        CombatConfig loadedCombat = config.combat() != null ? config.combat() : defaultCombat;
        boolean normalizedWeaponSkillsEnabled = boolOrDefault(
                loadedCombat.weaponSkillsEnabled(),
                defaultCombat.weaponSkillsEnabled()
        );
        boolean normalizedInfusionEnabled = boolOrDefault(
                loadedCombat.infusionEnabled(),
                defaultCombat.infusionEnabled()
        );
        MonsterDamageSoftCapConfig defaultSoftCap = defaultCombat.monsterDamageSoftCap();
        MonsterDamageSoftCapConfig loadedSoftCap = loadedCombat.monsterDamageSoftCap() != null
                ? loadedCombat.monsterDamageSoftCap()
                : defaultSoftCap;
        // A null or empty segment list counts as missing and takes the five default segments. A
        // non-empty list replaces the defaults as a whole, without merging, and its order is kept
        // as written. Per entry: {"up_to_total_damage": -5, "multiplier": -0.3} becomes (-1.0,
        // 0.0), {"multiplier": 0.5} becomes (-1.0, 0.5), and {"up_to_total_damage": 20} becomes
        // (20.0, 1.0).
        List<DamageSoftCapSegment> loadedSegments = loadedSoftCap.segments() != null && !loadedSoftCap.segments().isEmpty()
                ? loadedSoftCap.segments()
                : defaultSoftCap.segments();
        // A missing or negative threshold becomes -1, marking the open-ended last segment.
        List<DamageSoftCapSegment> normalizedSegments = loadedSegments.stream()
                .filter(Objects::nonNull)
                .map(segment -> new DamageSoftCapSegment(
                        segment.upToTotalDamage() == null ? -1.0D : segment.upToTotalDamage() < 0.0D ? -1.0D : Math.max(0.0D, segment.upToTotalDamage()),
                        nonNegativeDouble(segment.multiplier(), 1.0D)
                ))
                .toList();
        // Reached when the loaded list held only null entries, for example [null, null], which the
        // filter removed entirely.
        if (normalizedSegments.isEmpty()) {
            normalizedSegments = defaultSoftCap.segments();
        }
        // Both threshold bonus percents are clamped to zero or above. The default tree uses 25 for
        // hard difficulty and 0.5 per monster level.
        MonsterDamageSoftCapConfig normalizedSoftCap = new MonsterDamageSoftCapConfig(
                defaultSoftCap.comment(),
                boolOrDefault(loadedSoftCap.enabled(), defaultSoftCap.enabled()),
                nonNegativeDouble(
                        loadedSoftCap.hardDifficultyThresholdBonusPercent(),
                        defaultSoftCap.hardDifficultyThresholdBonusPercent()
                ),
                nonNegativeDouble(
                        loadedSoftCap.thresholdBonusPerMonsterLevelPercent(),
                        defaultSoftCap.thresholdBonusPerMonsterLevelPercent()
                ),
                normalizedSegments
        );
        ResistanceConfig defaultResistance = defaultCombat.resistance();
        ResistanceConfig loadedResistance = loadedCombat.resistance() != null ? loadedCombat.resistance() : defaultResistance;
        // anyDouble keeps negative thresholds such as the default -20. A nonNegativeDouble clamp
        // would have turned -20 into 0.
        ResistanceConfig normalizedResistance = new ResistanceConfig(
                defaultResistance.comment(),
                anyDouble(
                        loadedResistance.weaknessDisplayThresholdPercent(),
                        defaultResistance.weaknessDisplayThresholdPercent()
                )
        );
        CombatConfig normalizedCombat = new CombatConfig(
                defaultCombat.comment(),
                normalizedWeaponSkillsEnabled,
                normalizedInfusionEnabled,
                normalizedSoftCap,
                normalizedResistance
        );
        // The version is always stamped with CONFIG_VERSION, whatever was loaded. This is what
        // makes an old version string count as a change in the equality check in
        // ensureAndReadConfig.
        return new GeneralConfig(
                CONFIG_VERSION,
                defaults.comment(),
                migrateWithVersion,
                normalizedDisplay,
                normalizedMonsterProgression,
                normalizedElite,
                normalizedMonsterEquipment,
                normalizedLoot,
                normalizedCombat
        );
    }

    /**
     * Returns true only when migrate_with_version is explicitly true, with null counting as false,
     * and the stored version is missing, blank or not exactly equal to CONFIG_VERSION. Example:
     * "0.1.1 " with a trailing space is not blank and not equal, so it triggers replacement.
     */
    private static boolean shouldOverwriteConfigForVersion(GeneralConfig loaded) {
        if (!Boolean.TRUE.equals(loaded.migrateWithVersion())) {
            return false;
        }
        String loadedVersion = loaded.configVersion();
        return loadedVersion == null || loadedVersion.isBlank() || !CONFIG_VERSION.equals(loadedVersion);
    }

    /**
     * Always targets CONFIG_PATH. The writer creates the file or truncates an existing one, and
     * creating the directories first lets a run with no config directory still succeed.
     */
    private static void writeConfig(GeneralConfig config) throws Exception {
        Files.createDirectories(CONFIG_PATH.getParent());
        try (Writer writer = Files.newBufferedWriter(CONFIG_PATH)) {
            GSON.toJson(config, writer);
        }
    }

    /**
     * Null means the key was absent from the JSON, so the matching default is used.
     */
    private static boolean boolOrDefault(Boolean value, boolean fallback) {
        return value != null ? value : fallback;
    }

    /**
     * Example: null with fallback 5 gives 5, -2 gives 0 and 7 gives 7. The fallback is clamped
     * too.
     */
    private static int nonNegativeInt(Integer value, int fallback) {
        return Math.max(0, value != null ? value : fallback);
    }

    /**
     * Example: 0 gives 1, -4 gives 1, and null takes the fallback.
     */
    private static int positiveInt(Integer value, int fallback) {
        return Math.max(1, value != null ? value : fallback);
    }

    /**
     * Example: 3 gives 0, -15 stays -15, and null with fallback -10 gives -10.
     */
    private static int nonPositiveInt(Integer value, int fallback) {
        return Math.min(0, value != null ? value : fallback);
    }

    /**
     * Example: -0.5 gives 0.0, and 2.5 stays 2.5.
     */
    private static double nonNegativeDouble(Double value, double fallback) {
        return Math.max(0.0D, value != null ? value : fallback);
    }

    /**
     * Unlike the other numeric helpers this one sets no range. It only rejects null, NaN and
     * infinite values, which take the fallback.
     */
    private static double anyDouble(Double value, double fallback) {
        return value != null && Double.isFinite(value) ? value : fallback;
    }

    /**
     * Null, which includes Gson's result for an unrecognized string, yields the fallback. Any
     * non-null constant is kept.
     */
    private static WelcomeMessageMode welcomeMessageModeOrDefault(
            WelcomeMessageMode value,
            WelcomeMessageMode fallback
    ) {
        return value != null ? value : fallback;
    }

    /**
     * Every Boolean, Integer and Double passed here is non-null, so the default tree is complete
     * and normalize can read any default without null checks. Arguments are positional and must
     * follow each record's component order.
     */
    private static GeneralConfig createDefaultConfig() {
        // Example of the positional mapping: the death-level-down values 10, 2, 5, 10, -10, 1 are
        // the trigger window seconds, first step, low and high repeat targets, min adjustment and
        // recovery per half day. In the elite block, 1, 1, 10, 100 are the random and extra
        // persistent per-chunk caps, bonus levels per affix and max drop level.
        return new GeneralConfig(
                CONFIG_VERSION,
                List.of(
                        "Core toggles and rates.",
                        "Set migrate_with_version to true to replace this file with new defaults when this config version changes.",
                        "Detailed tables stay in the other config files."
                ),
                false,
                new DisplayConfig(
                        List.of(
                                "UI feedback.",
                                "welcome_message_mode: first_join_once (default), every_join, or disabled."
                        ),
                        WelcomeMessageMode.FIRST_JOIN_ONCE,
                        true,
                        true,
                        true,
                        true
                ),
                new MonsterProgressionConfig(
                        List.of("Monster scaling."),
                        true,
                        true,
                        new DeathLevelDownConfig(
                                List.of(
                                        "Death level down after monster damage.",
                                        "trigger_window_seconds is the time after monster damage where death still lowers the player's level adjustment.",
                                        "first_step is used with no current death level down.",
                                        "low_repeat_target is the total reduction after dying again while reduced by first_step or less.",
                                        "high_repeat_target is the total reduction after dying again while reduced by more than first_step.",
                                        "min_adjustment is the lowest total death level adjustment.",
                                        "recovery_levels_per_half_day controls how many levels recover every half game day."
                                ),
                                10,
                                2,
                                5,
                                10,
                                -10,
                                1
                        ),
                        5,
                        2.0D,
                        new WorldProgressionConfig(
                                List.of(
                                        "World day and boss progression.",
                                        "days_per_level controls how many overworld days grant +1 level.",
                                        "day_level_cap applies to both normal day progression and post-dragon day progression.",
                                        "global_level_cap is the final hard cap after progression gates."
                                ),
                                10,
                                10,
                                10,
                                100
                        )
                ),
                new EliteConfig(
                        List.of("Elite spawn and rewards."),
                        true,
                        false,
                        1.0D,
                        0.02D,
                        1,
                        1,
                        10,
                        100,
                        5,
                        4,
                        5.0D,
                        5.0D,
                        5.0D
                ),
                new MonsterEquipmentConfig(
                        List.of("Monster weapon and armor upgrades."),
                        true,
                        true
                ),
                new LootConfig(
                        List.of("Global loot multipliers."),
                        new MonsterCurrencyLootConfig(
                                List.of("Scales currency_drops chance."),
                                true,
                                1.0D
                        ),
                        new EliteBonusLootConfig(
                                List.of("Extra elite-only rewards."),
                                true,
                                1.0D,
                                1.0D
                        ),
                        new FishingLootConfig(
                                List.of("Fishing replacement pool."),
                                true,
                                1.0D,
                                new FishingLootWeights(
                                        List.of("Relative weights. 0 disables an entry."),
                                        40.0D,
                                        10.0D,
                                        10.0D,
                                        10.0D,
                                        10.0D,
                                        4.0D,
                                        5.0D,
                                        5.0D,
                                        2.5D,
                                        2.5D,
                                        2.5D,
                                        2.5D,
                                        2.5D,
                                        1.0D
                                )
                        ),
                        new ChestLootConfig(
                                List.of("Runeforged chest bonus rolls."),
                                true,
                                1.0D,
                                1.0D,
                                true,
                                true
                        )
                ),
                new CombatConfig(
                        List.of(
                                "Combat tuning.",
                                "weapon_skills_enabled toggles all right-click weapon skills.",
                                "infusion_enabled keeps existing infusion effects, but when false it hides infusion and stops new progress."
                        ),
                        true,
                        true,
                        new MonsterDamageSoftCapConfig(
                                List.of(
                                        "Monster damage falloff.",
                                        "Thresholds are cumulative total damage.",
                                        "Hard / monster-level threshold bonus percents add together before special multipliers apply."
                                ),
                                true,
                                25.0D,
                                0.5D,
                                List.of(
                                        new DamageSoftCapSegment(12.0D, 1.0D),
                                        new DamageSoftCapSegment(18.0D, 0.6D),
                                        new DamageSoftCapSegment(24.0D, 0.4D),
                                        new DamageSoftCapSegment(32.0D, 0.3D),
                                        new DamageSoftCapSegment(-1.0D, 0.2D)
                                )
                        ),
                        new ResistanceConfig(
                                List.of("Weakness popup threshold."),
                                -20.0D
                        )
                )
        );
    }

    /**
     * The SerializedName strings are what welcome_message_mode holds in JSON, both when read and
     * when written. The Java constant names never appear in the file.
     */
    public enum WelcomeMessageMode {
        @SerializedName("first_join_once")
        FIRST_JOIN_ONCE,
        @SerializedName("every_join")
        EVERY_JOIN,
        @SerializedName("disabled")
        DISABLED
    }

    /**
     * Root of the JSON file. Leaves use boxed types, so a key missing from the file deserializes
     * as null rather than 0 or false, and normalize replaces each null with its default. Trees
     * returned by current() therefore contain no such nulls. display, elite, loot and combat use
     * their component names as JSON keys.
     */
    public record GeneralConfig(
            @SerializedName("config_version") String configVersion,
            @SerializedName("_comment") List<String> comment,
            @SerializedName("migrate_with_version") Boolean migrateWithVersion,
            DisplayConfig display,
            @SerializedName("monster_progression") MonsterProgressionConfig monsterProgression,
            EliteConfig elite,
            @SerializedName("monster_equipment") MonsterEquipmentConfig monsterEquipment,
            LootConfig loot,
            CombatConfig combat
    ) {
    }

    public record DisplayConfig(
            @SerializedName("_comment") List<String> comment,
            @SerializedName("welcome_message_mode") WelcomeMessageMode welcomeMessageMode,
            @SerializedName("damage_popups_enabled") Boolean damagePopupsEnabled,
            @SerializedName("normal_monster_nameplates_enabled") Boolean normalMonsterNameplatesEnabled,
            @SerializedName("elite_monster_nameplates_enabled") Boolean eliteMonsterNameplatesEnabled,
            @SerializedName("elite_boss_bars_enabled") Boolean eliteBossBarsEnabled
    ) {
    }

    /**
     * The alternate names are accepted when reading, but any write uses the primary name. A file
     * that uses an older key is rewritten under the new key only when some other difference
     * triggers a write.
     */
    public record MonsterProgressionConfig(
            @SerializedName("_comment") List<String> comment,
            @SerializedName("levels_enabled") Boolean levelsEnabled,
            @SerializedName(value = "death_level_down_enabled", alternate = {"active_level_down_enabled"}) Boolean deathLevelDownEnabled,
            @SerializedName(value = "death_level_down", alternate = {"active_level_down"}) DeathLevelDownConfig deathLevelDown,
            @SerializedName("random_bonus_levels_max") Integer randomBonusLevelsMax,
            @SerializedName("experience_bonus_per_monster_level_percent") Double experienceBonusPerMonsterLevelPercent,
            @SerializedName("world_progression") WorldProgressionConfig worldProgression
    ) {
    }

    /**
     * low_repeat_target also reads a bare step key and is written back as low_repeat_target.
     */
    public record DeathLevelDownConfig(
            @SerializedName("_comment") List<String> comment,
            @SerializedName("trigger_window_seconds") Integer triggerWindowSeconds,
            @SerializedName("first_step") Integer firstStep,
            @SerializedName(value = "low_repeat_target", alternate = {"step"}) Integer lowRepeatTarget,
            @SerializedName("high_repeat_target") Integer highRepeatTarget,
            @SerializedName("min_adjustment") Integer minAdjustment,
            @SerializedName("recovery_levels_per_half_day") Integer recoveryLevelsPerHalfDay
    ) {
    }

    public record WorldProgressionConfig(
            @SerializedName("_comment") List<String> comment,
            @SerializedName("days_per_level") Integer daysPerLevel,
            @SerializedName("day_level_cap") Integer dayLevelCap,
            @SerializedName("dragon_killed_level_bonus") Integer dragonKilledLevelBonus,
            @SerializedName("global_level_cap") Integer globalLevelCap
    ) {
    }

    public record EliteConfig(
            @SerializedName("_comment") List<String> comment,
            @SerializedName("random_elites_enabled") Boolean randomElitesEnabled,
            @SerializedName("random_elite_chunk_cap_enabled") Boolean randomEliteChunkCapEnabled,
            @SerializedName("base_spawn_chance_percent") Double baseSpawnChancePercent,
            @SerializedName("spawn_chance_per_level_percent") Double spawnChancePerLevelPercent,
            @SerializedName("max_random_elites_per_chunk") Integer maxRandomElitesPerChunk,
            @SerializedName("max_extra_persistent_elites_per_chunk") Integer maxExtraPersistentElitesPerChunk,
            @SerializedName("bonus_levels_per_affix") Integer bonusLevelsPerAffix,
            @SerializedName("max_drop_level") Integer maxDropLevel,
            @SerializedName("currency_rolls_per_affix") Integer currencyRollsPerAffix,
            @SerializedName("extra_base_loot_rolls") Integer extraBaseLootRolls,
            @SerializedName("experience_multiplier") Double experienceMultiplier,
            @SerializedName("armor_drop_base_percent") Double armorDropBasePercent,
            @SerializedName("armor_drop_per_affix_percent") Double armorDropPerAffixPercent
    ) {
    }

    public record MonsterEquipmentConfig(
            @SerializedName("_comment") List<String> comment,
            @SerializedName("weapon_upgrades_enabled") Boolean weaponUpgradesEnabled,
            @SerializedName("armor_upgrades_enabled") Boolean armorUpgradesEnabled
    ) {
    }

    /**
     * Groups four subsections; fishing and chests use their component names as JSON keys.
     */
    public record LootConfig(
            @SerializedName("_comment") List<String> comment,
            @SerializedName("monster_currency") MonsterCurrencyLootConfig monsterCurrency,
            @SerializedName("elite_bonus") EliteBonusLootConfig eliteBonus,
            FishingLootConfig fishing,
            ChestLootConfig chests
    ) {
    }

    public record MonsterCurrencyLootConfig(
            @SerializedName("_comment") List<String> comment,
            Boolean enabled,
            @SerializedName("chance_multiplier") Double chanceMultiplier
    ) {
    }

    public record EliteBonusLootConfig(
            @SerializedName("_comment") List<String> comment,
            Boolean enabled,
            @SerializedName("chance_multiplier") Double chanceMultiplier,
            @SerializedName("count_multiplier") Double countMultiplier
    ) {
    }

    public record FishingLootConfig(
            @SerializedName("_comment") List<String> comment,
            Boolean enabled,
            @SerializedName("replacement_chance_multiplier") Double replacementChanceMultiplier,
            FishingLootWeights weights
    ) {
    }

    public record FishingLootWeights(
            @SerializedName("_comment") List<String> comment,
            @SerializedName("rare_iron_weapon_weight") Double rareIronWeaponWeight,
            @SerializedName("alien_cursed_iron_weapon_weight") Double alienCursedIronWeaponWeight,
            @SerializedName("shaping_stone_weight") Double shapingStoneWeight,
            @SerializedName("reinforcement_stone_weight") Double reinforcementStoneWeight,
            @SerializedName("reforging_stone_weight") Double reforgingStoneWeight,
            @SerializedName("tempering_stone_weight") Double temperingStoneWeight,
            @SerializedName("stripping_stone_weight") Double strippingStoneWeight,
            @SerializedName("alien_orb_weight") Double alienOrbWeight,
            @SerializedName("edict_stone_weight") Double edictStoneWeight,
            @SerializedName("penance_stone_weight") Double penanceStoneWeight,
            @SerializedName("celestial_fragment_weight") Double celestialFragmentWeight,
            @SerializedName("sealed_gem_weight") Double sealedGemWeight,
            @SerializedName("infusion_gem_weight") Double infusionGemWeight,
            @SerializedName("ascension_stone_weight") Double ascensionStoneWeight
    ) {
    }

    public record ChestLootConfig(
            @SerializedName("_comment") List<String> comment,
            Boolean enabled,
            @SerializedName("extra_roll_chance_multiplier") Double extraRollChanceMultiplier,
            @SerializedName("reward_count_multiplier") Double rewardCountMultiplier,
            @SerializedName("ultra_rare_rewards_enabled") Boolean ultraRareRewardsEnabled,
            @SerializedName("extra_weapon_rewards_enabled") Boolean extraWeaponRewardsEnabled
    ) {
    }

    public record CombatConfig(
            @SerializedName("_comment") List<String> comment,
            @SerializedName("weapon_skills_enabled") Boolean weaponSkillsEnabled,
            @SerializedName("infusion_enabled") Boolean infusionEnabled,
            @SerializedName("monster_damage_soft_cap") MonsterDamageSoftCapConfig monsterDamageSoftCap,
            ResistanceConfig resistance
    ) {
    }

    /**
     * segments is the only list of objects in the tree and carries no _comment of its own;
     * normalize repairs its entries one by one.
     */
    public record MonsterDamageSoftCapConfig(
            @SerializedName("_comment") List<String> comment,
            Boolean enabled,
            @SerializedName("hard_difficulty_threshold_bonus_percent") Double hardDifficultyThresholdBonusPercent,
            @SerializedName("threshold_bonus_per_monster_level_percent") Double thresholdBonusPerMonsterLevelPercent,
            List<DamageSoftCapSegment> segments
    ) {
    }

    /**
     * Has no _comment component, so each segment is a two-key object in the file. When either
     * value is missing, normalize fills the threshold with -1.0 and the multiplier with 1.0.
     */
    public record DamageSoftCapSegment(
            @SerializedName("up_to_total_damage") Double upToTotalDamage,
            Double multiplier
    ) {
    }

    public record ResistanceConfig(
            @SerializedName("_comment") List<String> comment,
            @SerializedName("weakness_display_threshold_percent") Double weaknessDisplayThresholdPercent
    ) {
    }
}
