/*
 * Loads the affix pool from a JSON file in the Fabric config directory, repairs and migrates it,
 * and publishes it as immutable runtime definitions that callers read through definitions() and
 * getDefinition(). load() is the entry point: ensureAndReadConfig picks the current or legacy
 * file, writes the built-in defaults when no file exists, and otherwise passes the parsed file
 * through namespace normalization, an opt-in version reset, migrateLegacyConfig and
 * normalizePresentation, rewriting the file when the result differs from what was read.
 * createDefaultConfig is the one source of the built-in pool and also decides which affix ids are
 * accepted. The two static fields hold the published state and stay empty until a load completes.
 */
package com.callavio.item;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;
import com.callavio.Runeforged;

import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;

/**
 * Static-only holder: the private constructor prevents instances, and all state lives in the two
 * static fields below, which load() replaces.
 */
public final class ArpgAffixConfig {
    /**
     * Written into every file this class writes, and compared with the file's config_version only
     * when the file sets migrate_with_version to true.
     */
    private static final String AFFIX_CONFIG_VERSION = "0.1.1";
    /**
     * Used for both reading and writing. Pretty printing keeps the file easy to edit by hand, and
     * with HTML escaping off, characters such as '<', '>' or '=' are written literally instead of
     * as unicode escapes.
     */
    private static final Gson GSON = new GsonBuilder()
        .disableHtmlEscaping()
        .setPrettyPrinting()
        .create();
    /**
     * Every write goes to this path, including the rewrite of a config that was read from the
     * legacy file, so after one successful load configReadPath no longer falls back to the legacy
     * path.
     */
    private static final Path CONFIG_PATH = FabricLoader.getInstance().getConfigDir().resolve("runeforged-affixes.json");
    /**
     * Read only as a fallback; nothing in this class writes to or deletes it.
     */
    private static final Path LEGACY_CONFIG_PATH = FabricLoader.getInstance().getConfigDir().resolve("callavio-affixes.json");

    /**
     * Published snapshot in file order. It is empty until load() succeeds, so code that runs
     * earlier sees no affixes rather than null.
     */
    private static List<ArpgAffixDefinition> definitions = List.of();
    /**
     * Lookup view of the same definitions, keyed by id. Map.copyOf does not keep insertion order,
     * so iterate definitions() when order matters.
     */
    private static Map<String, ArpgAffixDefinition> definitionsById = Map.of();

    private ArpgAffixConfig() {
    }

    /**
     * Exceptions from toRuntimeDefinition (missing id or tag, no tiers) and from a duplicate id
     * propagate to the caller, unlike I/O and parse errors, which ensureAndReadConfig turns into
     * defaults. Both fields are assigned only after the loop finishes, so a failing load leaves
     * the previously published definitions in place.
     */
    public static void load() {
        AffixConfigJson configJson = ensureAndReadConfig();
        List<ArpgAffixDefinition> loadedDefinitions = new ArrayList<>();
        Map<String, ArpgAffixDefinition> loadedDefinitionsById = new LinkedHashMap<>();

        // Entries are converted in file order, and the first duplicate id aborts the whole load.
        for (AffixJson affixJson : configJson.affixes) {
            ArpgAffixDefinition definition = toRuntimeDefinition(affixJson);
            // putIfAbsent returns the earlier entry when the id was already seen, which detects
            // duplicates without a second pass.
            if (loadedDefinitionsById.putIfAbsent(definition.id(), definition) != null) {
                throw new IllegalArgumentException("Duplicate affix id in config: " + definition.id());
            }

            loadedDefinitions.add(definition);
        }

        // Both copies are unmodifiable, so callers cannot change the published pool. Each field is
        // replaced as a whole rather than mutated.
        definitions = List.copyOf(loadedDefinitions);
        definitionsById = Map.copyOf(loadedDefinitionsById);
        // The message always names CONFIG_PATH, including when this load read the legacy file.
        Runeforged.LOGGER.info("Loaded {} Runeforged affixes from {}", definitions.size(), CONFIG_PATH);
    }

    /**
     * Returns the shared unmodifiable list directly. A later load() assigns a new list instead of
     * changing this one, so a caller holding a reference keeps the old contents.
     */
    public static List<ArpgAffixDefinition> definitions() {
        return definitions;
    }

    /**
     * Empty when the id is not in the current snapshot, which is also the case for every id before
     * load() runs.
     */
    public static Optional<ArpgAffixDefinition> getDefinition(String id) {
        return Optional.ofNullable(definitionsById.get(id));
    }

    /**
     * Always returns a usable config: any exception inside the try, including the
     * JsonParseException thrown for an empty file, yields the built-in defaults. The checks run in
     * this order: a missing file is replaced by defaults; a current-path file that opts in and
     * names a different config_version is reset to defaults; any other file is migrated and
     * normalized, then written back to CONFIG_PATH if it came from the legacy path or if the
     * normalized form differs from what was read.
     */
    private static AffixConfigJson ensureAndReadConfig() {
        // Used only in the log messages below.
        String currentModVersion = currentModVersion();
        String expectedConfigVersion = AFFIX_CONFIG_VERSION;
        // Built up front so that every branch that gives up, including the catch, can return it.
        AffixConfigJson defaultConfig = createDefaultConfig(expectedConfigVersion);

        try {
            Path readPath = configReadPath();
            // True only when the current file is absent and the legacy one exists. It turns off
            // the version reset below and forces migrate_with_version to false in the rewritten
            // file.
            boolean fromLegacyPath = !CONFIG_PATH.equals(readPath);
            // First run: the defaults are written so the user has a file to edit, and they are
            // returned as they are, without migration or normalization.
            if (Files.notExists(readPath)) {
                Files.createDirectories(CONFIG_PATH.getParent());
                writeConfig(defaultConfig);
                return defaultConfig;
            }

            // Files.newBufferedReader decodes as UTF-8.
            try (Reader reader = Files.newBufferedReader(readPath)) {
                // Gson returns null for empty input, which the next check treats the same as a
                // missing or empty affixes array.
                AffixConfigJson loaded = GSON.fromJson(reader, AffixConfigJson.class);

                // Throwing here sends control to the catch below, so an empty file yields the
                // defaults but is not overwritten.
                if (loaded == null || loaded.affixes == null || loaded.affixes.isEmpty()) {
                    throw new JsonParseException("Affix config is empty");
                }

                // Runs before the version check and the migration, so their comparisons against
                // runeforged: tag strings see the normalized item tags.
                loaded = normalizeLegacyNamespaces(loaded);

                // Legacy files are never reset, even when they opt in; they always go through
                // migration so that their contents carry over to the new path.
                if (!fromLegacyPath && shouldOverwriteConfigForVersion(loaded, expectedConfigVersion)) {
                    // The defaults carry migrate_with_version false, so after this reset the user
                    // has to opt in again before another reset can happen.
                    writeConfig(defaultConfig);
                    // Only the log text depends on whether the old file named a version; both
                    // branches discard the loaded contents.
                    if (loaded.configVersion != null && !loaded.configVersion.isBlank()) {
                        Runeforged.LOGGER.info(
                            "Affix config version {} differs from expected {} (mod version {}). Replaced with defaults.",
                            loaded.configVersion,
                            expectedConfigVersion,
                            currentModVersion
                        );
                    } else {
                        Runeforged.LOGGER.info(
                            "Affix config has no config_version. Replaced with defaults for config version {} (mod version {}).",
                            expectedConfigVersion,
                            currentModVersion
                        );
                    }
                    return defaultConfig;
                }

                // Returns the same instance when nothing needs migrating, so the equality check
                // below can still detect changes that are only about presentation.
                AffixConfigJson migrated = migrateLegacyConfig(loaded);
                // Sets config_version to the current constant, drops unknown ids and fills
                // categories. Example: a file whose config_version differs and whose
                // migrate_with_version is false keeps its affixes, but it is rewritten with the
                // current version because normalized no longer equals loaded.
                AffixConfigJson normalized = normalizePresentation(migrated, fromLegacyPath);
                // Record equality compares every component recursively, including comments,
                // version, categories and tier maps. Any difference from the canonical form
                // therefore triggers one rewrite, and a later load of the rewritten file finds
                // nothing to change.
                if (fromLegacyPath || !normalized.equals(loaded)) {
                    writeConfig(normalized);
                }
                // Callers get the normalized form, not the raw file, so unknown ids are already
                // gone before toRuntimeDefinition runs.
                return normalized;
            }
        } catch (Exception exception) {
            // The message names CONFIG_PATH even when the failed read was the legacy file. The
            // file on disk is left as it was.
            Runeforged.LOGGER.error("Failed to load affix config from {}. Falling back to built-in defaults.", CONFIG_PATH, exception);
            return defaultConfig;
        }
    }

