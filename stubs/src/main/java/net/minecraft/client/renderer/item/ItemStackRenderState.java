// Stand-in for the game's ItemStackRenderState: only the members this mod calls, plain state, no game rules.
package net.minecraft.client.renderer.item;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.renderer.SubmitNodeCollection;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.world.item.ItemDisplayContext;

// What one item stack is drawn as: its layers (the first activeLayerCount are live), whether it animates,
// and the model identity elements that tell cached states apart.
public class ItemStackRenderState {
    ItemDisplayContext displayContext = ItemDisplayContext.NONE;
    private int activeLayerCount;
    private LayerRenderState[] layers = new LayerRenderState[] {new LayerRenderState()};
    private boolean animated;
    private final List<Object> modelIdentity = new ArrayList<>();

    public void clear() {
        displayContext = ItemDisplayContext.NONE;
        for (int i = 0; i < activeLayerCount; i++) {
            layers[i].clear();
        }
        activeLayerCount = 0;
        animated = false;
        modelIdentity.clear();
    }

    public LayerRenderState newLayer() {
        if (activeLayerCount == layers.length) {
            layers = Arrays.copyOf(layers, layers.length * 2);
            for (int i = activeLayerCount; i < layers.length; i++) {
                layers[i] = new LayerRenderState();
            }
        }
        return layers[activeLayerCount++];
    }

    // Queues this stack's draw: each active layer in turn.
    public void submit(SubmitNodeCollection collector) {
        for (int i = 0; i < activeLayerCount; i++) {
            layers[i].submit(displayContext, collector);
        }
    }

    public void setAnimated() {
        animated = true;
    }

    public void appendModelIdentityElement(Object identityElement) {
        modelIdentity.add(identityElement);
    }

    public enum FoilType {
        NONE,
        STANDARD,
        SPECIAL
    }

    public static class LayerRenderState {
        private FoilType foilType = FoilType.NONE;
        // Set for a special model (drawn as model parts by its own renderer): the render type it submits with.
        private RenderType specialModelType;

        public void clear() {
            foilType = FoilType.NONE;
            specialModelType = null;
        }

        public void setupSpecialModel(RenderType renderType) {
            specialModelType = renderType;
        }

        // A plain model is queued as an item draw, a special model as its model parts.
        public void submit(ItemDisplayContext displayContext, SubmitNodeCollection collector) {
            if (specialModelType == null) {
                collector.submitItem(displayContext, foilType);
            } else {
                collector.submitModel(specialModelType);
            }
        }

        public void setFoilType(FoilType foilType) {
            this.foilType = foilType;
        }

        public FoilType foilType() {
            return foilType;
        }
    }
}
