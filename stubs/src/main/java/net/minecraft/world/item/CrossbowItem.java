// Stand-in for the game's CrossbowItem: only the members this mod calls, plain state, no game rules.
package net.minecraft.world.item;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;

public class CrossbowItem extends ProjectileWeaponItem {
    private static final int DEFAULT_CHARGE_DURATION = 25;

    public CrossbowItem(Properties properties) {
        super(properties);
    }

    // Ticks of use needed before a crossbow is loaded.
    public static int getChargeDuration(ItemStack stack, LivingEntity entity) {
        return DEFAULT_CHARGE_DURATION;
    }

    // Aims at the target when there is one, else along the shooter's look direction.
    @Override
    protected void shootProjectile(LivingEntity shooter, Projectile projectile, int index, float velocity,
            float inaccuracy, float angle, LivingEntity target) {
        Vec3 direction = target != null
                ? new Vec3(target.getX() - shooter.getX(), target.getY(0.333D) - projectile.getY(), target.getZ() - shooter.getZ())
                : shooter.getLookAngle();
        projectile.shoot(direction.x, direction.y, direction.z, velocity, inaccuracy);
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        return getChargeDuration(stack, entity) + 3;
    }

    @Override
    public ItemUseAnimation getUseAnimation(ItemStack stack) {
        return ItemUseAnimation.CROSSBOW;
    }
}