    // The legacy file is only read when the current one does not exist yet.
    private static Path configReadPath() {
        // Example: with both files present the current one wins; with neither present CONFIG_PATH
        // is returned, so the caller's notExists check writes defaults there.
        if (Files.exists(CONFIG_PATH) || Files.notExists(LEGACY_CONFIG_PATH)) {
            return CONFIG_PATH;
        }

        return LEGACY_CONFIG_PATH;
    }

    private static String currentModVersion() {
        // Asks the Fabric loader for the runeforged mod's metadata. An absent container or a blank
        // version string both become "unknown".
        return FabricLoader.getInstance().getModContainer("runeforged")
            .map(container -> container.getMetadata().getVersion().getFriendlyString())
            .filter(version -> version != null && !version.isBlank())
            .orElse("unknown");
    }

    /**
     * Three conditions must all hold: the file opted in through migrate_with_version, the expected
     * version is a real value, and the file's version is missing, blank or different. Example:
     * migrate_with_version true with no config_version returns true; the same file with the flag
     * false or null returns false at the first check.
     */
    private static boolean shouldOverwriteConfigForVersion(AffixConfigJson loaded, String expectedConfigVersion) {
        if (!migrateWithVersion(loaded)) {
            return false;
        }

        // A blank or "unknown" expected value turns resets off entirely.
        if (expectedConfigVersion == null || expectedConfigVersion.isBlank() || "unknown".equals(expectedConfigVersion)) {
            return false;
        }

        String loadedVersion = loaded.configVersion;
        return loadedVersion == null || loadedVersion.isBlank() || !loadedVersion.equals(expectedConfigVersion);
    }

    /**
     * Always targets CONFIG_PATH, truncating any existing file there. Creating the parent
     * directories first lets it run on a fresh config directory.
     */
    private static void writeConfig(AffixConfigJson config) throws Exception {
        Files.createDirectories(CONFIG_PATH.getParent());
        try (Writer writer = Files.newBufferedWriter(CONFIG_PATH)) {
            GSON.toJson(config, writer);
        }
    }

    /**
     * Serialized as the _comment array at the top of each written file. It is rebuilt on every
     * write, so a user's edits to it make normalized differ from loaded and get replaced on the
     * next load.
     */
    private static List<String> configComments() {
        return List.of(
            "Affix pool.",
            "Set migrate_with_version to true to replace this file with new defaults when this config version changes.",
            "category is for readability only.",
            "Common switches live in runeforged-general.json."
        );
    }

    /**
     * Produces the canonical form that is compared with the file and written over it. Entries
     * whose id is not among the built-in defaults are dropped with a warning. Each remaining entry
     * gets a normalized tag, a category and a copied tier map, and config_version becomes the
     * current constant whatever the file held.
     */
    private static AffixConfigJson normalizePresentation(AffixConfigJson config, boolean disableVersionMigration) {
        // Passing true, which happens for a legacy source, forces the flag off; otherwise the
        // file's own setting is kept, with null read as false.
        boolean migrateWithVersion = !disableVersionMigration && migrateWithVersion(config);
        // The accepted ids are exactly the ids in createDefaultConfig, so a new affix has to be
        // added there; anything else in the file is discarded here.
        Set<String> supportedAffixIds = Set.copyOf(createDefaultConfig(AFFIX_CONFIG_VERSION).affixes.stream()
            .map(affix -> affix.id)
            .toList());
        // Surviving entries keep their order from the file.
        List<AffixJson> normalizedAffixes = config.affixes.stream()
            .filter(affix -> isSupportedAffix(affix, supportedAffixIds))
            .map(ArpgAffixConfig::withDefaultPresentation)
            .toList();
        return new AffixConfigJson(configComments(), AFFIX_CONFIG_VERSION, migrateWithVersion, normalizedAffixes);
    }

    /**
     * A null id counts as unsupported and is logged as null.
     */
    private static boolean isSupportedAffix(AffixJson affix, Set<String> supportedAffixIds) {
        String affixId = affix.id;
        if (affixId != null && supportedAffixIds.contains(affixId)) {
            return true;
        }

        Runeforged.LOGGER.warn("Ignoring unsupported Runeforged affix '{}' from {}.", affixId, CONFIG_PATH);
        return false;
    }

    /**
     * Null-safe: a missing config and a null or false flag all mean there is no opt-in.
     */
    private static boolean migrateWithVersion(AffixConfigJson config) {
        return config != null && Boolean.TRUE.equals(config.migrateWithVersion);
    }

    /**
     * Only item_tag is rewritten. id, type, precision, category and tiers carry over unchanged,
     * and the comment and version are kept so the version check still sees the file's own values.
     */
    private static AffixConfigJson normalizeLegacyNamespaces(AffixConfigJson config) {
        List<AffixJson> normalizedAffixes = config.affixes.stream()
            .map(affix -> new AffixJson(affix.id, affix.type, affix.precision, normalizeConfigId(affix.itemTag), affix.category, affix.tiers))
            .toList();
        return new AffixConfigJson(config.comment, config.configVersion, config.migrateWithVersion, normalizedAffixes);
    }

    /**
     * Normalizes the tag and copies the tiers into a fresh LinkedHashMap. A null tier map becomes
     * an empty map, which toRuntimeDefinition later rejects as having no tiers.
     */
    private static AffixJson withDefaultPresentation(AffixJson affix) {
        String itemTag = normalizeConfigId(affix.itemTag);
        // A category the user set is kept as written, even if it no longer matches the tag.
        String category = affix.category == null || affix.category.isBlank() ? defaultAffixCategory(affix.id, itemTag) : affix.category;
        Map<String, RangeJson> tiers = affix.tiers == null ? Map.of() : new LinkedHashMap<>(affix.tiers);
        return new AffixJson(affix.id, affix.type, affix.precision, itemTag, category, tiers);
    }

    /**
     * Copies an entry under a new id and tag; a null tiers argument falls back to the source
     * entry's tiers. Unlike withDefaultPresentation, the category is always recomputed from the
     * new id and tag, so a moved or renamed affix does not keep a category derived from its old
     * tag. Example: raider_damage on a tag other than the general weapon tag is copied as
     * human_damage with that tag's category.
     */
    private static AffixJson copyAffix(AffixJson affix, String affixId, String itemTag, Map<String, RangeJson> tiers) {
        String normalizedItemTag = normalizeConfigId(itemTag);
        Map<String, RangeJson> copiedTiers = tiers == null
            ? (affix.tiers == null ? Map.of() : new LinkedHashMap<>(affix.tiers))
            : new LinkedHashMap<>(tiers);
        return new AffixJson(affixId, affix.type, affix.precision, normalizedItemTag, defaultAffixCategory(affixId, normalizedItemTag), copiedTiers);
    }

