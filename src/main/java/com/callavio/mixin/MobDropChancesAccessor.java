/*
 * Gives outside code read and write access to a Mob's dropChances field. A caller can swap in a
 * whole new DropChances value rather than editing one in place.
 */
package com.callavio.mixin;

import net.minecraft.world.entity.DropChances;
import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Mob.class)
public interface MobDropChancesAccessor {
    @Accessor("dropChances")
    DropChances callavio$getDropChances();

    @Accessor("dropChances")
    void callavio$setDropChances(DropChances dropChances);
}
