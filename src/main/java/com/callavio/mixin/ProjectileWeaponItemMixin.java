/*
 * Wraps two enchantment hooks in ProjectileWeaponItem so that the mod's ranged affixes act on
 * their results: the projectile count in draw and the ammo cost in useAmmo. Each redirect still
 * calls the vanilla EnchantmentHelper method first and passes its result to
 * ArpgRangedCombatService. This keeps enchantment effects in place and applies the affixes on top
 * of them.
 */
package com.callavio.mixin;

import com.callavio.combat.ArpgRangedCombatService;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.enchantment.EnchantmentHelper;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(ProjectileWeaponItem.class)
public abstract class ProjectileWeaponItemMixin {
    // The extra-projectile affix adds to the count after enchantments.
    @Redirect(method = "draw", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/item/enchantment/EnchantmentHelper;processProjectileCount(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/entity/Entity;I)I"))
    private static int callavio$addExtraProjectile(ServerLevel level, ItemStack weapon, Entity shooter, int count) {
        // The modifier gets the count after enchantments. Passing the raw count would skip
        // enchantment effects on it.
        return ArpgRangedCombatService.modifyProjectileCount(level, weapon, shooter, EnchantmentHelper.processProjectileCount(level, weapon, shooter, count));
    }

    // The infinite-ammo affix can make the shot free after enchantments.
    @Redirect(method = "useAmmo", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/item/enchantment/EnchantmentHelper;processAmmoUse(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/item/ItemStack;I)I"))
    private static int callavio$applyInfiniteAmmo(ServerLevel level, ItemStack weapon, ItemStack ammo, int count, ItemStack weaponArg, ItemStack ammoArg, LivingEntity shooter, boolean intangible) {
        // The parameters after count capture the arguments of useAmmo itself. This supplies the
        // shooter, which the redirected call does not take, so the shooter can be passed on.
        return ArpgRangedCombatService.modifyAmmoUse(level, weapon, ammo, shooter, EnchantmentHelper.processAmmoUse(level, weapon, ammo, count));
    }
}
