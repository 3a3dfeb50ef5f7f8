// Stand-in for the game's RenderPipeline: only the members this mod calls, plain state, no game rules.
package com.mojang.blaze3d.pipeline;

import net.minecraft.resources.Identifier;

// A named way of drawing; no shaders here.
public record RenderPipeline(Identifier location) {
}
