/*
 * Turns a crafting preview into the real result when the player takes it. It tries the currency,
 * rune and special-currency-upgrade services in that order, rolling with the player's random
 * source. It keeps a roll only if it is non-empty and the same item as the preview. Successful
 * finalizations and recycling crafts are reported to the advancement service.
 */
package com.callavio.item;

import com.callavio.advancement.ArpgAdvancementService;

import java.util.Optional;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;

public final class ArpgCraftingResultService {
	private ArpgCraftingResultService() {
	}

	/**
	 * A stack needs finalizing if it carries preview affixes or preview notes. Null and empty
	 * stacks never do.
	 */
	public static boolean needsPreviewFinalization(ItemStack stack) {
		return stack != null
				&& !stack.isEmpty()
				&& (ArpgCurrencyService.hasPreviewAffixes(stack) || ArpgWeaponHelper.peekPreviewNotes(stack) != null);
	}

	/**
	 * The finalized result is copied onto the given stack in place. When no service produces a
	 * matching item, the method returns false and leaves the stack alone.
	 */
	public static boolean finalizeCraftingResult(CraftingInput input, Player player, ItemStack stack) {
		if (input == null || player == null || stack == null || stack.isEmpty()) {
			return false;
		}

		return createFinalizedResult(input, player, stack)
				.map(result -> {
					ArpgCurrencyService.copyCraftedResult(stack, result);
					return true;
				})
				.orElse(false);
	}

	public static Optional<ItemStack> createFinalizedResult(CraftingInput input, Player player, ItemStack previewStack) {
		if (input == null || player == null || previewStack == null || previewStack.isEmpty()) {
			return Optional.empty();
		}

		// Optional.or is lazy, so a later service is asked only when every earlier one came back
		// empty. The advancement hook runs once, and only for the result that wins.
		return createFinalizedCurrencyCraft(input, player, previewStack)
				.or(() -> createFinalizedRuneCraft(input, player, previewStack))
				.or(() -> createFinalizedSpecialCurrencyUpgrade(input, player, previewStack))
				.map(result -> {
					ArpgAdvancementService.onCraftedResult(player, input, result);
					return result;
				});
	}

	/**
	 * Only crafts laid out as recycling inputs are reported here. The stack is not modified.
	 */
	public static void handleStandardCraftingResult(CraftingInput input, Player player, ItemStack stack) {
		if (input == null || player == null || stack == null || stack.isEmpty()) {
			return;
		}
		if (ArpgEquipmentRecyclingService.findCraftingInputs(input).isPresent()) {
			ArpgAdvancementService.onCraftedResult(player, input, stack);
		}
	}

	/**
	 * The craft is rolled again with the player's random source. The roll is discarded when it is
	 * empty or a different item from the preview, so a result the preview did not show is never
	 * returned.
	 */
	private static Optional<ItemStack> createFinalizedCurrencyCraft(CraftingInput input, Player player, ItemStack previewStack) {
		return ArpgCurrencyService.findCraftingInputs(input)
				.map(inputs -> ArpgCurrencyService.craftResult(inputs.currencyStack(), inputs.weaponStack(), player.getRandom()))
				.filter(result -> !result.isEmpty())
				.filter(result -> ItemStack.isSameItem(previewStack, result));
	}

	private static Optional<ItemStack> createFinalizedRuneCraft(CraftingInput input, Player player, ItemStack previewStack) {
		return ArpgRuneCursedService.findCraftingInputs(input)
				.map(inputs -> ArpgRuneCursedService.craftResult(inputs.currencyStack(), inputs.weaponStack(), player.getRandom()))
				.filter(result -> !result.isEmpty())
				.filter(result -> ItemStack.isSameItem(previewStack, result));
	}

	/**
	 * The roll needs only the matched upgrade definition; the input stacks are not passed in.
	 */
	private static Optional<ItemStack> createFinalizedSpecialCurrencyUpgrade(CraftingInput input, Player player, ItemStack previewStack) {
		return ArpgSpecialCurrencyUpgradeService.findCraftingInputs(input)
				.map(inputs -> ArpgSpecialCurrencyUpgradeService.craftResult(inputs.definition(), player.getRandom()))
				.filter(result -> !result.isEmpty())
				.filter(result -> ItemStack.isSameItem(previewStack, result));
	}
}
