/*
 * Runs one server tick of fire-burn damage for an entity whose class implements
 * ArpgFireBurnStateAccess and skips any other entity. It clears all stacks in water, prunes
 * expired stacks, drops the stacks of fire-immune entities, keeps the visual fire timer topped up,
 * then consumes the damage due this tick. That damage goes through ArpgDamageService with the last
 * recorded attacker, and a player attacker also gets a damage popup.
 */
package com.callavio.combat;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class ArpgFireBurnService {
    private static final int VISUAL_FIRE_TICKS = 20;

    private ArpgFireBurnService() {
    }

    public static void tick(LivingEntity target) {
        if (target == null || !(target.level() instanceof ServerLevel level) || !target.isAlive()) {
            return;
        }
        if (!(target instanceof ArpgFireBurnStateAccess access)) {
            return;
        }
        // tickCount is the time base for stack expiry and damage timing; clamping keeps it
        // non-negative.
        int nowTick = Math.max(target.tickCount, 0);
        // Water ends both the stacks and the vanilla fire before any damage is computed.
        if (target.isInWater()) {
            access.callavio$clearFireBurnStacks();
            target.clearFire();
            return;
        }

        access.callavio$pruneExpiredFireBurnStacks(nowTick);
        if (!access.callavio$hasFireBurnStacks(nowTick)) {
            return;
        }

        if (target.fireImmune()) {
            access.callavio$clearFireBurnStacks();
            return;
        }

        // Only raises the timer to 20 ticks and never shortens longer vanilla fire, so the entity
        // keeps showing flames while stacks last.
        if (target.getRemainingFireTicks() < VISUAL_FIRE_TICKS) {
            target.setRemainingFireTicks(VISUAL_FIRE_TICKS);
        }

        // A result of zero or less means no damage is due on this tick.
        float totalDps = access.callavio$consumeFireBurnDueDps(nowTick);
        if (totalDps <= 0.0F) {
            return;
        }

        Entity attacker = null;
        int attackerId = access.callavio$getFireBurnLastAttackerId();
        // A negative id means no attacker; when getEntity returns null the burn damage is still
        // applied with a null attacker.
        if (attackerId >= 0) {
            attacker = level.getEntity(attackerId);
        }

        ArpgDamageService.DamageApplicationResult result = ArpgDamageService.applyFireBurnTickDamageWithResult(target, attacker, totalDps);
        if (!result.damaged()) {
            return;
        }
        // The popup breakdown carries the displayed damage in its second field with every other
        // number zero.
        if (attacker instanceof Player) {
            float displayedDamage = result.displayedDamage();
            if (displayedDamage > 0.0F) {
                ArpgDamagePopupService.spawn(
                        target,
                        new ArpgAttackAffixService.AttackBreakdown(0.0F, displayedDamage, 0.0F, 0.0F, 0.0F, false, false),
                        displayedDamage
                );
            }
        }
    }
}
