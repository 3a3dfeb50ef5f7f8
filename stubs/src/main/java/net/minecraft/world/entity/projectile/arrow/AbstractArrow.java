// Stand-in for the game's AbstractArrow: only the members this mod calls, plain state, no game rules.
package net.minecraft.world.entity.projectile.arrow;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;

public abstract class AbstractArrow extends Projectile {
    private double baseDamage = 2.0D;
    private boolean critArrow;
    private ItemStack pickupItemStack = ItemStack.EMPTY;
    private ItemStack firedFromWeapon;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
    }

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, LivingEntity owner, Level level, ItemStack pickupItemStack, ItemStack firedFromWeapon) {
        this(type, level);
        this.setOwner(owner);
        this.setPos(owner.getX(), owner.getEyeY() - 0.1D, owner.getZ());
        this.pickupItemStack = pickupItemStack.copy();
        this.firedFromWeapon = firedFromWeapon == null ? null : firedFromWeapon.copy();
    }

    @Override
    public ItemStack getWeaponItem() {
        return this.firedFromWeapon;
    }

    public ItemStack getPickupItemStackOrigin() {
        return this.pickupItemStack;
    }

    public boolean isCritArrow() {
        return this.critArrow;
    }

    public void setCritArrow(boolean critArrow) {
        this.critArrow = critArrow;
    }

    // Damage is the flight speed times the base damage, rounded up; a hit living target then gets the post-hurt effects.
    @Override
    protected void onHitEntity(EntityHitResult result) {
        super.onHitEntity(result);
        Entity target = result.getEntity();
        // In the game a crit arrow adds a random bonus to this damage; here the crit flag is
        // stored but never changes the damage.
        float damage = (float) Math.ceil(Math.max(this.getDeltaMovement().length() * this.baseDamage, 0.0D));
        Entity owner = this.getOwner();
        DamageSource source = this.level().damageSources().arrow(this, owner != null ? owner : this);
        if (target.hurtOrSimulate(source, damage)) {
            if (target instanceof LivingEntity living) {
                this.doPostHurtEffects(living);
            }
            this.discard();
        }
    }

    protected void doPostHurtEffects(LivingEntity target) {
    }
}
