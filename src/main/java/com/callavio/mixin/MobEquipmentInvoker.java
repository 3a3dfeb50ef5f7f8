/*
 * Lets outside code call two of Mob's default-equipment routines directly. One fills equipment
 * slots using the given random source and difficulty. The other enchants gear already worn, so
 * callers that want enchanted gear fill the slots first.
 */
package com.callavio.mixin;

import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ServerLevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(Mob.class)
public interface MobEquipmentInvoker {
    @Invoker("populateDefaultEquipmentSlots")
    void callavio$populateDefaultEquipmentSlots(RandomSource random, DifficultyInstance difficulty);

    @Invoker("populateDefaultEquipmentEnchantments")
    void callavio$populateDefaultEquipmentEnchantments(
            ServerLevelAccessor level,
            RandomSource random,
            DifficultyInstance difficulty
    );
}
