/*
 * Applies a stored glint choice to each model part while a batch of queued model-part submits is
 * drawn. The override is cleared at the start of render. During the loop, each submit that is
 * pulled sets the override from the quality and cursed variant that
 * ModelPartFeatureRendererStorageMixin saved on it. It is cleared again at return, so the override
 * only lasts within one render call.
 */
package com.callavio.client.mixin;

import com.callavio.client.render.ArpgGlintRenderingContext;
import com.callavio.client.render.ArpgModelPartSubmitAccess;

import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.OutlineBufferSource;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.feature.ModelPartFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ModelPartFeatureRenderer.class)
public abstract class ModelPartFeatureRendererMixin {
	/**
	 * Clearing first stops an override left by other drawing from tinting parts before the first
	 * submit is read.
	 */
	@Inject(method = "render", at = @At("HEAD"))
	private void callavio$clearGlintOverrideAtRenderStart(
		Map<RenderType, List<SubmitNodeStorage.ModelPartSubmit>> modelPartSubmitsMap,
		MultiBufferSource.BufferSource bufferSource,
		OutlineBufferSource outlineBufferSource,
		MultiBufferSource.BufferSource crumblingBufferSource,
		CallbackInfo ci
	) {
		ArpgGlintRenderingContext.clearOverride();
	}

	// Each time a submit is taken from the list, apply the glint stored on it for the following draw.
	@ModifyVariable(method = "render", at = @At("STORE"), ordinal = 0)
	private SubmitNodeStorage.ModelPartSubmit callavio$applyGlintOverride(SubmitNodeStorage.ModelPartSubmit submit) {
		// The cast through Object compiles because ModelPartSubmitMixin adds this interface to the
		// submit class when mixins are applied.
		ArpgModelPartSubmitAccess access = (ArpgModelPartSubmitAccess) (Object) submit;
		ArpgGlintRenderingContext.setOverride(access.callavio$getGlintQuality(), access.callavio$getCursedVariantGlint());
		return submit;
	}

	/**
	 * Clearing here stops the last submit's glint from applying to later drawing outside this
	 * renderer.
	 */
	@Inject(method = "render", at = @At("RETURN"))
	private void callavio$clearGlintOverrideAtRenderEnd(
		Map<RenderType, List<SubmitNodeStorage.ModelPartSubmit>> modelPartSubmitsMap,
		MultiBufferSource.BufferSource bufferSource,
		OutlineBufferSource outlineBufferSource,
		MultiBufferSource.BufferSource crumblingBufferSource,
		CallbackInfo ci
	) {
		ArpgGlintRenderingContext.clearOverride();
	}
}
