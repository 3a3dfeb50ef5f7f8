package com.callavio.client.mixin;

import com.callavio.client.render.ArpgItemSubmitAccess;
import com.callavio.item.ArpgCursedVariant;
import com.callavio.item.ArpgItemQuality;

import net.minecraft.client.renderer.feature.ItemFeatureRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * Extends the item-submit record with the quality and cursed variant required
 * for glint selection.
 *
 * <p>{@link SubmitNodeCollectionMixin} stores the per-submit quality directly on the
 * {@code Submit} object and {@code ItemFeatureRendererMixin} re-pushes it onto the
 * {@link com.callavio.client.render.ArpgGlintRenderingContext} stack at the start of
 * {@code prepareFoilSubmit} so the glint-render-type hooks pick it up.</p>
 */
@Mixin(ItemFeatureRenderer.Submit.class)
public abstract class ItemSubmitMixin implements ArpgItemSubmitAccess {
    /**
     * A submit that never passes the submitItem hook keeps COMMON and NORMAL, which the glint
     * hooks leave as vanilla.
     */
    @Unique
    private ArpgItemQuality callavio$glintQuality = ArpgItemQuality.COMMON;
    @Unique
    private ArpgCursedVariant callavio$cursedVariantGlint = ArpgCursedVariant.NORMAL;

    @Override
    public ArpgItemQuality callavio$getGlintQuality() {
        return callavio$glintQuality;
    }

    @Override
    public void callavio$setGlintQuality(ArpgItemQuality quality) {
        // Null is normalised, so ItemFeatureRendererMixin never pushes a null quality.
        callavio$glintQuality = quality != null ? quality : ArpgItemQuality.COMMON;
    }

    @Override
    public ArpgCursedVariant callavio$getCursedVariantGlint() {
        return callavio$cursedVariantGlint;
    }

    @Override
    public void callavio$setCursedVariantGlint(ArpgCursedVariant variant) {
        // Null is normalised to NORMAL, so the pushed variant is never null.
        callavio$cursedVariantGlint = variant != null ? variant : ArpgCursedVariant.NORMAL;
    }
}
