/*
 * Holds resource keys for the four runeforged elemental enchantments, along with helpers that read
 * a key's level from a stack, turn a level into a Sharpness-like bonus and build an enchanted
 * book. The keys only name enchantments; resolving one to a holder needs a registry lookup, as
 * createEnchantedBook performs.
 */
package com.callavio.enchantment;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;

public final class ArpgEnchantments {
    public static final ResourceKey<Enchantment> FIRE = key("fire");
    public static final ResourceKey<Enchantment> LOW_TEMPERATURE = key("low_temperature");
    public static final ResourceKey<Enchantment> LIGHTNING = key("lightning");
    public static final ResourceKey<Enchantment> HOLY = key("holy");

    private ArpgEnchantments() {
    }

    /**
     * Scans only the stack's applied enchantments for a holder matching the key and returns 0 when
     * none matches; stored book enchantments are not read.
     */
    public static int getLevel(ItemStack stack, ResourceKey<Enchantment> enchantmentKey) {
        for (Object2IntMap.Entry<Holder<Enchantment>> entry : stack.getEnchantments().entrySet()) {
            if (entry.getKey().is(enchantmentKey)) {
                return entry.getIntValue();
            }
        }

        return 0;
    }

    /**
     * Starts at 1.0 for level 1 and adds 0.5 for each further level, so level 3 gives 1 + 0.5 × 2
     * = 2.0. A level of zero or below gives 0.
     */
    public static double sharpnessStyleDamage(int level) {
        if (level <= 0) {
            return 0.0D;
        }

        return 1.0D + (0.5D * (level - 1));
    }

    public static ItemStack createEnchantedBook(HolderLookup.Provider holders, ResourceKey<Enchantment> enchantmentKey, int level) {
        ItemStack book = new ItemStack(Items.ENCHANTED_BOOK);
        // getOrThrow fails when the enchantment registry has no entry for the key.
        Holder<Enchantment> enchantment = holders.lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(enchantmentKey);
        ItemEnchantments.Mutable mutable = new ItemEnchantments.Mutable(ItemEnchantments.EMPTY);
        mutable.set(enchantment, level);
        // Written as stored enchantments rather than applied ones, which is how enchanted books
        // carry them.
        book.set(DataComponents.STORED_ENCHANTMENTS, mutable.toImmutable());
        return book;
    }

    private static ResourceKey<Enchantment> key(String path) {
        return ResourceKey.create(Registries.ENCHANTMENT, Identifier.fromNamespaceAndPath("runeforged", path));
    }
}
