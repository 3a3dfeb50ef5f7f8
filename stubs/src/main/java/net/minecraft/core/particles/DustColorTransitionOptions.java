// Stand-in for the game's DustColorTransitionOptions: only the members this mod calls, plain state, no game rules.
package net.minecraft.core.particles;

public class DustColorTransitionOptions implements ParticleOptions {
    private final int fromColor;
    private final int toColor;
    private final float scale;

    public DustColorTransitionOptions(int fromColor, int toColor, float scale) {
        this.fromColor = fromColor;
        this.toColor = toColor;
        this.scale = scale;
    }
}
