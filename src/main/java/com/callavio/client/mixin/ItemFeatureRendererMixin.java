package com.callavio.client.mixin;

import com.callavio.client.render.ArpgGlintRenderingContext;
import com.callavio.client.render.ArpgItemSubmitAccess;

import net.minecraft.client.renderer.feature.ItemFeatureRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;

/**
 * The quality is stored on the Submit object during {@code submitItem}
 * (via {@link SubmitNodeCollectionMixin}). We push the per-submit quality onto the
 * {@link ArpgGlintRenderingContext} stack while {@code ItemFeatureRenderer.prepareFoilSubmit()}
 * runs so the {@code RenderTypesMixin} glint hooks can redirect to quality-tinted pipelines.
 */
@Mixin(ItemFeatureRenderer.class)
public abstract class ItemFeatureRendererMixin {
    /**
     * Pushing at HEAD and popping at RETURN brackets the whole prepareFoilSubmit call, so every
     * glint render type requested inside it sees this submit's quality and variant. The two
     * injections must stay paired.
     */
    @Inject(method = "prepareFoilSubmit", at = @At("HEAD"))
    private void callavio$pushGlintQuality(ItemFeatureRenderer.Submit itemSubmit, org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
        // The cast goes through Object because Submit only implements ArpgItemSubmitAccess once
        // ItemSubmitMixin is applied at load time.
        ArpgItemSubmitAccess submit = (ArpgItemSubmitAccess) (Object) itemSubmit;
        ArpgGlintRenderingContext.push(submit.callavio$getGlintQuality(), submit.callavio$getCursedVariantGlint());
    }

    @Inject(method = "prepareFoilSubmit", at = @At("RETURN"))
    private void callavio$popGlintQuality(ItemFeatureRenderer.Submit itemSubmit, org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
        // Removes the entry pushed at HEAD so the next submit starts from the previous context.
        ArpgGlintRenderingContext.pop();
    }
}
