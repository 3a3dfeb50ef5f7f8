/*
 * Exposes the fixed per-render-type buffer map of a buffer source, so RenderBuffersMixin can add
 * buffers for the glint render types.
 */
package com.callavio.client.mixin;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;

import java.util.SequencedMap;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.rendertype.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(MultiBufferSource.BufferSource.class)
public interface BufferSourceAccessor {
	@Accessor("fixedBuffers")
	SequencedMap<RenderType, ByteBufferBuilder> callavio$getFixedBuffers();
}
