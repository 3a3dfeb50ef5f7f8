// Stand-in for the game's BowItem: only the members this mod calls, plain state, no game rules.
package net.minecraft.world.item;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;

public class BowItem extends ProjectileWeaponItem {
    public static final int MAX_DRAW_DURATION = 20;

    public BowItem(Properties properties) {
        super(properties);
    }

    // Letting go of the drawn bow: the draw time gives the power, which gives arrow speed.
    @Override
    public boolean releaseUsing(ItemStack stack, Level level, LivingEntity entity, int remainingUseDuration) {
        ItemStack ammo = findAmmo(entity);
        if (ammo.isEmpty()) {
            return false;
        }
        int usedTicks = getUseDuration(stack, entity) - remainingUseDuration;
        float power = getPowerForTime(usedTicks);
        if (power < 0.1F) {
            return false;
        }
        List<ItemStack> projectiles = draw(stack, ammo, entity);
        if (level instanceof ServerLevel serverLevel) {
            InteractionHand hand = entity.getOffhandItem() == stack ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
            shoot(serverLevel, entity, hand, stack, projectiles, power * 3.0F, 1.0F, power >= 1.0F, null);
        }
        return true;
    }

    // Draw power grows linearly to full (1.0) after MAX_DRAW_DURATION ticks.
    public static float getPowerForTime(int usedTicks) {
        return Math.max(0.0F, Math.min(1.0F, usedTicks / (float) MAX_DRAW_DURATION));
    }

    @Override
    protected void shootProjectile(LivingEntity shooter, Projectile projectile, int index, float velocity,
            float inaccuracy, float angle, LivingEntity target) {
        projectile.shootFromRotation(shooter, shooter.getXRot(), shooter.getYRot() + angle, 0.0F, velocity, inaccuracy);
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        return 72000;
    }

    @Override
    public ItemUseAnimation getUseAnimation(ItemStack stack) {
        return ItemUseAnimation.BOW;
    }
}
