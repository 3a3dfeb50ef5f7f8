package com.callavio.item;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ProjectileWeaponItem;

public final class ArpgWeaponHelper {
    /**
     * This format prints at most two decimals and drops trailing zeros. For example, 1.5 prints as
     * "1.5", 2.0 as "2" and 1.234 as "1.23".
     */
    private static final DecimalFormat PANEL_VALUE_FORMAT = new DecimalFormat("0.##");
    public static final int RUNE_CURSED_COLOR = 13345637;
    private static final String CURRENT_WEAPON_BALANCE_VERSION = "0.1.0";
    // Affix tier ranges from before the 0.1.3b balance values.
    private static final Map<String, Map<ArpgAffixTier, ArpgAffixRange>> PRE_0_1_3B_AFFIX_RANGES = Map.ofEntries(
            Map.entry("armor_toughness",
                    Map.of(ArpgAffixTier.T3, new ArpgAffixRange(0.25, 0.5), ArpgAffixTier.T2, new ArpgAffixRange(0.5, 0.75),
                            ArpgAffixTier.T1, new ArpgAffixRange(0.75, 1.25))),
            Map.entry("projectile_damage_reduction_percent",
                    Map.of(ArpgAffixTier.T4, new ArpgAffixRange(8.0, 10.0), ArpgAffixTier.T3, new ArpgAffixRange(10.0, 12.0),
                            ArpgAffixTier.T2, new ArpgAffixRange(12.0, 16.0), ArpgAffixTier.T1, new ArpgAffixRange(16.0, 20.0))),
            Map.entry("explosion_damage_reduction_percent",
                    Map.of(ArpgAffixTier.T4, new ArpgAffixRange(8.0, 10.0), ArpgAffixTier.T3, new ArpgAffixRange(10.0, 12.0),
                            ArpgAffixTier.T2, new ArpgAffixRange(12.0, 16.0), ArpgAffixTier.T1, new ArpgAffixRange(16.0, 20.0))),
            Map.entry("fire_damage_reduction_percent",
                    Map.of(ArpgAffixTier.T4, new ArpgAffixRange(8.0, 10.0), ArpgAffixTier.T3, new ArpgAffixRange(10.0, 12.0),
                            ArpgAffixTier.T2, new ArpgAffixRange(12.0, 16.0), ArpgAffixTier.T1, new ArpgAffixRange(16.0, 20.0))),
            Map.entry("sun_shelter_percent",
                    Map.of(ArpgAffixTier.T3, new ArpgAffixRange(5.0, 7.5), ArpgAffixTier.T2, new ArpgAffixRange(7.5, 10.0),
                            ArpgAffixTier.T1, new ArpgAffixRange(10.0, 15.0))),
            Map.entry("shadow_shelter_percent",
                    Map.of(ArpgAffixTier.T3, new ArpgAffixRange(5.0, 7.5), ArpgAffixTier.T2, new ArpgAffixRange(7.5, 10.0),
                            ArpgAffixTier.T1, new ArpgAffixRange(10.0, 15.0))),
            Map.entry("storm_shelter_percent",
                    Map.of(ArpgAffixTier.T3, new ArpgAffixRange(5.0, 7.5), ArpgAffixTier.T2, new ArpgAffixRange(7.5, 10.0),
                            ArpgAffixTier.T1, new ArpgAffixRange(10.0, 15.0))),
            Map.entry("otherworld_shelter_percent",
                    Map.of(ArpgAffixTier.T3, new ArpgAffixRange(5.0, 7.5), ArpgAffixTier.T2, new ArpgAffixRange(7.5, 10.0),
                            ArpgAffixTier.T1, new ArpgAffixRange(10.0, 15.0))),
            Map.entry("knockback_resistance_percent",
                    Map.of(ArpgAffixTier.T4, new ArpgAffixRange(4.0, 8.0), ArpgAffixTier.T3, new ArpgAffixRange(8.0, 12.0),
                            ArpgAffixTier.T2, new ArpgAffixRange(12.0, 16.0), ArpgAffixTier.T1, new ArpgAffixRange(16.0, 24.0))),
            Map.entry("ignore_armor_percent",
                    Map.of(ArpgAffixTier.T3, new ArpgAffixRange(1.5, 3.0), ArpgAffixTier.T2, new ArpgAffixRange(3.0, 4.5),
                            ArpgAffixTier.T1, new ArpgAffixRange(4.5, 6.0))),
            Map.entry("durability_percent",
                    Map.of(ArpgAffixTier.T4, new ArpgAffixRange(25.0, 50.0), ArpgAffixTier.T3, new ArpgAffixRange(50.0, 100.0),
                            ArpgAffixTier.T2, new ArpgAffixRange(100.0, 200.0), ArpgAffixTier.T1, new ArpgAffixRange(200.0, 500.0))));
    private static final Set<String> PHYSICAL_AFFIX_STRENGTH_AFFIX_IDS = Set.of(
            "physical_damage",
            "physical_damage_compound"
    );
    private static final Set<String> TRIDENT_FIRE_AFFIX_IDS = Set.of(
            "fire_damage",
            "fire_damage_compound",
            "physical_as_fire_percent"
    );
    private static final Set<String> TRIDENT_BLESSING_AFFIX_IDS = Set.of(
            "sun_blessing_percent",
            "shadow_blessing_percent",
            "storm_blessing_percent",
            "otherworld_blessing_percent"
    );
    /**
     * These ids must match the entries in TRIDENT_FIRE_AFFIX_IDS and TRIDENT_BLESSING_AFFIX_IDS
     * exactly. A renamed id here silently stops matching the sets.
     */
    private static final String TRIDENT_STORM_BLESSING_AFFIX_ID = "storm_blessing_percent";
    private static final String TRIDENT_FIRE_DAMAGE_AFFIX_ID = "fire_damage";
    private static final String TRIDENT_FIRE_COMPOUND_AFFIX_ID = "fire_damage_compound";
    private static final String TRIDENT_FIRE_CONVERSION_AFFIX_ID = "physical_as_fire_percent";
    private static final String TRIDENT_ICE_DAMAGE_AFFIX_ID = "ice_damage";
    private static final String TRIDENT_ICE_COMPOUND_AFFIX_ID = "ice_damage_compound";
    private static final String TRIDENT_ICE_CONVERSION_AFFIX_ID = "physical_as_ice_percent";
    private static final Set<String> ELEMENTAL_AFFIX_STRENGTH_AFFIX_IDS = Set.of(
            "fire_damage", "fire_damage_compound",
            "ice_damage", "ice_damage_compound",
            "lightning_damage", "lightning_damage_compound",
            "holy_damage", "holy_damage_compound"
    );
    /**
     * This set must stay the union of PHYSICAL_AFFIX_STRENGTH_AFFIX_IDS and
     * ELEMENTAL_AFFIX_STRENGTH_AFFIX_IDS. Update all three together.
     */
    private static final Set<String> AFFIX_STRENGTH_AFFIX_IDS = Set.of(
            "physical_damage", "physical_damage_compound",
            "fire_damage", "fire_damage_compound",
            "ice_damage", "ice_damage_compound",
            "lightning_damage", "lightning_damage_compound",
            "holy_damage", "holy_damage_compound"
    );
    private static final int ALIEN_CURSED_COLOR = 16724787;
    private static final int DETAIL_GRAY_COLOR = 8355711;
    /**
     * These are read once, at class load, from a fresh default player attribute set. Modifiers on
     * any live player never affect them.
     */
    private static final double PLAYER_BASE_ATTACK_DAMAGE = Player.createAttributes().build().getValue(Attributes.ATTACK_DAMAGE);
    private static final double PLAYER_BASE_ATTACK_SPEED = Player.createAttributes().build().getValue(Attributes.ATTACK_SPEED);
    /**
     * Cursed counterparts are listed next to their positive ids, so both share the melee-only
     * restriction.
     */
    private static final Set<String> MELEE_ONLY_AFFIX_IDS = Set.of(
            "attack_speed",
            "attack_range",
            "leap_attack_damage",
            "dash_attack_damage",
            "weapon_skill_damage",
            "sweeping_damage",
            "knockback_distance",
            "single_wield_damage",
            "cursed_attack_speed",
            "cursed_attack_range",
            "cursed_knockback_distance"
    );
    private static final Set<String> RANGED_ONLY_AFFIX_IDS = Set.of(
            "projectile_speed",
            "extra_projectile_chance",
            "infinite_ammo_chance",
            "distance_damage_percent",
            "cursed_projectile_speed"
    );
    private static final Set<String> BOW_ONLY_AFFIX_IDS = Set.of("bow_draw_speed", "cursed_bow_draw_speed");
    private static final Set<String> CROSSBOW_ONLY_AFFIX_IDS = Set.of("crossbow_charge_speed", "cursed_crossbow_charge_speed");
    private static final Set<String> NO_BOW_AFFIX_IDS = Set.of("undead_damage", "human_damage", "giant_damage");
    /**
     * Every id here also appears in MELEE_ONLY_AFFIX_IDS. Keep this set a subset of it.
     */
    private static final Set<String> TOOL_UNSUPPORTED_SPECIAL_AFFIX_IDS = Set.of(
            "weapon_skill_damage",
            "leap_attack_damage",
            "dash_attack_damage",
            "sweeping_damage",
            "single_wield_damage"
    );
    private static final Set<String> DEDICATED_LEGACY_MIGRATION_AFFIX_IDS = Set.of("rune_purification_holy_damage_percent");
    private static final String LEGENDARY_WEAPON_FIXED_AFFIX_ID = "legendary_all_damage_percent";
    private static final String LEGENDARY_ARMOR_FIXED_AFFIX_ID = "legendary_all_damage_reduction_percent";
    private static final Set<String> LEGACY_LEGENDARY_FIXED_AFFIX_IDS = Set.of(
            LEGENDARY_WEAPON_FIXED_AFFIX_ID,
            LEGENDARY_ARMOR_FIXED_AFFIX_ID
    );

