// Stand-in for the game's Ingredient: only the members this mod calls, plain state, no game rules.
package net.minecraft.world.item.crafting;

import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

// A recipe slot that accepts any of a fixed list of items.
public final class Ingredient implements Predicate<ItemStack> {
    private final List<Item> items;

    private Ingredient(List<Item> items) {
        this.items = items;
    }

    public static Ingredient of(Item... items) {
        return new Ingredient(List.of(items));
    }

    public static Ingredient of(Stream<Item> items) {
        return new Ingredient(items.distinct().toList());
    }

    public List<Item> items() {
        return this.items;
    }

    @Override
    public boolean test(ItemStack stack) {
        return stack != null && !stack.isEmpty() && this.items.contains(stack.getItem());
    }

    @Override
    public String toString() {
        return "Ingredient" + this.items;
    }
}
