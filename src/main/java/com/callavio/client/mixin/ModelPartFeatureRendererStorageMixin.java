/*
 * Copies the glint quality and cursed variant of the submission in progress onto each model-part
 * submit as it is queued, so ModelPartFeatureRendererMixin can read them back when the submit is
 * drawn.
 */
package com.callavio.client.mixin;

import com.callavio.client.render.ArpgGlintRenderingContext;
import com.callavio.client.render.ArpgModelPartSubmitAccess;

import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.feature.ModelPartFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ModelPartFeatureRenderer.Storage.class)
public abstract class ModelPartFeatureRendererStorageMixin {
	@Inject(method = "add", at = @At("HEAD"))
	private void callavio$storeGlintQuality(
		RenderType renderType,
		SubmitNodeStorage.ModelPartSubmit submit,
		CallbackInfo ci
	) {
		// Outside a special submission the submit keeps its COMMON and NORMAL defaults.
		if (!ArpgGlintRenderingContext.hasSpecialModelSubmission()) {
			return;
		}

		// This runs at HEAD, so the values are on the submit before add stores it.
		ArpgModelPartSubmitAccess access = (ArpgModelPartSubmitAccess) (Object) submit;
		access.callavio$setGlintQuality(ArpgGlintRenderingContext.currentSubmissionQuality());
		access.callavio$setCursedVariantGlint(ArpgGlintRenderingContext.currentSubmissionCursedVariant());
	}
}