    /**
     * Single point where item tag strings are mapped through Runeforged.normalizeLegacyNamespace.
     */
    private static String normalizeConfigId(String rawId) {
        return Runeforged.normalizeLegacyNamespace(rawId);
    }

    /**
     * Checks run in a fixed order, so id prefixes win over the tag. Examples: cursed_attack_speed
     * on the melee tag gives Cursed, not Weapons - Melee; fire_damage on
     * runeforged:affixable_weapons gives Weapons - Elemental; physical_damage on the same tag
     * gives Weapons - Core; legendary_all_damage_percent matches no prefix here and no elemental
     * fragment, so it also lands in Weapons - Core. toRuntimeDefinition never reads the category.
     */
    private static String defaultAffixCategory(String id, String itemTag) {
        if (id == null || id.isBlank()) return "Misc";
        if (id.startsWith("cursed_")) return "Cursed";
        if (id.startsWith("unique_") || id.startsWith("rune_") || id.startsWith("preview_rune_")) return "Rune / Unique";
        if (itemTag == null || itemTag.isBlank()) return "Misc";
        // Exact match on the tag string; any tag not listed, including custom ones, falls to Misc.
        return switch (itemTag) {
            case "runeforged:affixable_weapons" -> isElementalWeaponAffix(id) ? "Weapons - Elemental" : "Weapons - Core";
            case "runeforged:affixable_weapons_no_bows" -> "Weapons - Slayer";
            case "runeforged:affixable_melee_weapons" -> "Weapons - Melee";
            case "runeforged:ranged_weapons", "runeforged:bows", "runeforged:crossbows" -> "Weapons - Ranged";
            case "runeforged:affixable_armor", "runeforged:affixable_equipment" -> "Armor - General";
            case "runeforged:affixable_helmets" -> "Armor - Helmet";
            case "runeforged:affixable_chestplates" -> "Armor - Chestplate";
            case "runeforged:affixable_leggings" -> "Armor - Leggings";
            case "runeforged:affixable_boots" -> "Armor - Boots";
            default -> "Misc";
        };
    }

    /**
     * Plain substring tests anywhere in the id, so for example physical_as_ice_percent and
     * elemental_resistance_penetration both count as elemental.
     */
    private static boolean isElementalWeaponAffix(String id) {
        return id.contains("fire")
            || id.contains("ice")
            || id.contains("lightning")
            || id.contains("holy")
            || id.contains("elemental")
            || id.contains("sun_")
            || id.contains("shadow_")
            || id.contains("storm_")
            || id.contains("otherworld_");
    }

