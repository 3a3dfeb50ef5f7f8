/*
 * Exposes the protected input and result containers of ItemCombinerMenu so other code can read and
 * change the slots of combining menus.
 */
package com.callavio.mixin;

import net.minecraft.world.Container;
import net.minecraft.world.inventory.ItemCombinerMenu;
import net.minecraft.world.inventory.ResultContainer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@SuppressWarnings("UnusedMixin")
@Mixin(ItemCombinerMenu.class)
public interface ItemCombinerMenuAccessor {
	@Accessor("inputSlots")
	Container callavio$getInputSlots();

	@Accessor("resultSlots")
	ResultContainer callavio$getResultSlots();
}
