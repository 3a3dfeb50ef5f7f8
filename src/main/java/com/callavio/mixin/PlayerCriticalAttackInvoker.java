/*
 * Lets outside code call Player's canCriticalAttack check for a given target.
 */
package com.callavio.mixin;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(Player.class)
public interface PlayerCriticalAttackInvoker {
    @Invoker("canCriticalAttack")
    boolean callavio$canCriticalAttack(Entity target);
}
