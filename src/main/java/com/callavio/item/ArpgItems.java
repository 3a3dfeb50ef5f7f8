/*
 * Creates the mod's currency items and elite spawn eggs as static fields and registers them in the
 * built-in item registry. They are registered in field order when the class is first initialized.
 * Each currency item is built from an ArpgCurrencyDefinition constant, and byDefinition maps a
 * definition back to its registered Item. Calling register() initializes this class, and with it
 * these items, then registers the custom weapons.
 */
package com.callavio.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;

public final class ArpgItems {
    public static final Item SHAPING_STONE = registerCurrency(ArpgCurrencyDefinition.SHAPING_STONE);
    public static final Item REINFORCEMENT_STONE = registerCurrency(ArpgCurrencyDefinition.REINFORCEMENT_STONE);
    public static final Item TEMPERING_STONE = registerCurrency(ArpgCurrencyDefinition.TEMPERING_STONE);
    public static final Item REFORGING_STONE = registerCurrency(ArpgCurrencyDefinition.REFORGING_STONE);
    public static final Item RUNE_FRAGMENT = registerCurrency(ArpgCurrencyDefinition.RUNE_FRAGMENT);
    public static final Item STRIPPING_STONE = registerCurrency(ArpgCurrencyDefinition.STRIPPING_STONE);
    public static final Item ALIEN_ORB = registerCurrency(ArpgCurrencyDefinition.ALIEN_ORB);
    public static final Item SEALED_GEM = registerCurrency(ArpgCurrencyDefinition.SEALED_GEM);
    public static final Item INFUSION_GEM = registerCurrency(ArpgCurrencyDefinition.INFUSION_GEM);
    public static final Item PENANCE_STONE = registerCurrency(ArpgCurrencyDefinition.PENANCE_STONE);
    public static final Item EDICT_STONE = registerCurrency(ArpgCurrencyDefinition.EDICT_STONE);
    public static final Item ASCENSION_STONE = registerCurrency(ArpgCurrencyDefinition.ASCENSION_STONE);
    public static final Item CELESTIAL_FRAGMENT = registerCurrency(ArpgCurrencyDefinition.CELESTIAL_FRAGMENT);

    /**
     * Affix counts 1 to 4 match the MAGIC, RARE, LEGENDARY and CURSED results of
     * ArpgItemQuality.fromEliteAffixCount, in line with each egg's name.
     */
    public static final Item ELITE_ZOMBIE_SPAWN_EGG_MAGIC = registerEliteSpawnEgg("elite_zombie_spawn_egg_magic", 1);
    public static final Item ELITE_ZOMBIE_SPAWN_EGG_RARE = registerEliteSpawnEgg("elite_zombie_spawn_egg_rare", 2);
    public static final Item ELITE_ZOMBIE_SPAWN_EGG_LEGENDARY = registerEliteSpawnEgg("elite_zombie_spawn_egg_legendary", 3);
    public static final Item ELITE_ZOMBIE_SPAWN_EGG_CURSED = registerEliteSpawnEgg("elite_zombie_spawn_egg_cursed", 4);

    private ArpgItems() {
    }

    /**
     * Registers the custom weapons; the items in this class register themselves when the class loads.
     */
    public static void register() {
        ArpgCustomWeapons.register();
    }

    /**
     * A switch expression over an enum with no default must cover every constant. Adding a
     * currency definition therefore fails to compile until a matching field and case are added
     * here.
     */
    public static Item byDefinition(ArpgCurrencyDefinition definition) {
        return switch (definition) {
            case SHAPING_STONE -> SHAPING_STONE;
            case REINFORCEMENT_STONE -> REINFORCEMENT_STONE;
            case TEMPERING_STONE -> TEMPERING_STONE;
            case REFORGING_STONE -> REFORGING_STONE;
            case RUNE_FRAGMENT -> RUNE_FRAGMENT;
            case STRIPPING_STONE -> STRIPPING_STONE;
            case ALIEN_ORB -> ALIEN_ORB;
            case SEALED_GEM -> SEALED_GEM;
            case INFUSION_GEM -> INFUSION_GEM;
            case PENANCE_STONE -> PENANCE_STONE;
            case EDICT_STONE -> EDICT_STONE;
            case ASCENSION_STONE -> ASCENSION_STONE;
            case CELESTIAL_FRAGMENT -> CELESTIAL_FRAGMENT;
        };
    }

    /**
     * The same identifier builds both the resource key given to setId and the registration name,
     * so the two agree. For example, elite_zombie_spawn_egg_rare becomes
     * runeforged:elite_zombie_spawn_egg_rare.
     */
    private static Item registerEliteSpawnEgg(String name, int affixCount) {
        Identifier itemId = Identifier.fromNamespaceAndPath("runeforged", name);
        ResourceKey<Item> itemKey = ResourceKey.create(Registries.ITEM, itemId);
        return Registry.register(BuiltInRegistries.ITEM, itemId, new ArpgEliteSpawnEggItem(new Item.Properties().stacksTo(64).setId(itemKey), affixCount));
    }

    /**
     * Follows the same pattern as the spawn eggs, with the path taken from definition.itemId(), so
     * an itemId() of x registers runeforged:x. The definition itself is handed to ArpgCurrencyItem
     * along with a stack size of 64.
     */
    private static Item registerCurrency(ArpgCurrencyDefinition definition) {
        Identifier itemId = Identifier.fromNamespaceAndPath("runeforged", definition.itemId());
        ResourceKey<Item> itemKey = ResourceKey.create(Registries.ITEM, itemId);
        return Registry.register(
                BuiltInRegistries.ITEM,
                itemId,
                new ArpgCurrencyItem(new Item.Properties().stacksTo(64).setId(itemKey), definition)
        );
    }
}
