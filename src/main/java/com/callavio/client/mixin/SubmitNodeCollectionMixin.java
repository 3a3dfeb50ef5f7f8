package com.callavio.client.mixin;

import com.callavio.client.render.ArpgGlintRenderingContext;
import com.callavio.client.render.ArpgItemSubmitAccess;
import com.callavio.client.render.ArpgQualityGlintRenderTypes;
import com.callavio.item.ArpgCursedVariant;
import com.callavio.item.ArpgItemQuality;

import net.minecraft.client.renderer.SubmitNodeCollection;
import net.minecraft.client.renderer.feature.ItemFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Carries ARPG glint quality through the submit pipeline. This class responds to:
 * <ul>
 *   <li>{@code SubmitNodeCollection.submitItem} — copies the current
 *       {@link ArpgGlintRenderingContext#currentQuality()} into each {@code Submit} object
 *       via {@link ArpgItemSubmitAccess} so that {@code ItemFeatureRenderer.prepareFoilSubmit}
 *       can re-push it at feature-render time.</li>
 *   <li>{@code SubmitNodeCollection.submitModel} — replaces vanilla foil render types with
 *       quality-specific equivalents using
 *       {@link ArpgGlintRenderingContext#currentSubmissionQuality()}.</li>
 * </ul>
 */
@Mixin(SubmitNodeCollection.class)
public abstract class SubmitNodeCollectionMixin {
    /**
     * Store the current ARPG glint quality onto the {@code Submit} object so that
     * {@code ItemFeatureRenderer.prepareFoilSubmit} can re-push it at feature-render time.
     */
    @ModifyVariable(method = "submitItem", at = @At("STORE"), ordinal = 0)
    private ItemFeatureRenderer.Submit callavio$storeQualityOnItemSubmit(ItemFeatureRenderer.Submit submit) {
        // This runs as the first Submit local in submitItem is stored. The same object is
        // returned, only tagged. The context is read now, while this item's quality is current,
        // and replayed later by ItemFeatureRendererMixin.
        ArpgItemSubmitAccess access = (ArpgItemSubmitAccess) (Object) submit;
        access.callavio$setGlintQuality(ArpgGlintRenderingContext.currentQuality());
        access.callavio$setCursedVariantGlint(ArpgGlintRenderingContext.currentCursedVariant());
        return submit;
    }

    /**
     * Replace vanilla foil render types with quality-specific ones while a special-model
     * submission is active and its quality is not common. Falls back to the vanilla type
     * when no custom type exists.
     */
    @ModifyVariable(method = "submitModel", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private RenderType callavio$replaceSpecialModelGlintRenderType(RenderType renderType) {
        // Only special-model submissions are rewritten. Every other submitModel call keeps its
        // render type.
        if (!ArpgGlintRenderingContext.hasSpecialModelSubmission()) {
            return renderType;
        }

        // This uses the submission quality, which is separate from the currentQuality read by the
        // RenderTypes hooks.
        ArpgItemQuality quality = ArpgGlintRenderingContext.currentSubmissionQuality();
        if (quality.isCommon()) {
            return renderType;
        }

        ArpgCursedVariant cursedVariant = ArpgGlintRenderingContext.currentSubmissionCursedVariant();
        // Render types are matched by reference. RenderTypes.glint() and the other calls pass
        // through RenderTypesMixin, so the compared value is whatever those hooks return for the
        // current context.
        if (renderType == RenderTypes.glint()) {
            return callavio$orFallback(ArpgQualityGlintRenderTypes.getGlint(quality, cursedVariant), renderType);
        } else if (renderType == RenderTypes.glintTranslucent()) {
            return callavio$orFallback(ArpgQualityGlintRenderTypes.getGlintTranslucent(quality, cursedVariant), renderType);
        } else if (renderType == RenderTypes.entityGlint()) {
            return callavio$orFallback(ArpgQualityGlintRenderTypes.getEntityGlint(quality, cursedVariant), renderType);
        } else if (renderType == RenderTypes.armorEntityGlint()) {
            return callavio$orFallback(ArpgQualityGlintRenderTypes.getArmorEntityGlint(quality, cursedVariant), renderType);
        }
        // Any render type that is not one of the four glints passes through unchanged.
        return renderType;
    }

    /**
     * A missing custom type keeps the vanilla glint instead of returning null.
     */
    private static RenderType callavio$orFallback(RenderType customType, RenderType fallback) {
        return customType != null ? customType : fallback;
    }
}
