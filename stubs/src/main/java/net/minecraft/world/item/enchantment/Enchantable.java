// Stand-in for the game's Enchantable: only the members this mod calls, plain state, no game rules.
package net.minecraft.world.item.enchantment;

// Marks an item as enchantable at a table, with its enchantability value.
public record Enchantable(int value) {
}
