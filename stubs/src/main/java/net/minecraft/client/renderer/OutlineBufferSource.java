// Stand-in for the game's OutlineBufferSource: only the members this mod calls, plain state, no game rules.
package net.minecraft.client.renderer;

// The buffers of entity outlines; nothing is drawn here.
public class OutlineBufferSource implements MultiBufferSource {
}
