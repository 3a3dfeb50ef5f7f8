// Stand-in for the game's Abilities: only the members this mod calls, plain state, no game rules.
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean invulnerable;
    public boolean mayfly;
    public boolean instabuild;
    public boolean mayBuild = true;
}
