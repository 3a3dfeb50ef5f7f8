// Stand-in for the game's ProjectileWeaponItem: only the members this mod calls, plain state, no game rules.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.Level;

// A bow-like weapon: makes one arrow per ammo stack, aims it through shootProjectile and adds it to the level.
public abstract class ProjectileWeaponItem extends Item {
    protected ProjectileWeaponItem(Properties properties) {
        super(properties);
    }

    protected void shoot(ServerLevel level, LivingEntity shooter, InteractionHand hand, ItemStack weapon,
            List<ItemStack> projectileItems, float velocity, float inaccuracy, boolean critical, LivingEntity target) {
        // Extra projectiles (multishot) fan out 10 degrees apart around the aim.
        float spread = projectileItems.size() == 1 ? 0.0F : 20.0F / (projectileItems.size() - 1);
        for (int i = 0; i < projectileItems.size(); i++) {
            ItemStack ammo = projectileItems.get(i);
            if (ammo.isEmpty()) {
                continue;
            }
            float angle = projectileItems.size() == 1 ? 0.0F : -10.0F + i * spread;
            Projectile projectile = createProjectile(level, shooter, weapon, ammo, critical);
            shootProjectile(shooter, projectile, i, velocity, inaccuracy, angle, target);
            level.addFreshEntity(projectile);
            weapon.hurtAndBreak(1, shooter, hand.asEquipmentSlot());
            if (weapon.isEmpty()) {
                break;
            }
        }
    }

    protected Projectile createProjectile(Level level, LivingEntity shooter, ItemStack weapon, ItemStack ammo, boolean critical) {
        AbstractArrow arrow = new Arrow(EntityTypes.ARROW, shooter, level, ammo.copyWithCount(1), weapon);
        if (critical) {
            arrow.setCritArrow(true);
        }
        return arrow;
    }

    protected abstract void shootProjectile(LivingEntity shooter, Projectile projectile, int index, float velocity,
            float inaccuracy, float angle, LivingEntity target);

    // The ammo one shot takes: one stack per projectile, the first taken from the ammo, the rest free copies.
    protected static List<ItemStack> draw(ItemStack weapon, ItemStack ammo, LivingEntity shooter) {
        int count = shooter.level() instanceof ServerLevel serverLevel
                ? EnchantmentHelper.processProjectileCount(serverLevel, weapon, shooter, 1) : 1;
        List<ItemStack> projectiles = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            projectiles.add(useAmmo(weapon, ammo, shooter, i > 0));
        }
        return projectiles;
    }

    // One projectile's stack; the ammo shrinks by the use unless the shot is free or the shooter needs no ammo.
    protected static ItemStack useAmmo(ItemStack weapon, ItemStack ammo, LivingEntity shooter, boolean intangible) {
        int use = !intangible && !(shooter instanceof Player player && player.hasInfiniteMaterials())
                && shooter.level() instanceof ServerLevel serverLevel
                ? EnchantmentHelper.processAmmoUse(serverLevel, weapon, ammo, 1) : 0;
        ItemStack projectile = ammo.copyWithCount(1);
        ammo.shrink(use);
        return projectile;
    }

    // The first arrow stack in the holder's inventory; creative players always have one.
    protected static ItemStack findAmmo(LivingEntity holder) {
        if (holder instanceof Player player) {
            for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
                ItemStack candidate = player.getInventory().getItem(slot);
                if (candidate.is(Items.ARROW)) {
                    return candidate;
                }
            }
            return player.isCreative() ? new ItemStack(Items.ARROW) : ItemStack.EMPTY;
        }
        return new ItemStack(Items.ARROW);
    }
}
