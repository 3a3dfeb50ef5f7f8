// Stand-in for the game's EnchantmentHelper: only the members this mod calls, plain state, no game rules.
package net.minecraft.world.item.enchantment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class EnchantmentHelper {
    private EnchantmentHelper() {
    }

    // Books keep their enchantments as stored enchantments; everything else as applied ones.
    private static DataComponentType<ItemEnchantments> componentType(ItemStack stack) {
        return stack.is(Items.ENCHANTED_BOOK) ? DataComponents.STORED_ENCHANTMENTS : DataComponents.ENCHANTMENTS;
    }

    public static ItemEnchantments getEnchantmentsForCrafting(ItemStack stack) {
        return stack.getOrDefault(componentType(stack), ItemEnchantments.EMPTY);
    }

    public static ItemEnchantments updateEnchantments(ItemStack stack, Consumer<ItemEnchantments.Mutable> updater) {
        DataComponentType<ItemEnchantments> type = componentType(stack);
        ItemEnchantments.Mutable mutable = new ItemEnchantments.Mutable(stack.getOrDefault(type, ItemEnchantments.EMPTY));
        updater.accept(mutable);
        ItemEnchantments result = mutable.toImmutable();
        stack.set(type, result);
        return result;
    }

    // Enchanting-table candidates for an enchantable stack: each enchantment offered at one level per
    // ten table levels, capped at its maximum. The list is mutable (callers filter it in place).
    public static List<EnchantmentInstance> getAvailableEnchantmentResults(int value, ItemStack itemStack, Stream<Holder<Enchantment>> source) {
        List<EnchantmentInstance> results = new ArrayList<>();
        if (!itemStack.has(DataComponents.ENCHANTABLE) && !itemStack.is(Items.ENCHANTED_BOOK)) {
            return results;
        }
        source.forEach(enchantment -> {
            int level = Math.max(1, Math.min(enchantment.value().getMaxLevel(), 1 + value / 10));
            results.add(new EnchantmentInstance(enchantment, level));
        });
        return results;
    }

    // Enchantments are not simulated: the projectile count and ammo use pass through.
    public static int processProjectileCount(ServerLevel level, ItemStack weapon, Entity shooter, int count) {
        return count;
    }

    public static int processAmmoUse(ServerLevel level, ItemStack weapon, ItemStack ammo, int count) {
        return count;
    }

    // Enchantment on-hit effects are not simulated by the stand-in.
    public static void doPostAttackEffects(ServerLevel level, Entity target, DamageSource damageSource) {
    }
}
