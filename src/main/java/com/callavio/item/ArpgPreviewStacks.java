/*
 * Builds fixed lists of items and example stacks used to preview the ARPG currencies, rune and
 * variant weapons, transmutations and material tiers. jeiPreviewStacks merges four of these groups
 * in order and drops repeats through addAllUnique, keyed on item and component patch. The rune,
 * variant, transmutation and special currency stacks come from calling the crafting services' own
 * preview or result methods on fresh single stacks, so a change in those services changes the
 * previews. Empty or absent results are skipped. The item lists fix the preview order: weapons
 * grouped by kind, materials from wooden to netherite, armor by slot.
 */
package com.callavio.item;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class ArpgPreviewStacks {
    private ArpgPreviewStacks() {
    }

    /**
     * The order is currencies, rune weapons, variant weapons, then sword transmutations; a later
     * stack with the same item and components as an earlier one is dropped, and the returned list
     * is immutable.
     */
    public static List<ItemStack> jeiPreviewStacks() {
        List<ItemStack> stacks = new ArrayList<>();
        addAllUnique(stacks, currencyStacks());
        addAllUnique(stacks, ironRuneWeapons());
        addAllUnique(stacks, ironVariantWeapons());
        addAllUnique(stacks, ironSwordTransmutations());
        return List.copyOf(stacks);
    }

    public static List<ItemStack> currencyStacks() {
        List<ItemStack> stacks = new ArrayList<>();
        for (ArpgCurrencyDefinition definition : currencyDefinitions()) {
            // One plain stack per definition, in currencyDefinitions order, giving 13 entries.
            stacks.add(new ItemStack(ArpgItems.byDefinition(definition)));
        }
        return List.copyOf(stacks);
    }

    /**
     * The results of the four-of-a-kind upgrade, one per enchant currency.
     */
    public static List<ItemStack> specialCurrencyUpgradeStacks() {
        List<ItemStack> stacks = new ArrayList<>();
        for (ArpgCurrencyDefinition definition : currencyDefinitions()) {
            ItemStack result = ArpgSpecialCurrencyUpgradeService.previewResult(definition);
            // Definitions whose preview result is empty are left out.
            if (!result.isEmpty()) {
                stacks.add(result);
            }
        }
        return List.copyOf(stacks);
    }

    /**
     * Thirteen definitions; this order sets the order of the currency previews.
     */
    public static List<ArpgCurrencyDefinition> currencyDefinitions() {
        return List.of(
                ArpgCurrencyDefinition.SHAPING_STONE,
                ArpgCurrencyDefinition.REINFORCEMENT_STONE,
                ArpgCurrencyDefinition.TEMPERING_STONE,
                ArpgCurrencyDefinition.REFORGING_STONE,
                ArpgCurrencyDefinition.RUNE_FRAGMENT,
                ArpgCurrencyDefinition.STRIPPING_STONE,
                ArpgCurrencyDefinition.ALIEN_ORB,
                ArpgCurrencyDefinition.SEALED_GEM,
                ArpgCurrencyDefinition.INFUSION_GEM,
                ArpgCurrencyDefinition.PENANCE_STONE,
                ArpgCurrencyDefinition.EDICT_STONE,
                ArpgCurrencyDefinition.ASCENSION_STONE,
                ArpgCurrencyDefinition.CELESTIAL_FRAGMENT);
    }

    public static List<ItemStack> ironRuneWeapons() {
        List<ItemStack> stacks = new ArrayList<>();
        // Currency-major loop: 8 currencies times 7 weapons give at most 56 stacks, each currency
        // tried on every iron weapon before the next currency.
        for (Item currency : runeWeaponCurrencies()) {
            for (Item weapon : ironPreviewWeapons()) {
                ItemStack result = ArpgRuneCursedService.previewResult(
                        new ItemStack(currency),
                        new ItemStack(weapon));
                // Empty preview results are skipped, so fewer than 56 stacks can come back.
                if (!result.isEmpty()) {
                    stacks.add(result);
                }
            }
        }
        return List.copyOf(stacks);
    }

    public static List<ItemStack> ironVariantWeapons() {
        List<ItemStack> stacks = new ArrayList<>();
        for (Item weapon : ironPreviewWeapons()) {
            // Every variant the service returns for each base is kept; duplicates are removed only
            // later, in jeiPreviewStacks.
            stacks.addAll(ArpgSpecialWeaponVariantService.previewVariantWeapons(new ItemStack(weapon)));
        }
        return List.copyOf(stacks);
    }

    public static List<ItemStack> ironSwordTransmutations() {
        List<ItemStack> stacks = new ArrayList<>();
        for (Item selector : transmutationSelectors()) {
            // Each selector is tried on a plain iron sword with a reforging stone as the third
            // input; an empty Optional adds nothing.
            ArpgWeaponTransmutationService.createSmithingResult(
                    new ItemStack(selector),
                    new ItemStack(Items.IRON_SWORD),
                    new ItemStack(ArpgItems.REFORGING_STONE)).ifPresent(stacks::add);
        }
        return List.copyOf(stacks);
    }

    /**
     * Eight currencies; unlike the transmutation selectors, this list includes the reforging
     * stone.
     */
    public static List<Item> runeWeaponCurrencies() {
        return List.of(
                ArpgItems.SHAPING_STONE,
                ArpgItems.REINFORCEMENT_STONE,
                ArpgItems.REFORGING_STONE,
                ArpgItems.STRIPPING_STONE,
                ArpgItems.TEMPERING_STONE,
                ArpgItems.ALIEN_ORB,
                ArpgItems.SEALED_GEM,
                ArpgItems.INFUSION_GEM);
    }

    /**
     * Seven iron bases shared by the rune and variant previews, mixing vanilla items and
     * ArpgCustomWeapons items.
     */
    public static List<Item> ironPreviewWeapons() {
        return List.of(
                Items.IRON_SWORD,
                Items.IRON_AXE,
                ArpgCustomWeapons.IRON_DAGGER,
                ArpgCustomWeapons.IRON_RAPIER,
                ArpgCustomWeapons.IRON_GREATSWORD,
                ArpgCustomWeapons.IRON_SCYTHE,
                Items.IRON_SPEAR);
    }

    /**
     * Seven selectors; the reforging stone is absent here and is passed as the third input in
     * ironSwordTransmutations instead.
     */
    public static List<Item> transmutationSelectors() {
        return List.of(
                ArpgItems.SHAPING_STONE,
                ArpgItems.REINFORCEMENT_STONE,
                ArpgItems.STRIPPING_STONE,
                ArpgItems.TEMPERING_STONE,
                ArpgItems.ALIEN_ORB,
                ArpgItems.SEALED_GEM,
                ArpgItems.INFUSION_GEM);
    }

    public static List<ItemStack> allMaterialPreviewWeapons() {
        List<ItemStack> stacks = new ArrayList<>();
        // One single stack per item, in the same order as the item list.
        for (Item item : allMaterialPreviewWeaponItems()) {
            stacks.add(new ItemStack(item));
        }
        return List.copyOf(stacks);
    }

    public static List<Item> allMaterialPreviewWeaponItems() {
        // Seven kinds times seven materials, 49 items, with materials in the same order
        // weaponMaterialId checks them.
        return List.of(
                Items.WOODEN_SWORD,
                Items.STONE_SWORD,
                Items.COPPER_SWORD,
                Items.IRON_SWORD,
                Items.GOLDEN_SWORD,
                Items.DIAMOND_SWORD,
                Items.NETHERITE_SWORD,
                Items.WOODEN_AXE,
                Items.STONE_AXE,
                Items.COPPER_AXE,
                Items.IRON_AXE,
                Items.GOLDEN_AXE,
                Items.DIAMOND_AXE,
                Items.NETHERITE_AXE,
                ArpgCustomWeapons.WOODEN_DAGGER,
                ArpgCustomWeapons.STONE_DAGGER,
                ArpgCustomWeapons.COPPER_DAGGER,
                ArpgCustomWeapons.IRON_DAGGER,
                ArpgCustomWeapons.GOLDEN_DAGGER,
                ArpgCustomWeapons.DIAMOND_DAGGER,
                ArpgCustomWeapons.NETHERITE_DAGGER,
                ArpgCustomWeapons.WOODEN_RAPIER,
                ArpgCustomWeapons.STONE_RAPIER,
                ArpgCustomWeapons.COPPER_RAPIER,
                ArpgCustomWeapons.IRON_RAPIER,
                ArpgCustomWeapons.GOLDEN_RAPIER,
                ArpgCustomWeapons.DIAMOND_RAPIER,
                ArpgCustomWeapons.NETHERITE_RAPIER,
                ArpgCustomWeapons.WOODEN_GREATSWORD,
                ArpgCustomWeapons.STONE_GREATSWORD,
                ArpgCustomWeapons.COPPER_GREATSWORD,
                ArpgCustomWeapons.IRON_GREATSWORD,
                ArpgCustomWeapons.GOLDEN_GREATSWORD,
                ArpgCustomWeapons.DIAMOND_GREATSWORD,
                ArpgCustomWeapons.NETHERITE_GREATSWORD,
                ArpgCustomWeapons.WOODEN_SCYTHE,
                ArpgCustomWeapons.STONE_SCYTHE,
                ArpgCustomWeapons.COPPER_SCYTHE,
                ArpgCustomWeapons.IRON_SCYTHE,
                ArpgCustomWeapons.GOLDEN_SCYTHE,
                ArpgCustomWeapons.DIAMOND_SCYTHE,
                ArpgCustomWeapons.NETHERITE_SCYTHE,
                Items.WOODEN_SPEAR,
                Items.STONE_SPEAR,
                Items.COPPER_SPEAR,
                Items.IRON_SPEAR,
                Items.GOLDEN_SPEAR,
                Items.DIAMOND_SPEAR,
                Items.NETHERITE_SPEAR);
    }

    public static List<Item> allMaterialPreviewArmorItems() {
        // Four slots times seven materials, 28 items, with materials ordered as in
        // ARMOR_MATERIAL_IDS of ArpgMaterialUpgradeService.
        return List.of(
                Items.LEATHER_HELMET,
                Items.GOLDEN_HELMET,
                Items.COPPER_HELMET,
                Items.CHAINMAIL_HELMET,
                Items.IRON_HELMET,
                Items.DIAMOND_HELMET,
                Items.NETHERITE_HELMET,
                Items.LEATHER_CHESTPLATE,
                Items.GOLDEN_CHESTPLATE,
                Items.COPPER_CHESTPLATE,
                Items.CHAINMAIL_CHESTPLATE,
                Items.IRON_CHESTPLATE,
                Items.DIAMOND_CHESTPLATE,
                Items.NETHERITE_CHESTPLATE,
                Items.LEATHER_LEGGINGS,
                Items.GOLDEN_LEGGINGS,
                Items.COPPER_LEGGINGS,
                Items.CHAINMAIL_LEGGINGS,
                Items.IRON_LEGGINGS,
                Items.DIAMOND_LEGGINGS,
                Items.NETHERITE_LEGGINGS,
                Items.LEATHER_BOOTS,
                Items.GOLDEN_BOOTS,
                Items.COPPER_BOOTS,
                Items.CHAINMAIL_BOOTS,
                Items.IRON_BOOTS,
                Items.DIAMOND_BOOTS,
                Items.NETHERITE_BOOTS);
    }

    public static List<Item> allMaterialPreviewEquipmentItems() {
        // Weapons first, then armor: 77 items in an immutable list.
        List<Item> items = new ArrayList<>(allMaterialPreviewWeaponItems());
        items.addAll(allMaterialPreviewArmorItems());
        return List.copyOf(items);
    }

    public static List<ItemStack> validRuneBaseWeapons(ArpgCurrencyDefinition definition) {
        // A null definition gives an empty list without scanning the registry.
        if (definition == null) {
            return List.of();
        }
        // Scans every registered item as a one-count stack, drops stacks that come out empty, and
        // keeps the ones the rune service accepts as a recipe-book base for this definition, in
        // registry order.
        return BuiltInRegistries.ITEM.stream()
                .map(ItemStack::new)
                .filter(stack -> !stack.isEmpty())
                .filter(stack -> ArpgRuneCursedService.isValidRecipeBookBaseWeapon(definition, stack))
                .toList();
    }

    private static void addAllUnique(List<ItemStack> target, List<ItemStack> source) {
        // Rebuilds the seen keys from target on each call, so new stacks are checked against all
        // earlier groups and not only this batch; empty stacks are never added.
        Set<String> seen = new LinkedHashSet<>();
        for (ItemStack existing : target) {
            seen.add(uniqueKey(existing));
        }
        for (ItemStack stack : source) {
            if (!stack.isEmpty() && seen.add(uniqueKey(stack))) {
                target.add(stack);
            }
        }
    }

    private static String uniqueKey(ItemStack stack) {
        // Count is not part of the key, so stacks that differ only in count collapse to the first
        // one; the key relies on the string forms of the item and the component patch.
        return stack.getItem() + "|" + stack.getComponentsPatch();
    }
}
