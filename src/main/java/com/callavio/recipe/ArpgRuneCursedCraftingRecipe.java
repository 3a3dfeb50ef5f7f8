/*
 * Defines one crafting recipe per supported currency definition that turns a base weapon into a
 * rune-cursed result. Each instance holds its definition, read from a "currency" item id string in
 * data or over the network. Both read paths reject ids that the service does not support. Matching
 * and assembly ask ArpgRuneCursedService for the grid's inputs and require the found definition to
 * equal this recipe's own. For the recipe book, the weapon sits at the centre of a 3x3 grid
 * surrounded by the currency, and the corners are left empty when the service selects the cross
 * pattern.
 */
package com.callavio.recipe;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.callavio.item.ArpgCurrencyDefinition;
import com.callavio.item.ArpgCustomWeapons;
import com.callavio.item.ArpgItems;
import com.callavio.item.ArpgRuneCursedService;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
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
import net.minecraft.world.item.crafting.display.ShapedCraftingRecipeDisplay;
import net.minecraft.world.item.crafting.display.SlotDisplay;
import net.minecraft.world.level.Level;

public final class ArpgRuneCursedCraftingRecipe extends CustomRecipe {

	/**
	 * An unknown id, or one the service does not support, becomes a DataResult error rather than
	 * an exception, so the codec reports a bad data file. Encoding writes the definition's item
	 * id.
	 */
	private static final Codec<ArpgCurrencyDefinition> CURRENCY_CODEC = Codec.STRING.comapFlatMap(
			itemId -> ArpgCurrencyDefinition.byItemId(itemId)
					.filter(ArpgRuneCursedService::isSupportedCurrency)
					.map(DataResult::success)
					.orElseGet(() -> DataResult.error(() -> "Unknown rune cursed recipe definition: " + itemId)),
			ArpgCurrencyDefinition::itemId
	);

	public static final MapCodec<ArpgRuneCursedCraftingRecipe> MAP_CODEC =
			RecordCodecBuilder.mapCodec(instance -> instance.group(
					CURRENCY_CODEC.fieldOf("currency").forGetter(ArpgRuneCursedCraftingRecipe::definition)
			).apply(instance, ArpgRuneCursedCraftingRecipe::new));

	/**
	 * The network form is just the item id string, which fromItemId resolves again on receipt.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, ArpgRuneCursedCraftingRecipe> STREAM_CODEC =
			StreamCodec.composite(
					ByteBufCodecs.STRING_UTF8,
					recipe -> recipe.definition.itemId(),
					ArpgRuneCursedCraftingRecipe::fromItemId
			);

	public static final RecipeSerializer<ArpgRuneCursedCraftingRecipe> SERIALIZER =
			new RecipeSerializer<>(MAP_CODEC, STREAM_CODEC);

	private final ArpgCurrencyDefinition definition;

	private ArpgRuneCursedCraftingRecipe(ArpgCurrencyDefinition definition) {
		this.definition = definition;
	}

	/**
	 * Unlike the map codec, an unknown or unsupported id here throws IllegalArgumentException,
	 * because the decoding function must return a recipe directly.
	 */
	private static ArpgRuneCursedCraftingRecipe fromItemId(String itemId) {
		return new ArpgRuneCursedCraftingRecipe(ArpgCurrencyDefinition.byItemId(itemId)
				.filter(ArpgRuneCursedService::isSupportedCurrency)
				.orElseThrow(() -> new IllegalArgumentException("Unknown rune cursed recipe definition: " + itemId)));
	}

	private ArpgCurrencyDefinition definition() {
		return definition;
	}

	@Override
	public boolean matches(CraftingInput input, Level level) {
		// Only the definition is compared here, so a grid matches only the recipes whose
		// definition equals the one the service found.
		return ArpgRuneCursedService.findCraftingInputs(input)
				.filter(craftingInputs -> craftingInputs.definition() == definition)
				.isPresent();
	}

	@Override
	public ItemStack assemble(CraftingInput input) {
		// Applies the same filter as matches, then the service builds the result from the currency
		// and weapon stacks. Any mismatch yields ItemStack.EMPTY.
		return ArpgRuneCursedService.findCraftingInputs(input)
				.filter(craftingInputs -> craftingInputs.definition() == definition)
				.map(craftingInputs -> ArpgRuneCursedService.previewResult(
						craftingInputs.currencyStack(),
						craftingInputs.weaponStack()
				))
				.orElse(ItemStack.EMPTY);
	}

	@Override
	public CraftingBookCategory category() {
		return CraftingBookCategory.EQUIPMENT;
	}

	@Override
	public String group() {
		// Groups recipe-book entries by currency. For example, item id x gives
		// runeforged:rune_cursed_x.
		return "runeforged:rune_cursed_" + this.definition.itemId();
	}

	@Override
	public boolean isSpecial() {
		// Not special, so unlike the other custom recipes here it takes part in the recipe book,
		// which is why placementInfo and display are filled in.
		return false;
	}

