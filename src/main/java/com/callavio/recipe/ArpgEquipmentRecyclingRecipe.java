/*
 * Recycles equipment in the crafting grid through one stateless instance: its codecs carry no data
 * and always decode to that instance. Matching and the result share a single path, where assemble
 * asks the recycling service for the grid's inputs and previews their result, and matches just
 * checks whether that preview is non-empty.
 */
package com.callavio.recipe;

import com.mojang.serialization.MapCodec;
import com.callavio.item.ArpgEquipmentRecyclingService;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.Level;

/**
 * Data-free recipe that recycles two or more affixed equipment pieces into rune fragments. All
 * matching and result logic is in ArpgEquipmentRecyclingService. The result is final as shown,
 * so taking it needs no preview finalization.
 */
public final class ArpgEquipmentRecyclingRecipe extends CustomRecipe {

	public static final ArpgEquipmentRecyclingRecipe INSTANCE = new ArpgEquipmentRecyclingRecipe();
	/**
	 * A unit codec writes nothing, so every recipe decoded from data or the network is this same
	 * instance.
	 */
	public static final MapCodec<ArpgEquipmentRecyclingRecipe> MAP_CODEC = MapCodec.unit(INSTANCE);
	public static final StreamCodec<RegistryFriendlyByteBuf, ArpgEquipmentRecyclingRecipe> STREAM_CODEC =
			StreamCodec.unit(INSTANCE);
	public static final RecipeSerializer<ArpgEquipmentRecyclingRecipe> SERIALIZER =
			new RecipeSerializer<>(MAP_CODEC, STREAM_CODEC);

	private ArpgEquipmentRecyclingRecipe() {
	}

	@Override
	public boolean matches(CraftingInput input, Level level) {
		// A grid matches only when the service finds inputs and their preview is a non-empty
		// stack.
		return !assemble(input).isEmpty();
	}

	@Override
	public ItemStack assemble(CraftingInput input) {
		// If no valid inputs are found, the empty Optional falls back to ItemStack.EMPTY, which
		// makes matches false.
		return ArpgEquipmentRecyclingService.findCraftingInputs(input)
				.map(ArpgEquipmentRecyclingService::previewResult)
				.orElse(ItemStack.EMPTY);
	}

	@Override
	public CraftingBookCategory category() {
		return CraftingBookCategory.MISC;
	}

	@Override
	public boolean isSpecial() {
		// Special recipes are kept out of the vanilla recipe book, since their result depends on
		// the items placed in the grid.
		return true;
	}

	@Override
	public RecipeSerializer<ArpgEquipmentRecyclingRecipe> getSerializer() {
		return ArpgRecipes.EQUIPMENT_RECYCLING;
	}
}
