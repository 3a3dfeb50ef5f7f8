/*
 * Declares item tag keys for the affix and weapon checks, most in the runeforged namespace, with
 * one in the vanilla namespace and three in the common c namespace. TagKey.create only names a tag
 * in the item registry. Which items belong to each tag comes from tag data loaded with the game's
 * data, so checks against these constants depend on that data rather than on anything in this
 * class.
 */
package com.callavio.item;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;

public final class ArpgItemTags {
    /**
     * Keys for which items may carry affixes, split by weapon kind and by armor slot, plus broader
     * groups that cover more than one kind.
     */
    public static final TagKey<Item> AFFIXABLE_WEAPONS = TagKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("runeforged", "affixable_weapons"));
    public static final TagKey<Item> AFFIXABLE_MELEE_WEAPONS = TagKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("runeforged", "affixable_melee_weapons"));
    public static final TagKey<Item> AFFIXABLE_WEAPONS_NO_BOWS = TagKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("runeforged", "affixable_weapons_no_bows"));
    public static final TagKey<Item> AFFIXABLE_ARMOR = TagKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("runeforged", "affixable_armor"));
    public static final TagKey<Item> AFFIXABLE_HELMETS = TagKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("runeforged", "affixable_helmets"));
    public static final TagKey<Item> AFFIXABLE_CHESTPLATES = TagKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("runeforged", "affixable_chestplates"));
    public static final TagKey<Item> AFFIXABLE_LEGGINGS = TagKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("runeforged", "affixable_leggings"));
    public static final TagKey<Item> AFFIXABLE_BOOTS = TagKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("runeforged", "affixable_boots"));
    public static final TagKey<Item> AFFIXABLE_EQUIPMENT = TagKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("runeforged", "affixable_equipment"));

    /**
     * Ranged weapons get their own key, with bows and crossbows kept separate so that each can be
     * checked on its own.
     */
    public static final TagKey<Item> RANGED_WEAPONS = TagKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("runeforged", "ranged_weapons"));
    public static final TagKey<Item> BOWS = TagKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("runeforged", "bows"));
    public static final TagKey<Item> CROSSBOWS = TagKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("runeforged", "crossbows"));

    /**
     * Keys for individual weapon types, each resolved from runeforged tag data.
     */
    public static final TagKey<Item> DAGGERS = TagKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("runeforged", "daggers"));
    public static final TagKey<Item> RAPIERS = TagKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("runeforged", "rapiers"));
    public static final TagKey<Item> GREATSWORDS = TagKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("runeforged", "greatswords"));
    public static final TagKey<Item> SCYTHES = TagKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("runeforged", "scythes"));

    /**
     * Uses the minecraft namespace, so this key refers to the vanilla spears tag and not to a
     * runeforged one; its contents come from whatever data defines that tag.
     */
    public static final TagKey<Item> SPEARS = TagKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("minecraft", "spears"));

    /**
     * The c namespace is the shared convention namespace, so tools from other mods that tag
     * themselves there are matched without a runeforged tag listing them.
     */
    public static final TagKey<Item> C_HOES = TagKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("c", "hoes"));
    public static final TagKey<Item> C_PICKAXES = TagKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("c", "pickaxes"));
    public static final TagKey<Item> C_SHOVELS = TagKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("c", "shovels"));

    public static final TagKey<Item> LIGHTNING_CONDUCTIVE_ARMOR = TagKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("runeforged", "lightning_conductive_armor"));

    /**
     * The private constructor keeps this holder of constants from being instantiated.
     */
    private ArpgItemTags() {
    }
}
