/*
 * Stores fire-burn stacks on an entity against its tick count: stacks are added with a total DPS
 * and duration, pruned, queried, and consumed as damage due.
 */
package com.callavio.combat;

public interface ArpgFireBurnStateAccess {
    void callavio$addFireBurnStack(int atTick, float totalDps, int ticks);

    void callavio$pruneExpiredFireBurnStacks(int nowTick);

    void callavio$clearFireBurnStacks();

    boolean callavio$hasFireBurnStacks(int nowTick);

    int callavio$getFireBurnStackCount(int nowTick);

    float callavio$getFireBurnTotalDps(int nowTick);

    float callavio$consumeFireBurnDueDps(int nowTick);

    int callavio$getFireBurnLastAttackerId();
}
