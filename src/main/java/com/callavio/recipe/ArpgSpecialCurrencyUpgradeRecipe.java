/*
 * Builds a crafting recipe bound to one enchant currency definition, whose result is that
 * currency's preview stack from ArpgSpecialCurrencyUpgradeService. The definition is the only
 * state the recipe has, and it is the only thing either codec carries: a "currency" string field
 * in data, or the item id over the network. Matching and the result both go through the upgrade
 * service. placementInfo and display describe the same four-copy grid for the recipe book.
 */
package com.callavio.recipe;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.callavio.item.ArpgCurrencyDefinition;
import com.callavio.item.ArpgItems;
import com.callavio.item.ArpgSpecialCurrencyUpgradeService;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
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

public final class ArpgSpecialCurrencyUpgradeRecipe extends CustomRecipe {
    /**
     * Decodes an item id string into a definition, accepting only ids that resolve to an enchant
     * currency. An unknown id or a non-enchant currency becomes a DataResult error naming the id
     * rather than an exception. Encoding writes itemId back.
     */
    private static final Codec<ArpgCurrencyDefinition> CURRENCY_CODEC =
            Codec.STRING.comapFlatMap(itemId -> ArpgCurrencyDefinition.byItemId(itemId)
                            .filter(ArpgCurrencyDefinition::isEnchantCurrency)
                            .map(DataResult::success)
                            .orElseGet(() -> DataResult.error(() -> "Unknown special currency upgrade definition: " + itemId)),
                    ArpgCurrencyDefinition::itemId);

    /**
     * Decoding goes straight to the private constructor, so of the checks in create only the
     * enchant-currency filter of CURRENCY_CODEC applies on this path.
     */
    public static final MapCodec<ArpgSpecialCurrencyUpgradeRecipe> MAP_CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            CURRENCY_CODEC.fieldOf("currency").forGetter(ArpgSpecialCurrencyUpgradeRecipe::definition)
    ).apply(instance, ArpgSpecialCurrencyUpgradeRecipe::new));

    /**
     * Only the item id travels over the network, and fromItemId rebuilds the recipe on arrival.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ArpgSpecialCurrencyUpgradeRecipe> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.STRING_UTF8, recipe -> recipe.definition.itemId(),
                    ArpgSpecialCurrencyUpgradeRecipe::fromItemId
            );

    public static final RecipeSerializer<ArpgSpecialCurrencyUpgradeRecipe> SERIALIZER =
            new RecipeSerializer<>(MAP_CODEC, STREAM_CODEC);

    private final ArpgCurrencyDefinition definition;

    private ArpgSpecialCurrencyUpgradeRecipe(ArpgCurrencyDefinition definition) {
        this.definition = definition;
    }

    /**
     * Only the live upgrade exists (PREVIEW_AFFIX from SAME_FOUR, for an enchant currency); any
     * other asks throw IllegalArgumentException.
     */
    public static ArpgSpecialCurrencyUpgradeRecipe create(ArpgCurrencyDefinition definition,
            ArpgSpecialCurrencyUpgradeService.UpgradeKind kind,
            ArpgSpecialCurrencyUpgradeService.UpgradePattern pattern) {
        if (kind != ArpgSpecialCurrencyUpgradeService.UpgradeKind.PREVIEW_AFFIX
                || pattern != ArpgSpecialCurrencyUpgradeService.UpgradePattern.SAME_FOUR
                || !definition.supportsPreviewAffixUpgrade()) {
            throw new IllegalArgumentException("No " + kind + " " + pattern + " upgrade for " + definition.itemId());
        }
        return new ArpgSpecialCurrencyUpgradeRecipe(definition);
    }

    /**
     * Network counterpart of CURRENCY_CODEC with the same enchant-currency filter, but it throws
     * IllegalArgumentException instead of returning an error result.
     */
    private static ArpgSpecialCurrencyUpgradeRecipe fromItemId(String itemId) {
        return new ArpgSpecialCurrencyUpgradeRecipe(ArpgCurrencyDefinition.byItemId(itemId)
                .filter(ArpgCurrencyDefinition::isEnchantCurrency)
                .orElseThrow(() -> new IllegalArgumentException("Unknown special currency upgrade definition: " + itemId)));
    }

    private ArpgCurrencyDefinition definition() {
        return this.definition;
    }

    @Override
    public boolean matches(CraftingInput input, Level level) {
        // Succeeds only when the service finds an upgrade arrangement and that arrangement's
        // definition is this recipe's own. A grid holding another currency fails here, so each
        // recipe claims only its own item.
        return ArpgSpecialCurrencyUpgradeService.findCraftingInputs(input)
                .filter(inputs -> inputs.definition() == this.definition)
                .isPresent();
    }

    @Override
    public ItemStack assemble(CraftingInput input) {
        // Re-checks the grid before building the result, so a grid that no longer matches yields
        // ItemStack.EMPTY. The level is passed as null because matches never reads it.
        return this.matches(input, null) ? ArpgSpecialCurrencyUpgradeService.previewResult(this.definition) : ItemStack.EMPTY;
    }

    @Override
    public CraftingBookCategory category() {
        return CraftingBookCategory.MISC;
    }

    @Override
    public boolean isSpecial() {
        return false;
    }

    @Override
    public PlacementInfo placementInfo() {
        // Four identical ingredients of the definition's item, the same layout that
        // displayIngredients shows.
        Ingredient ingredient = Ingredient.of(ArpgItems.byDefinition(this.definition));
        return PlacementInfo.create(List.of(ingredient, ingredient, ingredient, ingredient));
    }

    @Override
    public List<RecipeDisplay> display() {
        ItemStack previewStack = ArpgSpecialCurrencyUpgradeService.previewResult(this.definition);
        // fromNonEmptyStack is reached only with a non-empty preview. A currency without a preview
        // result gets no recipe-book entry.
        if (previewStack.isEmpty()) {
            return List.of();
        }

        return List.of(new ShapelessCraftingRecipeDisplay(
                displayIngredients(),
                new SlotDisplay.ItemStackSlotDisplay(ItemStackTemplate.fromNonEmptyStack(previewStack)),
                new SlotDisplay.ItemSlotDisplay(Items.CRAFTING_TABLE)
        ));
    }

    /**
     * Four copies of the currency item, the grid the upgrade takes.
     */
    public List<SlotDisplay> displayIngredients() {
        SlotDisplay ingredientDisplay = new SlotDisplay.ItemSlotDisplay(ArpgItems.byDefinition(this.definition));
        return List.of(ingredientDisplay, ingredientDisplay, ingredientDisplay, ingredientDisplay);
    }

    @Override
    public RecipeSerializer<ArpgSpecialCurrencyUpgradeRecipe> getSerializer() {
        // Returns the serializer registered in ArpgRecipes rather than the SERIALIZER field
        // declared here.
        return ArpgRecipes.SPECIAL_CURRENCY_UPGRADE;
    }
}