    /**
     * Rewrites older affix lists into the current shape in one pass. Eight flags decide whether
     * any change is needed; if none is set, the input instance is returned untouched. Otherwise
     * each entry is dropped, retagged, renamed, merged or patched, every default id missing from
     * the file is appended, and the slayer entries are reset to their defaults. config_version and
     * migrate_with_version carry over, and normalizePresentation sets the version afterwards.
     */
    private static AffixConfigJson migrateLegacyConfig(AffixConfigJson loaded) {
        // Entries with these ids are discarded outright, with no replacement.
        Set<String> removedLegacyIds = Set.of("arthropod_damage", "animal_damage", "aquatic_damage", "all_damage_percent");
        // Ids that are moved to the melee-only tag when they are still on the general weapon tag.
        Set<String> meleeOnlyIds = Set.of("attack_speed", "attack_range", "leap_attack_damage", "dash_attack_damage", "weapon_skill_damage", "sweeping_damage", "knockback_distance");
        // If any of these ids is absent, migration runs, and then every missing default id is
        // appended, not only the ones listed here.
        Set<String> requiredIds = Set.of(
            "elemental_damage_percent",
            "critical_strike_chance",
            "rune_nature_attack_range",
            "rune_ancient_ice_damage_percent",
            "rune_ancient_lightning_damage_percent",
            "rune_military_all_damage_percent",
            "rune_purification_on_kill_heal",
            "rune_resonance_random_conversion_percent",
            "rune_nature_random_conversion_percent",
            "preview_rune_ancient_conversion_percent",
            "preview_rune_ancient_damage_percent",
            "preview_rune_resonance_conversion_percent",
            "rune_bloodthirst_critical_strike_chance_percent",
            "rune_bloodthirst_critical_strike_damage_percent",
            "elemental_resistance_penetration",
            "ignore_armor_percent",
            "human_damage", "giant_damage",
            "physical_as_fire_percent", "physical_as_ice_percent", "physical_as_lightning_percent", "physical_as_holy_percent",
            "projectile_speed", "extra_projectile_chance", "infinite_ammo_chance", "distance_damage_percent",
            "bow_draw_speed", "crossbow_charge_speed",
            "max_health", "armor", "armor_toughness",
            "melee_damage_reduction_percent", "projectile_damage_reduction_percent", "explosion_damage_reduction_percent", "fire_damage_reduction_percent",
            "knockback_resistance_percent", "helmet_elemental_damage_percent", "helmet_physical_damage_percent", "helmet_suffocation_damage_reduction_percent",
            "chest_physical_damage_reduction_percent", "chest_elemental_damage_reduction_percent", "chest_debuff_resistance_percent",
            "dodge_chance", "leggings_slow_resistance_percent", "movement_speed_percent",
            "cursed_durability_percent", "cursed_attack_range", "cursed_attack_speed", "cursed_knockback_distance",
            "cursed_physical_damage_percent", "cursed_elemental_damage_percent", "cursed_gluttony", "cursed_natural_regen_percent",
            "cursed_projectile_speed", "cursed_bow_draw_speed", "cursed_crossbow_charge_speed",
            "unique_unbreakable", "legendary_all_damage_percent", "unique_all_damage_percent", "legendary_all_damage_reduction_percent", "unique_all_damage_reduction_percent",
            "unique_regen_per_5s", "unique_lightning_on_hit", "unique_explosion_on_hit", "unique_ignore_armor", "unique_keep_on_death",
            "cursed_max_health", "cursed_armor_percent", "cursed_armor_toughness_percent", "cursed_movement_speed_percent",
            "cursed_elemental_vulnerability_percent", "cursed_debuff_duration_percent",
            "dash_attack_damage", "weapon_skill_damage", "single_wield_damage",
            "sun_blessing_percent", "shadow_blessing_percent", "storm_blessing_percent", "otherworld_blessing_percent",
            "sun_shelter_percent", "shadow_shelter_percent", "storm_shelter_percent", "otherworld_shelter_percent"
        );
        // The four per-element percent ids are dropped in the loop below; elemental_damage_percent
        // is in requiredIds, so the defaults supply it when it is absent.
        boolean hasLegacySplitElementalPercent = loaded.affixes.stream()
            .anyMatch(affix -> "fire_damage_percent".equals(affix.id)
                || "lightning_damage_percent".equals(affix.id)
                || "ice_damage_percent".equals(affix.id)
                || "holy_damage_percent".equals(affix.id));
        boolean hasRemovedLegacyIds = loaded.affixes.stream().anyMatch(affix -> removedLegacyIds.contains(affix.id));
        // Matches the exact tag string, which is already normalized at this point.
        boolean needsMeleeOnlyMigration = loaded.affixes.stream()
            .anyMatch(affix -> meleeOnlyIds.contains(affix.id) && "runeforged:affixable_weapons".equals(affix.itemTag));
        // Slayer ids still on the general weapon tag. raider_damage is included because the loop
        // renames it to human_damage.
        boolean needsBowSlayerMigration = loaded.affixes.stream()
            .anyMatch(affix -> ("undead_damage".equals(affix.id) || "raider_damage".equals(affix.id) || "human_damage".equals(affix.id) || "giant_damage".equals(affix.id)) && "runeforged:affixable_weapons".equals(affix.itemTag));
        // Both dodge ids collapse into a single dodge_chance entry.
        boolean needsDodgeChanceMerge = loaded.affixes.stream()
            .anyMatch(affix -> "leggings_dodge_chance".equals(affix.id) || "boots_dodge_chance".equals(affix.id));
        // Collectors.toSet accepts a null id, which then never matches a required id.
        Set<String> loadedIds = loaded.affixes.stream().map(affix -> affix.id).collect(Collectors.toSet());
        boolean missingRequiredIds = requiredIds.stream().anyMatch(requiredId -> !loadedIds.contains(requiredId));
        // Detects the military rune at a t3 of exactly 10..10. Only that case is replaced by the
        // default further down, so any other value the user chose survives.
        boolean needsMilitaryRuneAllDamageUpdate = loaded.affixes.stream()
            .anyMatch(affix -> {
                if (!"rune_military_all_damage_percent".equals(affix.id) || affix.tiers == null) return false;
                RangeJson range = affix.tiers.get("t3");
                // Tolerance comparison instead of exact double equality: min 10.0 and max 10.0
                // match, while min 10.0 with max 12.0 does not.
                return range != null && Math.abs(range.min - 10.0D) < 1.0e-6D && Math.abs(range.max - 10.0D) < 1.0e-6D;
            });
        // Example: a t3 of 25..50 on physical_as_fire_percent becomes 20..50 in the loop, keeping
        // the max.
        Set<String> conversionIds = Set.of("physical_as_fire_percent", "physical_as_ice_percent", "physical_as_lightning_percent", "physical_as_holy_percent");
        boolean needsConversionTierMinUpdate = loaded.affixes.stream()
            .anyMatch(affix -> {
                if (!conversionIds.contains(affix.id) || affix.tiers == null) return false;
                RangeJson range = affix.tiers.get("t3");
                return range != null && Math.abs(range.min - 25.0D) < 1.0e-6D;
            });

        // Fast path: with no flag set, the loaded instance is returned, and ensureAndReadConfig
        // rewrites the file only if its presentation differs.
        if (!hasLegacySplitElementalPercent && !hasRemovedLegacyIds && !needsMeleeOnlyMigration && !needsBowSlayerMigration && !needsDodgeChanceMerge && !missingRequiredIds && !needsMilitaryRuneAllDamageUpdate && !needsConversionTierMinUpdate) {
            return loaded;
        }

        // Keyed by the final id, so renames and merges overwrite earlier entries with the same id.
        // LinkedHashMap keeps file order, and defaults added later go at the end.
        Map<String, AffixJson> migratedById = new LinkedHashMap<>();
        for (AffixJson affix : loaded.affixes) {
            // Removed ids and the split elemental ids are skipped, so they never reach the output.
            if (removedLegacyIds.contains(affix.id)
                || "fire_damage_percent".equals(affix.id)
                || "lightning_damage_percent".equals(affix.id)
                || "ice_damage_percent".equals(affix.id)
                || "holy_damage_percent".equals(affix.id)) {
                continue;
            }

            // raider_damage is the only rename, and every check after this uses the new id.
            String affixId = "raider_damage".equals(affix.id) ? "human_damage" : affix.id;
            // Retags only from the general weapon tag to the no-bows tag; entries on any other tag
            // fall through to the later branches.
            if (("undead_damage".equals(affixId) || "human_damage".equals(affixId) || "giant_damage".equals(affixId))
                    && "runeforged:affixable_weapons".equals(affix.itemTag)) {
                migratedById.put(affixId, copyAffix(affix, affixId, "runeforged:affixable_weapons_no_bows", affix.tiers));
            } else if ("leggings_dodge_chance".equals(affixId) || "boots_dodge_chance".equals(affixId)) {
                // If both leggings_dodge_chance and boots_dodge_chance exist, the one later in the
                // file wins, since put replaces the earlier value; either way the result is tagged
                // for leggings and keeps its own tiers.
                migratedById.put("dodge_chance", copyAffix(affix, "dodge_chance", "runeforged:affixable_leggings", affix.tiers));
            } else if (meleeOnlyIds.contains(affixId) && "runeforged:affixable_weapons".equals(affix.itemTag)) {
                // Checked after the slayer and dodge branches, so an id in meleeOnlyIds is
                // retagged only when neither earlier branch took it.
                migratedById.put(affixId, copyAffix(affix, affixId, "runeforged:affixable_melee_weapons", affix.tiers));
            } else {
                // Reached only by a renamed entry whose tag is not the general weapon tag; it
                // keeps that tag under the new id.
                if (!affixId.equals(affix.id)) {
                    migratedById.put(affixId, copyAffix(affix, affixId, affix.itemTag, affix.tiers));
                } else if (conversionIds.contains(affix.id) && affix.tiers != null) {
                    // Only t3 is inspected; other tiers pass through unchanged.
                    RangeJson t3Range = affix.tiers.get("t3");
                    // A t3 that starts anywhere other than 25 keeps the original instance.
                    if (t3Range != null && Math.abs(t3Range.min - 25.0D) < 1.0e-6D) {
                        // The tier map is copied before the change, so the loaded entry is left
                        // unmodified.
                        Map<String, RangeJson> updatedTiers = new LinkedHashMap<>(affix.tiers);
                        updatedTiers.put("t3", new RangeJson(20.0D, t3Range.max));
                        migratedById.put(affix.id, copyAffix(affix, affix.id, affix.itemTag, updatedTiers));
                    } else {
                        migratedById.put(affix.id, affix);
                    }
                } else {
                    // Unchanged entries are stored as the same instance; normalizePresentation
                    // copies them later.
                    migratedById.put(affix.id, affix);
                }
            }
        }

        Map<String, AffixJson> defaultAffixesById = new LinkedHashMap<>();
        // The version argument only affects the returned wrapper; the affix list is the same for
        // any value.
        for (AffixJson defaultAffix : createDefaultConfig(loaded.configVersion).affixes) {
            defaultAffixesById.put(defaultAffix.id, defaultAffix);
            // putIfAbsent keeps the file's own entry when one exists, so user tiers survive except
            // where they are overridden right below.
            migratedById.putIfAbsent(defaultAffix.id, defaultAffix);
        }
        // Whenever migration runs, these three slayer entries are replaced by the defaults,
        // whatever the file or the loop produced, including the tiers of a renamed raider_damage.
        migratedById.put("undead_damage", defaultAffixesById.get("undead_damage"));
        migratedById.put("human_damage", defaultAffixesById.get("human_damage"));
        migratedById.put("giant_damage", defaultAffixesById.get("giant_damage"));
        // Only when the 10..10 value was detected; otherwise the file's military rune entry is
        // kept.
        if (needsMilitaryRuneAllDamageUpdate) {
            migratedById.put("rune_military_all_damage_percent", defaultAffixesById.get("rune_military_all_damage_percent"));
        }

        // Comments are refreshed here; version and opt-in flag come from the loaded file.
        return new AffixConfigJson(configComments(), loaded.configVersion, migrateWithVersion(loaded), List.copyOf(migratedById.values()));
    }

