// Stand-in for the game's SimpleContainer: only the members this mod calls, plain state, no game rules.
package net.minecraft.world;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.world.item.ItemStack;

// A fixed number of item slots held in a list.
public class SimpleContainer implements Container {
    private final List<ItemStack> items;

    public SimpleContainer(int size) {
        this.items = new ArrayList<>(Arrays.asList(new ItemStack[size]));
        for (int i = 0; i < size; i++) {
            this.items.set(i, ItemStack.EMPTY);
        }
    }

    @Override
    public int getContainerSize() {
        return this.items.size();
    }

    @Override
    public ItemStack getItem(int slot) {
        return slot >= 0 && slot < this.items.size() ? this.items.get(slot) : ItemStack.EMPTY;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        this.items.set(slot, stack == null ? ItemStack.EMPTY : stack);
        setChanged();
    }

    public List<ItemStack> getItems() {
        return this.items;
    }
}
