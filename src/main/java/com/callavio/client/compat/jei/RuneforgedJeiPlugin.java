/*
 * Connects the mod's preview stacks and recipes to JEI through the registration hooks JEI calls on
 * an IModPlugin. Subtype registration makes stacks of one item that differ in any listed data
 * component count as separate ingredients, so the extra preview stacks added afterwards appear as
 * distinct entries. Recipe lists come from RuneforgedJeiRecipes: crafting previews go into JEI's
 * vanilla crafting type, and smithing previews go into the custom type shown by
 * RuneforgedSmithingRecipeCategory, with the smithing table as its station. When the runtime
 * becomes available, the plugin scans every item stack JEI knows about and removes creative-only
 * currency previews and plain weapon previews from the ingredient list.
 */
package com.callavio.client.compat.jei;

import com.callavio.item.ArpgCurrencyService;
import com.callavio.item.ArpgDataComponents;
import com.callavio.item.ArpgPreviewStacks;
import com.callavio.item.ArpgWeaponData;
import com.callavio.item.ArpgWeaponHelper;
import com.callavio.item.ArpgWeaponTransmutationService;
import com.callavio.recipe.ArpgSpecialCurrencyUpgradeRecipe;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.constants.RecipeTypes;
import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.registration.IExtraIngredientRegistration;
import mezz.jei.api.registration.IIngredientAliasRegistration;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;
import mezz.jei.api.registration.ISubtypeRegistration;
import mezz.jei.api.registration.IVanillaCategoryExtensionRegistration;
import mezz.jei.api.runtime.IJeiRuntime;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

@JeiPlugin
public final class RuneforgedJeiPlugin implements IModPlugin {
    /**
     * JEI uses this fixed identifier to tell this plugin apart from plugins of other mods.
     */
    private static final Identifier UID = Identifier.fromNamespaceAndPath("runeforged", "jei_plugin");

    @Override
    public Identifier getPluginUid() {
        return UID;
    }

    @Override
    public void registerItemSubtypes(ISubtypeRegistration registration) {
        // subtypeItems merges the weapon items with the items of every non-empty extra preview
        // stack, so each of these items is registered once.
        for (Item item : subtypeItems()) {
            // Only the components listed here separate subtypes, so two stacks that differ only in
            // some other component still count as one JEI entry.
            registration.registerFromDataComponentTypes(item,
                    ArpgDataComponents.WEAPON_DATA,
                    ArpgDataComponents.RUNE_ARCHETYPE,
                    ArpgDataComponents.RUNE_NATURE_STATE,
                    ArpgDataComponents.RUNE_ALIENATION_REMAINING,
                    ArpgDataComponents.SPECIAL_WEAPON_VARIANT,
                    ArpgDataComponents.TRANSMUTATION_ORDER_STATE,
                    ArpgDataComponents.TRANSMUTATION_TRIAD_STATE,
                    ArpgDataComponents.SPECIAL_CURRENCY_DATA,
                    ArpgDataComponents.SEALED_CURRENCY,
                    ArpgDataComponents.PREVIEW_NOTES);
        }
    }

    @Override
    public void registerExtraIngredients(IExtraIngredientRegistration registration) {
        // These stacks stay distinct from the plain item only because their items were registered
        // as subtypes in registerItemSubtypes.
        registration.addExtraItemStacks(ArpgPreviewStacks.jeiPreviewStacks());
    }

    @Override
    public void registerIngredientAliases(IIngredientAliasRegistration registration) {
        // Each stack group gets both the full alias and the short "rf" alias, so searching for
        // either term finds it.
        registration.addAliases(VanillaTypes.ITEM_STACK, ArpgPreviewStacks.currencyStacks(), "runeforged");
        registration.addAliases(VanillaTypes.ITEM_STACK, ArpgPreviewStacks.currencyStacks(), "rf");
        registration.addAliases(VanillaTypes.ITEM_STACK, ArpgPreviewStacks.specialCurrencyUpgradeStacks(), "runeforged");
        registration.addAliases(VanillaTypes.ITEM_STACK, ArpgPreviewStacks.specialCurrencyUpgradeStacks(), "rf");
        registration.addAliases(VanillaTypes.ITEM_STACK, ArpgPreviewStacks.ironRuneWeapons(), "runeforged");
        registration.addAliases(VanillaTypes.ITEM_STACK, ArpgPreviewStacks.ironRuneWeapons(), "rf");
        registration.addAliases(VanillaTypes.ITEM_STACK, ArpgPreviewStacks.ironVariantWeapons(), "runeforged");
        registration.addAliases(VanillaTypes.ITEM_STACK, ArpgPreviewStacks.ironVariantWeapons(), "rf");
        registration.addAliases(VanillaTypes.ITEM_STACK, ArpgPreviewStacks.ironSwordTransmutations(), "runeforged");
        registration.addAliases(VanillaTypes.ITEM_STACK, ArpgPreviewStacks.ironSwordTransmutations(), "rf");
    }

