// Stand-in for the game's MobEffectCategory: only the members this mod calls, plain state, no game rules.
package net.minecraft.world.effect;

public enum MobEffectCategory {
    BENEFICIAL,
    HARMFUL,
    NEUTRAL
}
