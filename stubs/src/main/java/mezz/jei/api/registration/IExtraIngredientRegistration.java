// Stand-in for JEI's IExtraIngredientRegistration: records the extra stacks a plug-in lists.
package mezz.jei.api.registration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.world.item.ItemStack;

public class IExtraIngredientRegistration {
    private final List<ItemStack> extraItemStacks = new ArrayList<>();

    public void addExtraItemStacks(Collection<ItemStack> stacks) {
        extraItemStacks.addAll(stacks);
    }

    public List<ItemStack> extraItemStacks() {
        return extraItemStacks;
    }
}