    @Override
    public void registerCategories(IRecipeCategoryRegistration registration) {
        // The category takes JEI's GUI helper so it can build its drawables.
        registration.addRecipeCategories(new RuneforgedSmithingRecipeCategory(registration.getJeiHelpers().getGuiHelper()));
    }

    @Override
    public void registerVanillaCategoryExtensions(IVanillaCategoryExtensionRegistration registration) {
        // Lets JEI's crafting category lay out ArpgSpecialCurrencyUpgradeRecipe instances, which
        // are the recipes added to the crafting type in registerRecipes.
        registration.getCraftingCategory().addExtension(ArpgSpecialCurrencyUpgradeRecipe.class,
                RuneforgedSpecialCurrencyUpgradeJeiExtension.INSTANCE);
    }

    @Override
    public void registerRecipes(IRecipeRegistration registration) {
        // The rune-cursed recipes are built with JEI's vanilla recipe factory because they are
        // shaped preview recipes with display stacks rather than data-pack recipes.
        registration.addRecipes(RecipeTypes.CRAFTING, RuneforgedJeiRecipes.runeCursedRecipes(registration.getVanillaRecipeFactory()));
        registration.addRecipes(RecipeTypes.CRAFTING, RuneforgedJeiRecipes.specialCurrencyUpgradeRecipes());
        // Smithing previews use the custom type rather than vanilla smithing, so only the category
        // registered in registerCategories draws them.
        registration.addRecipes(RuneforgedJeiRecipeTypes.SMITHING, RuneforgedJeiRecipes.smithingRecipes());
    }

    @Override
    public void registerRecipeCatalysts(IRecipeCatalystRegistration registration) {
        // Marks the smithing table as the station for the custom smithing type, so looking it up
        // in JEI lists these previews.
        registration.addCraftingStation(RuneforgedJeiRecipeTypes.SMITHING, Items.SMITHING_TABLE);
    }

    @Override
    public void onRuntimeAvailable(IJeiRuntime runtime) {
        // Matching stacks are collected first and removed in one call, and the call is skipped
        // when nothing matched.
        List<ItemStack> hiddenStacks = new ArrayList<>();
        for (ItemStack stack : runtime.getIngredientManager().getAllItemStacks()) {
            if (shouldHideFromIngredientList(stack)) {
                hiddenStacks.add(stack);
            }
        }
        if (!hiddenStacks.isEmpty()) {
            runtime.getIngredientManager().removeIngredientsAtRuntime(VanillaTypes.ITEM_STACK, hiddenStacks);
        }
    }

    /**
     * The HashSet drops duplicate items, so the returned immutable list holds each item once in no
     * fixed order.
     */
    private static List<Item> subtypeItems() {
        Set<Item> items = new HashSet<>();
        items.addAll(ArpgPreviewStacks.allMaterialPreviewWeaponItems());
        for (ItemStack stack : ArpgPreviewStacks.jeiPreviewStacks()) {
            if (!stack.isEmpty()) {
                items.add(stack.getItem());
            }
        }
        return List.copyOf(items);
    }

    private static boolean shouldHideFromIngredientList(ItemStack stack) {
        // A stack is hidden when it meets either test; a stack that meets neither stays visible.
        return isCreativeOnlyCurrencyPreview(stack) || isGenericQualityEquipmentPreview(stack);
    }

    /**
     * Hidden only when the stack is a currency, is not celestial, and either has special currency
     * data or has its sealed flag set to exactly TRUE; a missing sealed component counts as not
     * sealed. A sealed celestial currency therefore stays visible.
     */
    private static boolean isCreativeOnlyCurrencyPreview(ItemStack stack) {
        return ArpgCurrencyService.isCurrency(stack)
                && !ArpgCurrencyService.isCelestialCurrency(stack)
                && (ArpgCurrencyService.hasSpecialCurrencyData(stack)
                || Boolean.TRUE.equals(stack.get(ArpgDataComponents.SEALED_CURRENCY)));
    }

    /**
     * Hides weapons that have weapon data but no rune archetype, no special variant and no current
     * transmutation; stacks without weapon data are never hidden by this test.
     */
    private static boolean isGenericQualityEquipmentPreview(ItemStack stack) {
        ArpgWeaponData weaponData = ArpgWeaponHelper.peekWeaponData(stack);
        if (weaponData == null) {
            return false;
        }
        if (stack.get(ArpgDataComponents.RUNE_ARCHETYPE) != null
                || stack.get(ArpgDataComponents.SPECIAL_WEAPON_VARIANT) != null) {
            return false;
        }
        return ArpgWeaponTransmutationService.current(weaponData).isEmpty();
    }
}
