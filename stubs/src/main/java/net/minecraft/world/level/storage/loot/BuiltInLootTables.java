// Stand-in for the game's BuiltInLootTables: only the members this mod calls, plain state, no game rules.
package net.minecraft.world.level.storage.loot;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class BuiltInLootTables {
    private static final ResourceKey<Registry<LootTable>> LOOT_TABLE_REGISTRY =
            ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("loot_table"));

    public static final ResourceKey<LootTable> FISHING_JUNK = register("gameplay/fishing/junk");
    public static final ResourceKey<LootTable> FISHING_FISH = register("gameplay/fishing/fish");
    public static final ResourceKey<LootTable> SIMPLE_DUNGEON = register("chests/simple_dungeon");

    private BuiltInLootTables() {
    }

    /**
     * Only builds the key; the game's register also records it and throws on a repeated path.
     */
    private static ResourceKey<LootTable> register(String path) {
        return ResourceKey.create(LOOT_TABLE_REGISTRY, Identifier.withDefaultNamespace(path));
    }
}
