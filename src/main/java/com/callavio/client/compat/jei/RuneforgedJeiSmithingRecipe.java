/*
 * Adapts a RuneforgedSmithingJeiRecipe to vanilla's SmithingRecipe interface. Ingredients for
 * placement and the ingredient accessors are built from the items of the record's stacks, while
 * matches compares whole stacks including components. So an input with the right item but
 * different data does not match. assemble returns a copy of the fixed output whatever the input,
 * and the recipe reports the vanilla smithing type and transform serializer.
 */
package com.callavio.client.compat.jei;

import java.util.List;
import java.util.Optional;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.PlacementInfo;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SmithingRecipe;
import net.minecraft.world.item.crafting.SmithingRecipeInput;
import net.minecraft.world.item.crafting.SmithingTransformRecipe;
import net.minecraft.world.item.crafting.display.RecipeDisplay;
import net.minecraft.world.item.crafting.display.SlotDisplay;
import net.minecraft.world.item.crafting.display.SmithingRecipeDisplay;
import net.minecraft.world.level.Level;

final class RuneforgedJeiSmithingRecipe implements SmithingRecipe {
    private final RuneforgedSmithingJeiRecipe recipe;
    private final Ingredient templateIngredient;
    private final Ingredient baseIngredient;
    private final Ingredient additionIngredient;

    /**
     * These ingredients keep only the items, dropping the components of the record's stacks; the
     * exact stacks are checked in matches and shown in display.
     */
    RuneforgedJeiSmithingRecipe(RuneforgedSmithingJeiRecipe recipe) {
        this.recipe = recipe;
        this.templateIngredient = Ingredient.of(recipe.template().getItem());
        this.baseIngredient = Ingredient.of(recipe.bases().stream().map(ItemStack::getItem));
        this.additionIngredient = Ingredient.of(recipe.additions().stream().map(ItemStack::getItem));
    }

    @Override
    public boolean matches(SmithingRecipeInput input, Level level) {
        return stackMatches(recipe.template(), input.template())
                && stackListMatches(recipe.bases(), input.base())
                && stackListMatches(recipe.additions(), input.addition());
    }

    @Override
    public ItemStack assemble(SmithingRecipeInput input) {
        // Returning a copy means a caller that changes the result cannot alter the stored output.
        return recipe.output().copy();
    }

    @Override
    public boolean showNotification() {
        return false;
    }

    @Override
    public String group() {
        return "runeforged:smithing";
    }

    @Override
    public RecipeSerializer<? extends SmithingRecipe> getSerializer() {
        return SmithingTransformRecipe.SERIALIZER;
    }

    @Override
    public RecipeType<SmithingRecipe> getType() {
        return RecipeType.SMITHING;
    }

    @Override
    public PlacementInfo placementInfo() {
        // The order template, base, addition matches the slot order used by the smithing display.
        return PlacementInfo.create(List.of(templateIngredient, baseIngredient, additionIngredient));
    }

    @Override
    public Optional<Ingredient> templateIngredient() {
        return Optional.of(templateIngredient);
    }

    @Override
    public Ingredient baseIngredient() {
        return baseIngredient;
    }

    @Override
    public Optional<Ingredient> additionIngredient() {
        return Optional.of(additionIngredient);
    }

    @Override
    public List<RecipeDisplay> display() {
        // The last slot names the smithing table as the station that shows this recipe.
        return List.of(new SmithingRecipeDisplay(
                itemStackDisplay(recipe.template()),
                itemStackCompositeDisplay(recipe.bases()),
                itemStackCompositeDisplay(recipe.additions()),
                itemStackDisplay(recipe.output()),
                new SlotDisplay.ItemSlotDisplay(Items.SMITHING_TABLE)));
    }

    /**
     * An empty list of alternatives never matches.
     */
    private static boolean stackListMatches(List<ItemStack> expectedStacks, ItemStack actualStack) {
        for (ItemStack expectedStack : expectedStacks) {
            if (stackMatches(expectedStack, actualStack)) {
                return true;
            }
        }
        return false;
    }

    private static boolean stackMatches(ItemStack expectedStack, ItemStack actualStack) {
        // An empty stack on either side never matches, so two empty stacks are not treated as
        // equal.
        return !expectedStack.isEmpty()
                && !actualStack.isEmpty()
                && ItemStack.isSameItemSameComponents(expectedStack, actualStack);
    }

    private static SlotDisplay itemStackCompositeDisplay(List<ItemStack> stacks) {
        return new SlotDisplay.Composite(stacks.stream().map(RuneforgedJeiSmithingRecipe::itemStackDisplay).toList());
    }

    private static SlotDisplay itemStackDisplay(ItemStack stack) {
        return new SlotDisplay.ItemStackSlotDisplay(ItemStackTemplate.fromNonEmptyStack(stack));
    }
}
