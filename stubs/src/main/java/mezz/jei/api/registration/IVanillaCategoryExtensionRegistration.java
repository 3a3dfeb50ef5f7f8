// Stand-in for JEI's IVanillaCategoryExtensionRegistration: hands out the crafting category to extend.
package mezz.jei.api.registration;

import mezz.jei.api.recipe.category.extensions.vanilla.crafting.IExtendableCraftingRecipeCategory;

public class IVanillaCategoryExtensionRegistration {
    private final IExtendableCraftingRecipeCategory craftingCategory = new IExtendableCraftingRecipeCategory();

    public IExtendableCraftingRecipeCategory getCraftingCategory() {
        return craftingCategory;
    }
}
