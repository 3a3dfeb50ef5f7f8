// Stand-in for the game's EntityEquipment: only the members this mod calls, plain state, no game rules.
package net.minecraft.world.entity;

import java.util.EnumMap;

import net.minecraft.world.item.ItemStack;

public class EntityEquipment {
    private final EnumMap<EquipmentSlot, ItemStack> items = new EnumMap<>(EquipmentSlot.class);

    public ItemStack get(EquipmentSlot slot) {
        return this.items.getOrDefault(slot, ItemStack.EMPTY);
    }

    public ItemStack set(EquipmentSlot slot, ItemStack stack) {
        ItemStack previous = this.items.put(slot, stack);
        return previous != null ? previous : ItemStack.EMPTY;
    }

    // Drops every equipped stack through the owner; a mob only drops a slot that passes its drop chance.
    public void dropAll(LivingEntity owner) {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = this.get(slot);
            if (stack.isEmpty()) {
                continue;
            }
            if (owner instanceof Mob mob) {
                float chance = mob.getDropChances().byEquipment(slot);
                if (chance <= 0.0F || owner.getRandom().nextFloat() >= chance) {
                    continue;
                }
            }
            owner.drop(stack, true, false);
            this.items.put(slot, ItemStack.EMPTY);
        }
    }
}
