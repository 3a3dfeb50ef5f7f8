// Stand-in for the game's TooltipFlag: only the members this mod calls, plain state, no game rules.
package net.minecraft.world.item;

public interface TooltipFlag {
    TooltipFlag NORMAL = new Default(false, false);

    record Default(boolean advanced, boolean creative) implements TooltipFlag {
    }
}
