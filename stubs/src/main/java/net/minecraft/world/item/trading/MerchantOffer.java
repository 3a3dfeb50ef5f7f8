// Stand-in for the game's MerchantOffer: only the members this mod calls, plain state, no game rules.
package net.minecraft.world.item.trading;

import net.minecraft.world.item.ItemStack;

// One trade: cost, result, use limit, experience and price multiplier.
public class MerchantOffer {
    private final ItemCost baseCostA;
    private final ItemStack result;
    private final int maxUses;
    private final int xp;
    private final float priceMultiplier;
    private int uses;

    public MerchantOffer(ItemCost baseCostA, ItemStack result, int maxUses, int xp, float priceMultiplier) {
        this.baseCostA = baseCostA;
        this.result = result;
        this.maxUses = maxUses;
        this.xp = xp;
        this.priceMultiplier = priceMultiplier;
    }

    public ItemCost getItemCostA() {
        return this.baseCostA;
    }

    public ItemStack getCostA() {
        return this.baseCostA.itemStack();
    }

    public ItemStack getResult() {
        return this.result;
    }

    // A fresh copy of the result for the buyer.
    public ItemStack assemble() {
        return this.result.copy();
    }

    public int getMaxUses() {
        return this.maxUses;
    }

    public int getUses() {
        return this.uses;
    }

    public void increaseUses() {
        this.uses++;
    }

    public boolean isOutOfStock() {
        return this.uses >= this.maxUses;
    }

    public int getXp() {
        return this.xp;
    }

    public float getPriceMultiplier() {
        return this.priceMultiplier;
    }
}
