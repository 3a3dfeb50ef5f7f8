// Stand-in for the game's SwingAnimation: only the members this mod calls, plain state, no game rules.
package net.minecraft.world.item.component;

import net.minecraft.world.item.SwingAnimationType;

public record SwingAnimation(SwingAnimationType type, int duration) {
}
