/*
 * Keeps content saved under the legacy namespace usable under the current one. At registration it
 * adds Fabric registry aliases from legacy to current ids for fixed lists of items, data
 * components, recipe serializers and creative tabs. Enchantments and damage types are aliased
 * through a dynamic-registry setup callback instead. It also hooks player join to read that
 * player's saved advancement JSON and find entries keyed in the legacy namespace. For each one, it
 * awards every listed criterion on the matching current advancement through the player's
 * advancement tracker.
 */
package com.callavio;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.callavio.item.ArpgCurrencyDefinition;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.event.registry.DynamicRegistrySetupCallback;
import net.fabricmc.fabric.api.event.registry.FabricRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Maps legacy registry ids and advancement progress onto the current mod namespace.
 */
public final class RuneforgedLegacyMigration {
    private static final Gson GSON = new Gson();
    /**
     * Bare item paths; addAlias supplies both namespaces, so each entry maps legacy path to the
     * identical current path.
     */
    private static final List<String> CUSTOM_WEAPON_ITEM_IDS = List.of(
            "wooden_dagger",
            "wooden_rapier",
            "wooden_greatsword",
            "wooden_scythe",
            "stone_dagger",
            "stone_rapier",
            "stone_greatsword",
            "stone_scythe",
            "copper_dagger",
            "copper_rapier",
            "copper_greatsword",
            "copper_scythe",
            "iron_dagger",
            "iron_rapier",
            "iron_greatsword",
            "iron_scythe",
            "golden_dagger",
            "golden_rapier",
            "golden_greatsword",
            "golden_scythe",
            "diamond_dagger",
            "diamond_rapier",
            "diamond_greatsword",
            "diamond_scythe",
            "netherite_dagger",
            "netherite_rapier",
            "netherite_greatsword",
            "netherite_scythe"
    );
    private static final List<String> ELITE_SPAWN_EGG_ITEM_IDS = List.of(
            "elite_zombie_spawn_egg_magic",
            "elite_zombie_spawn_egg_rare",
            "elite_zombie_spawn_egg_legendary",
            "elite_zombie_spawn_egg_cursed"
    );
    /**
     * Data component type paths. Aliasing them lets component ids stored under the legacy
     * namespace resolve to the current types.
     */
    private static final List<String> DATA_COMPONENT_IDS = List.of(
            "weapon_data",
            "weapon_balance_version",
            "rune_archetype",
            "rune_nature_state",
            "rune_alienation_remaining",
            "special_weapon_variant",
            "transmutation_order_state",
            "transmutation_triad_state",
            "pending_affix_roll",
            "preview_notes",
            "special_currency_data",
            "sealed_currency",
            "creative_instant_infusion_gem",
            "pending_merchant_weapon_roll",
            "pending_sealed_fixed_affix_roll",
            "advancement_source"
    );
    private static final List<String> RECIPE_SERIALIZER_IDS = List.of(
            "currency_application",
            "special_currency_upgrade",
            "rune_cursed_crafting",
            "equipment_recycling",
            "common_weapon_repair"
    );
    private static final List<String> CREATIVE_TAB_IDS = List.of(
            "main",
            "special_weapons",
            "test"
    );
    /**
     * Enchantment and damage type paths live in dynamic registries rather than BuiltInRegistries,
     * so they are aliased in registerDynamicRegistryAliases instead of with the lists above.
     */
    private static final List<String> ENCHANTMENT_IDS = List.of(
            "fire",
            "low_temperature",
            "lightning",
            "holy"
    );
    private static final List<String> DAMAGE_TYPE_IDS = List.of(
            "fire",
            "ice",
            "lightning",
            "holy",
            "physical_pierce",
            "cluster_shared"
    );

    private RuneforgedLegacyMigration() {
    }

    public static void register() {
        registerBuiltInRegistryAliases();
        registerDynamicRegistryAliases();
        // This runs on every join, not once per player. The log count only includes criteria for
        // which award reports a change.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> migrateAdvancementProgress(handler.player, server));
    }

    private static void registerBuiltInRegistryAliases() {
        // Currency item ids come from the enum's itemId values rather than from a fixed list, so
        // every enum constant gets an alias.
        for (ArpgCurrencyDefinition definition : ArpgCurrencyDefinition.values()) {
            addAlias(BuiltInRegistries.ITEM, definition.itemId());
        }
        addAliases(BuiltInRegistries.ITEM, CUSTOM_WEAPON_ITEM_IDS);
        addAliases(BuiltInRegistries.ITEM, ELITE_SPAWN_EGG_ITEM_IDS);
        addAliases(BuiltInRegistries.DATA_COMPONENT_TYPE, DATA_COMPONENT_IDS);
        addAliases(BuiltInRegistries.RECIPE_SERIALIZER, RECIPE_SERIALIZER_IDS);
        addAliases(BuiltInRegistries.CREATIVE_MODE_TAB, CREATIVE_TAB_IDS);
    }

