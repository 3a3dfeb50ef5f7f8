// Stand-in for the game's HumanoidArm: only the members this mod calls, plain state, no game rules.
package net.minecraft.world.entity;

public enum HumanoidArm {
    LEFT,
    RIGHT;
}
