/*
 * Decides whether elemental enchantments may sit on a weapon alongside elemental affixes: fire
 * clashes with ice-side affixes and ice with fire-side ones, while lightning and holy clash with
 * each other. Each enchantment is mapped to an ElementSide, the opposing side's affix id set is
 * chosen, and the stack's weapon data, meaning its collected affixes plus any infusion affix, is
 * scanned for any of those ids. An enchantment with no side is always allowed. Anvil checks
 * compare the base and result enchantments, so only enchantments added or raised by the operation
 * count.
 */
package com.callavio.enchantment;

import com.callavio.item.ArpgAffixInstance;
import com.callavio.item.ArpgWeaponData;
import com.callavio.item.ArpgWeaponHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.item.enchantment.ItemEnchantments;

public final class ArpgEnchantmentAffixConflictService {
    /**
     * Affix ids that count as the fire side. Each set holds the flat, compound and
     * physical-conversion variants of one element, matched against affixId exactly.
     */
    private static final Set<String> FIRE_SIDE_AFFIXES = Set.of(
            "fire_damage",
            "fire_damage_compound",
            "physical_as_fire_percent");
    private static final Set<String> ICE_SIDE_AFFIXES = Set.of(
            "ice_damage",
            "ice_damage_compound",
            "physical_as_ice_percent");
    private static final Set<String> LIGHTNING_SIDE_AFFIXES = Set.of(
            "lightning_damage",
            "lightning_damage_compound",
            "physical_as_lightning_percent");
    private static final Set<String> HOLY_SIDE_AFFIXES = Set.of(
            "holy_damage",
            "holy_damage_compound",
            "physical_as_holy_percent");

    private ArpgEnchantmentAffixConflictService() {
    }

    /**
     * Returns true for an enchantment with no element side; otherwise returns true only when no
     * opposing affix is on the stack. Example: FIRE_ASPECT maps to FIRE, whose opposing set is the
     * ice set, so a stack with ice_damage yields false.
     */
    public static boolean isEnchantmentAllowedOnStack(ItemStack stack, Holder<Enchantment> enchantment) {
        return elementSide(enchantment)
                .map(side -> !hasOpposingAffix(stack, side))
                .orElse(true);
    }

    /**
     * Blocks only when the addition stack carries applied or stored enchantments and the result
     * gains a conflicting enchantment. An addition with no enchantments never blocks, and
     * conflicts already on the base are not rechecked.
     */
    public static boolean blocksAnvilEnchantmentApplication(ItemStack baseStack, ItemStack resultStack, ItemStack additionStack) {
        return hasAnyEnchantments(additionStack) && hasNewConflictingEnchantments(baseStack, resultStack);
    }

