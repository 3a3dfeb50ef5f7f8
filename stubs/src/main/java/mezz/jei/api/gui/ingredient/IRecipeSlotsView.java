// Stand-in for JEI's IRecipeSlotsView: the laid-out slots of a shown recipe.
package mezz.jei.api.gui.ingredient;

import java.util.List;

import mezz.jei.api.gui.builder.IRecipeSlotBuilder;

public record IRecipeSlotsView(List<IRecipeSlotBuilder> slots) {
}
