// Stand-in for JEI's IIngredientManager: the listed item stacks; removals take the given stacks out.
package mezz.jei.api.runtime;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.ingredients.IIngredientType;

import net.minecraft.world.item.ItemStack;

public class IIngredientManager {
    private final List<ItemStack> itemStacks;
    private final List<ItemStack> removedItemStacks = new ArrayList<>();

    public IIngredientManager(Collection<ItemStack> itemStacks) {
        this.itemStacks = new ArrayList<>(itemStacks);
    }

    public Collection<ItemStack> getAllItemStacks() {
        return List.copyOf(itemStacks);
    }

    // Stacks are taken out by identity, as handed out by getAllItemStacks.
    public <V> void removeIngredientsAtRuntime(IIngredientType<V> type, Collection<V> ingredients) {
        // Other ingredient types are ignored in this stub, where JEI's manager removes ingredients
        // of any registered type.
        if (type != VanillaTypes.ITEM_STACK) {
            return;
        }
        Set<Object> removed = Collections.newSetFromMap(new IdentityHashMap<>());
        removed.addAll(ingredients);
        for (Iterator<ItemStack> it = itemStacks.iterator(); it.hasNext(); ) {
            ItemStack stack = it.next();
            if (removed.contains(stack)) {
                it.remove();
                removedItemStacks.add(stack);
            }
        }
    }

    public List<ItemStack> removedItemStacks() {
        return removedItemStacks;
    }
}