	@Override
	public PlacementInfo placementInfo() {
		Ingredient ringIngredient = Ingredient.of(ArpgItems.byDefinition(this.definition));
		// With no valid base weapon there is nothing to put in the centre, so the recipe reports
		// itself as not placeable.
		Ingredient centerIngredient = validBaseWeaponIngredient();
		if (centerIngredient == null) {
			return PlacementInfo.NOT_PLACEABLE;
		}
		boolean crossPattern = ArpgRuneCursedService.usesCrossPattern(this.definition);
		// Nine slots in row-major order, with index 4 as the centre weapon. The cross pattern
		// empties the corners (0, 2, 6 and 8) and leaves four currency slots in a plus shape.
		// Otherwise all eight surrounding slots take the currency.
		return PlacementInfo.createFromOptionals(List.of(
				crossPattern ? Optional.empty() : Optional.of(ringIngredient),
				Optional.of(ringIngredient),
				crossPattern ? Optional.empty() : Optional.of(ringIngredient),
				Optional.of(ringIngredient),
				Optional.of(centerIngredient),
				Optional.of(ringIngredient),
				crossPattern ? Optional.empty() : Optional.of(ringIngredient),
				Optional.of(ringIngredient),
				crossPattern ? Optional.empty() : Optional.of(ringIngredient)
		));
	}

	@Override
	public List<RecipeDisplay> display() {
		List<ItemStack> displayBaseWeapons = displayBaseWeapons();
		// No displayable weapon means no recipe-book entries at all for this definition.
		if (displayBaseWeapons.isEmpty()) {
			return List.of();
		}

		SlotDisplay ringDisplay = new SlotDisplay.ItemSlotDisplay(ArpgItems.byDefinition(this.definition));
		SlotDisplay.Empty empty = SlotDisplay.Empty.INSTANCE;
		boolean crossPattern = ArpgRuneCursedService.usesCrossPattern(this.definition);
		List<RecipeDisplay> displays = new ArrayList<>();
		for (ItemStack baseWeapon : displayBaseWeapons) {
			ItemStack previewResult = ArpgRuneCursedService.recipeBookPreviewResult(this.definition, baseWeapon);
			// Weapons for which the service gives no preview are skipped, so there can be fewer
			// displays than weapons.
			if (previewResult.isEmpty()) {
				continue;
			}

			SlotDisplay centerDisplay = new SlotDisplay.ItemSlotDisplay(baseWeapon.getItem());
			SlotDisplay resultDisplay = new SlotDisplay.ItemStackSlotDisplay(
					ItemStackTemplate.fromNonEmptyStack(previewResult)
			);
			displays.add(new ShapedCraftingRecipeDisplay(
					3,
					3,
					List.of(
							crossPattern ? empty : ringDisplay,
							ringDisplay,
							crossPattern ? empty : ringDisplay,
							ringDisplay,
							centerDisplay,
							ringDisplay,
							crossPattern ? empty : ringDisplay,
							ringDisplay,
							crossPattern ? empty : ringDisplay
					),
					resultDisplay,
					new SlotDisplay.ItemSlotDisplay(Items.CRAFTING_TABLE)
			));
		}
		return List.copyOf(displays);
	}

	@Override
	public RecipeSerializer<ArpgRuneCursedCraftingRecipe> getSerializer() {
		return ArpgRecipes.RUNE_CURSED_CRAFTING;
	}

	private Ingredient validBaseWeaponIngredient() {
		// Tests a fresh default stack of every registered item against the service, so the result
		// depends on the whole item registry at call time.
		List<Item> validItems = BuiltInRegistries.ITEM.stream()
				.filter(item -> ArpgRuneCursedService.isValidRecipeBookBaseWeapon(this.definition, new ItemStack(item)))
				.toList();
		return validItems.isEmpty() ? null : Ingredient.of(validItems.stream());
	}

	private List<ItemStack> displayBaseWeapons() {
		List<ItemStack> candidates = List.of(
				new ItemStack(Items.IRON_SWORD),
				new ItemStack(Items.IRON_AXE),
				new ItemStack(ArpgCustomWeapons.IRON_DAGGER),
				new ItemStack(ArpgCustomWeapons.IRON_RAPIER),
				new ItemStack(ArpgCustomWeapons.IRON_GREATSWORD),
				new ItemStack(ArpgCustomWeapons.IRON_SCYTHE),
				new ItemStack(Items.IRON_SPEAR)
		);

		List<ItemStack> displayWeapons = new ArrayList<>();
		Set<Item> seenItems = new LinkedHashSet<>();
		for (ItemStack candidate : candidates) {
			if (!ArpgRuneCursedService.isValidRecipeBookBaseWeapon(this.definition, candidate)) {
				continue;
			}
			// LinkedHashSet.add returns false for an item already seen, so a repeated item among
			// the candidates is shown once, keeping its first occurrence.
			if (!seenItems.add(candidate.getItem())) {
				continue;
			}
			displayWeapons.add(candidate);
		}
		return List.copyOf(displayWeapons);
	}
}