    private static void registerDynamicRegistryAliases() {
        // Aliases are added each time a dynamic registry view is set up. getOptional leaves a view
        // that lacks the enchantment or damage type registry untouched.
        DynamicRegistrySetupCallback.EVENT.register(registryView -> {
            registryView.getOptional(Registries.ENCHANTMENT)
                    .ifPresent(registry -> addAliases(registry, ENCHANTMENT_IDS));
            registryView.getOptional(Registries.DAMAGE_TYPE)
                    .ifPresent(registry -> addAliases(registry, DAMAGE_TYPE_IDS));
        });
    }

    private static <T> void addAliases(Registry<T> registry, List<String> paths) {
        for (String path : paths) {
            addAlias(registry, path);
        }
    }

    /**
     * The same path is mapped across namespaces, e.g. "callavio:fire" resolves to
     * "runeforged:fire". This relies on the registry implementing Fabric's FabricRegistry
     * interface.
     */
    private static <T> void addAlias(Registry<T> registry, String path) {
        ((FabricRegistry) registry).addAlias(
                Identifier.fromNamespaceAndPath(Runeforged.LEGACY_MOD_ID, path),
                Identifier.fromNamespaceAndPath(Runeforged.MOD_ID, path)
        );
    }

    private static void migrateAdvancementProgress(ServerPlayer player, MinecraftServer server) {
        if (player == null || server == null) {
            return;
        }

        // The file is "<uuid>.json" in the world's player advancements directory. It is read
        // straight from disk, independent of the tracker's loaded state.
        Path advancementFile = server.getWorldPath(LevelResource.PLAYER_ADVANCEMENTS_DIR)
                .resolve(player.getUUID() + ".json");
        if (Files.notExists(advancementFile)) {
            return;
        }

        // Any exception from reading, parsing, id parsing or awarding is caught here and logged as
        // a warning, so it does not propagate out of the join handler.
        try (Reader reader = Files.newBufferedReader(advancementFile)) {
            JsonElement parsed = JsonParser.parseReader(reader);
            // A file whose top level is not a JSON object is skipped without any log message.
            if (!parsed.isJsonObject()) {
                return;
            }

            int migratedCriteria = migrateAdvancementProgress(player, server, parsed.getAsJsonObject());
            if (migratedCriteria > 0) {
                Runeforged.LOGGER.info(
                        "Migrated {} legacy advancement criteria for {}.",
                        migratedCriteria,
                        player.getScoreboardName()
                );
            }
        } catch (Exception exception) {
            Runeforged.LOGGER.warn(
                    "Failed to inspect legacy advancement progress for {}.",
                    player.getScoreboardName(),
                    exception
            );
        }
    }

    private static int migrateAdvancementProgress(ServerPlayer player, MinecraftServer server, JsonObject root) {
        int migratedCriteria = 0;
        for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
            String oldId = entry.getKey();
            String newId = Runeforged.normalizeLegacyNamespace(oldId);
            // Keys already in the current namespace and entries whose value is not an object are
            // skipped. For example, "callavio:a/b" becomes "runeforged:a/b" and goes on to the
            // lookup.
            if (oldId.equals(newId) || !entry.getValue().isJsonObject()) {
                continue;
            }

            // Identifier.parse throws on a malformed key, which ends migration for this whole join
            // via the caller's catch. A legacy advancement with no current counterpart returns
            // null and is skipped.
            AdvancementHolder advancement = server.getAdvancements().get(Identifier.parse(newId));
            if (advancement == null) {
                continue;
            }

            JsonObject progress = entry.getValue().getAsJsonObject();
            JsonElement criteriaElement = progress.get("criteria");
            if (criteriaElement == null || !criteriaElement.isJsonObject()) {
                continue;
            }

            // Every criterion name in the old progress is awarded, regardless of what the old
            // entry recorded for it. Only awards returning true are counted; for example, three
            // names of which two return true add 2.
            for (String criterion : criteriaElement.getAsJsonObject().keySet()) {
                if (player.getAdvancements().award(advancement, criterion)) {
                    migratedCriteria++;
                }
            }
        }
        return migratedCriteria;
    }
}
