// Stand-in for the game's ThrownTrident: only the members this mod calls, plain state, no game rules.
package net.minecraft.world.entity.projectile.arrow;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;

public class ThrownTrident extends AbstractArrow {
    private static final float BASE_DAMAGE = 8.0F;
    private boolean dealtDamage;

    public ThrownTrident(EntityType<? extends ThrownTrident> type, Level level) {
        super(type, level);
    }

    // The trident is its own weapon.
    @Override
    public ItemStack getWeaponItem() {
        return this.getPickupItemStackOrigin();
    }

    // A trident deals a fixed base damage once, then the post-hurt effects follow on a living target.
    @Override
    protected void onHitEntity(EntityHitResult result) {
        Entity target = result.getEntity();
        Entity owner = this.getOwner();
        DamageSource source = this.level().damageSources().arrow(this, owner != null ? owner : this);
        this.dealtDamage = true;
        if (target.hurtOrSimulate(source, BASE_DAMAGE) && target instanceof LivingEntity living) {
            this.doPostHurtEffects(living);
        }
        this.setDeltaMovement(this.getDeltaMovement().scale(-0.01D));
    }
}
