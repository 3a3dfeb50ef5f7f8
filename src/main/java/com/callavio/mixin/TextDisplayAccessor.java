/*
 * Exposes five Display.TextDisplay setters as invokers, so other code can cast a text display to
 * this interface and set its text, line width, opacity, background color and flags directly.
 */
package com.callavio.mixin;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Display;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(Display.TextDisplay.class)
public interface TextDisplayAccessor {
    @Invoker("setText")
    void callavio$setText(Component text);

    @Invoker("setLineWidth")
    void callavio$setLineWidth(int lineWidth);

    @Invoker("setTextOpacity")
    void callavio$setTextOpacity(byte opacity);

    @Invoker("setBackgroundColor")
    void callavio$setBackgroundColor(int color);

    @Invoker("setFlags")
    void callavio$setFlags(byte flags);
}
