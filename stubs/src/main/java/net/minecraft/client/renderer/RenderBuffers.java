// Stand-in for the game's RenderBuffers: only the members this mod calls, plain state, no game rules.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;

import java.util.LinkedHashMap;

// The client's buffers: the main buffer source, starting with no fixed buffers (no chunk sections here).
public class RenderBuffers {
    private final MultiBufferSource.BufferSource bufferSource;

    public RenderBuffers(int sectionBufferPoolSize) {
        this.bufferSource = new MultiBufferSource.BufferSource(new ByteBufferBuilder(786432), new LinkedHashMap<>());
    }

    public MultiBufferSource.BufferSource bufferSource() {
        return bufferSource;
    }
}
