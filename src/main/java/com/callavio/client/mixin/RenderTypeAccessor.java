/*
 * Exposes RenderType's create factory, which builds a render type from a name and a RenderSetup.
 */
package com.callavio.client.mixin;

import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(RenderType.class)
public interface RenderTypeAccessor {
    @Invoker("create")
    static RenderType callavio$create(String name, RenderSetup renderSetup) {
        // Mixin replaces this body at load time.
        throw new AssertionError();
    }
}