    /**
     * Checks both applied and stored enchantments, so an enchanted book is judged too; a null or
     * empty stack has no conflict.
     */
    public static boolean hasConflictingEnchantmentAndAffix(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }
        return hasConflictingEnchantments(stack, stack.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY))
                || hasConflictingEnchantments(stack, stack.getOrDefault(DataComponents.STORED_ENCHANTMENTS, ItemEnchantments.EMPTY));
    }

    private static boolean hasNewConflictingEnchantments(ItemStack baseStack, ItemStack resultStack) {
        if (resultStack == null || resultStack.isEmpty()) {
            return false;
        }
        // A null base counts as having no enchantments, so every enchantment on the result is
        // treated as new.
        ItemEnchantments baseEnchantments = baseStack == null
                ? ItemEnchantments.EMPTY
                : baseStack.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY);
        ItemEnchantments resultEnchantments = resultStack.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY);
        return hasNewConflictingEnchantments(baseEnchantments, resultEnchantments, resultStack);
    }

    private static boolean hasNewConflictingEnchantments(
            ItemEnchantments previousEnchantments,
            ItemEnchantments currentEnchantments,
            ItemStack resultStack) {
        if (currentEnchantments == null || currentEnchantments.isEmpty()) {
            return false;
        }
        ItemEnchantments previous = previousEnchantments == null ? ItemEnchantments.EMPTY : previousEnchantments;
        for (Holder<Enchantment> enchantment : currentEnchantments.keySet()) {
            // Only enchantments whose level rose count; getLevel returns 0 for an absent
            // enchantment. Example: base FIRE 1 and result FIRE 2 is checked, while FIRE 2 on both
            // sides is skipped.
            if (currentEnchantments.getLevel(enchantment) > previous.getLevel(enchantment)
                    && !isEnchantmentAllowedOnStack(resultStack, enchantment)) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasConflictingEnchantments(ItemStack stack, ItemEnchantments enchantments) {
        if (enchantments == null || enchantments.isEmpty()) {
            return false;
        }
        for (Holder<Enchantment> enchantment : enchantments.keySet()) {
            if (!isEnchantmentAllowedOnStack(stack, enchantment)) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasAnyEnchantments(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }
        ItemEnchantments enchantments = stack.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY);
        if (!enchantments.isEmpty()) {
            return true;
        }
        ItemEnchantments storedEnchantments = stack.getOrDefault(DataComponents.STORED_ENCHANTMENTS, ItemEnchantments.EMPTY);
        return !storedEnchantments.isEmpty();
    }

    /**
     * Maps the runeforged fire, low_temperature, lightning and holy enchantments, plus vanilla
     * Fire Aspect and Flame, to a side. A null holder or any other enchantment gets none.
     */
    private static Optional<ElementSide> elementSide(Holder<Enchantment> enchantment) {
        if (enchantment == null) {
            return Optional.empty();
        }
        if (enchantment.is(ArpgEnchantments.FIRE)) {
            return Optional.of(ElementSide.FIRE);
        }
        if (enchantment.is(Enchantments.FIRE_ASPECT)) {
            return Optional.of(ElementSide.FIRE);
        }
        if (enchantment.is(Enchantments.FLAME)) {
            return Optional.of(ElementSide.FIRE);
        }
        if (enchantment.is(ArpgEnchantments.LOW_TEMPERATURE)) {
            return Optional.of(ElementSide.ICE);
        }
        if (enchantment.is(ArpgEnchantments.LIGHTNING)) {
            return Optional.of(ElementSide.LIGHTNING);
        }
        if (enchantment.is(ArpgEnchantments.HOLY)) {
            return Optional.of(ElementSide.HOLY);
        }
        return Optional.empty();
    }

    private static boolean hasOpposingAffix(ItemStack stack, ElementSide enchantmentSide) {
        ArpgWeaponData weaponData = ArpgWeaponHelper.peekWeaponData(stack);
        // A stack without weapon data has no affixes to scan, so nothing can oppose the
        // enchantment.
        if (weaponData == null) {
            return false;
        }
        // Copied into a new list so the infusion affix can be appended without changing the list
        // returned by collectAllAffixes.
        List<ArpgAffixInstance> affixes = new ArrayList<>(ArpgWeaponHelper.collectAllAffixes(weaponData));
        if (weaponData.infusionAffix() != null) {
            affixes.add(weaponData.infusionAffix());
        }
        Set<String> opposingAffixes = opposingAffixes(enchantmentSide);
        for (ArpgAffixInstance affix : affixes) {
            if (affix != null && opposingAffixes.contains(affix.affixId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The pairing is symmetric: fire with ice, and lightning with holy. The switch has no default
     * branch, so any new ElementSide constant needs a case here.
     */
    private static Set<String> opposingAffixes(ElementSide side) {
        return switch (side) {
            case FIRE -> ICE_SIDE_AFFIXES;
            case ICE -> FIRE_SIDE_AFFIXES;
            case LIGHTNING -> HOLY_SIDE_AFFIXES;
            case HOLY -> LIGHTNING_SIDE_AFFIXES;
        };
    }

    private enum ElementSide {
        FIRE,
        ICE,
        LIGHTNING,
        HOLY
    }
}
