/*
 * Declares a count of active layers and indexed access to each layer state.
 */
package com.callavio.client.render;

import net.minecraft.client.renderer.item.ItemStackRenderState;

public interface ArpgItemStackRenderStateLayersAccess {
    int callavio$getActiveLayerCount();

    ItemStackRenderState.LayerRenderState callavio$getLayer(int layerIndex);
}
