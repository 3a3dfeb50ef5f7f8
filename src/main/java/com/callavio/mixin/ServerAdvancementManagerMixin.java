/*
 * Runs after vanilla apply has rebuilt the server's advancement tree from loaded data, then hands
 * that tree to the layout service. Because of this, the fixed layout is applied again on each load
 * instead of being left to vanilla positioning.
 */
package com.callavio.mixin;

import com.callavio.advancement.ArpgAdvancementLayoutService;

import java.util.Map;

import net.minecraft.advancements.Advancement;
import net.minecraft.resources.Identifier;
import net.minecraft.server.ServerAdvancementManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.profiling.ProfilerFiller;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerAdvancementManager.class)
public abstract class ServerAdvancementManagerMixin {
    @Inject(method = "apply", at = @At("TAIL"))
    private void callavio$applyFixedLayout(
            Map<Identifier, Advancement> preparations,
            ResourceManager manager,
            ProfilerFiller profiler,
            CallbackInfo ci
    ) {
        // The double cast through Object lets the mixin class call the target instance's own
        // tree() accessor.
        ServerAdvancementManager managerInstance = (ServerAdvancementManager) (Object) this;
        ArpgAdvancementLayoutService.apply(managerInstance.tree());
    }
}
