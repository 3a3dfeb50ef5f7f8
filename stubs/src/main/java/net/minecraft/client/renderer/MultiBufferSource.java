// Stand-in for the game's MultiBufferSource: only the members this mod calls, plain state, no game rules.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;

import java.util.SequencedMap;

import net.minecraft.client.renderer.rendertype.RenderType;

// Hands out buffers by render type; nothing is drawn here.
public interface MultiBufferSource {
    // One shared buffer, plus a fixed buffer of its own for each render type in fixedBuffers.
    class BufferSource implements MultiBufferSource {
        protected final ByteBufferBuilder sharedBuffer;
        protected final SequencedMap<RenderType, ByteBufferBuilder> fixedBuffers;

        public BufferSource(ByteBufferBuilder sharedBuffer, SequencedMap<RenderType, ByteBufferBuilder> fixedBuffers) {
            this.sharedBuffer = sharedBuffer;
            this.fixedBuffers = fixedBuffers;
        }
    }
}
