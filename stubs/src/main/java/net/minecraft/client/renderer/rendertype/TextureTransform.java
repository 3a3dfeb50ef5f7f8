// Stand-in for the game's TextureTransform: only the members this mod calls, plain state, no game rules.
package net.minecraft.client.renderer.rendertype;

// How a render type moves its texture (by name; nothing moves here).
public record TextureTransform(String name) {
    public static final TextureTransform DEFAULT_TEXTURING = new TextureTransform("default_texturing");
    public static final TextureTransform GLINT_TEXTURING = new TextureTransform("glint_texturing");
    public static final TextureTransform ENTITY_GLINT_TEXTURING = new TextureTransform("entity_glint_texturing");
    public static final TextureTransform ARMOR_ENTITY_GLINT_TEXTURING = new TextureTransform("armor_entity_glint_texturing");
}
