// Stand-in for the game's Enchantment: only the members this mod calls, plain state, no game rules.
package net.minecraft.world.item.enchantment;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.tags.EnchantmentTags;

// A data-driven enchantment: its name and highest level (effects are not simulated here).
public record Enchantment(Component description, int maxLevel) {
    public int getMaxLevel() {
        return this.maxLevel;
    }

    // "Name Level" as shown in tooltips; curses in red, others in gray.
    public static Component getFullname(Holder<Enchantment> enchantment, int level) {
        MutableComponent name = enchantment.value().description().copy();
        name.withStyle(enchantment.is(EnchantmentTags.CURSE) ? ChatFormatting.RED : ChatFormatting.GRAY);
        if (level != 1 || enchantment.value().getMaxLevel() != 1) {
            name.append(" ").append(Component.translatable("enchantment.level." + level));
        }
        return name;
    }
}
