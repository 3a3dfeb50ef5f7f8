/*
 * Builds and caches, per loot table id, a list of equipment templates read from the loot table
 * JSON. Each item appears once per point of weight, so a uniform pick is weighted. Lookups go
 * through resolveWeaponTemplates; clearCache empties the cache when the server starts.
 */
package com.callavio.monster;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.callavio.Runeforged;
import com.callavio.item.ArpgWeaponHelper;

import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;

public final class ArpgChestWeaponPoolService {
    /**
     * Failed or empty loads are cached too, as empty lists, so a table is read again only after
     * clearCache.
     */
    private static final Map<String, List<ItemStack>> CACHE = new ConcurrentHashMap<>();

    private ArpgChestWeaponPoolService() {
    }

    public static void clearCache() {
        CACHE.clear();
    }

    public static List<ItemStack> resolveWeaponTemplates(
            RandomizableContainerBlockEntity containerBlockEntity,
            String lootTableId) {
        // Returns an empty pool, without caching it, when there is no server to read resources
        // from or the id is null or blank.
        if (containerBlockEntity.getLevel() == null || containerBlockEntity.getLevel().getServer() == null || lootTableId == null || lootTableId.isBlank()) {
            return List.of();
        }

        return CACHE.computeIfAbsent(lootTableId, key -> loadWeaponTemplates(containerBlockEntity.getLevel().getServer().getResourceManager(), key));
    }

    /**
     * Maps a table id such as namespace:path to the file loot_table/path.json in the same
     * namespace and parses the last resource in its stack. Any exception is logged and yields an
     * empty pool. The result is unmodifiable and shared by every chest that uses the table.
     */
    private static List<ItemStack> loadWeaponTemplates(ResourceManager resourceManager, String lootTableId) {
        try {
            Identifier lootTableIdentifier = Identifier.parse(lootTableId);
            Identifier resourceIdentifier = Identifier.fromNamespaceAndPath(
                    lootTableIdentifier.getNamespace(),
                    "loot_table/" + lootTableIdentifier.getPath() + ".json");
            List<Resource> resources = resourceManager.getResourceStack(resourceIdentifier);
            if (resources.isEmpty()) {
                return List.of();
            }

            try (Reader reader = resources.getLast().openAsReader()) {
                JsonElement rootElement = JsonParser.parseReader(reader);
                Map<Item, Integer> weightedItems = new LinkedHashMap<>();
                collectWeaponWeights(rootElement, weightedItems);
                List<ItemStack> templates = new ArrayList<>();
                for (Map.Entry<Item, Integer> entry : weightedItems.entrySet()) {
                    // A weight of 3 adds three copies of the item, which gives the later uniform
                    // index its weighting.
                    for (int i = 0; i < entry.getValue(); i++) {
                        templates.add(new ItemStack(entry.getKey()));
                    }
                }
                return List.copyOf(templates);
            }
        } catch (Exception exception) {
            Runeforged.LOGGER.warn("Failed to resolve chest weapon pool for loot table {}", lootTableId, exception);
            return List.of();
        }
    }

    /**
     * Recursively walks the whole JSON tree, including arrays and every object value, so entries
     * nested in pools or alternatives are found. Only objects of type minecraft:item whose item
     * counts as affixable equipment are counted. Missing weights count as 1 and lower weights are
     * raised to 1. Repeated mentions of the same item add up through merge.
     */
    private static void collectWeaponWeights(JsonElement element, Map<Item, Integer> weightedItems) {
        if (element == null || element.isJsonNull()) {
            return;
        }

        if (element.isJsonArray()) {
            for (JsonElement child : element.getAsJsonArray()) {
                collectWeaponWeights(child, weightedItems);
            }
            return;
        }

        if (!element.isJsonObject()) {
            return;
        }

        JsonObject object = element.getAsJsonObject();
        String type = object.has("type") ? object.get("type").getAsString() : "";
        if ("minecraft:item".equals(type) && object.has("name")) {
            Item item = BuiltInRegistries.ITEM.getValue(Identifier.parse(object.get("name").getAsString()));
            if (item != null && item != Items.AIR && ArpgWeaponHelper.isAffixableEquipment(new ItemStack(item))) {
                int weight = object.has("weight") ? Math.max(1, object.get("weight").getAsInt()) : 1;
                weightedItems.merge(item, weight, Integer::sum);
            }
        }

        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            collectWeaponWeights(entry.getValue(), weightedItems);
        }
    }
}
