// Stand-in for the game's ParticleOptions: only the members this mod calls, plain state, no game rules.
package net.minecraft.core.particles;

public interface ParticleOptions {
}
