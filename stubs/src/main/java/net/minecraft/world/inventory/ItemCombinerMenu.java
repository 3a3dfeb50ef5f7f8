// Stand-in for the game's ItemCombinerMenu: only the members this mod calls, plain state, no game rules.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

// A menu that combines its input slots into one result (anvil, smithing table): menu slots are the
// inputs, then the result, then the player's inventory. The result is worked out on every input change.
public abstract class ItemCombinerMenu extends AbstractContainerMenu {
    protected final ResultContainer resultSlots = new ResultContainer();
    /**
     * Unlike the game's menu, which hands the input items back to the player when the screen
     * closes, this stub has no close step, so items left in these slots stay here.
     */
    protected final Container inputSlots;
    protected final Player player;
    private final int resultSlotIndex;

    protected ItemCombinerMenu(int containerId, Inventory inventory, ItemCombinerMenuSlotDefinition definition) {
        super(containerId);
        this.player = inventory.player;
        // Unlike the game's version, this override does not call SimpleContainer's own setChanged
        // first, so an input change only runs this menu's slotsChanged and, through it,
        // createResult.
        this.inputSlots = new SimpleContainer(definition.getNumOfInputSlots()) {
            @Override
            public void setChanged() {
                ItemCombinerMenu.this.slotsChanged(this);
            }
        };
        for (ItemCombinerMenuSlotDefinition.SlotDefinition slot : definition.getSlots()) {
            addSlot(new Slot(this.inputSlots, slot.slotIndex(), slot.x(), slot.y()) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    return slot.mayPlace().test(stack);
                }
            });
        }
        ItemCombinerMenuSlotDefinition.SlotDefinition result = definition.getResultSlot();
        this.resultSlotIndex = this.slots.size();
        addSlot(new Slot(this.resultSlots, 0, result.x(), result.y()) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return false;
            }

            @Override
            public boolean mayPickup(Player player) {
                return ItemCombinerMenu.this.mayPickup(player, hasItem());
            }

            @Override
            public void onTake(Player player, ItemStack stack) {
                ItemCombinerMenu.this.onTake(player, stack);
            }
        });
        addStandardInventorySlots(inventory, 8, 84);
    }

    protected abstract boolean mayPickup(Player player, boolean hasStack);

    protected abstract void onTake(Player player, ItemStack stack);

    public abstract void createResult();

    @Override
    public void slotsChanged(Container container) {
        if (container == this.inputSlots) {
            createResult();
        }
    }

    // Whether shift-click may send the stack to an empty input slot that accepts it.
    protected boolean canMoveIntoInputSlots(ItemStack stack) {
        for (int i = 0; i < this.resultSlotIndex; i++) {
            Slot slot = this.slots.get(i);
            if (!slot.hasItem() && slot.mayPlace(stack)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = this.slots.get(index);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = slot.getItem();
        ItemStack before = stack.copy();
        int inventoryStart = this.resultSlotIndex + 1;
        boolean moved;
        if (index == this.resultSlotIndex) {
            if (!slot.mayPickup(player)) {
                return ItemStack.EMPTY;
            }
            moved = moveItemStackTo(stack, inventoryStart, this.slots.size(), true);
        } else if (index < this.resultSlotIndex) {
            moved = moveItemStackTo(stack, inventoryStart, this.slots.size(), false);
        } else {
            moved = canMoveIntoInputSlots(stack) && moveItemStackTo(stack, 0, this.resultSlotIndex, false);
        }
        if (!moved) {
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        if (index == this.resultSlotIndex) {
            slot.onTake(player, before);
        }
        return before;
    }
}
