// Stand-in for the game's RenderPipelines: only the members this mod calls, plain state, no game rules.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.resources.Identifier;

public final class RenderPipelines {
    public static final RenderPipeline GLINT = new RenderPipeline(Identifier.withDefaultNamespace("pipeline/glint"));

    private RenderPipelines() {
    }
}
