/*
 * Registers the mod's five custom recipe serializers in the built-in recipe serializer registry
 * under the runeforged namespace. Each returned serializer is kept in a constant, which the recipe
 * classes return from getSerializer.
 */
package com.callavio.recipe;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.crafting.RecipeSerializer;

public final class ArpgRecipes {

	/**
	 * Registration runs in static field initializers, so it happens once, in field order, when
	 * this class is first initialized.
	 */
	public static final RecipeSerializer<ArpgCurrencyApplicationRecipe> CURRENCY_APPLICATION =
			Registry.register(
					BuiltInRegistries.RECIPE_SERIALIZER,
					Identifier.fromNamespaceAndPath("runeforged", "currency_application"),
					ArpgCurrencyApplicationRecipe.SERIALIZER
			);

	public static final RecipeSerializer<ArpgSpecialCurrencyUpgradeRecipe> SPECIAL_CURRENCY_UPGRADE =
			Registry.register(
					BuiltInRegistries.RECIPE_SERIALIZER,
					Identifier.fromNamespaceAndPath("runeforged", "special_currency_upgrade"),
					ArpgSpecialCurrencyUpgradeRecipe.SERIALIZER
			);

	public static final RecipeSerializer<ArpgRuneCursedCraftingRecipe> RUNE_CURSED_CRAFTING =
			Registry.register(
					BuiltInRegistries.RECIPE_SERIALIZER,
					Identifier.fromNamespaceAndPath("runeforged", "rune_cursed_crafting"),
					ArpgRuneCursedCraftingRecipe.SERIALIZER
			);

	public static final RecipeSerializer<ArpgEquipmentRecyclingRecipe> EQUIPMENT_RECYCLING =
			Registry.register(
					BuiltInRegistries.RECIPE_SERIALIZER,
					Identifier.fromNamespaceAndPath("runeforged", "equipment_recycling"),
					ArpgEquipmentRecyclingRecipe.SERIALIZER
			);

	public static final RecipeSerializer<ArpgCommonWeaponRepairRecipe> COMMON_WEAPON_REPAIR =
			Registry.register(
					BuiltInRegistries.RECIPE_SERIALIZER,
					Identifier.fromNamespaceAndPath("runeforged", "common_weapon_repair"),
					ArpgCommonWeaponRepairRecipe.SERIALIZER
			);

	private ArpgRecipes() {
	}

	/**
	 * The body is empty, but calling it still forces class initialization, which runs the
	 * registrations held in the static fields above.
	 */
	public static void register() {
	}
}
