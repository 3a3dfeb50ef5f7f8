// Stand-in for the game's ItemStackTemplate: only the members this mod calls, plain state, no game rules.
package net.minecraft.world.item;

// An unchangeable picture of a non-empty stack (item, count and components), used by recipe displays.
public final class ItemStackTemplate {
    private final ItemStack stack;

    private ItemStackTemplate(ItemStack stack) {
        this.stack = stack;
    }

    public static ItemStackTemplate fromNonEmptyStack(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            throw new IllegalArgumentException("Stack must not be empty");
        }
        return new ItemStackTemplate(stack.copy());
    }

    public ItemStack create() {
        return this.stack.copy();
    }

    @Override
    public String toString() {
        return "ItemStackTemplate[" + this.stack + "]";
    }
}
