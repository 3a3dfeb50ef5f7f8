/*
 * Lets code outside Blaze call its setCharged method to switch the charged state.
 */
package com.callavio.mixin;

import net.minecraft.world.entity.monster.Blaze;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(Blaze.class)
public interface BlazeInvoker {
    @Invoker("setCharged")
    void callavio$setCharged(boolean charged);
}
