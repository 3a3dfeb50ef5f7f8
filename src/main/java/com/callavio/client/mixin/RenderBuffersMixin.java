/*
 * Adds a dedicated buffer for each glint render type to the main buffer source once RenderBuffers
 * has been built. For each quality with a glint, it requests four render types from
 * ArpgQualityGlintRenderTypes for the NORMAL variant. When the quality is CURSED, it requests the
 * same four for each extra cursed variant. register puts each one into the buffer source's
 * fixed-buffer map, reached through BufferSourceAccessor.
 */
package com.callavio.client.mixin;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.callavio.client.render.ArpgQualityGlintRenderTypes;
import com.callavio.item.ArpgCursedVariant;
import com.callavio.item.ArpgItemQuality;

import java.util.SequencedMap;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.rendertype.RenderType;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(RenderBuffers.class)
public abstract class RenderBuffersMixin {
	/**
	 * The main buffer source, whose fixed-buffer map receives the glint buffers.
	 */
	@Shadow
	@Final
	private MultiBufferSource.BufferSource bufferSource;

	// Gives every quality glint render type its own fixed buffer in the main buffer source.
	@Inject(method = "<init>", at = @At("RETURN"))
	private void callavio$registerGlintBuffers(int sectionBufferPoolSize, CallbackInfo ci) {
		// Injected at RETURN of the constructor because bufferSource is only assigned inside it;
		// the map is modified in place, so the buffer source sees the new entries.
		SequencedMap<RenderType, ByteBufferBuilder> fixedBuffers = ((BufferSourceAccessor) this.bufferSource).callavio$getFixedBuffers();
		// Qualities without a glint get no buffers. A glint quality gets four render types. CURSED
		// also adds ALIEN, RUNE and RUNE_WEAPON, giving 4 + 4 + 4 + 4 = 16.
		for (ArpgItemQuality quality : ArpgItemQuality.values()) {
			// Qualities without a glint are skipped before any render type is requested.
			if (!quality.hasGlint()) {
				continue;
			}
			register(fixedBuffers, ArpgQualityGlintRenderTypes.getGlint(quality, ArpgCursedVariant.NORMAL));
			register(fixedBuffers, ArpgQualityGlintRenderTypes.getGlintTranslucent(quality, ArpgCursedVariant.NORMAL));
			register(fixedBuffers, ArpgQualityGlintRenderTypes.getEntityGlint(quality, ArpgCursedVariant.NORMAL));
			register(fixedBuffers, ArpgQualityGlintRenderTypes.getArmorEntityGlint(quality, ArpgCursedVariant.NORMAL));
			// Only CURSED registers the other cursed variants; every other glint quality uses
			// NORMAL alone.
			if (quality == ArpgItemQuality.CURSED) {
				register(fixedBuffers, ArpgQualityGlintRenderTypes.getGlint(quality, ArpgCursedVariant.ALIEN));
				register(fixedBuffers, ArpgQualityGlintRenderTypes.getGlintTranslucent(quality, ArpgCursedVariant.ALIEN));
				register(fixedBuffers, ArpgQualityGlintRenderTypes.getEntityGlint(quality, ArpgCursedVariant.ALIEN));
				register(fixedBuffers, ArpgQualityGlintRenderTypes.getArmorEntityGlint(quality, ArpgCursedVariant.ALIEN));
				register(fixedBuffers, ArpgQualityGlintRenderTypes.getGlint(quality, ArpgCursedVariant.RUNE));
				register(fixedBuffers, ArpgQualityGlintRenderTypes.getGlintTranslucent(quality, ArpgCursedVariant.RUNE));
				register(fixedBuffers, ArpgQualityGlintRenderTypes.getEntityGlint(quality, ArpgCursedVariant.RUNE));
				register(fixedBuffers, ArpgQualityGlintRenderTypes.getArmorEntityGlint(quality, ArpgCursedVariant.RUNE));
				register(fixedBuffers, ArpgQualityGlintRenderTypes.getGlint(quality, ArpgCursedVariant.RUNE_WEAPON));
				register(fixedBuffers, ArpgQualityGlintRenderTypes.getGlintTranslucent(quality, ArpgCursedVariant.RUNE_WEAPON));
				register(fixedBuffers, ArpgQualityGlintRenderTypes.getEntityGlint(quality, ArpgCursedVariant.RUNE_WEAPON));
				register(fixedBuffers, ArpgQualityGlintRenderTypes.getArmorEntityGlint(quality, ArpgCursedVariant.RUNE_WEAPON));
			}
		}
	}

	/**
	 * Allocates one ByteBufferBuilder for each new render type, sized by that render type's own
	 * bufferSize.
	 */
	private static void register(SequencedMap<RenderType, ByteBufferBuilder> fixedBuffers, RenderType renderType) {
		// A null render type is skipped, and a type already in the map keeps its existing builder.
		// So two variants that resolve to the same render type share one buffer instead of
		// replacing it.
		if (renderType != null && !fixedBuffers.containsKey(renderType)) {
			fixedBuffers.put(renderType, new ByteBufferBuilder(renderType.bufferSize()));
		}
	}
}
