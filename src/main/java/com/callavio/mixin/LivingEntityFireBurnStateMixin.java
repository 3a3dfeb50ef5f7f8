/*
 * Keeps up to four fire burn stacks per living entity in three parallel arrays indexed by slot:
 * expiry tick, damage per second, and the next tick at which that stack deals damage. It also
 * keeps the id of the last attacker that applied a stack. Adding a stack first prunes expired
 * ones, then fills the first empty slot or replaces the stack that expires soonest. A caller polls
 * consumeFireBurnDueDps with the current tick to collect the damage that is due. Counts and totals
 * include only stacks whose expiry lies after the given tick.
 */
package com.callavio.mixin;

import com.callavio.combat.ArpgFireBurnStateAccess;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(LivingEntity.class)
public abstract class LivingEntityFireBurnStateMixin implements ArpgFireBurnStateAccess {
    /**
     * Integer.MIN_VALUE marks an empty slot. It is never greater than any tick, so the count,
     * total and consume loops skip empty slots without a separate check.
     */
    @Unique
    private static final int callavio$EMPTY_FIRE_BURN_TICK = Integer.MIN_VALUE;

    @Unique
    private final int[] callavio$fireBurnExpireTicks = new int[]{
            callavio$EMPTY_FIRE_BURN_TICK,
            callavio$EMPTY_FIRE_BURN_TICK,
            callavio$EMPTY_FIRE_BURN_TICK,
            callavio$EMPTY_FIRE_BURN_TICK
    };

    @Unique
    private final float[] callavio$fireBurnDps = new float[]{0.0F, 0.0F, 0.0F, 0.0F};

    @Unique
    private final int[] callavio$fireBurnNextDamageTicks = new int[]{
            callavio$EMPTY_FIRE_BURN_TICK,
            callavio$EMPTY_FIRE_BURN_TICK,
            callavio$EMPTY_FIRE_BURN_TICK,
            callavio$EMPTY_FIRE_BURN_TICK
    };

    @Unique
    private int callavio$fireBurnLastAttackerId = -1;

    @Override
    public void callavio$addFireBurnStack(int expireTick, float damagePerSecond, int attackerId) {
        LivingEntity self = (LivingEntity) (Object) this;
        int currentTick = Math.max(self.tickCount, 0);
        // A stack that would already be expired or would deal no damage is ignored entirely, and
        // the attacker id is not updated.
        if (expireTick <= currentTick || damagePerSecond <= 0.0F) {
            return;
        }

        callavio$pruneExpiredFireBurnStacks(currentTick);

        int slot = -1;
        for (int i = 0; i < callavio$fireBurnExpireTicks.length; i++) {
            if (callavio$fireBurnExpireTicks[i] == callavio$EMPTY_FIRE_BURN_TICK) {
                slot = i;
                break;
            }
        }

        // When all four slots are live, the stack with the smallest expiry is overwritten, and a
        // tie keeps the lowest index. For example, expiries 100, 80, 80, 120 choose slot 1.
        if (slot < 0) {
            int soonestIndex = 0;
            int soonestExpireTick = callavio$fireBurnExpireTicks[0];
            for (int i = 1; i < callavio$fireBurnExpireTicks.length; i++) {
                int slotExpireTick = callavio$fireBurnExpireTicks[i];
                if (slotExpireTick < soonestExpireTick) {
                    soonestExpireTick = slotExpireTick;
                    soonestIndex = i;
                }
            }
            slot = soonestIndex;
        }

        callavio$fireBurnExpireTicks[slot] = expireTick;
        callavio$fireBurnDps[slot] = damagePerSecond;
        // The first damage lands 20 ticks after the stack is applied, not on the same tick.
        callavio$fireBurnNextDamageTicks[slot] = currentTick + 20;

        // A negative id keeps the previously recorded attacker.
        if (attackerId >= 0) {
            callavio$fireBurnLastAttackerId = attackerId;
        }
    }

    @Override
    public void callavio$pruneExpiredFireBurnStacks(int currentTick) {
        for (int i = 0; i < callavio$fireBurnExpireTicks.length; i++) {
            int expireTick = callavio$fireBurnExpireTicks[i];
            if (expireTick == callavio$EMPTY_FIRE_BURN_TICK || expireTick > currentTick) {
                continue;
            }
            callavio$fireBurnExpireTicks[i] = callavio$EMPTY_FIRE_BURN_TICK;
            callavio$fireBurnDps[i] = 0.0F;
            callavio$fireBurnNextDamageTicks[i] = callavio$EMPTY_FIRE_BURN_TICK;
        }
        // The attacker id is forgotten once no live stack remains.
        if (!callavio$hasFireBurnStacks(currentTick)) {
            callavio$fireBurnLastAttackerId = -1;
        }
    }

    @Override
    public void callavio$clearFireBurnStacks() {
        for (int i = 0; i < callavio$fireBurnExpireTicks.length; i++) {
            callavio$fireBurnExpireTicks[i] = callavio$EMPTY_FIRE_BURN_TICK;
            callavio$fireBurnDps[i] = 0.0F;
            callavio$fireBurnNextDamageTicks[i] = callavio$EMPTY_FIRE_BURN_TICK;
        }
        callavio$fireBurnLastAttackerId = -1;
    }

    @Override
    public boolean callavio$hasFireBurnStacks(int currentTick) {
        return callavio$getFireBurnStackCount(currentTick) > 0;
    }

    @Override
    public int callavio$getFireBurnStackCount(int currentTick) {
        int count = 0;
        for (int expireTick : callavio$fireBurnExpireTicks) {
            if (expireTick > currentTick) {
                count++;
            }
        }
        return count;
    }

    @Override
    public float callavio$getFireBurnTotalDps(int currentTick) {
        float total = 0.0F;
        for (int i = 0; i < callavio$fireBurnExpireTicks.length; i++) {
            if (callavio$fireBurnExpireTicks[i] > currentTick) {
                total += callavio$fireBurnDps[i];
            }
        }
        return total;
    }

    @Override
    public float callavio$consumeFireBurnDueDps(int currentTick) {
        float total = 0.0F;
        for (int i = 0; i < callavio$fireBurnExpireTicks.length; i++) {
            int expireTick = callavio$fireBurnExpireTicks[i];
            // Expired or empty slots and stacks whose next damage tick is still ahead are skipped.
            if (expireTick <= currentTick || callavio$fireBurnNextDamageTicks[i] > currentTick) {
                continue;
            }

            total += callavio$fireBurnDps[i];
            int nextDamageTick = callavio$fireBurnNextDamageTicks[i];
            // The schedule advances in 20-tick steps until it passes currentTick, so a stack that
            // was not polled for a while adds its damage per second once instead of catching up.
            // For example, next 100 and current 145 step to 120, 140, 160, and one dps is added.
            do {
                nextDamageTick += 20;
            } while (nextDamageTick <= currentTick);
            callavio$fireBurnNextDamageTicks[i] = nextDamageTick;
        }
        return total;
    }

    @Override
    public int callavio$getFireBurnLastAttackerId() {
        return callavio$fireBurnLastAttackerId;
    }
}
