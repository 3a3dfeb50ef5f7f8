// Stand-in for the game's SmithingRecipeDisplay: only the members this mod calls, plain state, no game rules.
package net.minecraft.world.item.crafting.display;

public record SmithingRecipeDisplay(SlotDisplay template, SlotDisplay base, SlotDisplay addition, SlotDisplay result,
        SlotDisplay craftingStation) implements RecipeDisplay {
}
