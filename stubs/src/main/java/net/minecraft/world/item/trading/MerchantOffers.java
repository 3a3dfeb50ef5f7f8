// Stand-in for the game's MerchantOffers: only the members this mod calls, plain state, no game rules.
package net.minecraft.world.item.trading;

import java.util.ArrayList;

public class MerchantOffers extends ArrayList<MerchantOffer> {
    public MerchantOffers() {
    }
}
