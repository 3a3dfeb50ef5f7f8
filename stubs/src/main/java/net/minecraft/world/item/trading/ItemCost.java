// Stand-in for the game's ItemCost: only the members this mod calls, plain state, no game rules.
package net.minecraft.world.item.trading;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

// What a trade asks for: an item and a count.
public record ItemCost(Item item, int count) {
    public ItemStack itemStack() {
        return new ItemStack(this.item, this.count);
    }
}
