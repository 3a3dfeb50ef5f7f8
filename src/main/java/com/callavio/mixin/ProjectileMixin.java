/*
 * Adds per-projectile storage that ArpgProjectileAffixAccess callers use to carry a launch point
 * and pending damage values. The pending values are per element plus a critical flag. Each field
 * is only stored and returned here, with no logic beyond the launch-origin fallback.
 */
package com.callavio.mixin;

import com.callavio.monster.ArpgProjectileAffixAccess;

import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(Projectile.class)
public abstract class ProjectileMixin implements ArpgProjectileAffixAccess {
    /**
     * Null means no origin has been recorded.
     */
    @Unique
    private Vec3 callavio$launchOrigin;

    /**
     * Pending damage values default to 0 until a caller sets them.
     */
    @Unique
    private float callavio$pendingPhysicalDamage;

    @Unique
    private float callavio$pendingFireDamage;

    @Unique
    private float callavio$pendingIceDamage;

    @Unique
    private float callavio$pendingLightningDamage;

    @Unique
    private float callavio$pendingHolyDamage;

    @Unique
    private boolean callavio$pendingCriticalStrike;

    @Override
    public void callavio$setLaunchOrigin(double x, double y, double z) {
        // Each call stores a new Vec3 built from the three coordinates.
        this.callavio$launchOrigin = new Vec3(x, y, z);
    }

    @Override
    public Vec3 callavio$getLaunchOrigin() {
        // Returns Vec3.ZERO when unset, so this value alone cannot tell an unset origin from one
        // really at 0,0,0; hasLaunchOrigin is what tells them apart.
        return this.callavio$launchOrigin == null ? Vec3.ZERO : this.callavio$launchOrigin;
    }

    @Override
    public boolean callavio$hasLaunchOrigin() {
        return this.callavio$launchOrigin != null;
    }

    @Override
    public void callavio$setPendingPhysicalDamage(float amount) {
        this.callavio$pendingPhysicalDamage = amount;
    }

    @Override
    public float callavio$getPendingPhysicalDamage() {
        return this.callavio$pendingPhysicalDamage;
    }

    @Override
    public void callavio$setPendingFireDamage(float amount) {
        this.callavio$pendingFireDamage = amount;
    }

    @Override
    public float callavio$getPendingFireDamage() {
        return this.callavio$pendingFireDamage;
    }

    @Override
    public void callavio$setPendingIceDamage(float amount) {
        this.callavio$pendingIceDamage = amount;
    }

    @Override
    public float callavio$getPendingIceDamage() {
        return this.callavio$pendingIceDamage;
    }

    @Override
    public void callavio$setPendingLightningDamage(float amount) {
        this.callavio$pendingLightningDamage = amount;
    }

    @Override
    public float callavio$getPendingLightningDamage() {
        return this.callavio$pendingLightningDamage;
    }

    @Override
    public void callavio$setPendingHolyDamage(float amount) {
        this.callavio$pendingHolyDamage = amount;
    }

    @Override
    public float callavio$getPendingHolyDamage() {
        return this.callavio$pendingHolyDamage;
    }

    @Override
    public void callavio$setPendingCriticalStrike(boolean criticalStrike) {
        this.callavio$pendingCriticalStrike = criticalStrike;
    }

    @Override
    public boolean callavio$getPendingCriticalStrike() {
        return this.callavio$pendingCriticalStrike;
    }
}
