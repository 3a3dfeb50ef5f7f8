/*
 * Raises the upper clamp of selected ranged attributes. Before vanilla sanitizeValue runs, it asks
 * ArpgAttributeCaps for an override maximum for this attribute's description id. If the override
 * raises the limit, the value is clamped here and vanilla clamping is skipped.
 */
package com.callavio.mixin;

import com.callavio.combat.ArpgAttributeCaps;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(RangedAttribute.class)
public abstract class RangedAttributeMixin extends Attribute {
    protected RangedAttributeMixin(String descriptionId, double defaultValue) {
        super(descriptionId, defaultValue);
    }

    @Shadow
    public abstract double getMinValue();

    @Shadow
    public abstract double getMaxValue();

    @Inject(method = "sanitizeValue", at = @At("HEAD"), cancellable = true)
    private void callavio$expandSelectedAttributeCaps(double value, CallbackInfoReturnable<Double> cir) {
        // The attribute's own maximum is passed in, so the cap service can return it unchanged
        // when there is no override.
        double maxValue = ArpgAttributeCaps.overrideAttributeMax(this.getDescriptionId(), this.getMaxValue());
        // Only take over clamping when the override raises the vanilla maximum
        if (maxValue <= this.getMaxValue()) {
            return;
        }

        // Example: vanilla max 30, override 100, value 250 gives 100. A NaN value gives the
        // attribute's minimum.
        cir.setReturnValue(Double.isNaN(value) ? this.getMinValue() : Mth.clamp(value, this.getMinValue(), maxValue));
    }
}
