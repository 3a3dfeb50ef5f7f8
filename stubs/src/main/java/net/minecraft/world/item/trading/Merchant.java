// Stand-in for the game's Merchant: only the members this mod calls, plain state, no game rules.
package net.minecraft.world.item.trading;

// Something that trades with players; the mod only tests for it with instanceof.
public interface Merchant {
    MerchantOffers getOffers();
}
