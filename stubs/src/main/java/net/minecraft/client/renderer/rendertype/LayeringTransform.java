// Stand-in for the game's LayeringTransform: only the members this mod calls, plain state, no game rules.
package net.minecraft.client.renderer.rendertype;

// How a render type is pushed toward the viewer (by name).
public record LayeringTransform(String name) {
    public static final LayeringTransform NO_LAYERING = new LayeringTransform("no_layering");
    public static final LayeringTransform VIEW_OFFSET_Z_LAYERING = new LayeringTransform("view_offset_z_layering");
}
