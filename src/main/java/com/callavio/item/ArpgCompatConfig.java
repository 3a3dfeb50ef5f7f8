/*
 * Loads the list of extra items and item tags that may roll affixes from a JSON file in the config
 * directory, and answers whether a stack matches that list. load() reads or creates the file
 * through ensureAndReadConfig, which normalizes the entries, writes them back when they changed
 * and falls back to built-in defaults on any failure. The normalized strings are then turned into
 * registry identifiers and item tag keys. isExtraAffixableWeapon reads these two static
 * collections. A second load() replaces both collections.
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
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Reads runeforged-compat.json, falling back to callavio-compat.json, and holds the extra
 * items and tags that may roll affixes. Until load() runs, both sets are empty and nothing extra
 * matches.
 */
public final class ArpgCompatConfig {
	private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create();
	private static final Path CONFIG_PATH = FabricLoader.getInstance().getConfigDir().resolve("runeforged-compat.json");
	private static final Path LEGACY_CONFIG_PATH = FabricLoader.getInstance().getConfigDir().resolve("callavio-compat.json");
	/**
	 * Written into every normalized config. A file with a different version is swapped for the
	 * defaults only when its migrate_with_version is true.
	 */
	private static final String CONFIG_VERSION = "0.1.1";
	private static final boolean DEFAULT_MIGRATE_WITH_VERSION = false;

	/**
	 * Each load() replaces both collections as a whole and never changes them in place. Before the
	 * first load they are empty, so every lookup returns false.
	 */
	private static Set<Identifier> extraAffixableItems = Set.of();
	private static List<TagKey<Item>> extraAffixableTags = List.of();

	private ArpgCompatConfig() {
	}

	/**
	 * Each string has already passed Identifier.parse in normalize, except on the migration path,
	 * where the already-normalized defaults are used instead.
	 */
	public static void load() {
		CompatConfigJson config = ensureAndReadConfig();
		extraAffixableItems = config.extraAffixableItems().stream()
				.map(Identifier::parse)
				.collect(Collectors.toUnmodifiableSet());
		extraAffixableTags = config.extraAffixableTags().stream()
				.map(tagId -> TagKey.create(Registries.ITEM, Identifier.parse(tagId)))
				.toList();
		Runeforged.LOGGER.info("Loaded Runeforged compatibility config from {}", CONFIG_PATH);
	}

	/**
	 * The exact-id lookup runs first. Tags are then tested in config order, and the loop stops at
	 * the first tag that holds the item.
	 */
	public static boolean isExtraAffixableWeapon(ItemStack stack) {
		if (stack.isEmpty()) {
			return false;
		}
		Identifier itemId = BuiltInRegistries.ITEM.getKey(stack.getItem());
		if (extraAffixableItems.contains(itemId)) {
			return true;
		}
		for (TagKey<Item> tag : extraAffixableTags) {
			if (stack.getItem().builtInRegistryHolder().is(tag)) {
				return true;
			}
		}
		return false;
	}

	private static CompatConfigJson ensureAndReadConfig() {
		// The defaults are built before anything is read, so every failure below has a value to
		// return.
		CompatConfigJson defaults = createDefaultConfig();
		try {
			Path readPath = configReadPath();
			// This is true only when the current file is absent and the legacy file exists.
			boolean fromLegacyPath = !CONFIG_PATH.equals(readPath);
			// This happens only when neither file exists. The defaults go to CONFIG_PATH and are
			// then read back through the normal parse path.
			if (Files.notExists(readPath)) {
				Files.createDirectories(CONFIG_PATH.getParent());
				writeConfig(defaults);
			}

			try (Reader reader = Files.newBufferedReader(readPath)) {
				CompatConfigJson loaded = GSON.fromJson(reader, CompatConfigJson.class);
				// Gson returns null for an empty file. Throwing sends that case to the catch block
				// and its defaults.
				if (loaded == null) {
					throw new JsonParseException("Compatibility config is empty");
				}
				// Example: migrate_with_version true with config_version "0.1.0" gives the
				// defaults, and the user lists are dropped. If the flag is false or missing, the
				// lists are kept and only normalized.
				boolean migrateByVersion = Boolean.TRUE.equals(loaded.migrateWithVersion()) && !CONFIG_VERSION.equals(loaded.configVersion());
				CompatConfigJson normalized = migrateByVersion ? defaults : normalize(loaded);
				// Record equality compares all five components. A stale version, a missing
				// _comment, a "#c:swords" entry or a duplicate therefore causes a rewrite. Content
				// read from the legacy path is always written to CONFIG_PATH, and the legacy file
				// stays where it is.
				if (fromLegacyPath || !normalized.equals(loaded)) {
					writeConfig(normalized);
				}
				return normalized;
			}
		} catch (Exception exception) {
			Runeforged.LOGGER.error("Failed to load compatibility config from {}. Falling back to built-in defaults.", CONFIG_PATH, exception);
			return defaults;
		}
	}

