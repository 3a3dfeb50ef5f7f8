// Stand-in for the game's EnchantmentInstance: only the members this mod calls, plain state, no game rules.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.Holder;

public record EnchantmentInstance(Holder<Enchantment> enchantment, int level) {
}
