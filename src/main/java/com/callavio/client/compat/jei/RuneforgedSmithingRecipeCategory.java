/*
 * Shows runeforged smithing recipes in JEI using the vanilla smithing screen as the backdrop. The
 * constructor crops a 125x54 region of the vanilla smithing GUI texture as the background and uses
 * a smithing table stack as the icon. setRecipe lays out three input slots (template, base,
 * addition) and one output slot in a single row. draw paints only that background, and JEI places
 * the slots over it.
 */
package com.callavio.client.compat.jei;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.recipe.types.IRecipeType;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

final class RuneforgedSmithingRecipeCategory implements IRecipeCategory<RuneforgedSmithingJeiRecipe> {
    private static final Identifier SMITHING_TEXTURE = Identifier.fromNamespaceAndPath(
            "minecraft",
            "textures/gui/container/smithing.png"
    );
    /**
     * Vertical start of the texture crop; with HEIGHT it covers texture rows 20 through 73,
     * starting at x 0.
     */
    private static final int TEXTURE_Y_OFFSET = 20;
    /**
     * WIDTH and HEIGHT size both the background crop and getWidth/getHeight, so the category area
     * always matches the drawn background.
     */
    private static final int WIDTH = 125;
    private static final int HEIGHT = 54;

    private final IDrawable background;
    private final IDrawable icon;

    RuneforgedSmithingRecipeCategory(IGuiHelper guiHelper) {
        this.background = guiHelper.createDrawable(SMITHING_TEXTURE, 0, TEXTURE_Y_OFFSET, WIDTH, HEIGHT);
        this.icon = guiHelper.createDrawableItemStack(new ItemStack(Items.SMITHING_TABLE));
    }

    @Override
    public IRecipeType<RuneforgedSmithingJeiRecipe> getRecipeType() {
        return RuneforgedJeiRecipeTypes.SMITHING;
    }

    @Override
    public Component getTitle() {
        // Reuses the vanilla translation key, so the title follows the game's language files.
        return Component.translatable("container.upgrade");
    }

    @Override
    public int getWidth() {
        return WIDTH;
    }

    @Override
    public int getHeight() {
        return HEIGHT;
    }

    @Override
    public IDrawable getIcon() {
        return this.icon;
    }

    @Override
    public void setRecipe(IRecipeLayoutBuilder builder, RuneforgedSmithingJeiRecipe recipe, IFocusGroup focuses) {
        // Slot positions are relative to the category's top-left corner, which is the crop origin;
        // inputs sit 18 pixels apart at x 7, 25 and 43.
        builder.addSlot(RecipeIngredientRole.INPUT, 7, 27)
                .add(recipe.template());
        // Every stack in the list becomes an alternative for this one slot.
        builder.addSlot(RecipeIngredientRole.INPUT, 25, 27)
                .addItemStacks(recipe.bases());
        builder.addSlot(RecipeIngredientRole.INPUT, 43, 27)
                .addItemStacks(recipe.additions());
        builder.addSlot(RecipeIngredientRole.OUTPUT, 97, 27)
                .add(recipe.output());
    }

    @Override
    public void draw(RuneforgedSmithingJeiRecipe recipe, IRecipeSlotsView recipeSlotsView, GuiGraphicsExtractor guiGraphics, double mouseX, double mouseY) {
        this.background.draw(guiGraphics);
    }
}
