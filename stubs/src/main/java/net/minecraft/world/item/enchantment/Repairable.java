// Stand-in for the game's Repairable: only the members this mod calls, plain state, no game rules.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.HolderSet;
import net.minecraft.world.item.Item;

// The items that repair this item in an anvil.
public record Repairable(HolderSet<Item> items) {
}
