// Stand-in for the game's ItemCombinerMenuSlotDefinition: only the members this mod calls, plain state, no game rules.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.world.item.ItemStack;

// Where an item-combiner menu's input slots and result slot are, and what each input accepts.
public class ItemCombinerMenuSlotDefinition {
    private final List<SlotDefinition> slots;
    private final SlotDefinition resultSlot;

    ItemCombinerMenuSlotDefinition(List<SlotDefinition> slots, SlotDefinition resultSlot) {
        this.slots = slots;
        this.resultSlot = resultSlot;
    }

    public static Builder create() {
        return new Builder();
    }

    public List<SlotDefinition> getSlots() {
        return this.slots;
    }

    public SlotDefinition getResultSlot() {
        return this.resultSlot;
    }

    public int getNumOfInputSlots() {
        return this.slots.size();
    }

    public record SlotDefinition(int slotIndex, int x, int y, Predicate<ItemStack> mayPlace) {
    }

    public static class Builder {
        private final List<SlotDefinition> slots = new ArrayList<>();
        private SlotDefinition resultSlot = new SlotDefinition(0, 0, 0, stack -> false);

        public Builder withSlot(int slotIndex, int x, int y, Predicate<ItemStack> mayPlace) {
            this.slots.add(new SlotDefinition(slotIndex, x, y, mayPlace));
            return this;
        }

        public Builder withResultSlot(int slotIndex, int x, int y) {
            this.resultSlot = new SlotDefinition(slotIndex, x, y, stack -> false);
            return this;
        }

        public ItemCombinerMenuSlotDefinition build() {
            return new ItemCombinerMenuSlotDefinition(List.copyOf(this.slots), this.resultSlot);
        }
    }
}
