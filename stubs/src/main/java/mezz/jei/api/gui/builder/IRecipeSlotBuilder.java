// Stand-in for JEI's IRecipeSlotBuilder: records one slot's role, place and stacks.
package mezz.jei.api.gui.builder;

import java.util.ArrayList;
import java.util.List;

import mezz.jei.api.recipe.RecipeIngredientRole;

import net.minecraft.world.item.ItemStack;

/**
 * A plain recording class in this stub, where JEI's IRecipeSlotBuilder is an interface.
 */
public class IRecipeSlotBuilder {
    private final RecipeIngredientRole role;
    private final int x;
    private final int y;
    private final List<ItemStack> itemStacks = new ArrayList<>();

    public IRecipeSlotBuilder(RecipeIngredientRole role, int x, int y) {
        this.role = role;
        this.x = x;
        this.y = y;
    }

    public IRecipeSlotBuilder add(ItemStack stack) {
        itemStacks.add(stack);
        return this;
    }

    public IRecipeSlotBuilder addItemStacks(List<ItemStack> stacks) {
        itemStacks.addAll(stacks);
        return this;
    }
}
