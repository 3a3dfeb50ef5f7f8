// Stand-in for the game's SwingAnimationType: only the members this mod calls, plain state, no game rules.
package net.minecraft.world.item;

public enum SwingAnimationType {
    NONE,
    WHACK,
    STAB
}
