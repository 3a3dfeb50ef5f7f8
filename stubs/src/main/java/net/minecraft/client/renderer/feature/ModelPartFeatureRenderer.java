// Stand-in for the game's ModelPartFeatureRenderer: only the members this mod calls, plain state, no game rules.
package net.minecraft.client.renderer.feature;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.OutlineBufferSource;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.rendertype.RenderType;

public class ModelPartFeatureRenderer {
    private int drawn;

    // Takes each queued submit in turn, by render type; drawing it is left out here, it is only counted.
    public void render(Map<RenderType, List<SubmitNodeStorage.ModelPartSubmit>> modelPartSubmits,
            MultiBufferSource.BufferSource bufferSource, OutlineBufferSource outlineBufferSource,
            MultiBufferSource.BufferSource crumblingBufferSource) {
        for (List<SubmitNodeStorage.ModelPartSubmit> submits : modelPartSubmits.values()) {
            for (SubmitNodeStorage.ModelPartSubmit submit : submits) {
                drawn++;
            }
        }
    }

    // The model-part submits queued this frame, by render type in queue order.
    public static class Storage {
        private final Map<RenderType, List<SubmitNodeStorage.ModelPartSubmit>> modelPartSubmits = new LinkedHashMap<>();

        public void add(RenderType renderType, SubmitNodeStorage.ModelPartSubmit submit) {
            modelPartSubmits.computeIfAbsent(renderType, type -> new ArrayList<>()).add(submit);
        }

        public Map<RenderType, List<SubmitNodeStorage.ModelPartSubmit>> modelPartSubmits() {
            return modelPartSubmits;
        }
    }
}
