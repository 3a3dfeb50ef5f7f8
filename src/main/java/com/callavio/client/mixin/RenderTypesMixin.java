/*
 * Replaces the four vanilla glint render-type getters with quality-tinted ones. Each hook runs at
 * HEAD and reads the quality and cursed variant currently on ArpgGlintRenderingContext, which the
 * item and stack submit mixins push around each submit. It then asks ArpgQualityGlintRenderTypes
 * for the matching type and returns that type in place of the vanilla result. Otherwise the
 * vanilla getter runs unchanged.
 */
package com.callavio.client.mixin;

import com.callavio.client.render.ArpgGlintRenderingContext;
import com.callavio.client.render.ArpgQualityGlintRenderTypes;
import com.callavio.item.ArpgCursedVariant;
import com.callavio.item.ArpgItemQuality;

import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(RenderTypes.class)
public abstract class RenderTypesMixin {
    /**
     * The hook is cancellable so that setting a return value skips the vanilla body; the
     * translucent, entity and armor hooks below follow the same pattern.
     */
    @Inject(method = "glint", at = @At("HEAD"), cancellable = true)
    private static void callavio$replaceGlint(CallbackInfoReturnable<RenderType> cir) {
        ArpgItemQuality quality = ArpgGlintRenderingContext.currentQuality();
        ArpgCursedVariant cursedVariant = ArpgGlintRenderingContext.currentCursedVariant();
        override(cir, quality, ArpgQualityGlintRenderTypes.getGlint(quality, cursedVariant));
    }

    @Inject(method = "glintTranslucent", at = @At("HEAD"), cancellable = true)
    private static void callavio$replaceGlintTranslucent(CallbackInfoReturnable<RenderType> cir) {
        ArpgItemQuality quality = ArpgGlintRenderingContext.currentQuality();
        ArpgCursedVariant cursedVariant = ArpgGlintRenderingContext.currentCursedVariant();
        override(cir, quality, ArpgQualityGlintRenderTypes.getGlintTranslucent(quality, cursedVariant));
    }

    @Inject(method = "entityGlint", at = @At("HEAD"), cancellable = true)
    private static void callavio$replaceEntityGlint(CallbackInfoReturnable<RenderType> cir) {
        ArpgItemQuality quality = ArpgGlintRenderingContext.currentQuality();
        ArpgCursedVariant cursedVariant = ArpgGlintRenderingContext.currentCursedVariant();
        override(cir, quality, ArpgQualityGlintRenderTypes.getEntityGlint(quality, cursedVariant));
    }

    @Inject(method = "armorEntityGlint", at = @At("HEAD"), cancellable = true)
    private static void callavio$replaceArmorEntityGlint(CallbackInfoReturnable<RenderType> cir) {
        ArpgItemQuality quality = ArpgGlintRenderingContext.currentQuality();
        ArpgCursedVariant cursedVariant = ArpgGlintRenderingContext.currentCursedVariant();
        override(cir, quality, ArpgQualityGlintRenderTypes.getArmorEntityGlint(quality, cursedVariant));
    }

    private static void override(CallbackInfoReturnable<RenderType> cir, ArpgItemQuality quality, RenderType customType) {
        // Common quality keeps the vanilla glint, and so does a null lookup result; in both cases
        // the return value stays unset and the vanilla method runs.
        if (quality.isCommon() || customType == null) {
            return;
        }
        // Setting a return value on a cancellable callback cancels the target, so the vanilla
        // method returns this custom type.
        cir.setReturnValue(customType);
    }
}
