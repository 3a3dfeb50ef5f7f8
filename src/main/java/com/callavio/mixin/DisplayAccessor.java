/*
 * Lets code outside Display call its setters for billboard mode, transformation, brightness
 * override, position and rotation interpolation duration, view range, shadow strength, width,
 * height and glow color. Display entities can then be configured directly through these invokers.
 */
package com.callavio.mixin;

import com.mojang.math.Transformation;

import net.minecraft.util.Brightness;
import net.minecraft.world.entity.Display;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(Display.class)
public interface DisplayAccessor {
    @Invoker("setBillboardConstraints")
    void callavio$setBillboardConstraints(Display.BillboardConstraints billboardConstraints);

    @Invoker("setTransformation")
    void callavio$setTransformation(Transformation transformation);

    @Invoker("setBrightnessOverride")
    void callavio$setBrightnessOverride(Brightness brightness);

    @Invoker("setPosRotInterpolationDuration")
    void callavio$setPosRotInterpolationDuration(int interpolationDuration);

    @Invoker("setViewRange")
    void callavio$setViewRange(float viewRange);

    @Invoker("setShadowStrength")
    void callavio$setShadowStrength(float shadowStrength);

    @Invoker("setWidth")
    void callavio$setWidth(float width);

    @Invoker("setHeight")
    void callavio$setHeight(float height);

    /**
     * The glow color is passed as one int value, just as the Display setter takes it.
     */
    @Invoker("setGlowColorOverride")
    void callavio$setGlowColorOverride(int glowColor);
}
