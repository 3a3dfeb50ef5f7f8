/*
 * Supports a crafting upgrade that turns four identical enchant currency stacks into a special
 * currency. findCraftingInputs checks the grid and returns the matched definition inside
 * CraftingInputs. Callers then pass that definition to previewResult, which shows a stack with a
 * hidden affix and a preview note, or to craftResult, which creates the real stack with a random
 * source. The prefix constant joined with an item id forms the note key.
 */
package com.callavio.item;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;

public final class ArpgSpecialCurrencyUpgradeService {

    public static final String PREVIEW_NOTE_SPECIAL_CURRENCY_HIDDEN_AFFIX = "special_currency_hidden_affix";
    public static final String PREVIEW_NOTE_SPECIAL_CURRENCY_HIDDEN_AFFIX_PREFIX = PREVIEW_NOTE_SPECIAL_CURRENCY_HIDDEN_AFFIX + ":";

    private ArpgSpecialCurrencyUpgradeService() {
    }

    // Matches exactly four identical enchant-currency stacks.
    public static Optional<CraftingInputs> findCraftingInputs(CraftingInput input) {
        // Empty slots are dropped, so the four stacks may sit anywhere in the grid; three or five
        // stacks fail the size check.
        List<ItemStack> nonEmptyInputs = new ArrayList<>();
        for (ItemStack stack : input.items()) {
            if (!stack.isEmpty()) {
                nonEmptyInputs.add(stack);
            }
        }
        if (nonEmptyInputs.size() != 4) {
            return Optional.empty();
        }

        ItemStack first = nonEmptyInputs.getFirst();
        Optional<ArpgCurrencyDefinition> definition = ArpgCurrencyService.getDefinition(first)
            .filter(ArpgCurrencyDefinition::isEnchantCurrency);
        if (definition.isEmpty()) {
            return Optional.empty();
        }

        for (int i = 1; i < nonEmptyInputs.size(); i++) {
            // isSameItem compares item types only, so stacks of one currency item match even when
            // their components differ.
            if (!ItemStack.isSameItem(first, nonEmptyInputs.get(i))) {
                return Optional.empty();
            }
        }

        return Optional.of(new CraftingInputs(definition.get()));
    }

    public static ItemStack previewResult(ArpgCurrencyDefinition definition) {
        if (definition == null || !definition.isEnchantCurrency()) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = ArpgCurrencyService.createHiddenSpecialCurrencyPreviewStack(definition);
        if (stack.isEmpty()) {
            return ItemStack.EMPTY;
        }
        // The note tells the viewer which currency produced this hidden-affix preview.
        ArpgWeaponHelper.setPreviewNotes(stack, new ArpgPreviewNotes(List.of(previewNote(definition))));
        return stack;
    }

    public static ItemStack craftResult(ArpgCurrencyDefinition definition, RandomSource random) {
        return ArpgCurrencyService.createGuaranteedSpecialCurrencyStack(definition, random);
    }

    private static String previewNote(ArpgCurrencyDefinition definition) {
        if (definition == null || !definition.isEnchantCurrency()) {
            return PREVIEW_NOTE_SPECIAL_CURRENCY_HIDDEN_AFFIX;
        }
        // Example: a definition with item id X yields the note special_currency_hidden_affix:X.
        return PREVIEW_NOTE_SPECIAL_CURRENCY_HIDDEN_AFFIX_PREFIX + definition.itemId();
    }

    /**
     * Carries the matched definition from findCraftingInputs to previewResult and craftResult.
     */
    public record CraftingInputs(ArpgCurrencyDefinition definition) {
    }

    /**
     * Kinds and grid patterns of an upgrade, as the recipe viewer names them. Only PREVIEW_AFFIX
     * from SAME_FOUR (the rule above) is crafted in this version.
     */
    public enum UpgradeKind {
        PREVIEW_AFFIX,
        HIGH_TIER
    }

    public enum UpgradePattern {
        SAME_FOUR,
        CURRENCY_PLUS_CELESTIAL
    }
}
