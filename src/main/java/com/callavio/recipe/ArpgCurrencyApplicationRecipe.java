/*
 * Applies a currency item to a weapon in the crafting grid through one stateless shared instance.
 * ArpgCurrencyService finds the currency and weapon stacks in the grid and builds the preview
 * result, and the recipe matches exactly when that preview is non-empty. The recipe is special,
 * not placeable and has no recipe-book display, so it is reached only by putting the items into
 * the grid by hand.
 */
package com.callavio.recipe;

import com.mojang.serialization.MapCodec;
import com.callavio.item.ArpgCurrencyDefinition;
import com.callavio.item.ArpgCurrencyService;
import com.callavio.item.ArpgCursedVariant;
import com.callavio.item.ArpgDataComponents;
import com.callavio.item.ArpgItemQuality;
import com.callavio.item.ArpgItemTags;
import com.callavio.item.ArpgItems;
import com.callavio.item.ArpgWeaponData;
import com.callavio.item.ArpgWeaponHelper;

import java.util.List;
import java.util.stream.Stream;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.PlacementInfo;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.display.RecipeDisplay;
import net.minecraft.world.item.crafting.display.ShapelessCraftingRecipeDisplay;
import net.minecraft.world.item.crafting.display.SlotDisplay;
import net.minecraft.world.level.Level;

public final class ArpgCurrencyApplicationRecipe extends CustomRecipe {

	public static final ArpgCurrencyApplicationRecipe INSTANCE = new ArpgCurrencyApplicationRecipe();
	/**
	 * Unit codecs write nothing and always yield INSTANCE, so every serialized form of this recipe
	 * resolves to the same shared object.
	 */
	public static final MapCodec<ArpgCurrencyApplicationRecipe> MAP_CODEC = MapCodec.unit(INSTANCE);
	public static final StreamCodec<RegistryFriendlyByteBuf, ArpgCurrencyApplicationRecipe> STREAM_CODEC =
			StreamCodec.unit(INSTANCE);
	public static final RecipeSerializer<ArpgCurrencyApplicationRecipe> SERIALIZER =
			new RecipeSerializer<>(MAP_CODEC, STREAM_CODEC);

	/**
	 * Private so that INSTANCE stays the only object, which the unit codecs depend on.
	 */
	private ArpgCurrencyApplicationRecipe() {
	}

	@Override
	public boolean matches(CraftingInput input, Level level) {
		// Delegates to assemble so that matching and the result cannot disagree: an empty preview
		// means no match.
		return !assemble(input).isEmpty();
	}

	@Override
	public ItemStack assemble(CraftingInput input) {
		// Either an empty Optional from the service or a preview that is itself empty ends as
		// ItemStack.EMPTY, which matches reads as no match.
		return ArpgCurrencyService.findCraftingInputs(input)
				.map(inputs -> ArpgCurrencyService.previewResult(inputs.currencyStack(), inputs.weaponStack()))
				.orElse(ItemStack.EMPTY);
	}

	@Override
	public CraftingBookCategory category() {
		return CraftingBookCategory.MISC;
	}

	@Override
	public boolean isSpecial() {
		// Marked special, so the recipe is not treated as a regular recipe-book entry.
		return true;
	}

	@Override
	public PlacementInfo placementInfo() {
		// NOT_PLACEABLE keeps the recipe book from trying to fill the grid for this recipe.
		return PlacementInfo.NOT_PLACEABLE;
	}

	@Override
	public List<RecipeDisplay> display() {
		// With no displays there is nothing for the recipe book to show.
		return List.of();
	}

	@Override
	public RecipeSerializer<ArpgCurrencyApplicationRecipe> getSerializer() {
		// Returns the registered constant from ArpgRecipes rather than the local SERIALIZER field.
		// Both refer to the same object, because Registry.register returns the value it was given.
		return ArpgRecipes.CURRENCY_APPLICATION;
	}

	@SuppressWarnings("unused")
	private static RecipeDisplay displayFor(ArpgCurrencyDefinition definition, ItemStack inputWeapon, ItemStack resultWeapon) {
		SlotDisplay centerSlot = new SlotDisplay.ItemSlotDisplay(ArpgItems.byDefinition(definition));
		SlotDisplay weaponSlot = new SlotDisplay.ItemStackSlotDisplay(
				ItemStackTemplate.fromNonEmptyStack(inputWeapon)
		);
		SlotDisplay resultSlot = new SlotDisplay.ItemStackSlotDisplay(
				ItemStackTemplate.fromNonEmptyStack(resultWeapon)
		);
		return new ShapelessCraftingRecipeDisplay(
				List.of(centerSlot, weaponSlot),
				resultSlot,
				new SlotDisplay.ItemSlotDisplay(Items.CRAFTING_TABLE)
		);
	}

	@SuppressWarnings("unused")
	private static Ingredient affixableEquipmentIngredient() {
		List<Item> validItems = BuiltInRegistries.ITEM.stream()
				.filter(item -> item.builtInRegistryHolder().is(ArpgItemTags.AFFIXABLE_EQUIPMENT))
				.toList();
		return validItems.isEmpty() ? null : Ingredient.of(validItems.stream());
	}

	@SuppressWarnings("unused")
	private static List<Item> supportedCurrencyItems() {
		return Stream.of(ArpgCurrencyDefinition.values())
				.map(ArpgItems::byDefinition)
				.toList();
	}

	@SuppressWarnings("unused")
	private static ItemStack previewWeapon(ArpgItemQuality quality) {
		ItemStack stack = new ItemStack(Items.IRON_SWORD);
		if (!quality.isCommon()) {
			ArpgWeaponHelper.setWeaponData(stack, new ArpgWeaponData(quality, List.of()));
		}
		sanitizePreviewStack(stack);
		return stack;
	}

	@SuppressWarnings("unused")
	private static ItemStack previewAlienWeapon() {
		return previewCursedWeapon(ArpgCursedVariant.ALIEN);
	}

	private static ItemStack previewCursedWeapon(ArpgCursedVariant variant) {
		ItemStack stack = new ItemStack(Items.IRON_SWORD);
		ArpgWeaponHelper.setWeaponData(
				stack,
				new ArpgWeaponData(ArpgItemQuality.CURSED, List.of(), null, null, true, variant)
		);
		sanitizePreviewStack(stack);
		return stack;
	}

	private static void sanitizePreviewStack(ItemStack stack) {
		if (stack == null || stack.isEmpty()) {
			return;
		}
		stack.remove(ArpgDataComponents.PENDING_AFFIX_ROLL);
		stack.remove(ArpgDataComponents.PREVIEW_NOTES);
		stack.remove(ArpgDataComponents.SPECIAL_CURRENCY_DATA);
		stack.remove(ArpgDataComponents.SEALED_CURRENCY);
		stack.remove(DataComponents.CUSTOM_NAME);
	}
}
