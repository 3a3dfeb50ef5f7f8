// Stand-in for the game's RepairItemRecipe: only the members this mod calls, plain state, no game rules.
package net.minecraft.world.item.crafting;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

// Two damaged copies of the same item in the grid make one with their remaining durability added (+5% of max).
public class RepairItemRecipe extends CustomRecipe {
    public static final RepairItemRecipe INSTANCE = new RepairItemRecipe();
    public static final RecipeSerializer<RepairItemRecipe> SERIALIZER =
            new RecipeSerializer<>(MapCodec.unit(INSTANCE), StreamCodec.unit(INSTANCE));

    public RepairItemRecipe() {
    }

    @Override
    public boolean matches(CraftingInput input, Level level) {
        ItemStack first = ItemStack.EMPTY;
        ItemStack second = ItemStack.EMPTY;
        for (ItemStack stack : input.items()) {
            if (stack.isEmpty()) {
                continue;
            }
            if (first.isEmpty()) {
                first = stack;
            } else if (second.isEmpty()) {
                second = stack;
            } else {
                return false;
            }
        }
        return !second.isEmpty() && ItemStack.isSameItem(first, second)
                && first.getCount() == 1 && second.getCount() == 1
                && first.isDamageableItem() && second.isDamageableItem();
    }

    @Override
    public ItemStack assemble(CraftingInput input) {
        ItemStack first = ItemStack.EMPTY;
        ItemStack second = ItemStack.EMPTY;
        for (ItemStack stack : input.items()) {
            if (!stack.isEmpty()) {
                if (first.isEmpty()) {
                    first = stack;
                } else {
                    second = stack;
                }
            }
        }
        if (second.isEmpty()) {
            return ItemStack.EMPTY;
        }
        int maxDamage = first.getMaxDamage();
        int remaining = (maxDamage - first.getDamageValue()) + (maxDamage - second.getDamageValue()) + maxDamage * 5 / 100;
        // The result here gets only the item and its damage, so no enchantments carry over; the
        // game's recipe keeps any curse enchantment that either input has, at the higher of the
        // two levels.
        ItemStack result = new ItemStack(first.getItem());
        result.set(DataComponents.DAMAGE, Math.max(0, maxDamage - remaining));
        return result;
    }

    @Override
    public RecipeSerializer<RepairItemRecipe> getSerializer() {
        return SERIALIZER;
    }
}
