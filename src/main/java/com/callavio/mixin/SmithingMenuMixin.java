/*
 * Lets the smithing table take ARPG transmutation inputs alongside vanilla recipes. Each of three
 * withSlot calls in createInputSlotDefinitions is redirected so that its slot also accepts stacks
 * the transmutation service allows for that index. After createResult, an empty result slot is
 * filled from the service using the three inputs. Quick-moves are allowed into an empty slot that
 * would accept the stack, and taking any result reports the inputs and output to the advancement
 * service. The accessor supplies the input and result containers.
 */
package com.callavio.mixin;

import com.callavio.advancement.ArpgAdvancementService;
import com.callavio.item.ArpgWeaponTransmutationService;

import java.util.function.Predicate;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ItemCombinerMenuSlotDefinition;
import net.minecraft.world.inventory.SmithingMenu;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(SmithingMenu.class)
public abstract class SmithingMenuMixin {

    /**
     * Ordinal 0 picks the first withSlot call, and its vanilla arguments pass through unchanged
     * apart from the widened predicate.
     */
    @Redirect(method = "createInputSlotDefinitions", at = @At(value = "INVOKE", ordinal = 0, target = "Lnet/minecraft/world/inventory/ItemCombinerMenuSlotDefinition$Builder;withSlot(IIILjava/util/function/Predicate;)Lnet/minecraft/world/inventory/ItemCombinerMenuSlotDefinition$Builder;"))
    private static ItemCombinerMenuSlotDefinition.Builder callavio$allowTransmutationTemplateInput(
            ItemCombinerMenuSlotDefinition.Builder builder,
            int slotIndex,
            int xPlacement,
            int yPlacement,
            Predicate<ItemStack> mayPlace
    ) {
        return allowTransmutationInput(builder, slotIndex, xPlacement, yPlacement, mayPlace);
    }

    /**
     * Ordinal 1 picks the second withSlot call and gets the same wrapping, so one redirect covers
     * each call.
     */
    @Redirect(method = "createInputSlotDefinitions", at = @At(value = "INVOKE", ordinal = 1, target = "Lnet/minecraft/world/inventory/ItemCombinerMenuSlotDefinition$Builder;withSlot(IIILjava/util/function/Predicate;)Lnet/minecraft/world/inventory/ItemCombinerMenuSlotDefinition$Builder;"))
    private static ItemCombinerMenuSlotDefinition.Builder callavio$allowTransmutationBaseInput(
            ItemCombinerMenuSlotDefinition.Builder builder,
            int slotIndex,
            int xPlacement,
            int yPlacement,
            Predicate<ItemStack> mayPlace
    ) {
        return allowTransmutationInput(builder, slotIndex, xPlacement, yPlacement, mayPlace);
    }

    /**
     * Ordinal 2 picks the third withSlot call, and the ordinals depend on vanilla's call order
     * within the method.
     */
    @Redirect(method = "createInputSlotDefinitions", at = @At(value = "INVOKE", ordinal = 2, target = "Lnet/minecraft/world/inventory/ItemCombinerMenuSlotDefinition$Builder;withSlot(IIILjava/util/function/Predicate;)Lnet/minecraft/world/inventory/ItemCombinerMenuSlotDefinition$Builder;"))
    private static ItemCombinerMenuSlotDefinition.Builder callavio$allowTransmutationAdditionalInput(
            ItemCombinerMenuSlotDefinition.Builder builder,
            int slotIndex,
            int xPlacement,
            int yPlacement,
            Predicate<ItemStack> mayPlace
    ) {
        return allowTransmutationInput(builder, slotIndex, xPlacement, yPlacement, mayPlace);
    }

    // Widens the vanilla slot predicate so transmutation inputs are also accepted.
    private static ItemCombinerMenuSlotDefinition.Builder allowTransmutationInput(
            ItemCombinerMenuSlotDefinition.Builder builder,
            int slotIndex,
            int xPlacement,
            int yPlacement,
            Predicate<ItemStack> mayPlace
    ) {
        // The vanilla test runs first, so stacks vanilla accepts never reach the service, and the
        // captured slotIndex lets the service judge each slot separately.
        Predicate<ItemStack> wrappedMayPlace = stack -> mayPlace.test(stack)
                || ArpgWeaponTransmutationService.canPlaceInSmithingSlot(slotIndex, stack);
        return builder.withSlot(slotIndex, xPlacement, yPlacement, wrappedMayPlace);
    }

    @Inject(method = "createResult", at = @At("TAIL"))
    private void callavio$createTransmutationResult(CallbackInfo ci) {
        ItemCombinerMenuAccessor menuAccessor = (ItemCombinerMenuAccessor) this;

        // Only fill in a transmutation result when vanilla produced nothing.
        if (!menuAccessor.callavio$getResultSlots().getItem(0).isEmpty()) {
            return;
        }

        // Inputs 0, 1 and 2 are passed in order, and an empty Optional leaves the result slot
        // empty.
        Container inputSlots = menuAccessor.callavio$getInputSlots();
        ArpgWeaponTransmutationService.createSmithingResult(
                inputSlots.getItem(0),
                inputSlots.getItem(1),
                inputSlots.getItem(2)
        ).ifPresent(resultStack -> menuAccessor.callavio$getResultSlots().setItem(0, resultStack));
    }

    @Inject(method = "canMoveIntoInputSlots", at = @At("HEAD"), cancellable = true)
    private void callavio$canMoveTransmutationInput(ItemStack stack, CallbackInfoReturnable<Boolean> cir) {
        SmithingMenu menu = (SmithingMenu) (Object) this;

        // Slots are checked in the order 0, 1, 2, and the method returns true for the first empty
        // slot the service accepts. If none qualifies, no value is set and vanilla decides. For
        // example, a stack accepted only for slot 1 while slot 1 is occupied falls through to
        // vanilla.
        if (ArpgWeaponTransmutationService.canPlaceInSmithingSlot(0, stack) && !menu.getSlot(0).hasItem()) {
            cir.setReturnValue(true);
            return;
        }
        if (ArpgWeaponTransmutationService.canPlaceInSmithingSlot(1, stack) && !menu.getSlot(1).hasItem()) {
            cir.setReturnValue(true);
            return;
        }
        if (ArpgWeaponTransmutationService.canPlaceInSmithingSlot(2, stack) && !menu.getSlot(2).hasItem()) {
            cir.setReturnValue(true);
        }
    }

    @Inject(method = "onTake", at = @At("HEAD"))
    private void callavio$awardTransmutationAdvancements(Player player, ItemStack stack, CallbackInfo ci) {
        // Runs at the head of onTake, before the rest of vanilla's onTake, so the inputs are read
        // as they were when the result was taken. This call is made for every take, not only for
        // transmutation results.
        Container inputSlots = ((ItemCombinerMenuAccessor) this).callavio$getInputSlots();
        ArpgAdvancementService.onSmithingResult(
                player,
                inputSlots.getItem(0),
                inputSlots.getItem(1),
                inputSlots.getItem(2),
                stack
        );
    }
}
