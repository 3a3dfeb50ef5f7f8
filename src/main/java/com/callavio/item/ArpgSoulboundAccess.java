/*
 * Declares how to remember item stacks that are kept through death one at a time and later hand
 * them all back as a list.
 */
package com.callavio.item;

import java.util.List;

import net.minecraft.world.item.ItemStack;

public interface ArpgSoulboundAccess {
    void callavio$rememberKeptOnDeathItem(ItemStack stack);

    List<ItemStack> callavio$drainKeptOnDeathItems();
}
