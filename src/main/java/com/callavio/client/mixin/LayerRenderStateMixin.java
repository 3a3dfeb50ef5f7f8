/*
 * Stores two extra booleans on each item layer render state and exposes them through the
 * ArpgLayerRenderStateAccess getters and setters, so render code can cast a layer to that
 * interface to mark it and read it back. Both start false. Because the reset runs at the end of
 * every clear call, a flag set before the layer is cleared is lost, so callers must set flags
 * after clearing.
 */
package com.callavio.client.mixin;

import com.callavio.client.render.ArpgLayerRenderStateAccess;

import net.minecraft.client.renderer.item.ItemStackRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Adds the per-layer overlay flags to {@link ItemStackRenderState.LayerRenderState}. Layers are
 * reused from stack to stack, so {@code clear()} resets them.
 */
@Mixin(ItemStackRenderState.LayerRenderState.class)
public abstract class LayerRenderStateMixin implements ArpgLayerRenderStateAccess {
    @Unique
    private boolean callavio$emissive;
    @Unique
    private boolean callavio$submitAfterGlint;

    @Override
    public boolean callavio$isEmissive() {
        return callavio$emissive;
    }

    @Override
    public void callavio$setEmissive(boolean emissive) {
        callavio$emissive = emissive;
    }

    @Override
    public boolean callavio$shouldSubmitAfterGlint() {
        return callavio$submitAfterGlint;
    }

    @Override
    public void callavio$setSubmitAfterGlint(boolean submitAfterGlint) {
        callavio$submitAfterGlint = submitAfterGlint;
    }

    /**
     * Hooking the tail means the flags go back to false along with the vanilla fields.
     */
    @Inject(method = "clear", at = @At("TAIL"))
    private void callavio$clearOverlayFlags(CallbackInfo ci) {
        callavio$emissive = false;
        callavio$submitAfterGlint = false;
    }
}
