// Stand-in for the game's RenderTypes: only the members this mod calls, plain state, no game rules.
package net.minecraft.client.renderer.rendertype;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

// The game's own render types; only the four glints.
public final class RenderTypes {
    private static final Identifier GLINT_TEXTURE = Identifier.withDefaultNamespace("textures/misc/enchanted_glint_item.png");
    private static final RenderType GLINT = glintType("glint", TextureTransform.GLINT_TEXTURING, OutputTarget.MAIN_TARGET);
    private static final RenderType GLINT_TRANSLUCENT = glintType("glint_translucent", TextureTransform.GLINT_TEXTURING, OutputTarget.ITEM_ENTITY_TARGET);
    private static final RenderType ENTITY_GLINT = glintType("entity_glint", TextureTransform.ENTITY_GLINT_TEXTURING, OutputTarget.MAIN_TARGET);
    private static final RenderType ARMOR_ENTITY_GLINT = glintType("armor_entity_glint", TextureTransform.ARMOR_ENTITY_GLINT_TEXTURING, OutputTarget.MAIN_TARGET);

    private RenderTypes() {
    }

    public static RenderType glint() {
        return GLINT;
    }

    public static RenderType glintTranslucent() {
        return GLINT_TRANSLUCENT;
    }

    public static RenderType entityGlint() {
        return ENTITY_GLINT;
    }

    public static RenderType armorEntityGlint() {
        return ARMOR_ENTITY_GLINT;
    }

    private static RenderType glintType(String name, TextureTransform transform, OutputTarget target) {
        return RenderType.create(name, RenderSetup.builder(RenderPipelines.GLINT)
                .withTexture("Sampler0", GLINT_TEXTURE)
                .setTextureTransform(transform)
                .setOutputTarget(target)
                .createRenderSetup());
    }
}
