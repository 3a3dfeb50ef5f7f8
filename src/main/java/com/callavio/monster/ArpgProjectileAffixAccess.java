/*
 * Declares accessors that let a projectile carry its launch origin, pending damage split into
 * physical, fire, ice, lightning and holy amounts, and a pending critical-strike flag.
 */
package com.callavio.monster;

import net.minecraft.world.phys.Vec3;

public interface ArpgProjectileAffixAccess {
    void callavio$setLaunchOrigin(double x, double y, double z);

    Vec3 callavio$getLaunchOrigin();

    /**
     * Lets callers check whether an origin was recorded before they read callavio$getLaunchOrigin.
     */
    boolean callavio$hasLaunchOrigin();

    void callavio$setPendingPhysicalDamage(float damage);

    float callavio$getPendingPhysicalDamage();

    void callavio$setPendingFireDamage(float damage);

    float callavio$getPendingFireDamage();

    void callavio$setPendingIceDamage(float damage);

    float callavio$getPendingIceDamage();

    void callavio$setPendingLightningDamage(float damage);

    float callavio$getPendingLightningDamage();

    void callavio$setPendingHolyDamage(float damage);

    float callavio$getPendingHolyDamage();

    void callavio$setPendingCriticalStrike(boolean criticalStrike);

    boolean callavio$getPendingCriticalStrike();
}
