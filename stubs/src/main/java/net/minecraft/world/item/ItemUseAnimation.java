// Stand-in for the game's ItemUseAnimation: only the members this mod calls, plain state, no game rules.
package net.minecraft.world.item;

public enum ItemUseAnimation {
    NONE,
    EAT,
    DRINK,
    BLOCK,
    BOW,
    SPEAR,
    CROSSBOW
}
