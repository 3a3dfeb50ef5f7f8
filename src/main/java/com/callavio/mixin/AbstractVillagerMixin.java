/*
 * Post-processes the merchant offers each time a villager's offers are fetched, and sends standard
 * villagers and wandering traders to separate trade-service routines. The list object that
 * getOffers returns is handed on as is, so any change the service makes shows up in what the
 * caller receives.
 */
package com.callavio.mixin;

import com.callavio.trade.ArpgVillagerTradeService;

import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.wanderingtrader.WanderingTrader;
import net.minecraft.world.item.trading.MerchantOffers;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(AbstractVillager.class)
public abstract class AbstractVillagerMixin {

    /**
     * Augments existing trades on the offers returned by getOffers.
     */
    @Inject(method = "getOffers", at = @At("RETURN"))
    private void callavio$augmentExistingTrades(CallbackInfoReturnable<MerchantOffers> cir) {
        AbstractVillager villager = (AbstractVillager) (Object) this;
        MerchantOffers offers = cir.getReturnValue();
        
        // Logic for standard Villagers
        if (villager instanceof Villager actualVillager) {
            ArpgVillagerTradeService.processVillagerOffers(actualVillager, offers);
        } 
        // Logic for Wandering Traders
        else if (villager instanceof WanderingTrader trader) {
            ArpgVillagerTradeService.processWanderingTraderOffers(trader, offers);
        }
    }
}
