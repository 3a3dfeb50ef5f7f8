// Stand-in for the game's AbstractCraftingMenu: only the members this mod calls, plain state, no game rules.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;

// A menu with a crafting grid and a result slot; the result is worked out again whenever the grid changes.
public abstract class AbstractCraftingMenu extends AbstractContainerMenu {
    private final int width;
    private final int height;
    protected final CraftingContainer craftSlots;
    protected final ResultContainer resultSlots = new ResultContainer();
    protected final Player owner;
    private final RecipeManager recipes;

    protected AbstractCraftingMenu(int containerId, int width, int height, Player owner, RecipeManager recipes) {
        super(containerId);
        this.width = width;
        this.height = height;
        this.owner = owner;
        this.recipes = recipes;
        this.craftSlots = new TransientCraftingContainer(this, width, height);
    }

    // Menu slot 0: the result; then the grid row by row.
    protected Slot addResultSlot(Player player, int x, int y) {
        return addSlot(new ResultSlot(player, this.craftSlots, this.resultSlots, 0, x, y));
    }

    protected void addCraftingGridSlots(int left, int top) {
        for (int row = 0; row < this.height; row++) {
            for (int column = 0; column < this.width; column++) {
                addSlot(new Slot(this.craftSlots, column + row * this.width, left + column * 18, top + row * 18));
            }
        }
    }

    @Override
    public void slotsChanged(Container container) {
        if (container == this.craftSlots) {
            CraftingInput input = this.craftSlots.asCraftInput();
            ItemStack result = this.recipes == null || input.isEmpty() ? ItemStack.EMPTY
                    : this.recipes.getRecipeFor(RecipeType.CRAFTING, input, this.owner.level())
                            .map(holder -> holder.value().assemble(input))
                            .orElse(ItemStack.EMPTY);
            this.resultSlots.setItem(0, result);
        }
    }

    // Shift-click: the result goes to the player's inventory slots (menu slots from inventoryStart on).
    protected ItemStack quickMoveFromSlot(Player player, int index, int inventoryStart) {
        Slot slot = this.slots.get(index);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = slot.getItem();
        ItemStack before = stack.copy();
        boolean moved = index < inventoryStart
                ? moveItemStackTo(stack, inventoryStart, this.slots.size(), true)
                : moveItemStackTo(stack, 1, inventoryStart, false);
        if (!moved) {
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        if (index == 0) {
            ItemStack taken = before.copyWithCount(before.getCount() - stack.getCount());
            slot.onTake(player, taken);
        }
        return before;
    }
}