    /**
     * Converts one file entry into the runtime form that load() publishes. id and item_tag must be
     * non-blank, the tag string is normalized again and parsed as an identifier, and each tier
     * name is resolved through ArpgAffixTier.byName into an EnumMap. Example: an entry with tiers
     * t3 and t1 produces a map with two ranges, each built from that tier's min and max.
     */
    private static ArpgAffixDefinition toRuntimeDefinition(AffixJson affixJson) {
        if (affixJson == null || affixJson.id == null || affixJson.id.isBlank()) {
            throw new IllegalArgumentException("Affix config entry is missing a valid id");
        }

        if (affixJson.itemTag == null || affixJson.itemTag.isBlank()) {
            throw new IllegalArgumentException("Affix " + affixJson.id + " is missing itemTag");
        }

        // Normalized again, so entries that never went through normalizeLegacyNamespaces, such as
        // the built-in defaults returned on first run or after a failure, get the same mapping.
        Identifier itemTagId = Identifier.parse(normalizeConfigId(affixJson.itemTag));
        TagKey<Item> itemTag = TagKey.create(Registries.ITEM, itemTagId);
        // EnumMap iterates in the enum's declaration order, not in file order.
        EnumMap<ArpgAffixTier, ArpgAffixRange> ranges = new EnumMap<>(ArpgAffixTier.class);

        for (Map.Entry<String, RangeJson> entry : affixJson.tiers.entrySet()) {
            // If two keys resolve to the same tier, the later entry replaces the earlier one in
            // the EnumMap.
            ArpgAffixTier tier = ArpgAffixTier.byName(entry.getKey());
            RangeJson rangeJson = entry.getValue();
            // min and max are passed on as read; this method does not check their order.
            ranges.put(tier, new ArpgAffixRange(rangeJson.min, rangeJson.max));
        }

        // Reached when the tiers map is empty; it fails the whole load, not just this affix.
        if (ranges.isEmpty()) {
            throw new IllegalArgumentException("Affix " + affixJson.id + " must define at least one tier");
        }

        // The type string is resolved by ArpgAffixValueType.byName; precision is passed through
        // unchanged.
        return new ArpgAffixDefinition(affixJson.id, itemTag, ranges, ArpgAffixValueType.byName(affixJson.type), affixJson.precision);
    }

