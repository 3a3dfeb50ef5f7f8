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

    public MerchantOffer(ItemCost baseCostA, ItemStack result, int maxUses, int xp, float priceMultiplier) {
        this.baseCostA = baseCostA;
        this.result = result;
        this.maxUses = maxUses;
        this.xp = xp;
        this.priceMultiplier = priceMultiplier;
    }

    public ItemStack getCostA() {
        return this.baseCostA.itemStack();
    }

    public ItemStack getResult() {
        return this.result;
    }

    public int getMaxUses() {
        return this.maxUses;
    }
}
