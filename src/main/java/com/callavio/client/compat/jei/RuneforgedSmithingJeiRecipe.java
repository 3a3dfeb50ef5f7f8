/*
 * Holds one smithing preview: its id, the template, the alternative bases and additions, and the
 * output. The compact constructor turns both lists into immutable copies, so the caller's lists
 * can change without affecting the record.
 */
package com.callavio.client.compat.jei;

import java.util.List;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

record RuneforgedSmithingJeiRecipe(Identifier id, ItemStack template, List<ItemStack> bases, List<ItemStack> additions, ItemStack output) {
    RuneforgedSmithingJeiRecipe {
        bases = List.copyOf(bases);
        additions = List.copyOf(additions);
    }
}
