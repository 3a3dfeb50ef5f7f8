/*
 * Exposes the crafting grid container of AbstractCraftingMenu, which the crafting quick-move hook
 * reads to rebuild the craft input.
 */
package com.callavio.mixin;

import net.minecraft.world.inventory.AbstractCraftingMenu;
import net.minecraft.world.inventory.CraftingContainer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(AbstractCraftingMenu.class)
public interface AbstractCraftingMenuAccessor {
    @Accessor("craftSlots")
    CraftingContainer callavio$getCraftSlots();
}