    private ArpgWeaponHelper() {
    }

    public static boolean isAffixableWeapon(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }

        // A weapon counts if any one of three sources admits it: the tag, the vanilla
        // projectile-weapon class, or the compat config. It must also have durability, either as a
        // damageable item or through a base max damage above 0.
        final boolean affixableWeaponsTag = stack.getItem().builtInRegistryHolder().is(ArpgItemTags.AFFIXABLE_WEAPONS);
        final boolean projectileClass = stack.getItem() instanceof ProjectileWeaponItem;
        if (!affixableWeaponsTag && !projectileClass && !ArpgCompatConfig.isExtraAffixableWeapon(stack)) {
            return false;
        }
        return stack.isDamageableItem() || getBaseMaxDamage(stack) > 0;
    }

    /**
     * There is no null check here or in the other type checks below. Unlike isAffixableWeapon,
     * they require a non-null stack.
     */
    public static boolean isBow(ItemStack stack) {
        return !stack.isEmpty()
                && (stack.getItem().builtInRegistryHolder().is(ArpgItemTags.BOWS) || stack.getItem() instanceof BowItem);
    }

    public static boolean isCrossbow(ItemStack stack) {
        return !stack.isEmpty()
                && (stack.getItem().builtInRegistryHolder().is(ArpgItemTags.CROSSBOWS) || stack.getItem() instanceof CrossbowItem);
    }

    public static boolean isRangedWeapon(ItemStack stack) {
        return !stack.isEmpty()
                && (stack.getItem().builtInRegistryHolder().is(ArpgItemTags.RANGED_WEAPONS)
                || stack.getItem() instanceof ProjectileWeaponItem);
    }

    /**
     * Only bows are excluded here; crossbows and other projectile weapons still pass.
     */
    public static boolean isAffixableWeaponExcludingBows(ItemStack stack) {
        return isAffixableWeapon(stack) && !isBow(stack);
    }

    /**
     * "Ranged" covers both the tag and every ProjectileWeaponItem, so bows and crossbows are
     * excluded as well.
     */
    public static boolean isMeleeAffixableWeapon(ItemStack stack) {
        return isAffixableWeapon(stack) && !isRangedWeapon(stack);
    }

    public static boolean isAffixableArmor(ItemStack stack) {
        // Armor has no class-based fallback and is admitted only through the tag. The durability
        // rule is the same as for weapons.
        if (stack == null || stack.isEmpty() || !stack.getItem().builtInRegistryHolder().is(ArpgItemTags.AFFIXABLE_ARMOR)) {
            return false;
        }
        return stack.isDamageableItem() || getBaseMaxDamage(stack) > 0;
    }

    public static boolean isAffixableEquipment(ItemStack stack) {
        return isAffixableWeapon(stack) || isAffixableArmor(stack);
    }

    public static boolean isAffixAllowedOnStack(ItemStack stack, String affixId) {
        return affixAllowedOnStack(stack, affixId);
    }

    public static boolean isAffixableHelmet(ItemStack stack) {
        return isAffixableArmor(stack) && stack.getItem().builtInRegistryHolder().is(ArpgItemTags.AFFIXABLE_HELMETS);
    }

    public static boolean isAffixableChestplate(ItemStack stack) {
        return isAffixableArmor(stack) && stack.getItem().builtInRegistryHolder().is(ArpgItemTags.AFFIXABLE_CHESTPLATES);
    }

    public static boolean isAffixableLeggings(ItemStack stack) {
        return isAffixableArmor(stack) && stack.getItem().builtInRegistryHolder().is(ArpgItemTags.AFFIXABLE_LEGGINGS);
    }

    public static boolean isAffixableBoots(ItemStack stack) {
        return isAffixableArmor(stack) && stack.getItem().builtInRegistryHolder().is(ArpgItemTags.AFFIXABLE_BOOTS);
    }

    /**
     * Unlike peekQuality, this can rewrite the stack's components through ensureDerivedComponents
     * before it reads anything.
     */
    public static ArpgItemQuality getQuality(ItemStack stack) {
        if (stack == null) {
            return ArpgItemQuality.COMMON;
        }
        ensureDerivedComponents(stack);
        return peekQuality(stack);
    }

    public static ArpgWeaponData getWeaponData(ItemStack stack) {
        if (stack == null) {
            return null;
        }
        ensureDerivedComponents(stack);
        return stack.get(ArpgDataComponents.WEAPON_DATA);
    }

    /**
     * This is a read-only lookup. It returns COMMON both for null stacks and for stacks without
     * weapon data.
     */
    public static ArpgItemQuality peekQuality(ItemStack stack) {
        if (stack == null) {
            return ArpgItemQuality.COMMON;
        }
        final ArpgWeaponData weaponData = stack.get(ArpgDataComponents.WEAPON_DATA);
        return weaponData != null ? weaponData.quality() : ArpgItemQuality.COMMON;
    }

    /**
     * Returns the quality used for glint visuals. Enchant currencies without special
     * data show as common, sealed ones as cursed, the rest use their definition's
     * glint quality.
     */
    public static ArpgItemQuality getVisualQuality(ItemStack stack) {
        if (stack == null) {
            return ArpgItemQuality.COMMON;
        }
        ensureDerivedComponents(stack);
        return peekVisualQuality(stack);
    }

    public static ArpgItemQuality peekVisualQuality(ItemStack stack) {
        if (stack == null) {
            return ArpgItemQuality.COMMON;
        }
        // An item's own non-common quality always wins. The currency and spawn-egg rules below
        // apply only to items whose quality is common.
        final ArpgItemQuality quality = peekQuality(stack);
        if (!quality.isCommon()) {
            return quality;
        }
        // The creative infusion gem is checked before the general enchant-currency branch, so it
        // always shows as legendary.
        if (ArpgCurrencyService.isCreativeInstantInfusionGem(stack)) {
            return ArpgItemQuality.LEGENDARY;
        }
        if (stack.getItem() instanceof ArpgCurrencyItem currencyItem && currencyItem.definition().isEnchantCurrency()) {
            if (ArpgCurrencyService.isSealedEnchantCurrency(stack)) {
                return ArpgItemQuality.CURSED;
            }
            return ArpgCurrencyService.hasSpecialCurrencyData(stack)
                    ? currencyItem.definition().glintQuality()
                    : ArpgItemQuality.COMMON;
        }
        if (stack.getItem() instanceof ArpgEliteSpawnEggItem eliteSpawnEggItem) {
            return eliteSpawnEggItem.visualQuality();
        }
        return ArpgItemQuality.COMMON;
    }

    /**
     * This is kept as a separate entry point but gives exactly the same result as
     * peekVisualQuality.
     */
    public static ArpgItemQuality peekVisualGlintQuality(ItemStack stack) {
        return peekVisualQuality(stack);
    }

    public static ArpgWeaponData peekWeaponData(ItemStack stack) {
        if (stack == null) {
            return null;
        }
        return stack.get(ArpgDataComponents.WEAPON_DATA);
    }

    public static ArpgPendingAffixRoll peekPendingAffixRoll(ItemStack stack) {
        if (stack == null) {
            return null;
        }
        return stack.get(ArpgDataComponents.PENDING_AFFIX_ROLL);
    }

    public static ArpgPreviewNotes peekPreviewNotes(ItemStack stack) {
        if (stack == null) {
            return null;
        }
        return stack.get(ArpgDataComponents.PREVIEW_NOTES);
    }

    public static Component buildPreviewNoteTooltipLine(String noteId) {
        return buildPreviewNoteLine(noteId);
    }

    /**
     * Order matters. Balance migration runs first so the later config repair, sanitizing and
     * legendary-slot steps all work on current-balance values. Stacks without weapon data are left
     * untouched, and so are empty or null stacks.
     */
    public static void ensureDerivedComponents(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return;
        }

        ArpgWeaponData weaponData = stack.get(ArpgDataComponents.WEAPON_DATA);
        if (weaponData == null) {
            return;
        }

        // The version marker is written even when migration leaves the data equal, so an
        // already-migrated stack is not migrated again. Data is written back only when it actually
        // changed.
        if (requiresBalanceMigration(stack)) {
            final ArpgWeaponData migratedWeaponData = migrateWeaponDataToCurrentBalance(stack, weaponData);
            markBalanceMigrated(stack);
            if (!migratedWeaponData.equals(weaponData)) {
                stack.set(ArpgDataComponents.WEAPON_DATA, migratedWeaponData);
                weaponData = migratedWeaponData;
            }
        } else if (needsBalanceVersionNormalization(stack)) {
            markBalanceMigrated(stack);
        }

        // This runs on the possibly migrated data. Its result becomes the baseline that the
        // sanitize-and-legendary comparison below is measured against.
        final ArpgWeaponData repairedUnavailableWeaponData = repairUnavailableAffixesForCurrentConfig(stack, weaponData);
        if (!repairedUnavailableWeaponData.equals(weaponData)) {
            stack.set(ArpgDataComponents.WEAPON_DATA, repairedUnavailableWeaponData);
            weaponData = repairedUnavailableWeaponData;
        }
        final ArpgWeaponData sanitizedWeaponData = sanitizeWeaponData(stack, weaponData);
        // When legendary repair is delayed, the sanitized data is still kept. Sanitizing always
        // applies; only the slot fill is postponed.
        final ArpgWeaponData repairedWeaponData = shouldDelayLegendaryAffixRepair(stack, sanitizedWeaponData)
                ? sanitizedWeaponData
                : ensureLegendaryAffixSlot(stack, sanitizedWeaponData);
        // A single write covers both sanitizing and legendary repair. It compares against the data
        // as it stood after config repair.
        if (!repairedWeaponData.equals(weaponData)) {
            stack.set(ArpgDataComponents.WEAPON_DATA, repairedWeaponData);
            weaponData = repairedWeaponData;
        }
        // The derived components are rebuilt only when the stored weapon data calls for it. This
        // skips the rebuild on the common read path.
        if (!needsDerivedRefresh(stack, weaponData)) {
            return;
        }
        refreshDerivedComponents(stack, weaponData);
    }

    /**
     * These conditions must stay identical to the guard in resolveMissingCursedAffix. Cursed data
     * whose affix is flagged optional never counts as missing.
     */
    public static boolean hasMissingCursedAffix(ItemStack stack) {
        final ArpgWeaponData weaponData = peekWeaponData(stack);
        return weaponData != null
                && weaponData.quality() == ArpgItemQuality.CURSED
                && weaponData.cursedAffix() == null
                && !weaponData.cursedAffixOptional();
    }

    public static boolean resolveMissingCursedAffix(ItemStack stack, RandomSource random) {
        final ArpgWeaponData weaponData = peekWeaponData(stack);
        if (weaponData == null
                || weaponData.quality() != ArpgItemQuality.CURSED
                || weaponData.cursedAffix() != null
                || weaponData.cursedAffixOptional()) {
            return false;
        }

        // If the roll yields nothing, the stack is left unchanged and false is returned. Callers
        // can therefore retry later.
        final Optional<ArpgAffixInstance> rolledCursedAffix = ArpgAffixes.rollCursedNegativeAffix(stack, random);
        if (rolledCursedAffix.isEmpty()) {
            return false;
        }

        setWeaponData(stack, weaponData.withCursedAffix(rolledCursedAffix.get()));
        return true;
    }

    public static void clearArpgData(ItemStack stack) {
        stack.remove(ArpgDataComponents.WEAPON_DATA);
        stack.remove(ArpgDataComponents.WEAPON_BALANCE_VERSION);
        stack.remove(ArpgDataComponents.PENDING_AFFIX_ROLL);
        stack.remove(ArpgDataComponents.PREVIEW_NOTES);
        stack.remove(ArpgDataComponents.RUNE_ARCHETYPE);
        stack.remove(ArpgDataComponents.RUNE_NATURE_STATE);
        stack.remove(ArpgDataComponents.RUNE_ALIENATION_REMAINING);
        stack.remove(ArpgDataComponents.TRANSMUTATION_ORDER_STATE);
        stack.remove(ArpgDataComponents.TRANSMUTATION_TRIAD_STATE);
        // The derived components are refreshed with null after the stored components are removed,
        // so nothing derived from the old data remains.
        refreshDerivedComponents(stack, null);
    }

    public static void preserveArpgDataAfterGrindstone(ItemStack source, ItemStack result) {
        // Data is carried over only between stacks of the same item, and only when the source has
        // weapon data.
        if (source == null || result == null || source.isEmpty() || result.isEmpty() || !ItemStack.isSameItem(source, result)) {
            return;
        }

        final ArpgWeaponData weaponData = peekWeaponData(source);
        if (weaponData == null) {
            return;
        }

        // Each side component is copied first. The weapon data is written last, once the result
        // already carries the copied state.
        copyStringComponent(source, result, ArpgDataComponents.WEAPON_BALANCE_VERSION);
        copyStringComponent(source, result, ArpgDataComponents.RUNE_ARCHETYPE);
        copyStringComponent(source, result, ArpgDataComponents.RUNE_NATURE_STATE);
        copyIntComponent(source, result, ArpgDataComponents.RUNE_ALIENATION_REMAINING);
        copyStringComponent(source, result, ArpgDataComponents.SPECIAL_WEAPON_VARIANT);
        copyStringComponent(source, result, ArpgDataComponents.TRANSMUTATION_ORDER_STATE);
        copyStringComponent(source, result, ArpgDataComponents.TRANSMUTATION_TRIAD_STATE);
        setWeaponData(result, weaponData);
    }

    public static void restoreFullDurability(ItemStack stack) {
        // An item that has durability ends up with damage 0. An item with neither a base max
        // damage nor a MAX_DAMAGE component has its DAMAGE component removed instead.
        if (getBaseMaxDamage(stack) > 0 || stack.has(DataComponents.MAX_DAMAGE)) {
            stack.set(DataComponents.DAMAGE, 0);
        } else {
            stack.remove(DataComponents.DAMAGE);
        }
    }

    public static void setQuality(ItemStack stack, ArpgItemQuality quality) {
        final ArpgWeaponData existing = stack.get(ArpgDataComponents.WEAPON_DATA);
        // Common quality is never stored. Choosing it wipes all ARPG data from the stack.
        if (quality.isCommon()) {
            clearArpgData(stack);
            return;
        }

        // Only the existing affixes are carried into the new record, and with no existing data it
        // starts with an empty affix list.
        final List<ArpgAffixInstance> affixes = existing != null ? existing.affixes() : List.of();
        setWeaponData(stack, new ArpgWeaponData(quality, affixes));
    }

}
