/*
 * Describes one affix type: the items that can carry it, a value range for each supported tier,
 * and how its value is displayed and with how many decimals. An ArpgAffixInstance supplies a tier
 * and a roll; resolveValue turns them into a number through that tier's ArpgAffixRange, and
 * formatValue renders the number through the value type. Known runeforged tag ids are answered by
 * ArpgWeaponHelper predicates, with plain tag membership as the fallback.
 */
package com.callavio.item;

import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public record ArpgAffixDefinition(
        String id,
        TagKey<Item> applicableItems,
        Map<ArpgAffixTier, ArpgAffixRange> tierRanges,
        ArpgAffixValueType valueType,
        int displayPrecision) {
    /**
     * Normalizes the input: null ranges become an empty map, a null value type becomes FLAT, and a
     * negative precision becomes 0. Map.copyOf makes the stored map immutable and rejects null
     * keys or values.
     */
    public ArpgAffixDefinition {
        EnumMap<ArpgAffixTier, ArpgAffixRange> normalizedRanges = new EnumMap<>(ArpgAffixTier.class);
        if (tierRanges != null) {
            normalizedRanges.putAll(tierRanges);
        }

        tierRanges = Map.copyOf(normalizedRanges);
        valueType = valueType == null ? ArpgAffixValueType.FLAT : valueType;
        displayPrecision = Math.max(0, displayPrecision);
    }

    public boolean appliesTo(ItemStack stack) {
        // dodge_chance is matched by id before any tag check, so it applies to leggings and boots
        // whatever tag it was given.
        if ("dodge_chance".equals(id)) {
            return ArpgWeaponHelper.isAffixableLeggings(stack) || ArpgWeaponHelper.isAffixableBoots(stack);
        }
        // Each recognized tag id is answered by a helper predicate instead of by tag membership;
        // any other tag falls through to a tag check on the item's registry holder.
        String tagId = applicableItems.location().toString();
        if ("runeforged:affixable_weapons".equals(tagId)) {
            return ArpgWeaponHelper.isAffixableWeapon(stack);
        }
        if ("runeforged:affixable_melee_weapons".equals(tagId)) {
            return ArpgWeaponHelper.isMeleeAffixableWeapon(stack);
        }
        if ("runeforged:affixable_weapons_no_bows".equals(tagId)) {
            return ArpgWeaponHelper.isAffixableWeaponExcludingBows(stack);
        }
        if ("runeforged:affixable_armor".equals(tagId)) {
            return ArpgWeaponHelper.isAffixableArmor(stack);
        }
        if ("runeforged:affixable_helmets".equals(tagId)) {
            return ArpgWeaponHelper.isAffixableHelmet(stack);
        }
        if ("runeforged:affixable_chestplates".equals(tagId)) {
            return ArpgWeaponHelper.isAffixableChestplate(stack);
        }
        if ("runeforged:affixable_leggings".equals(tagId)) {
            return ArpgWeaponHelper.isAffixableLeggings(stack);
        }
        if ("runeforged:affixable_boots".equals(tagId)) {
            return ArpgWeaponHelper.isAffixableBoots(stack);
        }
        if ("runeforged:affixable_equipment".equals(tagId)) {
            return ArpgWeaponHelper.isAffixableEquipment(stack);
        }
        if ("runeforged:ranged_weapons".equals(tagId)) {
            return ArpgWeaponHelper.isRangedWeapon(stack);
        }
        if ("runeforged:bows".equals(tagId)) {
            return ArpgWeaponHelper.isBow(stack);
        }
        if ("runeforged:crossbows".equals(tagId)) {
            return ArpgWeaponHelper.isCrossbow(stack);
        }

        return stack.getItem().builtInRegistryHolder().is(applicableItems);
    }

    public boolean supportsTier(ArpgAffixTier tier) {
        return this.tierRanges.containsKey(tier);
    }

    /**
     * Map.copyOf does not keep order, so the tiers are sorted by declaration order, with T4 first
     * and T0 last.
     */
    public List<ArpgAffixTier> availableTiers() {
        return this.tierRanges.keySet().stream()
                .sorted(Comparator.comparingInt(Enum::ordinal))
                .toList();
    }

    /**
     * Throws when the tier has no range. Example: a range of 2 to 6 with a roll of 0.25 gives 2 +
     * 4 × 0.25 = 3.0.
     */
    public double resolveValue(ArpgAffixTier tier, float roll) {
        ArpgAffixRange range = this.tierRanges.get(tier);
        if (range == null) {
            throw new IllegalArgumentException("Affix " + this.id + " does not support tier " + tier.getSerializedName());
        }

        return range.resolve(roll);
    }

    public double resolveValue(ArpgAffixInstance affix) {
        return this.resolveValue(affix.tier(), affix.roll());
    }

    /**
     * Example: FLAT with precision 1 and a resolved value of 3 renders as +3.0.
     */
    public String formatValue(ArpgAffixInstance affix) {
        return this.valueType.format(this.resolveValue(affix), this.displayPrecision);
    }
}
