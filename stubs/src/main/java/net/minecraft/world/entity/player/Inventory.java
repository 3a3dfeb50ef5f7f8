// Stand-in for the game's Inventory: only the members this mod calls, plain state, no game rules.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.world.Container;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

// The 36 main slots; slots 36-40 reach the player's feet, legs, chest, head and offhand equipment.
public class Inventory implements Container {
    public static final int INVENTORY_SIZE = 36;
    private static final int SELECTION_SIZE = 9;
    private static final EquipmentSlot[] EQUIPMENT_SLOTS = {
            EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD, EquipmentSlot.OFFHAND
    };

    public final Player player;
    private final List<ItemStack> items = new ArrayList<>(Collections.nCopies(INVENTORY_SIZE, ItemStack.EMPTY));
    private int selected;

    public Inventory(Player player) {
        this.player = player;
    }

    public int getSelectedSlot() {
        return this.selected;
    }

    public void setSelectedSlot(int slot) {
        if (slot >= 0 && slot < SELECTION_SIZE) {
            this.selected = slot;
        }
    }

    public ItemStack getSelectedItem() {
        return this.items.get(this.selected);
    }

    public ItemStack setSelectedItem(ItemStack stack) {
        return this.items.set(this.selected, stack);
    }

    @Override
    public int getContainerSize() {
        return INVENTORY_SIZE + EQUIPMENT_SLOTS.length;
    }

    @Override
    public ItemStack getItem(int slot) {
        if (slot >= 0 && slot < INVENTORY_SIZE) {
            return this.items.get(slot);
        }
        int equipmentIndex = slot - INVENTORY_SIZE;
        if (equipmentIndex >= 0 && equipmentIndex < EQUIPMENT_SLOTS.length) {
            return this.player.getItemBySlot(EQUIPMENT_SLOTS[equipmentIndex]);
        }
        return ItemStack.EMPTY;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        if (slot >= 0 && slot < INVENTORY_SIZE) {
            this.items.set(slot, stack);
            return;
        }
        int equipmentIndex = slot - INVENTORY_SIZE;
        if (equipmentIndex >= 0 && equipmentIndex < EQUIPMENT_SLOTS.length) {
            this.player.setItemSlot(EQUIPMENT_SLOTS[equipmentIndex], stack);
        }
    }

    public int getFreeSlot() {
        for (int i = 0; i < INVENTORY_SIZE; i++) {
            if (this.items.get(i).isEmpty()) {
                return i;
            }
        }
        return -1;
    }

    // Merges into matching stacks first, then fills empty slots; returns whether all of it fit.
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        // The game first tries to merge into the selected hotbar stack and then the offhand before
        // the other slots; this stub walks slots 0 to 35 in order and never merges into the
        // offhand.
        for (int i = 0; i < INVENTORY_SIZE && !stack.isEmpty(); i++) {
            ItemStack existing = this.items.get(i);
            if (!existing.isEmpty() && ItemStack.isSameItemSameComponents(existing, stack)) {
                int room = existing.getMaxStackSize() - existing.getCount();
                int moved = Math.min(room, stack.getCount());
                if (moved > 0) {
                    existing.grow(moved);
                    stack.shrink(moved);
                }
            }
        }
        while (!stack.isEmpty()) {
            int free = this.getFreeSlot();
            if (free < 0) {
                return false;
            }
            int moved = Math.min(stack.getMaxStackSize(), stack.getCount());
            this.items.set(free, stack.copyWithCount(moved));
            stack.shrink(moved);
        }
        return true;
    }

    // What does not fit is dropped at the player's feet.
    public void placeItemBackInInventory(ItemStack stack) {
        if (!this.add(stack) && !stack.isEmpty()) {
            this.player.drop(stack, false, false);
        }
    }

    public boolean contains(ItemStack stack) {
        for (ItemStack item : this.items) {
            if (!item.isEmpty() && ItemStack.isSameItemSameComponents(item, stack)) {
                return true;
            }
        }
        return false;
    }

    // Each held stack's inventory tick: the main slots (the selected one as the main hand), then the worn equipment.
    public void tick() {
        for (int i = 0; i < INVENTORY_SIZE; i++) {
            this.items.get(i).inventoryTick(this.player.level(), this.player, i == this.selected ? EquipmentSlot.MAINHAND : null);
        }
        for (EquipmentSlot slot : EQUIPMENT_SLOTS) {
            this.player.getItemBySlot(slot).inventoryTick(this.player.level(), this.player, slot);
        }
    }

    // Death drop of the main slots through the player (the worn equipment is dropped by the player).
    public void dropAll() {
        for (int i = 0; i < INVENTORY_SIZE; i++) {
            ItemStack stack = this.items.get(i);
            if (!stack.isEmpty()) {
                this.player.drop(stack, true, false);
                this.items.set(i, ItemStack.EMPTY);
            }
        }
    }

    @Override
    public void clearContent() {
        for (int i = 0; i < this.getContainerSize(); i++) {
            this.setItem(i, ItemStack.EMPTY);
        }
    }
}
