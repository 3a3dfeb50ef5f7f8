package com.callavio.client.mixin;

import com.callavio.client.render.ArpgGlintRenderingContext;
import com.callavio.client.render.ArpgItemRenderStateAccess;
import com.callavio.client.render.ArpgItemStackRenderStateLayersAccess;
import com.callavio.item.ArpgCursedVariant;
import com.callavio.item.ArpgItemQuality;

import net.minecraft.client.renderer.SubmitNodeCollection;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.world.item.ItemDisplayContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Adds per-stack glint state to {@link ItemStackRenderState} and exposes its layers.
 *
 * <p>At {@code clear()} (the start of each new stack) the stored quality resets to
 * {@link ArpgItemQuality#COMMON} so a previous item's quality doesn't leak into the
 * next.</p>
 *
 * <p>While the state is submitted its quality is current in {@link ArpgGlintRenderingContext}:
 * pushed for the item submits and set as the special-model submission for model submits.</p>
 */
@Mixin(ItemStackRenderState.class)
public abstract class ItemStackRenderStateMixin implements ArpgItemRenderStateAccess, ArpgItemStackRenderStateLayersAccess {
    /**
     * These defaults match the values set in clear(), so a fresh state and a cleared one both
     * report COMMON and NORMAL.
     */
    @Unique
    private ArpgItemQuality callavio$glintQuality = ArpgItemQuality.COMMON;
    @Unique
    private ArpgCursedVariant callavio$cursedVariantGlint = ArpgCursedVariant.NORMAL;

    @Shadow
    private ItemDisplayContext displayContext;

    @Shadow
    private int activeLayerCount;

    @Shadow
    private ItemStackRenderState.LayerRenderState[] layers;

    @Shadow
    public abstract void setAnimated();

    @Shadow
    public abstract void appendModelIdentityElement(Object identityElement);

    @Override
    public ArpgItemQuality callavio$getGlintQuality() {
        return callavio$glintQuality;
    }

    @Override
    public void callavio$setGlintQuality(ArpgItemQuality quality) {
        // Null is stored as COMMON, so the getter never returns null.
        callavio$glintQuality = quality != null ? quality : ArpgItemQuality.COMMON;
    }

    @Override
    public ArpgCursedVariant callavio$getCursedVariantGlint() {
        return callavio$cursedVariantGlint;
    }

    @Override
    public void callavio$setCursedVariantGlint(ArpgCursedVariant variant) {
        // Null is stored as NORMAL for the same reason.
        callavio$cursedVariantGlint = variant != null ? variant : ArpgCursedVariant.NORMAL;
    }

    @Override
    public ItemDisplayContext callavio$getDisplayContext() {
        return displayContext;
    }

    @Override
    public void callavio$forceStandardFoil() {
        // With no layers this is a no-op. The state is not marked animated and nothing is added to
        // the identity.
        if (activeLayerCount <= 0) {
            return;
        }

        // Only the first activeLayerCount entries of layers are treated as live.
        for (int i = 0; i < activeLayerCount; i++) {
            ItemStackRenderState.LayerRenderState layer = layers[i];
            if (layer != null) {
                layer.setFoilType(ItemStackRenderState.FoilType.STANDARD);
            }
        }

        // The state is marked animated because glint moves every frame. STANDARD goes into the
        // model identity so forced-foil states differ from unforced ones.
        setAnimated();
        appendModelIdentityElement(ItemStackRenderState.FoilType.STANDARD);
    }

    @Override
    public int callavio$getActiveLayerCount() {
        return activeLayerCount;
    }

    @Override
    public ItemStackRenderState.LayerRenderState callavio$getLayer(int index) {
        // Indexes outside 0 to activeLayerCount-1, negative ones included, return null instead of
        // throwing. Callers skip null layers.
        if (index < 0 || index >= activeLayerCount) return null;
        return layers[index];
    }

    /**
     * TAIL runs after vanilla clear finishes, so the resets apply to every new stack.
     */
    @Inject(method = "clear", at = @At("TAIL"))
    private void callavio$clearStoredQuality(CallbackInfo ci) {
        callavio$glintQuality = ArpgItemQuality.COMMON;
        callavio$cursedVariantGlint = ArpgCursedVariant.NORMAL;
    }

    /**
     * Pushing at HEAD and popping at RETURN brackets the whole submit, so every layer submitted
     * inside it (item or special model) reads this stack's quality and variant.
     */
    @Inject(method = "submit", at = @At("HEAD"))
    private void callavio$pushGlintQuality(SubmitNodeCollection collector, CallbackInfo ci) {
        ArpgGlintRenderingContext.push(callavio$glintQuality, callavio$cursedVariantGlint);
        ArpgGlintRenderingContext.setSpecialModelSubmission(callavio$glintQuality, callavio$cursedVariantGlint);
    }

    @Inject(method = "submit", at = @At("RETURN"))
    private void callavio$popGlintQuality(SubmitNodeCollection collector, CallbackInfo ci) {
        ArpgGlintRenderingContext.pop();
        ArpgGlintRenderingContext.clearSpecialModelSubmission();
    }
}