    /**
     * Builds a fresh copy on every call, so callers can return or change it without sharing state.
     * Besides being the fallback content, this list defines the ids normalizePresentation accepts
     * and the entries migrateLegacyConfig fills in. Tiers are named t0 to t4, and each RangeJson
     * is a min and max pair, e.g. physical_damage at t1 spans 2.5 to 4.0. Most cursed entries use
     * a single t1 running from a negative bound up to 0, while the vulnerability and debuff
     * duration ones run 0 to 40.
     */
    private static AffixConfigJson createDefaultConfig(String configVersion) {
        // migrate_with_version is false, so a file created from these defaults is never reset
        // until the user opts in.
        return new AffixConfigJson(
            configComments(),
            configVersion,
            false,
            List.of(
            affix("physical_damage", "flat", 1, "runeforged:affixable_weapons", Map.of(
                "t4", new RangeJson(0.5D, 1.0D),
                "t3", new RangeJson(1.0D, 1.5D),
                "t2", new RangeJson(1.5D, 2.5D),
                "t1", new RangeJson(2.5D, 4.0D)
            )),
            affix("physical_damage_compound", "flat", 1, "runeforged:affixable_weapons", Map.of(
                "t3", new RangeJson(0.5D, 1.0D),
                "t2", new RangeJson(1.0D, 1.5D),
                "t1", new RangeJson(1.5D, 2.5D)
            )),
            affix("physical_damage_percent", "percent", 1, "runeforged:affixable_weapons", Map.of(
                "t3", new RangeJson(10.0D, 20.0D),
                "t2", new RangeJson(20.0D, 30.0D),
                "t1", new RangeJson(30.0D, 50.0D)
            )),
            affix("critical_strike_chance", "percent", 1, "runeforged:affixable_weapons", Map.of(
                "t3", new RangeJson(15.0D, 25.0D),
                "t2", new RangeJson(25.0D, 35.0D),
                "t1", new RangeJson(35.0D, 50.0D)
            )),
            affix("attack_speed", "percent", 1, "runeforged:affixable_melee_weapons", Map.of(
                "t4", new RangeJson(5.0D, 10.0D),
                "t3", new RangeJson(10.0D, 15.0D),
                "t2", new RangeJson(15.0D, 20.0D),
                "t1", new RangeJson(20.0D, 30.0D)
            )),
            affix("attack_range", "flat", 2, "runeforged:affixable_melee_weapons", Map.of(
                "t3", new RangeJson(0.15D, 0.30D),
                "t2", new RangeJson(0.30D, 0.50D),
                "t1", new RangeJson(0.50D, 0.75D)
            )),
            affix("fire_damage", "flat", 1, "runeforged:affixable_weapons", Map.of(
                "t4", new RangeJson(0.5D, 1.0D),
                "t3", new RangeJson(1.0D, 1.5D),
                "t2", new RangeJson(1.5D, 2.5D),
                "t1", new RangeJson(2.5D, 4.0D)
            )),
            affix("fire_damage_compound", "flat", 1, "runeforged:affixable_weapons", Map.of(
                "t3", new RangeJson(0.5D, 1.0D),
                "t2", new RangeJson(1.0D, 1.5D),
                "t1", new RangeJson(1.5D, 2.5D)
            )),
            affix("ice_damage", "flat", 1, "runeforged:affixable_weapons", Map.of(
                "t4", new RangeJson(0.5D, 1.0D),
                "t3", new RangeJson(1.0D, 1.5D),
                "t2", new RangeJson(1.5D, 2.5D),
                "t1", new RangeJson(2.5D, 4.0D)
            )),
            affix("ice_damage_compound", "flat", 1, "runeforged:affixable_weapons", Map.of(
                "t3", new RangeJson(0.5D, 1.0D),
                "t2", new RangeJson(1.0D, 1.5D),
                "t1", new RangeJson(1.5D, 2.5D)
            )),
            affix("lightning_damage", "flat", 1, "runeforged:affixable_weapons", Map.of(
                "t4", new RangeJson(0.5D, 1.0D),
                "t3", new RangeJson(1.0D, 1.5D),
                "t2", new RangeJson(1.5D, 2.5D),
                "t1", new RangeJson(2.5D, 4.0D)
            )),
            affix("lightning_damage_compound", "flat", 1, "runeforged:affixable_weapons", Map.of(
                "t3", new RangeJson(0.5D, 1.0D),
                "t2", new RangeJson(1.0D, 1.5D),
                "t1", new RangeJson(1.5D, 2.5D)
            )),
            affix("holy_damage", "flat", 1, "runeforged:affixable_weapons", Map.of(
                "t4", new RangeJson(0.5D, 1.0D),
                "t3", new RangeJson(1.0D, 1.5D),
                "t2", new RangeJson(1.5D, 2.5D),
                "t1", new RangeJson(2.5D, 4.0D)
            )),
            affix("holy_damage_compound", "flat", 1, "runeforged:affixable_weapons", Map.of(
                "t3", new RangeJson(0.5D, 1.0D),
                "t2", new RangeJson(1.0D, 1.5D),
                "t1", new RangeJson(1.5D, 2.5D)
            )),
            affix("physical_as_fire_percent", "percent", 1, "runeforged:affixable_weapons", Map.of(
                "t3", new RangeJson(20.0D, 50.0D),
                "t2", new RangeJson(50.0D, 75.0D),
                "t1", new RangeJson(75.0D, 100.0D)
            )),
            affix("physical_as_ice_percent", "percent", 1, "runeforged:affixable_weapons", Map.of(
                "t3", new RangeJson(20.0D, 50.0D),
                "t2", new RangeJson(50.0D, 75.0D),
                "t1", new RangeJson(75.0D, 100.0D)
            )),
            affix("physical_as_lightning_percent", "percent", 1, "runeforged:affixable_weapons", Map.of(
                "t3", new RangeJson(20.0D, 50.0D),
                "t2", new RangeJson(50.0D, 75.0D),
                "t1", new RangeJson(75.0D, 100.0D)
            )),
            affix("physical_as_holy_percent", "percent", 1, "runeforged:affixable_weapons", Map.of(
                "t3", new RangeJson(20.0D, 50.0D),
                "t2", new RangeJson(50.0D, 75.0D),
                "t1", new RangeJson(75.0D, 100.0D)
            )),
            affix("leap_attack_damage", "percent", 1, "runeforged:affixable_melee_weapons", Map.of(
                "t3", new RangeJson(10.0D, 20.0D),
                "t2", new RangeJson(20.0D, 30.0D),
                "t1", new RangeJson(30.0D, 40.0D)
            )),
            affix("dash_attack_damage", "percent", 1, "runeforged:affixable_melee_weapons", Map.of(
                "t3", new RangeJson(10.0D, 20.0D),
                "t2", new RangeJson(20.0D, 30.0D),
                "t1", new RangeJson(30.0D, 40.0D)
            )),
            affix("weapon_skill_damage", "percent", 1, "runeforged:affixable_melee_weapons", Map.of(
                "t3", new RangeJson(10.0D, 20.0D),
                "t2", new RangeJson(20.0D, 30.0D),
                "t1", new RangeJson(30.0D, 40.0D)
            )),
            affix("single_wield_damage", "percent", 1, "runeforged:affixable_melee_weapons", Map.of(
                "t3", new RangeJson(10.0D, 15.0D),
                "t2", new RangeJson(15.0D, 20.0D),
                "t1", new RangeJson(20.0D, 30.0D)
            )),
            affix("elemental_resistance_penetration", "percent", 1, "runeforged:affixable_weapons", Map.of(
                "t3", new RangeJson(15.0D, 20.0D),
                "t2", new RangeJson(20.0D, 30.0D),
                "t1", new RangeJson(30.0D, 45.0D)
            )),
            affix("ignore_armor_percent", "flat", 1, "runeforged:affixable_weapons", Map.of(
                "t3", new RangeJson(2.0D, 4.0D),
                "t2", new RangeJson(4.0D, 6.0D),
                "t1", new RangeJson(6.0D, 10.0D)
            )),
            affix("undead_damage", "percent", 1, "runeforged:affixable_weapons_no_bows", Map.of(
                "t4", new RangeJson(15.0D, 20.0D),
                "t3", new RangeJson(20.0D, 30.0D),
                "t2", new RangeJson(30.0D, 40.0D),
                "t1", new RangeJson(40.0D, 80.0D)
            )),
            affix("human_damage", "percent", 1, "runeforged:affixable_weapons_no_bows", Map.of(
                "t4", new RangeJson(15.0D, 25.0D),
                "t3", new RangeJson(25.0D, 40.0D),
                "t2", new RangeJson(40.0D, 60.0D),
                "t1", new RangeJson(60.0D, 100.0D)
            )),
            affix("giant_damage", "percent", 1, "runeforged:affixable_weapons_no_bows", Map.of(
                "t4", new RangeJson(15.0D, 25.0D),
                "t3", new RangeJson(25.0D, 40.0D),
                "t2", new RangeJson(40.0D, 60.0D),
                "t1", new RangeJson(60.0D, 100.0D)
            )),
            affix("sun_blessing_percent", "percent", 1, "runeforged:affixable_weapons", Map.of(
                "t4", new RangeJson(15.0D, 20.0D),
                "t3", new RangeJson(20.0D, 30.0D),
                "t2", new RangeJson(30.0D, 40.0D),
                "t1", new RangeJson(40.0D, 80.0D)
            )),
            affix("shadow_blessing_percent", "percent", 1, "runeforged:affixable_weapons", Map.of(
                "t4", new RangeJson(15.0D, 20.0D),
                "t3", new RangeJson(20.0D, 30.0D),
                "t2", new RangeJson(30.0D, 40.0D),
                "t1", new RangeJson(40.0D, 80.0D)
            )),
            affix("storm_blessing_percent", "percent", 1, "runeforged:affixable_weapons", Map.of(
                "t4", new RangeJson(15.0D, 25.0D),
                "t3", new RangeJson(25.0D, 40.0D),
                "t2", new RangeJson(40.0D, 60.0D),
                "t1", new RangeJson(60.0D, 100.0D)
            )),
            affix("otherworld_blessing_percent", "percent", 1, "runeforged:affixable_weapons", Map.of(
                "t4", new RangeJson(15.0D, 25.0D),
                "t3", new RangeJson(25.0D, 40.0D),
                "t2", new RangeJson(40.0D, 60.0D),
                "t1", new RangeJson(60.0D, 100.0D)
            )),
            affix("sweeping_damage", "percent", 1, "runeforged:affixable_melee_weapons", Map.of(
                "t2", new RangeJson(40.0D, 60.0D),
                "t1", new RangeJson(60.0D, 100.0D)
            )),
            affix("elemental_damage_percent", "percent", 1, "runeforged:affixable_weapons", Map.of(
                "t3", new RangeJson(20.0D, 40.0D),
                "t2", new RangeJson(40.0D, 60.0D),
                "t1", new RangeJson(60.0D, 80.0D)
            )),
            affix("knockback_distance", "percent", 1, "runeforged:affixable_melee_weapons", Map.of(
                "t4", new RangeJson(25.0D, 50.0D),
                "t3", new RangeJson(50.0D, 75.0D),
                "t2", new RangeJson(75.0D, 150.0D)
            )),
            affix("durability_percent", "percent", 1, "runeforged:affixable_equipment", Map.of(
                "t4", new RangeJson(50.0D, 100.0D),
                "t3", new RangeJson(100.0D, 200.0D),
                "t2", new RangeJson(200.0D, 500.0D)
            )),
            affix("max_health", "flat", 1, "runeforged:affixable_armor", Map.of(
                "t4", new RangeJson(1.0D, 1.5D),
                "t3", new RangeJson(1.5D, 2.0D),
                "t2", new RangeJson(2.0D, 2.5D),
                "t1", new RangeJson(2.5D, 4.0D)
            )),
            affix("armor", "flat", 1, "runeforged:affixable_armor", Map.of(
                "t4", new RangeJson(0.5D, 1.0D),
                "t3", new RangeJson(1.0D, 1.5D),
                "t2", new RangeJson(1.5D, 2.0D),
                "t1", new RangeJson(2.0D, 3.0D)
            )),
            affix("armor_toughness", "flat", 2, "runeforged:affixable_armor", Map.of(
                "t3", new RangeJson(0.5D, 0.75D),
                "t2", new RangeJson(0.75D, 1.25D),
                "t1", new RangeJson(1.25D, 2.0D)
            )),
            affix("melee_damage_reduction_percent", "percent", 1, "runeforged:affixable_armor", Map.of(
                "t4", new RangeJson(6.0D, 8.0D),
                "t3", new RangeJson(8.0D, 10.0D),
                "t2", new RangeJson(10.0D, 12.0D),
                "t1", new RangeJson(12.0D, 16.0D)
            )),
            affix("projectile_damage_reduction_percent", "percent", 1, "runeforged:affixable_armor", Map.of(
                "t4", new RangeJson(8.0D, 12.0D),
                "t3", new RangeJson(12.0D, 16.0D),
                "t2", new RangeJson(16.0D, 24.0D),
                "t1", new RangeJson(24.0D, 32.0D)
            )),
            affix("explosion_damage_reduction_percent", "percent", 1, "runeforged:affixable_armor", Map.of(
                "t4", new RangeJson(8.0D, 12.0D),
                "t3", new RangeJson(12.0D, 16.0D),
                "t2", new RangeJson(16.0D, 24.0D),
                "t1", new RangeJson(24.0D, 32.0D)
            )),
            affix("fire_damage_reduction_percent", "percent", 1, "runeforged:affixable_armor", Map.of(
                "t4", new RangeJson(8.0D, 12.0D),
                "t3", new RangeJson(12.0D, 16.0D),
                "t2", new RangeJson(16.0D, 24.0D),
                "t1", new RangeJson(24.0D, 32.0D)
            )),
            affix("sun_shelter_percent", "percent", 1, "runeforged:affixable_armor", Map.of(
                "t3", new RangeJson(6.0D, 10.0D),
                "t2", new RangeJson(10.0D, 14.0D),
                "t1", new RangeJson(14.0D, 20.0D)
            )),
            affix("shadow_shelter_percent", "percent", 1, "runeforged:affixable_armor", Map.of(
                "t3", new RangeJson(6.0D, 10.0D),
                "t2", new RangeJson(10.0D, 14.0D),
                "t1", new RangeJson(14.0D, 20.0D)
            )),
            affix("storm_shelter_percent", "percent", 1, "runeforged:affixable_armor", Map.of(
                "t3", new RangeJson(8.0D, 12.0D),
                "t2", new RangeJson(12.0D, 16.0D),
                "t1", new RangeJson(16.0D, 24.0D)
            )),
            affix("otherworld_shelter_percent", "percent", 1, "runeforged:affixable_armor", Map.of(
                "t3", new RangeJson(8.0D, 12.0D),
                "t2", new RangeJson(12.0D, 16.0D),
                "t1", new RangeJson(16.0D, 24.0D)
            )),
            affix("knockback_resistance_percent", "percent", 1, "runeforged:affixable_armor", Map.of(
                "t4", new RangeJson(12.0D, 18.0D),
                "t3", new RangeJson(18.0D, 24.0D),
                "t2", new RangeJson(24.0D, 36.0D),
                "t1", new RangeJson(36.0D, 50.0D)
            )),
            affix("helmet_elemental_damage_percent", "percent", 1, "runeforged:affixable_helmets", Map.of(
                "t3", new RangeJson(8.0D, 16.0D),
                "t2", new RangeJson(16.0D, 24.0D),
                "t1", new RangeJson(24.0D, 32.0D)
            )),
            affix("helmet_physical_damage_percent", "percent", 1, "runeforged:affixable_helmets", Map.of(
                "t3", new RangeJson(6.0D, 10.0D),
                "t2", new RangeJson(10.0D, 14.0D),
                "t1", new RangeJson(14.0D, 20.0D)
            )),
            affix("helmet_suffocation_damage_reduction_percent", "percent", 1, "runeforged:affixable_helmets", Map.of(
                "t3", new RangeJson(18.0D, 24.0D),
                "t2", new RangeJson(24.0D, 36.0D),
                "t1", new RangeJson(36.0D, 54.0D)
            )),
            affix("chest_physical_damage_reduction_percent", "percent", 1, "runeforged:affixable_chestplates", Map.of(
                "t3", new RangeJson(5.0D, 7.5D),
                "t2", new RangeJson(7.5D, 10.0D),
                "t1", new RangeJson(10.0D, 15.0D)
            )),
            affix("chest_elemental_damage_reduction_percent", "percent", 1, "runeforged:affixable_chestplates", Map.of(
                "t3", new RangeJson(5.0D, 7.5D),
                "t2", new RangeJson(7.5D, 10.0D),
                "t1", new RangeJson(10.0D, 15.0D)
            )),
            affix("chest_debuff_resistance_percent", "percent", 1, "runeforged:affixable_chestplates", Map.of(
                "t4", new RangeJson(8.0D, 12.0D),
                "t3", new RangeJson(12.0D, 16.0D),
                "t2", new RangeJson(16.0D, 24.0D),
                "t1", new RangeJson(24.0D, 40.0D)
            )),
            affix("dodge_chance", "percent", 1, "runeforged:affixable_leggings", Map.of(
                "t2", new RangeJson(6.0D, 8.0D),
                "t1", new RangeJson(8.0D, 12.0D)
            )),
            affix("leggings_slow_resistance_percent", "percent", 1, "runeforged:affixable_leggings", Map.of(
                "t3", new RangeJson(15.0D, 25.0D),
                "t2", new RangeJson(25.0D, 35.0D),
                "t1", new RangeJson(35.0D, 50.0D)
            )),
            affix("movement_speed_percent", "percent", 1, "runeforged:affixable_boots", Map.of(
                "t4", new RangeJson(4.0D, 6.0D),
                "t3", new RangeJson(6.0D, 8.0D),
                "t2", new RangeJson(8.0D, 12.0D),
                "t1", new RangeJson(12.0D, 20.0D)
            )),
            affix("projectile_speed", "percent", 1, "runeforged:ranged_weapons", Map.of(
                "t4", new RangeJson(20.0D, 30.0D),
                "t3", new RangeJson(30.0D, 50.0D),
                "t2", new RangeJson(50.0D, 80.0D),
                "t1", new RangeJson(80.0D, 120.0D)
            )),
            affix("extra_projectile_chance", "percent", 1, "runeforged:ranged_weapons", Map.of(
                "t3", new RangeJson(8.0D, 12.0D),
                "t2", new RangeJson(12.0D, 18.0D),
                "t1", new RangeJson(18.0D, 25.0D)
            )),
            affix("infinite_ammo_chance", "percent", 1, "runeforged:ranged_weapons", Map.of(
                "t3", new RangeJson(40.0D, 50.0D),
                "t2", new RangeJson(50.0D, 70.0D),
                "t1", new RangeJson(70.0D, 100.0D)
            )),
            affix("distance_damage_percent", "percent", 1, "runeforged:ranged_weapons", Map.of(
                "t4", new RangeJson(12.0D, 15.0D),
                "t3", new RangeJson(15.0D, 20.0D),
                "t2", new RangeJson(20.0D, 30.0D),
                "t1", new RangeJson(30.0D, 50.0D)
            )),
            affix("bow_draw_speed", "percent", 1, "runeforged:bows", Map.of(
                "t4", new RangeJson(8.0D, 12.0D),
                "t3", new RangeJson(12.0D, 18.0D),
                "t2", new RangeJson(18.0D, 26.0D),
                "t1", new RangeJson(26.0D, 40.0D)
            )),
            affix("crossbow_charge_speed", "percent", 1, "runeforged:crossbows", Map.of(
                "t4", new RangeJson(10.0D, 15.0D),
                "t3", new RangeJson(15.0D, 22.0D),
                "t2", new RangeJson(22.0D, 30.0D),
                "t1", new RangeJson(30.0D, 45.0D)
            )),
            affix("cursed_durability_percent", "percent", 1, "runeforged:affixable_equipment", Map.of(
                "t1", new RangeJson(-75.0D, 0.0D)
            )),
            affix("cursed_attack_range", "flat", 2, "runeforged:affixable_melee_weapons", Map.of(
                "t1", new RangeJson(-1.0D, 0.0D)
            )),
            affix("cursed_attack_speed", "percent", 1, "runeforged:affixable_melee_weapons", Map.of(
                "t1", new RangeJson(-25.0D, 0.0D)
            )),
            affix("cursed_knockback_distance", "percent", 1, "runeforged:affixable_melee_weapons", Map.of(
                "t1", new RangeJson(-100.0D, 0.0D)
            )),
            affix("cursed_physical_damage_percent", "percent", 1, "runeforged:affixable_weapons", Map.of(
                "t1", new RangeJson(-50.0D, 0.0D)
            )),
            affix("cursed_elemental_damage_percent", "percent", 1, "runeforged:affixable_weapons", Map.of(
                "t1", new RangeJson(-75.0D, 0.0D)
            )),
            affix("cursed_gluttony", "flat", 2, "runeforged:affixable_equipment", Map.of(
                "t1", new RangeJson(-0.5D, 0.0D)
            )),
            affix("cursed_natural_regen_percent", "percent", 1, "runeforged:affixable_equipment", Map.of(
                "t1", new RangeJson(-50.0D, 0.0D)
            )),
            affix("cursed_max_health", "flat", 1, "runeforged:affixable_armor", Map.of(
                "t1", new RangeJson(-4.0D, 0.0D)
            )),
            affix("cursed_armor_percent", "percent", 1, "runeforged:affixable_armor", Map.of(
                "t1", new RangeJson(-20.0D, 0.0D)
            )),
            affix("cursed_armor_toughness_percent", "percent", 1, "runeforged:affixable_armor", Map.of(
                "t1", new RangeJson(-50.0D, 0.0D)
            )),
            affix("cursed_movement_speed_percent", "percent", 1, "runeforged:affixable_armor", Map.of(
                "t1", new RangeJson(-12.0D, 0.0D)
            )),
            affix("cursed_elemental_vulnerability_percent", "percent", 1, "runeforged:affixable_armor", Map.of(
                "t1", new RangeJson(0.0D, 40.0D)
            )),
            affix("cursed_debuff_duration_percent", "percent", 1, "runeforged:affixable_armor", Map.of(
                "t1", new RangeJson(0.0D, 40.0D)
            )),
            affix("cursed_projectile_speed", "percent", 1, "runeforged:ranged_weapons", Map.of(
                "t1", new RangeJson(-50.0D, 0.0D)
            )),
            affix("cursed_bow_draw_speed", "percent", 1, "runeforged:bows", Map.of(
                "t1", new RangeJson(-25.0D, 0.0D)
            )),
            affix("cursed_crossbow_charge_speed", "percent", 1, "runeforged:crossbows", Map.of(
                "t1", new RangeJson(-25.0D, 0.0D)
            )),
            affix("unique_unbreakable", "flat", 0, "runeforged:affixable_equipment", Map.of(
                "t0", new RangeJson(1.0D, 1.0D)
            )),
            affix("rune_nature_attack_range", "flat", 2, "runeforged:affixable_melee_weapons", Map.of(
                "t3", new RangeJson(0.15D, 0.30D)
            )),
            affix("rune_ancient_ice_damage_percent", "percent", 1, "runeforged:affixable_weapons", Map.of(
                "t3", new RangeJson(25.0D, 25.0D)
            )),
            affix("rune_ancient_lightning_damage_percent", "percent", 1, "runeforged:affixable_weapons", Map.of(
                "t3", new RangeJson(25.0D, 25.0D)
            )),
            affix("rune_military_all_damage_percent", "percent", 1, "runeforged:affixable_weapons", Map.of(
                "t3", new RangeJson(15.0D, 15.0D)
            )),
            affix("rune_purification_on_kill_heal", "flat", 0, "runeforged:affixable_weapons", Map.of(
                "t3", new RangeJson(2.0D, 2.0D)
            )),
            affix("rune_resonance_random_conversion_percent", "percent", 1, "runeforged:affixable_weapons", Map.of(
                "t3", new RangeJson(25.0D, 25.0D)
            )),
            affix("rune_nature_random_conversion_percent", "percent", 1, "runeforged:affixable_weapons", Map.of(
                "t3", new RangeJson(50.0D, 50.0D)
            )),
            affix("preview_rune_ancient_conversion_percent", "percent", 1, "runeforged:affixable_weapons", Map.of(
                "t3", new RangeJson(0.0D, 100.0D)
            )),
            affix("preview_rune_ancient_damage_percent", "percent", 1, "runeforged:affixable_weapons", Map.of(
                "t3", new RangeJson(0.0D, 100.0D)
            )),
            affix("preview_rune_resonance_conversion_percent", "percent", 1, "runeforged:affixable_weapons", Map.of(
                "t3", new RangeJson(0.0D, 100.0D)
            )),
            affix("rune_bloodthirst_critical_strike_chance_percent", "percent", 1, "runeforged:affixable_weapons", Map.of(
                "t3", new RangeJson(25.0D, 25.0D)
            )),
            affix("rune_bloodthirst_critical_strike_damage_percent", "percent", 1, "runeforged:affixable_weapons", Map.of(
                "t3", new RangeJson(50.0D, 50.0D)
            )),
            affix("legendary_all_damage_percent", "percent", 0, "runeforged:affixable_weapons", Map.of(
                "t0", new RangeJson(10.0D, 10.0D)
            )),
            affix("unique_all_damage_percent", "percent", 0, "runeforged:affixable_weapons", Map.of(
                "t0", new RangeJson(25.0D, 25.0D)
            )),
            affix("legendary_all_damage_reduction_percent", "percent", 0, "runeforged:affixable_armor", Map.of(
                "t0", new RangeJson(10.0D, 10.0D)
            )),
            affix("unique_all_damage_reduction_percent", "percent", 0, "runeforged:affixable_armor", Map.of(
                "t0", new RangeJson(20.0D, 20.0D)
            )),
            affix("unique_regen_per_5s", "flat", 0, "runeforged:affixable_armor", Map.of(
                "t0", new RangeJson(1.0D, 1.0D)
            )),
            affix("unique_lightning_on_hit", "flat", 0, "runeforged:affixable_weapons", Map.of(
                "t0", new RangeJson(1.0D, 1.0D)
            )),
            affix("unique_explosion_on_hit", "flat", 0, "runeforged:affixable_weapons", Map.of(
                "t0", new RangeJson(1.0D, 1.0D)
            )),
            affix("unique_ignore_armor", "flat", 0, "runeforged:affixable_weapons", Map.of(
                "t0", new RangeJson(1.0D, 1.0D)
            )),
            affix("unique_keep_on_death", "flat", 0, "runeforged:affixable_equipment", Map.of(
                "t0", new RangeJson(1.0D, 1.0D)
            ))
            )
        );
    }

