/*
 * Repairs weapons in the crafting grid through one stateless shared recipe.
 * ArpgCommonWeaponRepairService finds the inputs and builds the result, and the recipe matches
 * exactly when that result is non-empty.
 */
package com.callavio.recipe;

import com.mojang.serialization.MapCodec;
import com.callavio.item.ArpgCommonWeaponRepairService;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.Level;

public final class ArpgCommonWeaponRepairRecipe extends CustomRecipe {

	public static final ArpgCommonWeaponRepairRecipe INSTANCE = new ArpgCommonWeaponRepairRecipe();
	/**
	 * Unit codecs carry no data and always decode to INSTANCE, so the recipe has nothing to
	 * configure in data files or over the network.
	 */
	public static final MapCodec<ArpgCommonWeaponRepairRecipe> MAP_CODEC = MapCodec.unit(INSTANCE);
	public static final StreamCodec<RegistryFriendlyByteBuf, ArpgCommonWeaponRepairRecipe> STREAM_CODEC =
			StreamCodec.unit(INSTANCE);
	public static final RecipeSerializer<ArpgCommonWeaponRepairRecipe> SERIALIZER =
			new RecipeSerializer<>(MAP_CODEC, STREAM_CODEC);

	private ArpgCommonWeaponRepairRecipe() {
	}

	@Override
	public boolean matches(CraftingInput input, Level level) {
		// Reuses assemble, so the grid matches only when the service finds inputs and its preview
		// is a non-empty stack.
		return !assemble(input).isEmpty();
	}

	@Override
	public ItemStack assemble(CraftingInput input) {
		return ArpgCommonWeaponRepairService.findCraftingInputs(input)
				.map(ArpgCommonWeaponRepairService::previewResult)
				.orElse(ItemStack.EMPTY);
	}

	@Override
	public CraftingBookCategory category() {
		return CraftingBookCategory.MISC;
	}

	@Override
	public boolean isSpecial() {
		return true;
	}

	@Override
	public RecipeSerializer<ArpgCommonWeaponRepairRecipe> getSerializer() {
		return ArpgRecipes.COMMON_WEAPON_REPAIR;
	}
}