	// The legacy file is only read while the current one is absent.
	private static Path configReadPath() {
		if (Files.exists(CONFIG_PATH) || Files.notExists(LEGACY_CONFIG_PATH)) {
			return CONFIG_PATH;
		}
		return LEGACY_CONFIG_PATH;
	}

	/**
	 * The target is always CONFIG_PATH, never the legacy path, and any existing file there is
	 * overwritten.
	 */
	private static void writeConfig(CompatConfigJson config) throws Exception {
		Files.createDirectories(CONFIG_PATH.getParent());
		try (Writer writer = Files.newBufferedWriter(CONFIG_PATH)) {
			GSON.toJson(config, writer);
		}
	}

	/**
	 * Null lists count as empty. Null and blank entries are skipped, and the LinkedHashSet removes
	 * duplicates while keeping first-seen order. Example tags [" ", "#c:swords", "c:swords"]
	 * become ["c:swords"].
	 */
	private static CompatConfigJson normalize(CompatConfigJson config) {
		Set<String> normalizedItems = new LinkedHashSet<>();
		for (String itemId : config.extraAffixableItems() == null ? List.<String>of() : config.extraAffixableItems()) {
			if (itemId == null || itemId.isBlank()) {
				continue;
			}
			// Parsing and printing back gives the canonical form, so an id written without a
			// namespace comes out as "minecraft:...".
			normalizedItems.add(Identifier.parse(Runeforged.normalizeLegacyNamespace(itemId)).toString());
		}

		Set<String> normalizedTags = new LinkedHashSet<>();
		for (String tagId : config.extraAffixableTags() == null ? List.<String>of() : config.extraAffixableTags()) {
			if (tagId == null || tagId.isBlank()) {
				continue;
			}
			String rawTagId = tagId.startsWith("#") ? tagId.substring(1) : tagId;
			normalizedTags.add(Identifier.parse(Runeforged.normalizeLegacyNamespace(rawTagId)).toString());
		}

		// The comment and version are always replaced with the current ones. After one rewrite
		// they no longer cause a mismatch with the loaded file.
		return new CompatConfigJson(
				configComments(),
				CONFIG_VERSION,
				config.migrateWithVersion() == null ? DEFAULT_MIGRATE_WITH_VERSION : config.migrateWithVersion(),
				List.copyOf(normalizedItems),
				List.copyOf(normalizedTags)
		);
	}

	/**
	 * The defaults also pass through normalize, so they compare equal to a normalized file with
	 * the same content.
	 */
	private static CompatConfigJson createDefaultConfig() {
		return normalize(new CompatConfigJson(
				configComments(),
				CONFIG_VERSION,
				DEFAULT_MIGRATE_WITH_VERSION,
				List.of(),
				List.of(
						"c:swords",
						"c:spears",
						"c:axes",
						"c:hoes",
						"c:pickaxes",
						"c:shovels",
						"c:tridents",
						"c:maces"
				)
		));
	}

	private static List<String> configComments() {
		return List.of(
				"Extra items and tags that can roll affixes.",
				"Set migrate_with_version to true to replace this file with new defaults when this config version changes."
		);
	}

	/**
	 * migrateWithVersion is a boxed Boolean, so a missing key reads as null and normalize can
	 * default it. Missing list keys also arrive as null, and normalize handles them.
	 */
	private record CompatConfigJson(
			@SerializedName("_comment") List<String> comment,
			@SerializedName("config_version") String configVersion,
			@SerializedName("migrate_with_version") Boolean migrateWithVersion,
			@SerializedName("extra_affixable_items") List<String> extraAffixableItems,
			@SerializedName("extra_affixable_tags") List<String> extraAffixableTags
	) {
	}
}