    /**
     * Fills in the category from the id and tag and copies the tiers into a LinkedHashMap. That
     * copy follows Map.of iteration order, which is unspecified, so the tier order in the written
     * file need not match the order listed in createDefaultConfig.
     */
    private static AffixJson affix(
        String id,
        String type,
        int precision,
        String itemTag,
        Map<String, RangeJson> tiers
    ) {
        return new AffixJson(id, type, precision, itemTag, defaultAffixCategory(id, itemTag), new LinkedHashMap<>(tiers));
    }

    /**
     * JSON shape of the whole file; SerializedName maps the underscore keys. migrate_with_version
     * is a boxed Boolean, so a file without that key yields null, which migrateWithVersion treats
     * as false.
     */
    private record AffixConfigJson(
        @SerializedName("_comment") List<String> comment,
        @SerializedName("config_version") String configVersion,
        @SerializedName("migrate_with_version") Boolean migrateWithVersion,
        List<AffixJson> affixes
    ) {
    }

    /**
     * One affix entry as stored on disk. item_tag is the JSON key for itemTag, and category only
     * helps readability in the file.
     */
    private record AffixJson(
        String id,
        String type,
        int precision,
        @SerializedName("item_tag") String itemTag,
        String category,
        Map<String, RangeJson> tiers
    ) {
    }

    /**
     * Lower and upper bound of one tier, passed straight into ArpgAffixRange by
     * toRuntimeDefinition.
     */
    private record RangeJson(double min, double max) {
    }
}
