// Stand-in for the game's RecipeHolder: only the members this mod calls, plain state, no game rules.
package net.minecraft.world.item.crafting;

import net.minecraft.resources.ResourceKey;

// A recipe together with its id.
public record RecipeHolder<T extends Recipe<?>>(ResourceKey<Recipe<?>> id, T value) {
}
