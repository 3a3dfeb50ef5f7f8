/*
 * Decides how dropped affixed equipment, special weapon variants and three legendary rune stones
 * are protected while they lie in the world. It covers whether mobs may pick them up, what despawn
 * time they get, and whether fire, lava and explosions can destroy them. Each check reads item
 * data through ArpgWeaponHelper.peekWeaponData or ArpgCurrencyService.getDefinition and treats
 * null or empty stacks as unprotected.
 */
package com.callavio.item;

import java.util.EnumSet;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.item.ItemStack;

public final class ArpgDroppedEquipmentProtectionService {
    /**
     * 20 ticks per second times 60 gives 1200 ticks per minute, so the three tiers below are
     * 12000, 36000 and 72000 ticks.
     */
    private static final int TICKS_PER_MINUTE = 20 * 60;
    private static final int MAGIC_DESPAWN_TICKS = 10 * TICKS_PER_MINUTE;
    private static final int RARE_OR_INFUSED_DESPAWN_TICKS = 30 * TICKS_PER_MINUTE;
    private static final int LEGENDARY_DESPAWN_TICKS = 60 * TICKS_PER_MINUTE;

    private static final EnumSet<ArpgCurrencyDefinition> LEGENDARY_RUNE_STONES = EnumSet.of(
            ArpgCurrencyDefinition.ASCENSION_STONE,
            ArpgCurrencyDefinition.EDICT_STONE,
            ArpgCurrencyDefinition.PENANCE_STONE
    );

    private ArpgDroppedEquipmentProtectionService() {
    }

    public static boolean blocksMobPickup(final ItemStack stack) {
        return isProtectedArpgEquipment(stack);
    }

    /**
     * Returns the despawn time for the highest tier that matches, checked from legendary downward,
     * or 0 when nothing matches. For example, a legendary item that also has an infusion affix
     * gets 72000, not 36000, because the legendary test runs first.
     */
    public static int protectedDespawnTicks(final ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return 0;
        }

        final ArpgWeaponData weaponData = ArpgWeaponHelper.peekWeaponData(stack);
        if (weaponData != null && ArpgWeaponHelper.isAffixableEquipment(stack)) {
            if (weaponData.quality() == ArpgItemQuality.LEGENDARY) {
                return LEGENDARY_DESPAWN_TICKS;
            }
            if (weaponData.quality() == ArpgItemQuality.RARE
                    || weaponData.cursedVariant() == ArpgCursedVariant.ALIEN
                    || weaponData.infusionAffix() != null) {
                return RARE_OR_INFUSED_DESPAWN_TICKS;
            }
            if (weaponData.quality() == ArpgItemQuality.MAGIC || weaponData.quality() == ArpgItemQuality.CURSED) {
                return MAGIC_DESPAWN_TICKS;
            }
            // Remaining equipment, whatever its quality, still gets the shortest tier as long as
            // hasAnyData() reports stored data.
            if (weaponData.hasAnyData()) {
                return MAGIC_DESPAWN_TICKS;
            }
        }

        // Reached for non-affixable stacks, or for affixable ones whose data matched no tier; a
        // special weapon variant alone earns the shortest tier.
        return stack.get(ArpgDataComponents.SPECIAL_WEAPON_VARIANT) != null ? MAGIC_DESPAWN_TICKS : 0;
    }

    public static boolean grantsFireImmunity(final ItemStack stack) {
        return isIndestructibleLegendaryDrop(stack);
    }

    public static boolean blocksEnvironmentalDamage(final ItemStack stack, final DamageSource damageSource) {
        if (!isIndestructibleLegendaryDrop(stack) || damageSource == null) {
            return false;
        }

        // The fire and explosion tags each cover a group of damage types; lava, in-fire, on-fire
        // and hot-floor are also tested directly by type.
        return damageSource.is(DamageTypeTags.IS_FIRE)
                || damageSource.is(DamageTypeTags.IS_EXPLOSION)
                || damageSource.is(DamageTypes.LAVA)
                || damageSource.is(DamageTypes.IN_FIRE)
                || damageSource.is(DamageTypes.ON_FIRE)
                || damageSource.is(DamageTypes.HOT_FLOOR);
    }

    private static boolean isProtectedArpgEquipment(final ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }

        return (ArpgWeaponHelper.peekWeaponData(stack) != null && ArpgWeaponHelper.isAffixableEquipment(stack))
                || stack.get(ArpgDataComponents.SPECIAL_WEAPON_VARIANT) != null;
    }

    private static boolean isIndestructibleLegendaryDrop(final ItemStack stack) {
        return isLegendaryEquipment(stack) || isLegendaryRuneStone(stack);
    }

    private static boolean isLegendaryEquipment(final ItemStack stack) {
        if (stack == null || stack.isEmpty() || !ArpgWeaponHelper.isAffixableEquipment(stack)) {
            return false;
        }

        final ArpgWeaponData weaponData = ArpgWeaponHelper.peekWeaponData(stack);
        return weaponData != null && weaponData.quality() == ArpgItemQuality.LEGENDARY;
    }

    private static boolean isLegendaryRuneStone(final ItemStack stack) {
        return ArpgCurrencyService.getDefinition(stack)
                .filter(LEGENDARY_RUNE_STONES::contains)
                .isPresent();
    }
}
