// Stand-in for the game's SubmitNodeCollection: only the members this mod calls, plain state, no game rules.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.feature.ItemFeatureRenderer;
import net.minecraft.client.renderer.feature.ModelPartFeatureRenderer;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.world.item.ItemDisplayContext;

// Queues this frame's draws: item submits, and model parts by render type.
public class SubmitNodeCollection {
    private final List<ItemFeatureRenderer.Submit> itemSubmits = new ArrayList<>();
    private final ModelPartFeatureRenderer.Storage modelPartStorage = new ModelPartFeatureRenderer.Storage();

    public void submitItem(ItemDisplayContext displayContext, ItemStackRenderState.FoilType foilType) {
        ItemFeatureRenderer.Submit submit = new ItemFeatureRenderer.Submit(displayContext, foilType);
        itemSubmits.add(submit);
    }

    public void submitModel(RenderType renderType) {
        modelPartStorage.add(renderType, new SubmitNodeStorage.ModelPartSubmit());
    }

    public List<ItemFeatureRenderer.Submit> getItemSubmits() {
        return itemSubmits;
    }

    public ModelPartFeatureRenderer.Storage getModelPartStorage() {
        return modelPartStorage;
    }
}
