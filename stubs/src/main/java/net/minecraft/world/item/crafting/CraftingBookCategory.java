// Stand-in for the game's CraftingBookCategory: only the members this mod calls, plain state, no game rules.
package net.minecraft.world.item.crafting;

public enum CraftingBookCategory {
    BUILDING,
    REDSTONE,
    EQUIPMENT,
    MISC
}
