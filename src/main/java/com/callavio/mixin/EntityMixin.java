package com.callavio.mixin;

import com.callavio.monster.ArpgNameplateDisplayService;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.storage.ValueOutput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * A nameplate target is saved with its own name visibility, not the hidden one the nameplate
 * needs while it shows.
 */
@Mixin(Entity.class)
public abstract class EntityMixin {
    @Inject(method = "saveWithoutId", at = @At("HEAD"))
    private void callavio$restoreNameVisibilityForSave(ValueOutput output, CallbackInfo ci) {
        ArpgNameplateDisplayService.setCustomNameVisibleForSave((Entity) (Object) this, true);
    }

    @Inject(method = "saveWithoutId", at = @At("RETURN"))
    private void callavio$hideNameAfterSave(ValueOutput output, CallbackInfo ci) {
        ArpgNameplateDisplayService.setCustomNameVisibleForSave((Entity) (Object) this, false);
    }
}
