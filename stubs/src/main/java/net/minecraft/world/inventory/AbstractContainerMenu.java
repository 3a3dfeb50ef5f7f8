// Stand-in for the game's AbstractContainerMenu: only the members this mod calls, plain state, no game rules.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

// An open screen's slots (menu index -> container slot) and shown numbers; moves stacks between slots.
public abstract class AbstractContainerMenu {
    public final List<Slot> slots = new ArrayList<>();
    private final List<DataSlot> dataSlots = new ArrayList<>();
    public final int containerId;

    protected AbstractContainerMenu(int containerId) {
        this.containerId = containerId;
    }

    protected Slot addSlot(Slot slot) {
        slot.index = this.slots.size();
        this.slots.add(slot);
        return slot;
    }

    protected DataSlot addDataSlot(DataSlot dataSlot) {
        this.dataSlots.add(dataSlot);
        return dataSlot;
    }

    // The 27 main slots (container slots 9-35) then the 9 hotbar slots (0-8) of a player inventory.
    protected void addStandardInventorySlots(Container playerInventory, int left, int top) {
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                addSlot(new Slot(playerInventory, column + row * 9 + 9, left + column * 18, top + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            addSlot(new Slot(playerInventory, column, left + column * 18, top + 58));
        }
    }

    public Slot getSlot(int index) {
        return this.slots.get(index);
    }

    public List<ItemStack> getItems() {
        List<ItemStack> items = new ArrayList<>();
        for (Slot slot : this.slots) {
            items.add(slot.getItem());
        }
        return items;
    }

    public abstract ItemStack quickMoveStack(Player player, int index);

    public void slotsChanged(Container container) {
    }

    // Moves as much of stack as fits into menu slots [start, end): first onto equal stacks, then into empty slots.
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
            for (int i = 0; i < end - start && !stack.isEmpty(); i++) {
                Slot slot = this.slots.get(reverse ? end - 1 - i : start + i);
                ItemStack current = slot.getItem();
                if (pass == 0 && !current.isEmpty() && ItemStack.isSameItemSameComponents(stack, current)) {
                    int room = slot.getMaxStackSize(current) - current.getCount();
                    int amount = Math.min(room, stack.getCount());
                    if (amount > 0) {
                        current.grow(amount);
                        stack.shrink(amount);
                        slot.setChanged();
                        moved = true;
                    }
                } else if (pass == 1 && current.isEmpty() && slot.mayPlace(stack)) {
                    int amount = Math.min(slot.getMaxStackSize(stack), stack.getCount());
                    slot.setByPlayer(stack.split(amount));
                    moved = true;
                }
            }
        }
        return moved;
    }
}
