// Stand-in for the game's ItemFeatureRenderer: only the members this mod calls, plain state, no game rules.
package net.minecraft.client.renderer.feature;

import java.util.List;

import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.world.item.ItemDisplayContext;

// Draws queued item submits: here only the foil of each submit is worked out.
public class ItemFeatureRenderer {
    public void render(List<Submit> submits) {
        for (Submit submit : submits) {
            if (submit.foilType() != ItemStackRenderState.FoilType.NONE) {
                prepareFoilSubmit(submit);
            }
        }
    }

    // Picks the glint render type the submit's foil is drawn with: GUI items the plain glint, others the translucent one.
    void prepareFoilSubmit(Submit submit) {
        submit.foilRenderType = submit.displayContext() == ItemDisplayContext.GUI ? RenderTypes.glint() : RenderTypes.glintTranslucent();
    }

    // One queued item draw.
    public static class Submit {
        private final ItemDisplayContext displayContext;
        private final ItemStackRenderState.FoilType foilType;
        private RenderType foilRenderType;

        public Submit(ItemDisplayContext displayContext, ItemStackRenderState.FoilType foilType) {
            this.displayContext = displayContext;
            this.foilType = foilType;
        }

        public ItemDisplayContext displayContext() {
            return displayContext;
        }

        public ItemStackRenderState.FoilType foilType() {
            return foilType;
        }

        public RenderType foilRenderType() {
            return foilRenderType;
        }
    }
}
