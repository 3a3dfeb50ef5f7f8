/*
 * Routes each crafting result the player takes through the ARPG crafting service. After remove
 * returns a stack, the service may swap in a finalized stack built from the grid and the player.
 * At the start of onTake, the service either finalizes a preview result or handles a standard one.
 * Both hooks read the current grid through the shadowed craftSlots.
 */
package com.callavio.mixin;

import com.callavio.item.ArpgCraftingResultService;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.inventory.ResultSlot;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ResultSlot.class)
public abstract class ResultSlotMixin {
    @Shadow @Final private CraftingContainer craftSlots;
    @Shadow @Final private Player player;

    @Inject(method = "remove", at = @At("RETURN"), cancellable = true)
    private void callavio$finalizeCurrencyCraft(int amount, CallbackInfoReturnable<ItemStack> cir) {
        ItemStack removedStack = cir.getReturnValue();
        // A non-positive amount or an empty removal means nothing was taken, so no finalization is
        // attempted.
        if (amount <= 0 || removedStack.isEmpty()) {
            return;
        }

        // An empty Optional leaves vanilla's removed stack in place, while a present one replaces
        // the stack the caller receives.
        ArpgCraftingResultService.createFinalizedResult(
                this.craftSlots.asPositionedCraftInput().input(),
                this.player,
                removedStack
        ).ifPresent(cir::setReturnValue);
    }

    @Inject(method = "onTake", at = @At("HEAD"))
    private void callavio$finalizeCurrencyCraftFallback(Player player, ItemStack stack, CallbackInfo ci) {
        // Stacks not flagged as previews take the standard path, and the early return keeps them
        // out of finalizeCraftingResult.
        if (!ArpgCraftingResultService.needsPreviewFinalization(stack)) {
            ArpgCraftingResultService.handleStandardCraftingResult(
                    this.craftSlots.asPositionedCraftInput().input(),
                    player,
                    stack
            );
            return;
        }

        ArpgCraftingResultService.finalizeCraftingResult(this.craftSlots.asPositionedCraftInput().input(), player, stack);
    }
}
