// Stand-in for the game's SlotDisplay: only the members this mod calls, plain state, no game rules.
package net.minecraft.world.item.crafting.display;

import java.util.List;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;

// What the recipe book shows in one slot.
public interface SlotDisplay {
    // The stacks this slot shows, in order.
    List<ItemStack> resolveForStacks();

    final class Empty implements SlotDisplay {
        public static final Empty INSTANCE = new Empty();

        private Empty() {
        }

        @Override
        public List<ItemStack> resolveForStacks() {
            return List.of();
        }
    }

    record Composite(List<SlotDisplay> contents) implements SlotDisplay {
        @Override
        public List<ItemStack> resolveForStacks() {
            return this.contents.stream().flatMap(display -> display.resolveForStacks().stream()).toList();
        }
    }

    record ItemSlotDisplay(Item item) implements SlotDisplay {
        @Override
        public List<ItemStack> resolveForStacks() {
            return List.of(new ItemStack(this.item));
        }
    }

    record ItemStackSlotDisplay(ItemStackTemplate stack) implements SlotDisplay {
        @Override
        public List<ItemStack> resolveForStacks() {
            return List.of(this.stack.create());
        }
    }
}
