/*
 * Intercepts each drop that dropAll makes on a player. Stacks that ArpgUniqueAffixService marks to
 * keep on death are recorded for that player instead of being spawned in the world.
 */
package com.callavio.mixin;

import com.callavio.combat.ArpgUniqueAffixService;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@SuppressWarnings("UnusedMixin")
@Mixin(Inventory.class)
public abstract class InventoryMixin {
	@Redirect(
			method = "dropAll",
			at = @At(
					value = "INVOKE",
					target = "Lnet/minecraft/world/entity/player/Player;drop(Lnet/minecraft/world/item/ItemStack;ZZ)Lnet/minecraft/world/entity/item/ItemEntity;"
			)
	)
	private ItemEntity callavio$keepInventoryUniqueItemsOnDeath(Player player, ItemStack stack, boolean throwRandomly, boolean retainOwnership) {
		// The main slots (held item and hotbar included) are kept the same way as the worn equipment.
		if (ArpgUniqueAffixService.shouldKeepOnDeath(stack)) {
			// The stack is stored against the player so it can be handled later, since it never
			// becomes an item entity.
			ArpgUniqueAffixService.rememberKeptOnDeathItem(player, stack);
			// Null stands for no spawned entity, and the stack is not thrown.
			return null;
		}
		// Every other stack is dropped the vanilla way, with its original flags.
		return player.drop(stack, throwRandomly, retainOwnership);
	}
}
