/*
 * Exposes MerchantOffer's result stack for reading and for replacing. @Mutable lets the generated
 * setter assign the field even though the target class declares it final.
 */
package com.callavio.mixin;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.MerchantOffer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(MerchantOffer.class)
public interface MerchantOfferAccessor {
    @Accessor("result")
    ItemStack callavio$getResultStack();

    @Accessor("result")
    @Mutable
    void callavio$setResultStack(ItemStack resultStack);
}
