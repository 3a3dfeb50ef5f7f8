// Stand-in for the game's ConversionType: only the members this mod calls, plain state, no game rules.
package net.minecraft.world.entity;

public enum ConversionType {
    SINGLE,
    SPLIT_ON_DEATH
}
