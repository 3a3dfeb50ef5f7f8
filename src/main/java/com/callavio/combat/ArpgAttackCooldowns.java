/*
 * Reads and sets the mainhand and offhand attack cooldowns in ticks. It uses
 * ArpgAttackCooldownAccess when the player implements it and the vanilla attack-strength ticker
 * otherwise.
 */
package com.callavio.combat;

import net.minecraft.world.entity.player.Player;

public final class ArpgAttackCooldowns {
    /**
     * This tolerance absorbs float drift, so a remainder of 0.0004 ticks counts as ready.
     */
    private static final float READY_THRESHOLD_TICKS = 1.0E-3F;

    private ArpgAttackCooldowns() {
    }

    public static boolean isMainhandReady(Player player) {
        return remainingAttack(player) <= READY_THRESHOLD_TICKS;
    }

    public static boolean isOffhandReady(Player player) {
        return remainingOffhand(player) <= READY_THRESHOLD_TICKS;
    }

    public static float remainingAttack(Player player) {
        if (player instanceof ArpgAttackCooldownAccess cooldownAccess) {
            return cooldownAccess.callavio$getRemainingAttackCooldownTicks();
        }
        // Without the access interface only ready or not ready is known: 0 when fully charged,
        // otherwise Float.MAX_VALUE so ready checks fail.
        return player.getAttackStrengthScale(0.0F) >= 1.0F ? 0.0F : Float.MAX_VALUE;
    }

    public static float remainingOffhand(Player player) {
        if (player instanceof ArpgAttackCooldownAccess cooldownAccess) {
            return cooldownAccess.callavio$getRemainingOffhandCooldownTicks();
        }
        return remainingAttack(player);
    }

    public static void applyMainhandCooldown(Player player, float totalTicks) {
        if (player instanceof ArpgAttackCooldownAccess cooldownAccess) {
            cooldownAccess.callavio$applyAttackCooldown(Math.max(0.0F, totalTicks), 0.0F);
            return;
        }
        player.resetAttackStrengthTicker();
    }

    /**
     * The total carries over what is left on the mainhand. For example, 4 ticks remaining plus a
     * 10-tick offhand swing sets a total of 14 and an offhand of 10.
     */
    public static void applyOffhandCooldown(Player player, float offhandTicks) {
        float resolvedOffhandTicks = Math.max(0.0F, offhandTicks);
        float carriedMainhandTicks = remainingAttack(player);
        if (player instanceof ArpgAttackCooldownAccess cooldownAccess) {
            cooldownAccess.callavio$applyAttackCooldown(resolvedOffhandTicks + carriedMainhandTicks, resolvedOffhandTicks);
            return;
        }
        player.resetAttackStrengthTicker();
    }
}
