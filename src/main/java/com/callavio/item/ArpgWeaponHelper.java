/*
 * Keeps the mod's affix data on weapon and armor stacks consistent, and turns it into tooltip text
 * and panel numbers. All state lives in item stack data components: WEAPON_DATA plus side
 * components for balance version, pending roll, preview notes, rune state and transmutation state.
 * The class holds only constants and one shared formatter. Writes go through setWeaponData. The
 * getQuality, getWeaponData and buildTooltipLines methods first run ensureDerivedComponents, which
 * migrates old balance rolls, replaces affixes the stack can no longer hold, normalizes legacy
 * ids, repairs the legendary slot and re-syncs the vanilla glint, durability, repair and
 * enchanting components; the peek methods skip that pass. Tooltip builders lay the repaired data
 * out in divider-separated sections, and the panel methods derive displayed damage and attack
 * speed from ArpgWeaponCombatStats.
 */
package com.callavio.item;

import com.callavio.combat.ArpgBlessingType;
import com.callavio.combat.ArpgDamageElement;
import com.callavio.combat.ArpgUniqueAffixService;
import com.callavio.combat.ArpgWeaponCombatStats;
import com.callavio.combat.ArpgWeaponSkillService;
import com.callavio.combat.ArpgWorldConditionService;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import net.minecraft.ChatFormatting;
import net.minecraft.core.HolderSet;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.enchantment.Enchantable;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.item.enchantment.Repairable;

/**
 * Static helpers that write weapon data onto a stack and scale damage affixes per weapon type.
 *
 * Builds tooltip lines for weapon affixes: the tier prefix, the value, the range or threshold
 * suffix, the name and detail lines.
 *
 * Validates and repairs affix data on weapon and armor stacks. It renames legacy ids, removes
 * affixes a stack cannot hold, and keeps the legendary slot consistent with quality.
 */
public final class ArpgWeaponHelper {
    /**
     * The pattern 0.## prints at most two fraction digits and drops trailing zeros, so 7.0 shows
     * as 7 and 3.14159 as 3.14. DecimalFormat keeps internal state between calls, which is why
     * formatPanelValue locks on this field.
     */
    private static final DecimalFormat PANEL_VALUE_FORMAT = new DecimalFormat("0.##");
    /**
     * Packed RGB int for rune-cursed names, quality lines and fixed affixes.
     * fixedTooltipDisplayPriority compares colors against this exact value to move rune-colored
     * fixed affixes to the top on cursed items, so any path that should sort first must return
     * this constant.
     */
    public static final int RUNE_CURSED_COLOR = 13345637;
    /**
     * Stamped into WEAPON_BALANCE_VERSION by markBalanceMigrated. A stored version that starts
     * with 0.1. is treated as compatible: it is only restamped and its rolls are not rescaled. The
     * range migration therefore runs only for stacks with no version or a version outside 0.1.x.
     */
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
    /**
     * Damage ids that use physicalAffixStrengthMultiplier. There a special variant override
     * replaces the weapon-type multiplier, and scythes gain an extra 0.25.
     */
    private static final Set<String> PHYSICAL_AFFIX_STRENGTH_AFFIX_IDS = Set.of(
            "physical_damage",
            "physical_damage_compound"
    );
    /**
     * Fire ids refused on tridents by affixAllowedOnStack. The config repair and sanitizing passes
     * first run normalizeLegacyTridentAffix, which rewrites these ids to their ice counterparts.
     * In those passes a stored fire affix on a trident therefore becomes an ice affix of the same
     * tier and roll instead of being dropped.
     */
    private static final Set<String> TRIDENT_FIRE_AFFIX_IDS = Set.of(
            "fire_damage",
            "fire_damage_compound",
            "physical_as_fire_percent"
    );
    /**
     * Blessing ids, of which a trident allows only the storm one. In the repair and sanitize
     * passes, normalizeAffixInstance rewrites the other three to storm_blessing_percent with the
     * same tier and roll, so they survive the allow check.
     */
    private static final Set<String> TRIDENT_BLESSING_AFFIX_IDS = Set.of(
            "sun_blessing_percent",
            "shadow_blessing_percent",
            "storm_blessing_percent",
            "otherworld_blessing_percent"
    );
    private static final String TRIDENT_STORM_BLESSING_AFFIX_ID = "storm_blessing_percent";
    private static final String TRIDENT_FIRE_DAMAGE_AFFIX_ID = "fire_damage";
    private static final String TRIDENT_FIRE_COMPOUND_AFFIX_ID = "fire_damage_compound";
    private static final String TRIDENT_FIRE_CONVERSION_AFFIX_ID = "physical_as_fire_percent";
    private static final String TRIDENT_ICE_DAMAGE_AFFIX_ID = "ice_damage";
    private static final String TRIDENT_ICE_COMPOUND_AFFIX_ID = "ice_damage_compound";
    private static final String TRIDENT_ICE_CONVERSION_AFFIX_ID = "physical_as_ice_percent";
    /**
     * Elemental damage ids routed to elementalAffixStrengthMultiplier. That method returns the
     * plain weapon-type multiplier, without the physical override or the scythe bonus.
     */
    private static final Set<String> ELEMENTAL_AFFIX_STRENGTH_AFFIX_IDS = Set.of(
            "fire_damage", "fire_damage_compound",
            "ice_damage", "ice_damage_compound",
            "lightning_damage", "lightning_damage_compound",
            "holy_damage", "holy_damage_compound"
    );
    /**
     * Every id that receives strength scaling. shouldApplyAffixStrength requires membership here
     * plus an affixable weapon, so any other id is shown and range-suffixed at its raw definition
     * value.
     */
    private static final Set<String> AFFIX_STRENGTH_AFFIX_IDS = Set.of(
            "physical_damage", "physical_damage_compound",
            "fire_damage", "fire_damage_compound",
            "ice_damage", "ice_damage_compound",
            "lightning_damage", "lightning_damage_compound",
            "holy_damage", "holy_damage_compound"
    );
    /**
     * Color for alien-cursed hover names, the alien quality label and the alienation lines.
     */
    private static final int ALIEN_CURSED_COLOR = 16724787;
    /**
     * Grey for range and threshold suffixes, per-affix detail lines, infusion hints, the expanded
     * summary line and the hold-Alt hint.
     */
    private static final int DETAIL_GRAY_COLOR = 8355711;
    /**
     * Vanilla player base attack damage, read once from a fresh default attribute map. It is the
     * starting value passed to the weapon's ATTRIBUTE_MODIFIERS, so the panel shows what a bare
     * player holding the weapon in the main hand would have. It is used alone when the stack has
     * no modifiers component.
     */
    private static final double PLAYER_BASE_ATTACK_DAMAGE = Player.createAttributes().build().getValue(Attributes.ATTACK_DAMAGE);
    /**
     * Attack speed counterpart: the base value that main-hand modifiers are applied to in
     * computeDisplayedBaseAttackSpeed.
     */
    private static final double PLAYER_BASE_ATTACK_SPEED = Player.createAttributes().build().getValue(Attributes.ATTACK_SPEED);
    /**
     * Ids refused on any stack isRangedWeapon accepts, which includes every ProjectileWeaponItem
     * such as bows and crossbows.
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
    /**
     * Ids refused on any stack isRangedWeapon rejects.
     */
    private static final Set<String> RANGED_ONLY_AFFIX_IDS = Set.of(
            "projectile_speed",
            "extra_projectile_chance",
            "infinite_ammo_chance",
            "distance_damage_percent",
            "cursed_projectile_speed"
    );
    /**
     * Draw-speed ids, allowed only on stacks isBow accepts.
     */
    private static final Set<String> BOW_ONLY_AFFIX_IDS = Set.of("bow_draw_speed", "cursed_bow_draw_speed");
    /**
     * Charge-speed ids, allowed only on stacks isCrossbow accepts.
     */
    private static final Set<String> CROSSBOW_ONLY_AFFIX_IDS = Set.of("crossbow_charge_speed", "cursed_crossbow_charge_speed");
    /**
     * Slayer ids refused on bows. A crossbow keeps them unless it also passes isBow.
     */
    private static final Set<String> NO_BOW_AFFIX_IDS = Set.of("undead_damage", "human_damage", "giant_damage");
    /**
     * Melee special-attack ids refused on stacks isUtilityTool accepts, meaning hoes, pickaxes and
     * shovels under vanilla or common tags.
     */
    private static final Set<String> TOOL_UNSUPPORTED_SPECIAL_AFFIX_IDS = Set.of(
            "weapon_skill_damage",
            "leap_attack_damage",
            "dash_attack_damage",
            "sweeping_damage",
            "single_wield_damage"
    );
    /**
     * shouldReplaceUnavailableAffix returns false for these ids, so neither the migration nor the
     * config repair swaps them for a random same-tier affix. Instead,
     * migrateWeaponDataToCurrentBalance removes the purification id and adds the on-kill heal
     * fixed affix.
     */
    private static final Set<String> DEDICATED_LEGACY_MIGRATION_AFFIX_IDS = Set.of("rune_purification_holy_damage_percent");
    /**
     * Fixed T0 affix that ensureLegendaryAffixSlot places at the front of fixedAffixes on
     * legendary weapons. fixedLegendaryAffixForStack builds it.
     */
    private static final String LEGENDARY_WEAPON_FIXED_AFFIX_ID = "legendary_all_damage_percent";
    /**
     * Armor counterpart of the weapon's fixed legendary affix.
     */
    private static final String LEGENDARY_ARMOR_FIXED_AFFIX_ID = "legendary_all_damage_reduction_percent";
    /**
     * Both fixed legendary ids. removeLegendaryFixedAffixes strips any of them that does not match
     * the one this stack should carry. That also clears duplicates, and a weapon id left on armor
     * or the reverse.
     */
    private static final Set<String> LEGACY_LEGENDARY_FIXED_AFFIX_IDS = Set.of(
            LEGENDARY_WEAPON_FIXED_AFFIX_ID,
            LEGENDARY_ARMOR_FIXED_AFFIX_ID
    );

    /**
     * Static helpers only; the class cannot be instantiated.
     */
    private ArpgWeaponHelper() {
    }

    /**
     * Needs both a weapon identity and durability. Identity comes from the affixable-weapons tag,
     * the ProjectileWeaponItem class or the compat config list. Durability comes from the stack
     * being damageable or from the item's default MAX_DAMAGE being positive. Null and empty stacks
     * return false. shouldApplyAffixStrength, fixedLegendaryAffixForStack and
     * canUseVanillaStyleCommonRepair all depend on this check.
     */
    public static boolean isAffixableWeapon(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }

        final boolean affixableWeaponsTag = stack.getItem().builtInRegistryHolder().is(ArpgItemTags.AFFIXABLE_WEAPONS);
        final boolean projectileClass = stack.getItem() instanceof ProjectileWeaponItem;
        if (!affixableWeaponsTag && !projectileClass && !ArpgCompatConfig.isExtraAffixableWeapon(stack)) {
            return false;
        }
        // The fallback to the item's default components keeps a stack counted as affixable when
        // the stack itself no longer reports as damageable. One example is after
        // refreshDerivedComponents has set UNBREAKABLE.
        return stack.isDamageableItem() || getBaseMaxDamage(stack) > 0;
    }

    /**
     * Accepts the bows tag or a BowItem subclass. Unlike isAffixableWeapon there is no null check,
     * so callers must pass a non-null stack.
     */
    public static boolean isBow(ItemStack stack) {
        return !stack.isEmpty()
                && (stack.getItem().builtInRegistryHolder().is(ArpgItemTags.BOWS) || stack.getItem() instanceof BowItem);
    }

    /**
     * Accepts the crossbows tag or a CrossbowItem subclass; expects a non-null stack.
     */
    public static boolean isCrossbow(ItemStack stack) {
        return !stack.isEmpty()
                && (stack.getItem().builtInRegistryHolder().is(ArpgItemTags.CROSSBOWS) || stack.getItem() instanceof CrossbowItem);
    }

    /**
     * Accepts the ranged tag or any ProjectileWeaponItem, so bows and crossbows both count as
     * ranged here.
     */
    public static boolean isRangedWeapon(ItemStack stack) {
        return !stack.isEmpty()
                && (stack.getItem().builtInRegistryHolder().is(ArpgItemTags.RANGED_WEAPONS)
                || stack.getItem() instanceof ProjectileWeaponItem);
    }

    /**
     * Crossbows still pass, since only isBow is excluded.
     */
    public static boolean isAffixableWeaponExcludingBows(ItemStack stack) {
        return isAffixableWeapon(stack) && !isBow(stack);
    }

    /**
     * Affixable weapons that are neither tagged ranged nor a ProjectileWeaponItem.
     */
    public static boolean isMeleeAffixableWeapon(ItemStack stack) {
        return isAffixableWeapon(stack) && !isRangedWeapon(stack);
    }

    /**
     * Armor identity comes only from the affixable-armor tag. Like weapons, armor also needs
     * durability from the stack or from the item's default MAX_DAMAGE.
     */
    public static boolean isAffixableArmor(ItemStack stack) {
        if (stack == null || stack.isEmpty() || !stack.getItem().builtInRegistryHolder().is(ArpgItemTags.AFFIXABLE_ARMOR)) {
            return false;
        }
        return stack.isDamageableItem() || getBaseMaxDamage(stack) > 0;
    }

    /**
     * hasNonSkillHoldDetails uses this to decide whether the hold-Alt hint can appear at all.
     */
    public static boolean isAffixableEquipment(ItemStack stack) {
        return isAffixableWeapon(stack) || isAffixableArmor(stack);
    }

    /**
     * Public entry to the same allow rules that sanitizeWeaponData and the repair passes use, so
     * outside callers filter affixes exactly as stored data is filtered.
     */
    public static boolean isAffixAllowedOnStack(ItemStack stack, String affixId) {
        return affixAllowedOnStack(stack, affixId);
    }

    /**
     * Each slot check requires isAffixableArmor first, so a slot-tagged item without durability or
     * without the affixable-armor tag is rejected.
     */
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
     * Runs the full repair pass before reading, so this call may write to the stack: migration,
     * replaced affixes and refreshed vanilla components. Returns COMMON for null or when no weapon
     * data is stored.
     */
    public static ArpgItemQuality getQuality(ItemStack stack) {
        if (stack == null) {
            return ArpgItemQuality.COMMON;
        }
        ensureDerivedComponents(stack);
        return peekQuality(stack);
    }

    /**
     * Repair-then-read counterpart of peekWeaponData. Returns null for a null stack or when the
     * stack carries no weapon data.
     */
    public static ArpgWeaponData getWeaponData(ItemStack stack) {
        if (stack == null) {
            return null;
        }
        ensureDerivedComponents(stack);
        return stack.get(ArpgDataComponents.WEAPON_DATA);
    }

    /**
     * Reads the stored quality without running ensureDerivedComponents, so it never writes to the
     * stack. The repair and styling paths use it themselves.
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

    /**
     * Resolution order: a non-common stored quality wins. Next, the creative instant infusion gem
     * shows as legendary. Then enchant currencies resolve: sealed ones are cursed, ones with
     * special data use their glint quality, and the rest are common. Elite spawn eggs use their
     * own visual quality, and everything else is common. Only reads, with no repair pass.
     */
    public static ArpgItemQuality peekVisualQuality(ItemStack stack) {
        if (stack == null) {
            return ArpgItemQuality.COMMON;
        }
        final ArpgItemQuality quality = peekQuality(stack);
        if (!quality.isCommon()) {
            return quality;
        }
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
     * Alias, so glint code and name styling follow peekVisualQuality's rules.
     */
    public static ArpgItemQuality peekVisualGlintQuality(ItemStack stack) {
        return peekVisualQuality(stack);
    }

    /**
     * Raw component read with no migration or repair; the returned data may still differ from what
     * ensureDerivedComponents would store.
     */
    public static ArpgWeaponData peekWeaponData(ItemStack stack) {
        if (stack == null) {
            return null;
        }
        return stack.get(ArpgDataComponents.WEAPON_DATA);
    }

    /**
     * Raw read of the pending roll; null when none is pending.
     */
    public static ArpgPendingAffixRoll peekPendingAffixRoll(ItemStack stack) {
        if (stack == null) {
            return null;
        }
        return stack.get(ArpgDataComponents.PENDING_AFFIX_ROLL);
    }

    /**
     * Raw read of the preview notes; null when none are set.
     */
    public static ArpgPreviewNotes peekPreviewNotes(ItemStack stack) {
        if (stack == null) {
            return null;
        }
        return stack.get(ArpgDataComponents.PREVIEW_NOTES);
    }

    /**
     * Public wrapper so other code renders a preview note id with the same tier, color and
     * fallback rules as the tooltip.
     */
    public static Component buildPreviewNoteTooltipLine(String noteId) {
        return buildPreviewNoteLine(noteId);
    }

    /**
     * Idempotent repair pass run before quality, data or tooltip reads. The stages run in a fixed
     * order: balance migration, config repair, sanitizing, then the legendary slot. Each stage
     * stores its result only when it differs by equals, so an already consistent stack gets no
     * component writes. Migration comes first so the config repair sees rescaled values, and
     * sanitizing precedes the legendary repair so renamed ids are matched. Empty stacks and stacks
     * without weapon data are left untouched.
     */
    public static void ensureDerivedComponents(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return;
        }

        ArpgWeaponData weaponData = stack.get(ArpgDataComponents.WEAPON_DATA);
        if (weaponData == null) {
            return;
        }

        // Runs when the version is missing or outside 0.1.x. The version is stamped even when the
        // migrated data equals the old data, so each stack migrates at most once.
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

        // Runs on every call, not only after migration, because config or tag changes between
        // loads can make stored affixes unavailable.
        final ArpgWeaponData repairedUnavailableWeaponData = repairUnavailableAffixesForCurrentConfig(stack, weaponData);
        if (!repairedUnavailableWeaponData.equals(weaponData)) {
            stack.set(ArpgDataComponents.WEAPON_DATA, repairedUnavailableWeaponData);
            weaponData = repairedUnavailableWeaponData;
        }
        final ArpgWeaponData sanitizedWeaponData = sanitizeWeaponData(stack, weaponData);
        // A legendary item waiting on a pending affix roll may lack its legendary affix. The slot
        // repair is skipped until the pending roll is gone, so no legendary affix is rolled ahead
        // of the pending result.
        final ArpgWeaponData repairedWeaponData = shouldDelayLegendaryAffixRepair(stack, sanitizedWeaponData)
                ? sanitizedWeaponData
                : ensureLegendaryAffixSlot(stack, sanitizedWeaponData);
        // Compared against the data after config repair, so sanitizing and the slot repair
        // together cost at most one more write.
        if (!repairedWeaponData.equals(weaponData)) {
            stack.set(ArpgDataComponents.WEAPON_DATA, repairedWeaponData);
            weaponData = repairedWeaponData;
        }
        // Refreshes vanilla components only when glint, unbreakable, repairable, enchantable,
        // enchantments or durability has drifted from what the data implies.
        if (!needsDerivedRefresh(stack, weaponData)) {
            return;
        }
        refreshDerivedComponents(stack, weaponData);
    }

    /**
     * True only for cursed data with no cursed affix and the optional flag unset, meaning a
     * negative affix is still owed.
     */
    public static boolean hasMissingCursedAffix(ItemStack stack) {
        final ArpgWeaponData weaponData = peekWeaponData(stack);
        return weaponData != null
                && weaponData.quality() == ArpgItemQuality.CURSED
                && weaponData.cursedAffix() == null
                && !weaponData.cursedAffixOptional();
    }

    /**
     * Uses the same guard as hasMissingCursedAffix. Rolls a cursed negative affix with the given
     * random and stores it through setWeaponData, so the whole sanitize and refresh pipeline runs
     * and the pending roll and preview notes are cleared. Returns false and leaves the stack
     * unchanged when nothing was owed or no affix could be rolled.
     */
    public static boolean resolveMissingCursedAffix(ItemStack stack, RandomSource random) {
        final ArpgWeaponData weaponData = peekWeaponData(stack);
        if (weaponData == null
                || weaponData.quality() != ArpgItemQuality.CURSED
                || weaponData.cursedAffix() != null
                || weaponData.cursedAffixOptional()) {
            return false;
        }

        final Optional<ArpgAffixInstance> rolledCursedAffix = ArpgAffixes.rollCursedNegativeAffix(stack, random);
        if (rolledCursedAffix.isEmpty()) {
            return false;
        }

        setWeaponData(stack, weaponData.withCursedAffix(rolledCursedAffix.get()));
        return true;
    }

    /**
     * Removes every mod component this class manages except SPECIAL_WEAPON_VARIANT, then refreshes
     * with null data. That refresh treats the stack as common quality: the glint override is
     * removed, durability is recomputed with the wear ratio kept, and repairable and enchantable
     * are restored from the item defaults.
     */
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
        refreshDerivedComponents(stack, null);
    }

    /**
     * Copies mod data from the grindstone input to its output, but only when both hold the same
     * item and the input has weapon data. Each side component is mirrored, including removal when
     * the input lacks it. The copies come before setWeaponData because that call reads the balance
     * version to decide on migration and reads the rune archetype to decide what to keep.
     */
    public static void preserveArpgDataAfterGrindstone(ItemStack source, ItemStack result) {
        if (source == null || result == null || source.isEmpty() || result.isEmpty() || !ItemStack.isSameItem(source, result)) {
            return;
        }

        final ArpgWeaponData weaponData = peekWeaponData(source);
        if (weaponData == null) {
            return;
        }

        copyStringComponent(source, result, ArpgDataComponents.WEAPON_BALANCE_VERSION);
        copyStringComponent(source, result, ArpgDataComponents.RUNE_ARCHETYPE);
        copyStringComponent(source, result, ArpgDataComponents.RUNE_NATURE_STATE);
        copyIntComponent(source, result, ArpgDataComponents.RUNE_ALIENATION_REMAINING);
        copyStringComponent(source, result, ArpgDataComponents.SPECIAL_WEAPON_VARIANT);
        copyStringComponent(source, result, ArpgDataComponents.TRANSMUTATION_ORDER_STATE);
        copyStringComponent(source, result, ArpgDataComponents.TRANSMUTATION_TRIAD_STATE);
        setWeaponData(result, weaponData);
    }

    /**
     * Damage 0 means full durability. A stack with neither base nor stack-level MAX_DAMAGE drops
     * the damage component instead.
     */
    public static void restoreFullDurability(ItemStack stack) {
        if (getBaseMaxDamage(stack) > 0 || stack.has(DataComponents.MAX_DAMAGE)) {
            stack.set(DataComponents.DAMAGE, 0);
        } else {
            stack.remove(DataComponents.DAMAGE);
        }
    }

    /**
     * Common quality wipes all mod data through clearArpgData. Otherwise new data is built from
     * the quality and only the current random affix list. It is stored through setWeaponData, so
     * the legendary slot, sanitizing and derived components follow the new quality.
     */
    public static void setQuality(ItemStack stack, ArpgItemQuality quality) {
        final ArpgWeaponData existing = stack.get(ArpgDataComponents.WEAPON_DATA);
        if (quality.isCommon()) {
            clearArpgData(stack);
            return;
        }

        final List<ArpgAffixInstance> affixes = existing != null ? existing.affixes() : List.of();
        setWeaponData(stack, new ArpgWeaponData(quality, affixes));
    }

    /**
     * Single write path for weapon data. Null clears everything, and so does data holding nothing,
     * unless its quality is legendary; empty legendary data is kept, and ensureLegendaryAffixSlot
     * then fills its fixed and legendary affixes. The data goes through migration, config repair,
     * sanitizing and the legendary slot, without the pending-roll delay ensureDerivedComponents
     * applies. After it is stored, side components that no longer match are pruned and the vanilla
     * components are refreshed.
     */
    public static void setWeaponData(ItemStack stack, ArpgWeaponData weaponData) {
        if (weaponData == null) {
            clearArpgData(stack);
            return;
        }
        if (!weaponData.hasAnyData() && weaponData.quality() != ArpgItemQuality.LEGENDARY) {
            clearArpgData(stack);
            return;
        }

        ArpgWeaponData migratedWeaponData = weaponData;
        // Migration is decided from the version already on the stack, while the stamp that follows
        // is unconditional. Data written to an unversioned stack is therefore treated as legacy
        // once and then marked current.
        if (requiresBalanceMigration(stack)) {
            migratedWeaponData = migrateWeaponDataToCurrentBalance(stack, migratedWeaponData);
        }
        markBalanceMigrated(stack);

        ArpgWeaponData repairedWeaponData = repairUnavailableAffixesForCurrentConfig(stack, migratedWeaponData);
        ArpgWeaponData sanitizedWeaponData = ensureLegendaryAffixSlot(stack, sanitizeWeaponData(stack, repairedWeaponData));
        stack.set(ArpgDataComponents.WEAPON_DATA, sanitizedWeaponData);
        // The archetype survives only on cursed RUNE data, or on cursed ALIEN data that already
        // carries a non-blank archetype.
        if (!shouldKeepRuneArchetypeComponent(stack, sanitizedWeaponData)) {
            stack.remove(ArpgDataComponents.RUNE_ARCHETYPE);
        }
        // Nature state belongs to the nature archetype. It is removed for any other archetype, and
        // a nature rune that lacks it is given the default id.
        if (!"nature".equals(stack.get(ArpgDataComponents.RUNE_ARCHETYPE))) {
            stack.remove(ArpgDataComponents.RUNE_NATURE_STATE);
        } else if (stack.get(ArpgDataComponents.RUNE_NATURE_STATE) == null) {
            stack.set(ArpgDataComponents.RUNE_NATURE_STATE, ArpgRuneCursedService.defaultNatureStateId());
        }
        // Alienation charges are recomputed from the new data and stored only for cursed
        // bloodthirst runes; every other stack loses the component.
        if (ArpgRuneCursedService.isBloodthirstRune(stack) && sanitizedWeaponData.quality() == ArpgItemQuality.CURSED) {
            ArpgRuneCursedService.setBloodthirstAlienationRemaining(stack,
                    ArpgRuneCursedService.bloodthirstAlienationRemaining(stack, sanitizedWeaponData));
        } else {
            stack.remove(ArpgDataComponents.RUNE_ALIENATION_REMAINING);
        }
        // Transmutation states are dropped once the data no longer holds the matching
        // transmutation.
        if (!ArpgWeaponTransmutationService.hasOrderTransmutation(sanitizedWeaponData)) {
            stack.remove(ArpgDataComponents.TRANSMUTATION_ORDER_STATE);
        }
        if (!ArpgWeaponTransmutationService.hasTriadTransmutation(sanitizedWeaponData)) {
            stack.remove(ArpgDataComponents.TRANSMUTATION_TRIAD_STATE);
        }
        // Any direct write discards a pending roll and the preview notes.
        // setWeaponDataWithPendingAffixRoll is the path that keeps a pending roll.
        stack.remove(ArpgDataComponents.PENDING_AFFIX_ROLL);
        stack.remove(ArpgDataComponents.PREVIEW_NOTES);
        refreshDerivedComponents(stack, sanitizedWeaponData);
    }

    /**
     * Weapon-type base plus the special variant delta, floored at zero. A greatsword base of 1.4
     * with a variant delta of -0.2 gives 1.2, and a delta of -2 gives 0 rather than a negative
     * scale.
     */
    public static double affixStrengthMultiplier(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return 1.0;
        }
        double multiplier = baseAffixStrengthMultiplier(stack) + ArpgSpecialWeaponVariantService.affixStrengthDelta(stack);
        return Math.max(0.0, multiplier);
    }

    /**
     * Returns 1.0 unless the stack is an affixable weapon and the id is one of the damage ids.
     * Physical and elemental ids are then routed to their own multipliers.
     */
    public static double affixStrengthMultiplier(ItemStack stack, String affixId) {
        if (!shouldApplyAffixStrength(stack, affixId)) {
            return 1.0;
        }
        if (PHYSICAL_AFFIX_STRENGTH_AFFIX_IDS.contains(affixId)) {
            return physicalAffixStrengthMultiplier(stack);
        }
        if (ELEMENTAL_AFFIX_STRENGTH_AFFIX_IDS.contains(affixId)) {
            return elementalAffixStrengthMultiplier(stack);
        }
        return affixStrengthMultiplier(stack);
    }

    private static boolean shouldApplyAffixStrength(ItemStack stack, String affixId) {
        return isAffixableWeapon(stack) && AFFIX_STRENGTH_AFFIX_IDS.contains(affixId);
    }

    /**
     * Formats an affix value for the tooltip. Unknown ids and tiers the definition does not
     * support fall back to ArpgAffixes formatting without strength scaling. Otherwise the resolved
     * value is scaled. For example, a physical_damage affix that resolves to 4 shows 5.6 on a
     * greatsword with no variant delta or override (4 x 1.4). A null affix gives an empty string.
     */
    private static String formatAffixValue(ItemStack stack, ArpgAffixInstance affix) {
        if (affix == null) {
            return "";
        }
        Optional<ArpgAffixDefinition> definitionOptional = ArpgAffixes.getDefinition(affix.affixId());
        if (definitionOptional.isEmpty()) {
            return ArpgAffixes.formatAffixValue(affix);
        }
        ArpgAffixDefinition definition = definitionOptional.get();
        if (!definition.supportsTier(affix.tier())) {
            return ArpgAffixes.formatAffixValue(affix);
        }
        double value = definition.resolveValue(affix);
        if (shouldApplyAffixStrength(stack, affix.affixId())) {
            value *= affixStrengthMultiplier(stack, affix.affixId());
        }
        return definition.valueType().format(value, definition.displayPrecision());
    }

    /**
     * A variant override replaces the whole physical multiplier, floored at zero. Without one,
     * scythes add 0.25 to the general multiplier (1.0 becomes 1.25) and other weapons use the
     * general multiplier unchanged.
     */
    private static double physicalAffixStrengthMultiplier(ItemStack stack) {
        Double override = ArpgSpecialWeaponVariantService.physicalAffixStrengthOverride(stack);
        if (override != null) {
            return Math.max(0.0, override);
        }
        if (ArpgCustomWeapons.isScythe(stack)) {
            return affixStrengthMultiplier(stack) + 0.25;
        }
        return affixStrengthMultiplier(stack);
    }

    /**
     * Returns the general multiplier. Unlike the physical path, it ignores variant overrides and
     * the scythe bonus.
     */
    private static double elementalAffixStrengthMultiplier(ItemStack stack) {
        return affixStrengthMultiplier(stack);
    }

    /**
     * The first matching rule wins: daggers and spears 0.8, greatswords 1.4, anything in the
     * vanilla axes tag 1.25, otherwise 1.0. A dagger that is also axe-tagged therefore gets 0.8.
     */
    private static double baseAffixStrengthMultiplier(ItemStack stack) {
        if (ArpgCustomWeapons.isDagger(stack) || stack.getItem().builtInRegistryHolder().is(ArpgItemTags.SPEARS)) {
            return 0.8;
        }
        if (ArpgCustomWeapons.isGreatsword(stack)) {
            return 1.4;
        }
        if (stack.getItem().builtInRegistryHolder().is(ItemTags.AXES)) {
            return 1.25;
        }
        return 1.0;
    }

    /**
     * True for a missing version or any version outside 0.1.x.
     */
    private static boolean requiresBalanceMigration(ItemStack stack) {
        String version = stack.get(ArpgDataComponents.WEAPON_BALANCE_VERSION);
        return version == null || !isCompatibleWeaponBalanceVersion(version);
    }

    /**
     * True for a compatible 0.1.x version that is not the exact current string, such as 0.1.3b;
     * that case only needs restamping.
     */
    private static boolean needsBalanceVersionNormalization(ItemStack stack) {
        String version = stack.get(ArpgDataComponents.WEAPON_BALANCE_VERSION);
        return version != null && !CURRENT_WEAPON_BALANCE_VERSION.equals(version) && isCompatibleWeaponBalanceVersion(version);
    }

    /**
     * Compatibility is a prefix check, so every 0.1.x version string passes.
     */
    private static boolean isCompatibleWeaponBalanceVersion(String version) {
        return CURRENT_WEAPON_BALANCE_VERSION.equals(version) || (version != null && version.startsWith("0.1."));
    }

    /**
     * Called after migration, and also by setWeaponDataWithPendingAffixRoll, which does not
     * migrate.
     */
    private static void markBalanceMigrated(ItemStack stack) {
        stack.set(ArpgDataComponents.WEAPON_BALANCE_VERSION, CURRENT_WEAPON_BALANCE_VERSION);
    }

    /**
     * Converts legacy data to the current balance. It first re-derives quality from the affix
     * count, then rescales or replaces rolls in every affix list and single slot. After that it
     * applies the rune-archetype migrations: purification, molten, ancient, nature and
     * bloodthirst. The original instance is returned when nothing changed. The bloodthirst branch
     * writes its alienation component to the stack directly.
     */
    private static ArpgWeaponData migrateWeaponDataToCurrentBalance(ItemStack stack, ArpgWeaponData weaponData) {
        if (stack == null || stack.isEmpty() || weaponData == null) {
            return weaponData;
        }

        // Examples with no legendary affix: 2 affixes give MAGIC, 4 or 5 give RARE and 6 give
        // LEGENDARY. A count of 0 or 7 and above keeps the stored quality. A present legendary
        // affix forces LEGENDARY.
        ArpgItemQuality migratedQuality = weaponData.quality();
        if (migratedQuality == ArpgItemQuality.MAGIC
                || migratedQuality == ArpgItemQuality.RARE
                || migratedQuality == ArpgItemQuality.LEGENDARY) {
            // Derive the quality tier from the affix count; other qualities are left unchanged.
            if (weaponData.legendaryAffix() != null) {
                migratedQuality = ArpgItemQuality.LEGENDARY;
            } else {
                int affixCount = weaponData.affixCount();
                if (affixCount >= 1 && affixCount <= 3) {
                    migratedQuality = ArpgItemQuality.MAGIC;
                } else if (affixCount >= 4 && affixCount <= 5) {
                    migratedQuality = ArpgItemQuality.RARE;
                } else if (affixCount == 6) {
                    migratedQuality = ArpgItemQuality.LEGENDARY;
                }
            }
        }

        // Each list uses its own seed namespace, so replacements and rerolls in different lists
        // draw different values. Replacement rolls receive the derived quality, not the stored
        // one.
        List<ArpgAffixInstance> affixes = migrateAffixRollsToCurrentBalance(stack, weaponData.affixes(), "affixes", migratedQuality);
        List<ArpgAffixInstance> fixedAffixes = migrateAffixRollsToCurrentBalance(stack, weaponData.fixedAffixes(), "fixed_affixes", migratedQuality);
        List<ArpgAffixInstance> sealedFixedAffixes = migrateAffixRollsToCurrentBalance(stack, weaponData.sealedFixedAffixes(), "sealed_fixed_affixes", migratedQuality);
        // Single slots use index 0 and the value-only overload, so they are never swapped for a
        // replacement here. Unavailable single affixes are left for sanitizeWeaponData.
        ArpgAffixInstance legendaryAffix = migrateAffixRollToCurrentBalance(stack, weaponData.legendaryAffix(), "legendary_affix", 0);
        ArpgAffixInstance cursedAffix = migrateAffixRollToCurrentBalance(stack, weaponData.cursedAffix(), "cursed_affix", 0);
        ArpgAffixInstance uniqueAffix = migrateAffixRollToCurrentBalance(stack, weaponData.uniqueAffix(), "unique_affix", 0);
        // Purification runes, and any data carrying the legacy holy-damage purification affix, are
        // converted. The legacy id is removed from every list and slot, and the on-kill heal fixed
        // affix is added once.
        String legacyPurificationAffixId = "rune_purification_holy_damage_percent";
        String purificationHealAffixId = "rune_purification_on_kill_heal";
        boolean isPurificationRune = "purification".equals(stack.get(ArpgDataComponents.RUNE_ARCHETYPE));
        boolean isMoltenRune = "molten".equals(stack.get(ArpgDataComponents.RUNE_ARCHETYPE));
        boolean hasLegacyPurificationAffix = hasAffixId(affixes, legacyPurificationAffixId)
                || hasAffixId(fixedAffixes, legacyPurificationAffixId)
                || hasAffixId(sealedFixedAffixes, legacyPurificationAffixId)
                || (legendaryAffix != null && legacyPurificationAffixId.equals(legendaryAffix.affixId()))
                || (cursedAffix != null && legacyPurificationAffixId.equals(cursedAffix.affixId()))
                || (uniqueAffix != null && legacyPurificationAffixId.equals(uniqueAffix.affixId()));
        // A purification archetype triggers the conversion even without the legacy affix, so every
        // purification rune ends up with the heal fixed affix.
        if (isPurificationRune || hasLegacyPurificationAffix) {
            affixes = removeAffixId(affixes, legacyPurificationAffixId);
            sealedFixedAffixes = removeAffixId(sealedFixedAffixes, legacyPurificationAffixId);
            List<ArpgAffixInstance> migratedFixedAffixes = removeAffixId(fixedAffixes, legacyPurificationAffixId);
            if (!hasAffixId(migratedFixedAffixes, purificationHealAffixId)) {
                List<ArpgAffixInstance> withHeal = new ArrayList<>(migratedFixedAffixes);
                // Added at T3 with roll 0; the check above keeps it from being added twice.
                withHeal.add(new ArpgAffixInstance(purificationHealAffixId, ArpgAffixTier.T3, 0.0f));
                migratedFixedAffixes = List.copyOf(withHeal);
            }
            fixedAffixes = migratedFixedAffixes;
            if (cursedAffix != null && legacyPurificationAffixId.equals(cursedAffix.affixId())) {
                cursedAffix = null;
            }
            if (uniqueAffix != null && legacyPurificationAffixId.equals(uniqueAffix.affixId())) {
                uniqueAffix = null;
            }
            if (legendaryAffix != null && legacyPurificationAffixId.equals(legendaryAffix.affixId())) {
                legendaryAffix = null;
            }
        }
        // On molten runes, T3 physical_damage random affixes become elemental_damage_percent, and
        // allowed fixed or sealed attack_range affixes are rebuilt for a value of 0.5.
        if (isMoltenRune) {
            affixes = migrateMoltenRuneTieredAffixes(affixes);
            fixedAffixes = migrateMoltenRuneFixedAffixes(stack, fixedAffixes);
            sealedFixedAffixes = migrateMoltenRuneFixedAffixes(stack, sealedFixedAffixes);
        }
        // Ancient runes get a sealed damage affix built from the partly migrated data. It is
        // prepended to the sealed list unless one with the same id and tier is already there.
        if (ArpgRuneCursedService.isAncientRune(stack)) {
            ArpgAffixInstance ancientSealedDamageAffix = ArpgRuneCursedService.buildAncientSealedDamageAffix(
                    stack,
                    new ArpgWeaponData(
                            migratedQuality,
                            affixes,
                            fixedAffixes,
                            sealedFixedAffixes,
                            legendaryAffix,
                            cursedAffix,
                            uniqueAffix,
                            weaponData.cursedAffixOptional(),
                            weaponData.cursedVariant(),
                            weaponData.infusionProgress(),
                            weaponData.infusionAffix()
                    )
            );
            if (ancientSealedDamageAffix != null && !hasMatchingSealedAncientDamage(sealedFixedAffixes, ancientSealedDamageAffix)) {
                List<ArpgAffixInstance> migratedSealedFixedAffixes = new ArrayList<>(sealedFixedAffixes);
                migratedSealedFixedAffixes.add(0, ancientSealedDamageAffix);
                sealedFixedAffixes = List.copyOf(migratedSealedFixedAffixes);
            }
        }
        ArpgAffixInstance infusionAffix = weaponData.infusionAffix();
        // Nature runes must carry an infusion affix. A missing one is rolled with the infusion
        // service's guaranteed-max roll from the data built so far, and an empty result leaves the
        // slot null. An existing one has its roll raised to the maximum when it sits at the
        // expected tier.
        if (ArpgRuneCursedService.isNatureRune(stack)) {
            if (infusionAffix == null) {
                ArpgWeaponData migratedNatureData = new ArpgWeaponData(
                        migratedQuality,
                        affixes,
                        fixedAffixes,
                        sealedFixedAffixes,
                        legendaryAffix,
                        cursedAffix,
                        uniqueAffix,
                        weaponData.cursedAffixOptional(),
                        weaponData.cursedVariant(),
                        weaponData.infusionProgress(),
                        null
                );
                // Deterministic seed per item type so the migration rolls the same result each time.
                long migrationSeed = 22026878647944524L + (BuiltInRegistries.ITEM.getId(stack.getItem()) * 31L);
                infusionAffix = ArpgInfusionService.rollGuaranteedMaxInfusionAffix(
                        stack,
                        migratedNatureData,
                        RandomSource.create(migrationSeed)
                ).orElse(null);
            } else {
                infusionAffix = normalizeNatureInfusionAffixForMigration(stack, infusionAffix);
            }
        }
        // Applies only to cursed bloodthirst runes. The remaining alienation count is recomputed
        // from the fully migrated data and written to the stack at once, not carried in the
        // returned data.
        if (ArpgRuneCursedService.isBloodthirstRune(stack) && migratedQuality == ArpgItemQuality.CURSED) {
            ArpgRuneCursedService.setBloodthirstAlienationRemaining(
                    stack,
                    ArpgRuneCursedService.bloodthirstAlienationRemaining(
                            stack,
                            new ArpgWeaponData(
                                    migratedQuality,
                                    affixes,
                                    fixedAffixes,
                                    sealedFixedAffixes,
                                    legendaryAffix,
                                    cursedAffix,
                                    uniqueAffix,
                                    weaponData.cursedAffixOptional(),
                                    weaponData.cursedVariant(),
                                    weaponData.infusionProgress(),
                                    infusionAffix
                            )
                    )
            );
        }
        // cursedAffixOptional, cursedVariant and infusionProgress are never changed here, so
        // comparing the rewritten parts is enough to decide whether the original instance can be
        // returned.
        if (migratedQuality == weaponData.quality()
                && affixes.equals(weaponData.affixes())
                && fixedAffixes.equals(weaponData.fixedAffixes())
                && sealedFixedAffixes.equals(weaponData.sealedFixedAffixes())
                && Objects.equals(legendaryAffix, weaponData.legendaryAffix())
                && Objects.equals(cursedAffix, weaponData.cursedAffix())
                && Objects.equals(uniqueAffix, weaponData.uniqueAffix())
                && Objects.equals(infusionAffix, weaponData.infusionAffix())) {
            return weaponData;
        }
        return new ArpgWeaponData(
                migratedQuality,
                affixes,
                fixedAffixes,
                sealedFixedAffixes,
                legendaryAffix,
                cursedAffix,
                uniqueAffix,
                weaponData.cursedAffixOptional(),
                weaponData.cursedVariant(),
                weaponData.infusionProgress(),
                infusionAffix
        );
    }

    /**
     * Matches by id and tier only. A sealed ancient affix with a different roll still counts, so
     * migration never adds a second copy because of a roll difference.
     */
    private static boolean hasMatchingSealedAncientDamage(List<ArpgAffixInstance> sealedFixedAffixes, ArpgAffixInstance targetAffix) {
        if (targetAffix == null || sealedFixedAffixes == null || sealedFixedAffixes.isEmpty()) {
            return false;
        }
        for (ArpgAffixInstance affix : sealedFixedAffixes) {
            if (affix == null) {
                continue;
            }
            if (targetAffix.affixId().equals(affix.affixId()) && targetAffix.tier() == affix.tier()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Armor expects T3 and weapons T2. An infusion affix at the expected tier has its roll raised
     * to 1.0; for example, a sword's T2 at 0.4 becomes T2 at 1.0. Other tiers and maxed rolls pass
     * through, and the negated comparison also lifts a NaN roll.
     */
    private static ArpgAffixInstance normalizeNatureInfusionAffixForMigration(ItemStack stack, ArpgAffixInstance infusionAffix) {
        if (infusionAffix == null || infusionAffix.tier() == null) {
            return infusionAffix;
        }
        ArpgAffixTier expectedTier = isAffixableArmor(stack) ? ArpgAffixTier.T3 : ArpgAffixTier.T2;
        if (infusionAffix.tier() == expectedTier && !(infusionAffix.roll() >= 1.0f)) {
            return new ArpgAffixInstance(infusionAffix.affixId(), infusionAffix.tier(), 1.0f);
        }
        return infusionAffix;
    }

    /**
     * Only cursed data keeps a rune archetype: RUNE variants always, and ALIEN variants only when
     * a non-blank archetype is already on the stack. Every other quality or variant loses it in
     * setWeaponData.
     */
    private static boolean shouldKeepRuneArchetypeComponent(ItemStack stack, ArpgWeaponData weaponData) {
        if (weaponData == null || weaponData.quality() != ArpgItemQuality.CURSED) {
            return false;
        }
        if (weaponData.cursedVariant() == ArpgCursedVariant.RUNE) {
            return true;
        }
        String runeArchetype = stack.get(ArpgDataComponents.RUNE_ARCHETYPE);
        return weaponData.cursedVariant() == ArpgCursedVariant.ALIEN && runeArchetype != null && !runeArchetype.isBlank();
    }

    /**
     * Replaces unavailable affixes in the three lists only. The legendary, cursed, unique and
     * infusion slots are left for sanitizeWeaponData and ensureLegendaryAffixSlot. The
     * _config_repair namespaces keep these seeds apart from the migration's, so a repair and a
     * migration of the same affix draw different rolls.
     */
    private static ArpgWeaponData repairUnavailableAffixesForCurrentConfig(ItemStack stack, ArpgWeaponData weaponData) {
        if (stack == null || stack.isEmpty() || weaponData == null) {
            return weaponData;
        }

        List<ArpgAffixInstance> affixes = repairUnavailableAffixesForCurrentConfig(stack, weaponData.affixes(), "affixes_config_repair", weaponData.quality());
        List<ArpgAffixInstance> fixedAffixes = repairUnavailableAffixesForCurrentConfig(stack, weaponData.fixedAffixes(), "fixed_affixes_config_repair", weaponData.quality());
        List<ArpgAffixInstance> sealedFixedAffixes = repairUnavailableAffixesForCurrentConfig(stack, weaponData.sealedFixedAffixes(), "sealed_fixed_affixes_config_repair", weaponData.quality());

        if (affixes.equals(weaponData.affixes())
                && fixedAffixes.equals(weaponData.fixedAffixes())
                && sealedFixedAffixes.equals(weaponData.sealedFixedAffixes())) {
            return weaponData;
        }

        return new ArpgWeaponData(
                weaponData.quality(),
                affixes,
                fixedAffixes,
                sealedFixedAffixes,
                weaponData.legendaryAffix(),
                weaponData.cursedAffix(),
                weaponData.uniqueAffix(),
                weaponData.cursedAffixOptional(),
                weaponData.cursedVariant(),
                weaponData.infusionProgress(),
                weaponData.infusionAffix()
        );
    }

    /**
     * Walks the list in order, normalizing legacy ids first and then replacing affixes the stack
     * cannot hold. Each replacement sees the repaired prefix and the valid remainder as context,
     * which keeps it from duplicating a neighbor. A change is detected by identity, and a renamed
     * id always yields a new instance, so renames alone also produce a rebuilt immutable copy.
     * Null or empty input returns an empty list.
     */
    private static List<ArpgAffixInstance> repairUnavailableAffixesForCurrentConfig(
            ItemStack stack,
            List<ArpgAffixInstance> affixes,
            String seedNamespace,
            ArpgItemQuality quality
    ) {
        if (affixes == null || affixes.isEmpty()) {
            return List.of();
        }

        boolean changed = false;
        List<ArpgAffixInstance> repaired = new ArrayList<>(affixes.size());
        for (int i = 0; i < affixes.size(); i++) {
            ArpgAffixInstance affix = affixes.get(i);
            ArpgAffixInstance normalizedAffix = normalizeAffixInstance(stack, affix);
            ArpgAffixInstance updated = repairUnavailableAffixForCurrentConfig(stack, normalizedAffix, seedNamespace, i, repaired, affixes, quality);
            if (updated != affix) {
                changed = true;
            }
            // Null entries are not copied into the rebuilt list. When nothing else changes, the
            // original list is returned as it was, nulls included.
            if (updated != null) {
                repaired.add(updated);
            }
        }

        return changed ? List.copyOf(repaired) : affixes;
    }

    /**
     * T0 affixes, affixes without a tier and stored overflow affixes are never replaced. An
     * unavailable affix is swapped for a same-tier roll. If no replacement can be rolled it is
     * kept as is, and sanitizeWeaponData can still filter it.
     */
    private static ArpgAffixInstance repairUnavailableAffixForCurrentConfig(
            ItemStack stack,
            ArpgAffixInstance affix,
            String seedNamespace,
            int index,
            List<ArpgAffixInstance> repairedPrefix,
            List<ArpgAffixInstance> originalAffixes,
            ArpgItemQuality quality
    ) {
        if (affix == null || affix.tier() == null || affix.tier() == ArpgAffixTier.T0 || isStoredOverflowT0Affix(affix)) {
            return affix;
        }

        Optional<ArpgAffixDefinition> definitionOptional = ArpgAffixes.getDefinition(affix.affixId());
        if (!shouldReplaceUnavailableAffix(stack, affix, definitionOptional)) {
            return affix;
        }
        return rollReplacementAffixAtSameTier(stack, affix, seedNamespace, index, repairedPrefix, originalAffixes, quality)
                .orElse(affix);
    }

    /**
     * Migration counterpart of the list repair. It does not normalize ids first, so legacy ids,
     * such as a trident's fire affixes, are judged as stored and may be replaced.
     */
    private static List<ArpgAffixInstance> migrateAffixRollsToCurrentBalance(
            ItemStack stack,
            List<ArpgAffixInstance> affixes,
            String seedNamespace,
            ArpgItemQuality quality
    ) {
        if (affixes == null || affixes.isEmpty()) {
            return List.of();
        }

        boolean changed = false;
        List<ArpgAffixInstance> migrated = new ArrayList<>(affixes.size());
        for (int i = 0; i < affixes.size(); i++) {
            ArpgAffixInstance affix = affixes.get(i);
            ArpgAffixInstance updated = migrateAffixRollToCurrentBalance(stack, affix, seedNamespace, i, migrated, affixes, quality);
            if (updated != affix) {
                changed = true;
            }
            if (updated != null) {
                migrated.add(updated);
            }
        }

        return changed ? List.copyOf(migrated) : affixes;
    }

    /**
     * Value-only migration for single slots; it never rolls a replacement.
     */
    private static ArpgAffixInstance migrateAffixRollToCurrentBalance(ItemStack stack, ArpgAffixInstance affix, String seedNamespace, int index) {
        return migrateAffixRollValueToCurrentBalance(stack, affix, seedNamespace, index);
    }

    /**
     * An unavailable affix is replaced by a same-tier roll whose value then goes through the
     * legacy range rescale. When no replacement can be rolled, the original is kept with its roll
     * capped at 1.0. Available affixes are only rescaled.
     */
    private static ArpgAffixInstance migrateAffixRollToCurrentBalance(
            ItemStack stack,
            ArpgAffixInstance affix,
            String seedNamespace,
            int index,
            List<ArpgAffixInstance> migratedPrefix,
            List<ArpgAffixInstance> originalAffixes,
            ArpgItemQuality quality
    ) {
        if (affix == null || affix.tier() == null || affix.tier() == ArpgAffixTier.T0 || isStoredOverflowT0Affix(affix)) {
            return affix;
        }

        Optional<ArpgAffixDefinition> definitionOptional = ArpgAffixes.getDefinition(affix.affixId());
        if (shouldReplaceUnavailableAffix(stack, affix, definitionOptional)) {
            return rollReplacementAffixAtSameTier(stack, affix, seedNamespace, index, migratedPrefix, originalAffixes, quality)
                    .map(replacement -> migrateAffixRollValueToCurrentBalance(stack, replacement, seedNamespace, index))
                    .orElseGet(() -> clampAffixRollToUnitInterval(affix));
        }
        return migrateAffixRollValueToCurrentBalance(stack, affix, seedNamespace, index);
    }

    /**
     * The two salts keep the replacement-roll seed and the legacy reroll seed for the same affix
     * apart.
     */
    private static final long MIGRATION_SALT_RANDOM_AFFIX = 230204440428271L;
    private static final long MIGRATION_SALT_AFFIX_REROLL = 0x9E3779B97F4A7C95L;
    
    /**
     * Maps a stored roll through the pre-0.1.3b range to a value, then expresses that value as a
     * roll in the current range. For durability_percent T3 (legacy 50 to 100), roll 0.5 gives 75;
     * if the current range were 60 to 100, the new roll would be (75 - 60) / 40 = 0.375. A value
     * above the current max becomes roll 1.0, and one below the current min gets a deterministic
     * reroll. Ids absent from the legacy table, unknown ids and unsupported tiers only have their
     * roll capped.
     */
    private static ArpgAffixInstance migrateAffixRollValueToCurrentBalance(ItemStack stack,
                                                                           ArpgAffixInstance affix,
                                                                           String seedNamespace,
                                                                           int index) {
        if (affix == null || affix.tier() == null || affix.tier() == ArpgAffixTier.T0 || isStoredOverflowT0Affix(affix)) {
            return affix;
        }

        Optional<ArpgAffixDefinition> definitionOptional = ArpgAffixes.getDefinition(affix.affixId());
        if (definitionOptional.isEmpty() || !definitionOptional.get().supportsTier(affix.tier())) {
            return clampAffixRollToUnitInterval(affix);
        }

        ArpgAffixDefinition definition = definitionOptional.get();
        ArpgAffixRange currentRange = definition.tierRanges().get(affix.tier());
        Map<ArpgAffixTier, ArpgAffixRange> legacyRanges = PRE_0_1_3B_AFFIX_RANGES.get(affix.affixId());
        ArpgAffixRange legacyRange = legacyRanges == null ? null : legacyRanges.get(affix.tier());
        if (currentRange == null || legacyRange == null) {
            return clampAffixRollToUnitInterval(affix);
        }

        // Negative rolls count as 0, so they map to the legacy minimum.
        double rawRoll = Math.max(0.0F, affix.roll());
        double legacyValue = legacyRange.min() + (legacyRange.max() - legacyRange.min()) * rawRoll;
        if (legacyValue > currentRange.max()) {
            return new ArpgAffixInstance(affix.affixId(), affix.tier(), 1.0F);
        }
        if (legacyValue < currentRange.min()) {
            return new ArpgAffixInstance(affix.affixId(), affix.tier(), rerollLegacyAffixRoll(stack, affix, seedNamespace, index));
        }

        float adjustedRoll = rollForValue(currentRange, legacyValue);
        // Rolls that differ only by float noise keep the original instance, so the caller sees no
        // change.
        if (Math.abs(adjustedRoll - affix.roll()) < 1.0E-6F) {
            return affix;
        }

        return new ArpgAffixInstance(affix.affixId(), affix.tier(), adjustedRoll);
    }
    
    /**
     * T0 affixes and ids with dedicated migrations are never replaced. For an id without a
     * definition, the answer comes from affixAllowedOnStack, which rejects undefined ids except
     * preview placeholders and transmutation ids; those survive, and other unknown ids are
     * replaced. A defined affix is replaced when its tier is unsupported, its definition does not
     * apply to the stack, or an allow rule refuses it.
     */
    private static boolean shouldReplaceUnavailableAffix(ItemStack stack,
                                                         ArpgAffixInstance affix,
                                                         Optional<ArpgAffixDefinition> definitionOptional) {
        if (affix == null || affix.tier() == null || affix.tier() == ArpgAffixTier.T0) {
            return false;
        }
        if (DEDICATED_LEGACY_MIGRATION_AFFIX_IDS.contains(affix.affixId())) {
            return false;
        }

        if (definitionOptional.isEmpty()) {
            return !affixAllowedOnStack(stack, affix.affixId());
        }

        ArpgAffixDefinition definition = definitionOptional.get();
        return !definition.supportsTier(affix.tier())
                || !definition.appliesTo(stack)
                || !affixAllowedOnStack(stack, affix.affixId());
    }

    /**
     * Rolls one affix restricted to the unavailable affix's tier. The seed comes from the stack,
     * affix, namespace and index, so the same stored data always yields the same replacement. A
     * null quality rolls as COMMON. Returns empty when the stack is empty or the affix has no
     * usable tier.
     */
    private static Optional<ArpgAffixInstance> rollReplacementAffixAtSameTier(
            ItemStack stack,
            ArpgAffixInstance unavailableAffix,
            String seedNamespace,
            int index,
            List<ArpgAffixInstance> migratedPrefix,
            List<ArpgAffixInstance> originalAffixes,
            ArpgItemQuality quality) {
        if (stack == null || stack.isEmpty() || unavailableAffix == null || unavailableAffix.tier() == null || unavailableAffix.tier() == ArpgAffixTier.T0) {
            return Optional.empty();
        }

        List<ArpgAffixInstance> existingAffixes = replacementContextForUnavailableAffix(stack, migratedPrefix, originalAffixes, index);
        RandomSource random = RandomSource.create(migrationSeed(stack, unavailableAffix, seedNamespace, index, MIGRATION_SALT_RANDOM_AFFIX));
        ArpgItemQuality replacementQuality = quality == null ? ArpgItemQuality.COMMON : quality;
        return ArpgAffixes.rollNewAffix(stack, existingAffixes, random, List.of(unavailableAffix.tier()), replacementQuality);
    }

    /**
     * Context for a replacement at position index. It holds the processed affixes before it that
     * are still valid, plus the normalized, valid original affixes after it. The affix being
     * replaced is not part of it.
     */
    private static List<ArpgAffixInstance> replacementContextForUnavailableAffix(
            ItemStack stack,
            List<ArpgAffixInstance> migratedPrefix,
            List<ArpgAffixInstance> originalAffixes,
            int index) {
        List<ArpgAffixInstance> existingAffixes = new ArrayList<>();

        if (migratedPrefix != null) {
            for (ArpgAffixInstance affix : migratedPrefix) {
                if (canKeepAffixAsReplacementContext(stack, affix)) {
                    existingAffixes.add(affix);
                }
            }
        }

        if (originalAffixes != null) {
            for (int i = index + 1; i < originalAffixes.size(); i++) {
                ArpgAffixInstance affix = originalAffixes.get(i);
                if (affix == null) {
                    continue;
                }

                ArpgAffixInstance normalizedAffix = normalizeAffixInstance(stack, affix);
                if (canKeepAffixAsReplacementContext(stack, normalizedAffix)) {
                    existingAffixes.add(normalizedAffix);
                }
            }
        }

        return existingAffixes;
    }

    /**
     * An affix counts as context only if it has a tier, a definition supporting that tier that
     * applies to the stack, and passes the allow rules. Unavailable neighbors therefore do not
     * block ids for the replacement.
     */
    private static boolean canKeepAffixAsReplacementContext(ItemStack stack, ArpgAffixInstance affix) {
        if (affix == null || affix.tier() == null) {
            return false;
        }

        Optional<ArpgAffixDefinition> definitionOptional = ArpgAffixes.getDefinition(affix.affixId());
        if (definitionOptional.isEmpty()) {
            return false;
        }

        ArpgAffixDefinition definition = definitionOptional.get();
        return definition.supportsTier(affix.tier())
                && definition.appliesTo(stack)
                && affixAllowedOnStack(stack, affix.affixId());
    }
    
    /**
     * An overflow affix stores a roll above 1.0 at the last tier listed in availableTiers.
     * Migration and config repair leave such affixes untouched, so neither clamping nor range
     * rescaling removes the overflow.
     */
    private static boolean isStoredOverflowT0Affix(ArpgAffixInstance affix) {
        if (affix == null || affix.tier() == null || affix.tier() == ArpgAffixTier.T0 || affix.roll() <= 1.0F) {
            return false;
        }

        Optional<ArpgAffixDefinition> definitionOptional = ArpgAffixes.getDefinition(affix.affixId());
        if (definitionOptional.isEmpty()) {
            return false;
        }

        ArpgAffixDefinition definition = definitionOptional.get();
        if (!definition.supportsTier(affix.tier())) {
            return false;
        }

        List<ArpgAffixTier> availableTiers = definition.availableTiers();
        return !availableTiers.isEmpty() && availableTiers.get(availableTiers.size() - 1) == affix.tier();
    }
    
    /**
     * Caps only the upper end: 1.3 becomes 1.0, while negative rolls are kept. Unchanged rolls
     * keep the same instance.
     */
    private static ArpgAffixInstance clampAffixRollToUnitInterval(ArpgAffixInstance affix) {
        float clamped = Math.min(1.0F, affix.roll());
        if (Math.abs(clamped - affix.roll()) < 1.0E-6F) {
            return affix;
        }
        return new ArpgAffixInstance(affix.affixId(), affix.tier(), clamped);
    }
    
    /**
     * Fresh roll in [0, 1) from a seed fixed by the stack and the affix, so migrating the same
     * data again gives the same value.
     */
    private static float rerollLegacyAffixRoll(ItemStack stack, ArpgAffixInstance affix, String seedNamespace, int index) {
        return RandomSource.create(migrationSeed(stack, affix, seedNamespace, index, MIGRATION_SALT_AFFIX_REROLL)).nextFloat();
    }
    
    /**
     * Polynomial hash with multiplier 31 over the salt, item registry id, affix id, tier,
     * namespace, index and damage value; long overflow simply wraps. Because the damage value is
     * included, two otherwise equal stacks with different wear can get different results, while
     * equal inputs always give the same seed.
     */
    private static long migrationSeed(ItemStack stack, ArpgAffixInstance affix, String seedNamespace, int index, long salt) {
        long seed = salt;
        seed = seed * 31L + Item.getId(stack.getItem());
        seed = seed * 31L + affix.affixId().hashCode();
        seed = seed * 31L + affix.tier().ordinal();
        seed = seed * 31L + seedNamespace.hashCode();
        seed = seed * 31L + index;
        seed = seed * 31L + stack.getDamageValue();
        return seed;
    }
    
    /**
     * Inverse of value = min + (max - min) x roll, without clamping; callers check bounds first.
     * For example, range 10 to 20 and value 12.5 give 0.25. A collapsed range, where max is not
     * above min, yields 0.
     */
    private static float rollForValue(ArpgAffixRange range, double value) {
        if (range.max() <= range.min()) {
            return 0.0F;
        }
        return (float) ((value - range.min()) / (range.max() - range.min()));
    }
    
    /**
     * Null-tolerant id search; a blank id never matches.
     */
    private static boolean hasAffixId(List<ArpgAffixInstance> affixes, String affixId) {
        if (affixes == null || affixes.isEmpty() || affixId == null || affixId.isBlank()) {
            return false;
        }
        for (ArpgAffixInstance affix : affixes) {
            if (affix != null && affixId.equals(affix.affixId())) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Removes every entry with the id and keeps the order. Returns the original list when nothing
     * matched; a null list becomes an empty list.
     */
    private static List<ArpgAffixInstance> removeAffixId(List<ArpgAffixInstance> affixes, String affixId) {
        if (affixes == null || affixes.isEmpty() || affixId == null || affixId.isBlank()) {
            return affixes == null ? List.of() : affixes;
        }
        boolean changed = false;
        List<ArpgAffixInstance> filtered = new ArrayList<>(affixes.size());
        for (ArpgAffixInstance affix : affixes) {
            if (affix != null && affixId.equals(affix.affixId())) {
                changed = true;
                continue;
            }
            filtered.add(affix);
        }
        return changed ? List.copyOf(filtered) : affixes;
    }
    
    /**
     * Rewrites each T3 physical_damage to elemental_damage_percent at T3 with the same roll. Other
     * tiers of physical_damage are untouched.
     */
    private static List<ArpgAffixInstance> migrateMoltenRuneTieredAffixes(List<ArpgAffixInstance> affixes) {
        if (affixes == null || affixes.isEmpty()) {
            return List.of();
        }

        boolean changed = false;
        List<ArpgAffixInstance> migrated = new ArrayList<>(affixes.size());
        for (ArpgAffixInstance affix : affixes) {
            if (affix != null
                    && "physical_damage".equals(affix.affixId())
                    && affix.tier() == ArpgAffixTier.T3) {
                migrated.add(new ArpgAffixInstance(
                        "elemental_damage_percent",
                        ArpgAffixTier.T3,
                        affix.roll()
                ));
                changed = true;
                continue;
            }
            migrated.add(affix);
        }

        return changed ? List.copyOf(migrated) : affixes;
    }
    
    /**
     * Rebuilds each allowed attack_range fixed affix as the instance ArpgAffixes produces for a
     * value of 0.5. Disallowed ones stay for sanitizeWeaponData to remove. If the rebuild yields
     * nothing, the list is returned unchanged.
     */
    private static List<ArpgAffixInstance> migrateMoltenRuneFixedAffixes(ItemStack stack, List<ArpgAffixInstance> affixes) {
        if (affixes == null || affixes.isEmpty()) {
            return List.of();
        }

        ArpgAffixInstance upgradedAttackRange = ArpgAffixes.rebuildAffixForValue("attack_range", 0.5D).orElse(null);
        if (upgradedAttackRange == null) {
            return affixes;
        }
        boolean changed = false;
        List<ArpgAffixInstance> migrated = new ArrayList<>(affixes.size());
        for (ArpgAffixInstance affix : affixes) {
            if (affix != null
                    && "attack_range".equals(affix.affixId())
                    && isAffixAllowedOnStack(stack, affix.affixId())) {
                migrated.add(new ArpgAffixInstance(
                        upgradedAttackRange.affixId(),
                        upgradedAttackRange.tier(),
                        upgradedAttackRange.roll()));
                changed = true;
                continue;
            }
            migrated.add(affix);
        }

        return changed ? List.copyOf(migrated) : affixes;
    }
    
    /**
     * Raw check, without the repair pass.
     */
    public static boolean hasSealedFixedAffixes(ItemStack stack) {
        ArpgWeaponData weaponData = peekWeaponData(stack);
        return weaponData != null && !weaponData.sealedFixedAffixes().isEmpty();
    }
    
    /**
     * Vanilla-style repair is open only to affixable common weapons with no mod data, or with
     * nothing but sealed fixed affixes.
     */
    public static boolean canUseVanillaStyleCommonRepair(ItemStack stack) {
        if (stack == null || stack.isEmpty() || !isAffixableWeapon(stack) || peekQuality(stack) != ArpgItemQuality.COMMON) {
            return false;
        }
        ArpgWeaponData weaponData = peekWeaponData(stack);
        return weaponData == null || hasOnlySealedFixedAffixes(weaponData);
    }
    
    /**
     * Strips everything except the sealed fixed affixes, which are the only part carried over
     * explicitly. A legendary quality is kept, so the setWeaponData pipeline restores its fixed
     * legendary affix and rolls a legendary affix again; any other quality falls back to common.
     * Without sealed affixes the stack is cleared entirely.
     */
    public static void clearMutableArpgDataPreservingSealed(ItemStack stack) {
        ArpgWeaponData weaponData = peekWeaponData(stack);
        if (weaponData == null || weaponData.sealedFixedAffixes().isEmpty()) {
            clearArpgData(stack);
            return;
        }

        ArpgItemQuality preservedQuality = weaponData.quality() == ArpgItemQuality.LEGENDARY
                ? ArpgItemQuality.LEGENDARY
                : ArpgItemQuality.COMMON;
        setWeaponData(stack, new ArpgWeaponData(
                preservedQuality,
                List.of(),
                List.of(),
                weaponData.sealedFixedAffixes()));
    }
    
    /**
     * Drops the sealed fixed affixes. When nothing else is left, the stack is cleared rather than
     * keeping empty data.
     */
    public static void removeSealedFixedAffixes(ItemStack stack) {
        ArpgWeaponData weaponData = peekWeaponData(stack);
        if (weaponData == null || weaponData.sealedFixedAffixes().isEmpty()) {
            return;
        }

        ArpgWeaponData updated = weaponData.withSealedFixedAffixes(List.of());
        if (updated.hasAnyData()) {
            setWeaponData(stack, updated);
        } else {
            clearArpgData(stack);
        }
    }
    
    /**
     * Null removes the component.
     */
    public static void setPendingAffixRoll(ItemStack stack, ArpgPendingAffixRoll pendingAffixRoll) {
        if (pendingAffixRoll == null) {
            stack.remove(ArpgDataComponents.PENDING_AFFIX_ROLL);
            return;
        }
        stack.set(ArpgDataComponents.PENDING_AFFIX_ROLL, pendingAffixRoll);
    }
    
    /**
     * Stores data together with a pending roll. With both present, it runs config repair and
     * sanitizing but neither balance migration nor the legendary slot repair. It stamps the
     * version, keeps the pending roll and clears the preview notes. A legendary still lacking its
     * legendary affix is left for ensureDerivedComponents, which delays that repair while the roll
     * is pending. Rune and transmutation side components are not pruned on this path.
     */
    public static void setWeaponDataWithPendingAffixRoll(ItemStack stack,
                                                         ArpgWeaponData weaponData,
                                                         ArpgPendingAffixRoll pendingAffixRoll) {
        if (weaponData == null || pendingAffixRoll == null) {
            // The order matters: setWeaponData removes any pending roll, then the given value,
            // which may be null, is written back.
            setWeaponData(stack, weaponData);
            setPendingAffixRoll(stack, pendingAffixRoll);
            return;
        }

        ArpgWeaponData repairedWeaponData = repairUnavailableAffixesForCurrentConfig(stack, weaponData);
        ArpgWeaponData sanitizedWeaponData = sanitizeWeaponData(stack, repairedWeaponData);
        stack.set(ArpgDataComponents.WEAPON_DATA, sanitizedWeaponData);
        markBalanceMigrated(stack);
        stack.set(ArpgDataComponents.PENDING_AFFIX_ROLL, pendingAffixRoll);
        stack.remove(ArpgDataComponents.PREVIEW_NOTES);
        refreshDerivedComponents(stack, sanitizedWeaponData);
    }

    /**
     * Null or an empty id list removes the component, so an empty notes object never reaches the
     * tooltip.
     */
    public static void setPreviewNotes(ItemStack stack, ArpgPreviewNotes previewNotes) {
        if (previewNotes == null || previewNotes.noteIds().isEmpty()) {
            stack.remove(ArpgDataComponents.PREVIEW_NOTES);
            return;
        }
        stack.set(ArpgDataComponents.PREVIEW_NOTES, previewNotes);
    }

    /**
     * With no viewer and no details, blessing and shelter values render as inactive and range
     * suffixes are hidden.
     */
    public static List<Component> buildTooltipLines(ItemStack stack) {
        return buildTooltipLines(stack, null, false);
    }

    /**
     * Tooltip region a preview note renders in; previewNoteSection assigns each id to one.
     */
    private enum PreviewNoteSection {
        FIXED,
        GENERAL,
        INFUSION
    }

    /**
     * Lays out the tooltip in order: optional summary line, divider, then the fixed section
     * (variant, implicit, fixed and sealed affixes, infusion affix, fixed notes). Weapon skills
     * follow, then an info section (quality, pending rolls, random affixes, general notes,
     * legendary affix, cannot-reforge rule, cursed block), a non-cursed infusion block and the
     * hold-Alt hint. Dividers between sections are added only when there is content on both sides.
     * Returns an empty list when there is no data and nothing else to show.
     */
    public static List<Component> buildTooltipLines(ItemStack stack, Player viewer, boolean showDetails) {
        // Repairs first, so every later peek reads migrated and sanitized data.
        ensureDerivedComponents(stack);
        TooltipContext tooltipContext = TooltipContext.of(stack, viewer, showDetails);
        List<Component> specialVariantLines = ArpgSpecialWeaponVariantService.buildVisibleTooltipLines(stack);
        List<Component> implicitLines = buildImplicitTooltipLines(stack);
        ArpgWeaponData weaponData = peekWeaponData(stack);
        // Whether collapsed mode would hide anything. When nothing would be hidden, skill details
        // and the summary line are shown even without the details key.
        boolean hasNonSkillHoldDetails = hasNonSkillHoldDetails(stack, weaponData);
        List<Component> skillLines = ArpgWeaponSkillService.buildTooltipLines(stack,
                tooltipContext.showDetails() || !hasNonSkillHoldDetails);
        ArpgPendingAffixRoll pendingAffixRoll = peekPendingAffixRoll(stack);
        ArpgPreviewNotes previewNotes = peekPreviewNotes(stack);
        List<String> fixedPreviewNoteIds = collectPreviewNoteIds(previewNotes, PreviewNoteSection.FIXED);
        List<String> generalPreviewNoteIds = collectPreviewNoteIds(previewNotes, PreviewNoteSection.GENERAL);
        // The legendary refresh note is shown right after the legendary affix instead of with the general notes.
        boolean hasLegendaryRefreshPreviewNote = generalPreviewNoteIds.contains("refresh_legendary_affix");
        if (hasLegendaryRefreshPreviewNote) {
            generalPreviewNoteIds = generalPreviewNoteIds.stream()
                    .filter(noteId -> !"refresh_legendary_affix".equals(noteId))
                    .toList();
        }
        List<String> infusionPreviewNoteIds = collectPreviewNoteIds(previewNotes, PreviewNoteSection.INFUSION);
        boolean hasGeneralPreviewNotes = !generalPreviewNoteIds.isEmpty();
        boolean hasInfusionPreviewNotes = !infusionPreviewNoteIds.isEmpty();
        boolean pendingSealedFixedAffixRoll = ArpgSealedFixedAffixService.hasPendingSealedFixedAffixRoll(stack);
        boolean showInfusionProgressLine = ArpgInfusionService.shouldShowInfusionProgressLine(stack, weaponData);
        boolean showInfusionAffix = ArpgInfusionService.infusionEnabled()
                && weaponData != null
                && weaponData.infusionAffix() != null;
        // Nothing at all to render, so an empty list is returned instead of a lone divider.
        if (weaponData == null
                && specialVariantLines.isEmpty()
                && implicitLines.isEmpty()
                && skillLines.isEmpty()
                && pendingAffixRoll == null
                && previewNotes == null
                && !pendingSealedFixedAffixRoll) {
            return List.of();
        }
        List<Component> lines = new ArrayList<>();
        boolean showExpandedSummaryLine = shouldShowExpandedSummaryLine(stack, weaponData)
                && (tooltipContext.showDetails() || !hasNonSkillHoldDetails);
        if (showExpandedSummaryLine) {
            lines.add(buildExpandedSummaryLine(stack, weaponData));
        }
        // Added unconditionally once there is anything to render, even when the fixed section
        // turns out empty.
        lines.add(buildSectionDivider());

        List<Component> fixedAffixLines = new ArrayList<>(specialVariantLines);
        fixedAffixLines.addAll(implicitLines);
        if (weaponData != null) {
            // Entries arrive sorted by display priority: transmutations first, then fixed before
            // sealed, or on cursed items rune-colored, then fixed, then sealed.
            for (TooltipAffixEntry entry : collectFixedTooltipAffixEntries(weaponData)) {
                fixedAffixLines.addAll(buildAffixLines(stack, entry.affix(), weaponData, true,
                        entry.uniqueFixedAffix(), entry.sealedFixedAffix(), tooltipContext));
            }
            if (showInfusionAffix) {
                fixedAffixLines.add(buildInfusionAffixLine(stack, weaponData.infusionAffix(), tooltipContext));
            }
        }
        addPreviewNoteLines(fixedAffixLines, fixedPreviewNoteIds);
        if (!fixedAffixLines.isEmpty()) {
            lines.addAll(fixedAffixLines);
        }
        if (!skillLines.isEmpty()) {
            // A divider goes between skills and fixed lines only when both exist.
            if (!fixedAffixLines.isEmpty()) {
                lines.add(buildSectionDivider());
            }
            lines.addAll(skillLines);
        }

        // Cursed items always show the quality line. Other items show it when non-common, when
        // holding any counted affix, or when carrying preview notes.
        boolean showQualityLine = weaponData != null
                && (shouldShowQualitySection(weaponData, previewNotes)
                || weaponData.quality() == ArpgItemQuality.CURSED);
        // Since && binds tighter than ||, this reads as: a pending sealed roll, or stored sealed
        // fixed affixes.
        boolean hasSealedFixedAffixOrPending = pendingSealedFixedAffixRoll
                || weaponData != null && !weaponData.sealedFixedAffixes().isEmpty();
        // Reads as: sealed content is present, and there is either no data or a quality other than
        // cursed and legendary. Cursed and legendary items never show this line.
        boolean showCannotReforgeRuleLine = hasSealedFixedAffixOrPending
                && (weaponData == null
                || weaponData.quality() != ArpgItemQuality.CURSED
                && weaponData.quality() != ArpgItemQuality.LEGENDARY);
        boolean showInfoSection = showQualityLine
                || pendingAffixRoll != null
                || hasGeneralPreviewNotes
                || pendingSealedFixedAffixRoll
                || showCannotReforgeRuleLine;
        if (showInfoSection) {
            // The section divider is skipped when nothing but the leading divider was printed
            // above.
            if (!fixedAffixLines.isEmpty() || !skillLines.isEmpty()) {
                lines.add(buildSectionDivider());
            }
            if (showQualityLine) {
                lines.add(Component.translatable("tooltip.runeforged.quality_line",
                                buildQualityDisplayName(weaponData))
                        .withStyle(style -> style.withColor(16777215).withItalic(false)));
            }
            if (pendingAffixRoll != null) {
                lines.add(buildPendingAffixRollLine(pendingAffixRoll));
            }
            if (pendingSealedFixedAffixRoll) {
                lines.add(buildPendingSealedFixedAffixRollLine());
            }
            if (weaponData != null) {
                for (ArpgAffixInstance affix : weaponData.affixes()) {
                    lines.addAll(buildAffixLines(stack, affix, weaponData, false, false, false, tooltipContext));
                }
            }
            addPreviewNoteLines(lines, generalPreviewNoteIds);
            // The legendary affix sits in its own sub-block. It gets a divider only when other
            // info lines were printed before it, and the refresh-legendary note goes directly
            // under it.
            if (weaponData != null && weaponData.legendaryAffix() != null) {
                boolean hasInfoLinesBeforeLegendaryAffix = showQualityLine
                        || pendingAffixRoll != null
                        || pendingSealedFixedAffixRoll
                        || !weaponData.affixes().isEmpty()
                        || hasGeneralPreviewNotes;
                if (hasInfoLinesBeforeLegendaryAffix) {
                    lines.add(buildSectionDivider());
                }
                lines.addAll(buildAffixLines(stack, weaponData.legendaryAffix(), weaponData, false, false, false,
                        tooltipContext));
                if (hasLegendaryRefreshPreviewNote) {
                    lines.add(buildPreviewNoteLine("refresh_legendary_affix"));
                }
            }
            if (showCannotReforgeRuleLine) {
                boolean hasInfoLinesBeforeCannotReforge = showQualityLine
                        || pendingAffixRoll != null
                        || pendingSealedFixedAffixRoll
                        || weaponData != null && !weaponData.affixes().isEmpty()
                        || weaponData != null && weaponData.legendaryAffix() != null
                        || hasGeneralPreviewNotes;
                // Same rule for the cannot-reforge line: a divider only when some info line
                // precedes it.
                if (hasInfoLinesBeforeCannotReforge) {
                    lines.add(buildSectionDivider());
                }
                lines.add(buildCannotReforgeRuleLine());
            }
            // The cursed block always opens with a divider. It then shows infusion progress and
            // infusion notes, the alienation line, the cursed affix and finally the fixed cursed
            // rules line.
            if (weaponData != null && weaponData.quality() == ArpgItemQuality.CURSED) {
                lines.add(buildSectionDivider());
                addInfusionProgressLines(stack, lines, weaponData, showInfusionProgressLine, tooltipContext);
                addPreviewNoteLines(lines, infusionPreviewNoteIds);
                Component alienationLine = buildAlienationTooltipLine(stack, weaponData);
                if (alienationLine != null) {
                    lines.add(alienationLine);
                }
                if (weaponData.cursedAffix() != null) {
                    lines.addAll(buildAffixLines(stack, weaponData.cursedAffix(), weaponData, false, false, false,
                            tooltipContext));
                }
                lines.add(Component.translatableWithFallback("tooltip.runeforged.cursed_rules_reworked",
                                "\u65e0\u6cd5\u518d\u6b21\u6253\u9020\u3001\u9644\u9b54\u6216\u4fee\u590d")
                        .withStyle(style -> style.withColor(ArpgItemQuality.CURSED.color()).withItalic(false)));
            }
        }
        // Non-cursed items show infusion progress or infusion notes in a separate block after the
        // info section.
        if (weaponData != null
                && weaponData.quality() != ArpgItemQuality.CURSED
                && (showInfusionProgressLine || hasInfusionPreviewNotes)) {
            lines.add(buildSectionDivider());
            addInfusionProgressLines(stack, lines, weaponData, showInfusionProgressLine, tooltipContext);
            addPreviewNoteLines(lines, infusionPreviewNoteIds);
        }
        // The hint appears only in collapsed mode and only when hasNonSkillHoldDetails finds
        // hidden content.
        if (!tooltipContext.showDetails() && shouldShowHoldDetailsHint(stack, weaponData)) {
            lines.add(Component.translatableWithFallback("tooltip.runeforged.hold_alt_details",
                            "[\u6309\u4f4fAlt\u663e\u793a\u8be6\u60c5]")
                    .withStyle(style -> style.withColor(DETAIL_GRAY_COLOR).withItalic(false)));
        }
        return List.copyOf(lines);
    }

    /**
     * World conditions are sampled once per tooltip from the viewer's level, so all blessing and
     * shelter lines in one tooltip agree. With no viewer every flag is false, and those values
     * render grey.
     */
    private record TooltipContext(Player viewer,
                                  boolean showDetails,
                                  boolean overworldDay,
                                  boolean overworldNight,
                                  boolean stormContext,
                                  boolean otherworld) {

        private static TooltipContext of(ItemStack stack, Player viewer, boolean showDetails) {
            if (viewer == null) {
                return new TooltipContext(null, showDetails, false, false, false, false);
            }
            boolean overworldDay = ArpgWorldConditionService.isOverworldDay(viewer.level());
            boolean overworldNight = ArpgWorldConditionService.isOverworldNight(viewer.level());
            boolean stormContext = ArpgWorldConditionService.isStormContext(viewer.level(), viewer);
            boolean otherworld = ArpgWorldConditionService.isOtherworld(viewer.level());
            return new TooltipContext(viewer, showDetails, overworldDay, overworldNight, stormContext, otherworld);
        }
    }

    /**
     * A fixed-section line, plus whether it came from the unique slot or the sealed list. The
     * flags drive color, indentation and sort priority.
     */
    private record TooltipAffixEntry(ArpgAffixInstance affix, boolean uniqueFixedAffix, boolean sealedFixedAffix) {
    }

    /**
     * Gathers sealed affixes, then fixed ones, then the unique affix, and sorts them by priority.
     * List.sort is stable, so equal priorities keep this gathering order. On a non-cursed item,
     * fixed affixes (priority 0) therefore move above sealed ones (priority 1).
     */
    private static List<TooltipAffixEntry> collectFixedTooltipAffixEntries(ArpgWeaponData weaponData) {
        if (weaponData == null) {
            return List.of();
        }
        List<TooltipAffixEntry> entries = new ArrayList<>();
        for (ArpgAffixInstance sealedFixedAffix : weaponData.sealedFixedAffixes()) {
            entries.add(new TooltipAffixEntry(sealedFixedAffix, false, true));
        }
        for (ArpgAffixInstance fixedAffix : weaponData.fixedAffixes()) {
            entries.add(new TooltipAffixEntry(fixedAffix, false, false));
        }
        if (weaponData.uniqueAffix() != null) {
            entries.add(new TooltipAffixEntry(weaponData.uniqueAffix(), true, false));
        }
        entries.sort((left, right) -> Integer.compare(fixedTooltipDisplayPriority(weaponData, left),
                fixedTooltipDisplayPriority(weaponData, right)));
        return List.copyOf(entries);
    }

    /**
     * Lower values sort first. Transmutation affixes get 0. On cursed items, rune-colored affixes
     * get 0, other fixed affixes 1 and sealed ones 2; on other items fixed affixes get 0 and
     * sealed ones 1. Null entries sort last.
     */
    private static int fixedTooltipDisplayPriority(ArpgWeaponData weaponData, TooltipAffixEntry entry) {
        if (entry == null || entry.affix() == null) {
            return Integer.MAX_VALUE;
        }
        if (ArpgWeaponTransmutationService.isTransmutationAffix(entry.affix().affixId())) {
            return 0;
        }
        if (weaponData != null && weaponData.quality() == ArpgItemQuality.CURSED) {
            // Affixes drawn in the rune color come first on cursed weapons.
            int fixedColor = fixedAffixColor(weaponData, entry.affix(), entry.uniqueFixedAffix());
            if (fixedColor == RUNE_CURSED_COLOR) {
                return 0;
            }
            return entry.sealedFixedAffix() ? 2 : 1;
        }
        return entry.sealedFixedAffix() ? 1 : 0;
    }

    /**
     * Styles the hover name from the visual quality. Common names stay unstyled unless a special
     * variant or a transmutation applies. Those two colors apply only at common, magic or rare
     * quality, so higher qualities keep their quality color.
     */
    public static MutableComponent styleHoverName(ItemStack stack, Component baseName) {
        ArpgWeaponData weaponData = peekWeaponData(stack);
        MutableComponent resolvedBaseName = resolveStyledBaseName(stack, baseName, weaponData);
        ArpgItemQuality quality = peekVisualQuality(stack);
        boolean lowTierQuality = quality == ArpgItemQuality.COMMON
                || quality == ArpgItemQuality.MAGIC
                || quality == ArpgItemQuality.RARE;
        boolean transmutationName = ArpgWeaponTransmutationService.hasTransmutation(weaponData) && lowTierQuality;
        boolean specialVariantGreenName = ArpgSpecialWeaponVariantService.hasVariant(stack)
                && (quality == ArpgItemQuality.COMMON
                || quality == ArpgItemQuality.MAGIC
                || quality == ArpgItemQuality.RARE);
        if (quality.isCommon() && !specialVariantGreenName && !transmutationName) {
            return resolvedBaseName;
        }
        int color = resolveHoverNameColor(stack, quality, transmutationName, specialVariantGreenName);
        return resolvedBaseName.withStyle(style -> style.withColor(color).withItalic(false));
    }

    /**
     * Normal and sealed cursed items build their name from the item's own getName plus a
     * translated Cursed prefix, not from the passed baseName. Other items defer to the variant
     * service.
     */
    private static MutableComponent resolveStyledBaseName(ItemStack stack, Component baseName, ArpgWeaponData weaponData) {
        if (isNormalCursed(weaponData)) {
            Component generatedBaseName = stack != null && !stack.isEmpty()
                    ? stack.getItem().getName(stack)
                    : baseName;
            return Component.empty()
                    .append(Component.translatableWithFallback("tooltip.runeforged.name_prefix.cursed", "Cursed "))
                    .append(ArpgSpecialWeaponVariantService.resolveGeneratedDisplayName(stack, generatedBaseName));
        }
        return ArpgSpecialWeaponVariantService.resolveHoverDisplayName(stack, baseName);
    }

    private static boolean isNormalCursed(ArpgWeaponData weaponData) {
        return weaponData != null
                && weaponData.quality() == ArpgItemQuality.CURSED
                && (weaponData.cursedVariant() == ArpgCursedVariant.NORMAL
                || weaponData.cursedVariant() == ArpgCursedVariant.SEALED);
    }

    /**
     * Priority: the transmutation color, then the variant color. For cursed quality the visual
     * cursed variant decides next: rune and rune-weapon share the rune color, and alien has its
     * own. Otherwise the quality color is used. Because getVisualCursedVariant is used, a cursed
     * stack with a rune archetype component gets the rune color.
     */
    private static int resolveHoverNameColor(ItemStack stack,
                                             ArpgItemQuality quality,
                                             boolean transmutationName,
                                             boolean specialVariantGreenName) {
        if (transmutationName) {
            return ArpgWeaponTransmutationService.COLOR;
        }
        if (specialVariantGreenName) {
            return ArpgSpecialWeaponVariantService.SPECIAL_NAME_COLOR;
        }
        if (quality == ArpgItemQuality.CURSED) {
            return switch (getVisualCursedVariant(stack)) {
                case RUNE, RUNE_WEAPON -> RUNE_CURSED_COLOR;
                case ALIEN -> ALIEN_CURSED_COLOR;
                default -> quality.color();
            };
        }
        return quality.color();
    }

    /**
     * Displayed damage split by bucket. elementDamage holds randomly converted damage that was
     * given no specific element.
     */
    private record PanelDamageBreakdown(double physicalDamage,
                                        double elementDamage,
                                        double fireDamage,
                                        double iceDamage,
                                        double lightningDamage,
                                        double holyDamage) {
        /**
         * Negative buckets count as zero, so a penalty on one bucket never subtracts from another.
         */
        public double totalDamage() {
            return Math.max(0.0D, physicalDamage)
                    + Math.max(0.0D, elementDamage)
                    + Math.max(0.0D, fireDamage)
                    + Math.max(0.0D, iceDamage)
                    + Math.max(0.0D, lightningDamage)
                    + Math.max(0.0D, holyDamage);
        }

        /**
         * Physical damage does not count here; only a positive non-physical bucket makes the
         * breakdown worth showing.
         */
        public boolean hasElementalDamage() {
            return elementDamage > 0.0D
                    || fireDamage > 0.0D
                    || iceDamage > 0.0D
                    || lightningDamage > 0.0D
                    || holyDamage > 0.0D;
        }
    }

    /**
     * No attacker means no single-wield multiplier and no situational blessing multiplier.
     */
    private static PanelDamageBreakdown computePanelDamageBreakdown(ItemStack stack) {
        return computePanelDamageBreakdown(stack, null, true);
    }

    private static PanelDamageBreakdown computePanelDamageBreakdown(ItemStack stack, LivingEntity attacker) {
        return computePanelDamageBreakdown(stack, attacker, true);
    }

    /**
     * Pipeline: base attack damage from the main-hand modifiers, physical flat and percent,
     * conversion into elements, four transmutation steps, shared panel multipliers, cursed
     * penalties, the non-holy multiplier, then flat enchant damage. Example with only the early
     * steps active: base 7, +3 flat and 20% physical give (7 + 3) x 1.2 = 12. A 25% total
     * conversion leaves 12 x 0.75 = 9 physical, and a 10% all-damage bonus then makes that 9.9.
     */
    private static PanelDamageBreakdown computePanelDamageBreakdown(ItemStack stack, LivingEntity attacker, boolean includeSingleWield) {
        ArpgWeaponCombatStats stats = ArpgWeaponCombatStats.from(stack);
        double totalPhysicalDamage = computeDisplayedBaseAttackDamage(stack) * basePhysicalDamageMultiplier(stats);
        totalPhysicalDamage = (totalPhysicalDamage + stats.physicalDamage()) * (1.0D + stats.physicalDamagePercent() / 100.0D);
        totalPhysicalDamage = Math.max(0.0D, totalPhysicalDamage);

        double randomConversionPercent = stats.availableRandomElementalConversionPercent();
        // Static plus random conversion is capped at 100%, so over-conversion cannot push physical
        // damage below zero.
        double totalConversionPercent = Math.min(100.0D, stats.staticPhysicalConversionPercent() + randomConversionPercent);
        double remainingPhysicalDamage = totalPhysicalDamage * (1.0D - totalConversionPercent / 100.0D);
        remainingPhysicalDamage = Math.max(0.0D, remainingPhysicalDamage);

        double convertedFire = stats.convertedPhysicalDamage(ArpgDamageElement.FIRE, totalPhysicalDamage);
        double convertedIce = stats.convertedPhysicalDamage(ArpgDamageElement.ICE, totalPhysicalDamage);
        double convertedLightning = stats.convertedPhysicalDamage(ArpgDamageElement.LIGHTNING, totalPhysicalDamage);
        double convertedHoly = stats.convertedPhysicalDamage(ArpgDamageElement.HOLY, totalPhysicalDamage);
        double randomConverted = totalPhysicalDamage * randomConversionPercent / 100.0D;

        ArpgDamageElement natureElement = ArpgRuneCursedService.currentNatureElement(stack);
        double elementDamage = 0.0D;
        double fireDamage = stats.scaledElementalDamage(ArpgDamageElement.FIRE, convertedFire);
        double iceDamage = stats.scaledElementalDamage(ArpgDamageElement.ICE, convertedIce);
        double lightningDamage = stats.scaledElementalDamage(ArpgDamageElement.LIGHTNING, convertedLightning);
        double holyDamage = stats.scaledElementalDamage(ArpgDamageElement.HOLY, convertedHoly);
        // With a nature element, the random portion goes to that element using its elemental
        // multiplier; holy and physical land in the generic bucket. Without a nature element, it
        // goes to the generic bucket scaled only by elemental damage percent.
        if (natureElement != null && randomConverted > 0.0D) {
            double convertedNatureDamage = Math.max(0.0D, randomConverted) * stats.elementalMultiplier(natureElement);
            switch (natureElement) {
                case FIRE -> fireDamage += convertedNatureDamage;
                case ICE -> iceDamage += convertedNatureDamage;
                case LIGHTNING -> lightningDamage += convertedNatureDamage;
                default -> elementDamage = convertedNatureDamage;
            }
        } else {
            elementDamage = Math.max(0.0D, randomConverted) * (1.0D + stats.elementalDamagePercent() / 100.0D);
        }
        // The transmutation steps run in a fixed order: total random conversion, origin, order,
        // then triad. Each step receives the buckets the previous one produced.
        ArpgWeaponTransmutationService.DamageBuckets transmutationBuckets =
                new ArpgWeaponTransmutationService.DamageBuckets(remainingPhysicalDamage, elementDamage, fireDamage, iceDamage, lightningDamage, holyDamage);
        transmutationBuckets = ArpgWeaponTransmutationService.applyTotalRandomElementConversion(transmutationBuckets, stats, null);
        transmutationBuckets = ArpgWeaponTransmutationService.applyOriginState(transmutationBuckets, stats);
        transmutationBuckets = ArpgWeaponTransmutationService.applyOrderState(transmutationBuckets, stats);
        transmutationBuckets = ArpgWeaponTransmutationService.applyTriadState(transmutationBuckets, stats);
        remainingPhysicalDamage = transmutationBuckets.physicalDamage();
        elementDamage = transmutationBuckets.elementDamage();
        fireDamage = transmutationBuckets.fireDamage();
        iceDamage = transmutationBuckets.iceDamage();
        lightningDamage = transmutationBuckets.lightningDamage();
        holyDamage = transmutationBuckets.holyDamage();

        // Each multiplier is floored at zero, so a bonus below -100% zeroes damage instead of
        // flipping its sign.
        double allDamageMultiplier = Math.max(0.0D, 1.0D + stats.allDamagePercent() / 100.0D);
        double legendaryAllDamageMultiplier = Math.max(0.0D, 1.0D + stats.legendaryAllDamagePercent() / 100.0D);
        double uniqueAllDamageMultiplier = Math.max(0.0D, 1.0D + stats.uniqueAllDamagePercent() / 100.0D);
        double singleWieldMultiplier = 1.0D;
        double blessingMultiplier = 1.0D;
        // Single-wield needs a positive bonus and an empty off hand, and the blessing depends on
        // the attacker's situation. Neither applies without an attacker.
        if (attacker != null) {
            if (includeSingleWield && stats.singleWieldDamagePercent() > 0.0D && attacker.getOffhandItem().isEmpty()) {
                singleWieldMultiplier = Math.max(0.0D, 1.0D + stats.singleWieldDamagePercent() / 100.0D);
            }
            blessingMultiplier = Math.max(0.0D, 1.0D + stats.situationalBlessingPercent(attacker) / 100.0D);
        }
        double panelMultiplier = allDamageMultiplier
                * legendaryAllDamageMultiplier
                * uniqueAllDamageMultiplier
                * singleWieldMultiplier
                * blessingMultiplier;
        remainingPhysicalDamage *= panelMultiplier;
        elementDamage *= panelMultiplier;
        fireDamage *= panelMultiplier;
        iceDamage *= panelMultiplier;
        lightningDamage *= panelMultiplier;
        holyDamage *= panelMultiplier;

        // Cursed penalties apply after the panel multipliers. The physical penalty hits the
        // physical bucket only; the elemental penalty hits every elemental bucket, holy included.
        double physicalPenaltyMultiplier = Math.max(0.0D, 1.0D + stats.cursedPhysicalDamagePercent() / 100.0D);
        double elementalPenaltyMultiplier = Math.max(0.0D, 1.0D + stats.cursedElementalDamagePercent() / 100.0D);
        remainingPhysicalDamage *= physicalPenaltyMultiplier;
        elementDamage *= elementalPenaltyMultiplier;
        fireDamage *= elementalPenaltyMultiplier;
        iceDamage *= elementalPenaltyMultiplier;
        lightningDamage *= elementalPenaltyMultiplier;
        holyDamage *= elementalPenaltyMultiplier;

        // The non-holy multiplier touches fire, ice and lightning only; holy and the generic
        // element bucket are left as they are.
        double nonHolyElementalPenaltyMultiplier = nonHolyElementalDamageMultiplier(stats);
        fireDamage *= nonHolyElementalPenaltyMultiplier;
        iceDamage *= nonHolyElementalPenaltyMultiplier;
        lightningDamage *= nonHolyElementalPenaltyMultiplier;

        // Enchant damage is added last, so no multiplier or penalty scales it.
        fireDamage += Math.max(0.0D, stats.enchantFireDamage());
        iceDamage += Math.max(0.0D, stats.enchantIceDamage());
        lightningDamage += Math.max(0.0D, stats.enchantLightningDamage());
        holyDamage += Math.max(0.0D, stats.enchantHolyDamage());
        return new PanelDamageBreakdown(
                remainingPhysicalDamage,
                elementDamage,
                fireDamage,
                iceDamage,
                lightningDamage,
                holyDamage
        );
    }

    public static Component buildTotalDamagePanelLine(ItemStack stack) {
        return buildTotalDamagePanelLine(stack, null);
    }

    public static double computeTotalPanelDamage(ItemStack stack) {
        return computeTotalPanelDamage(stack, null);
    }

    /**
     * Sum of the non-negative buckets, with attacker-dependent multipliers when an attacker is
     * given.
     */
    public static double computeTotalPanelDamage(ItemStack stack, LivingEntity attacker) {
        return computePanelDamageBreakdown(stack, attacker).totalDamage();
    }

    public static double computeRatingPanelDamage(ItemStack stack) {
        return computeRatingPanelDamage(stack, null);
    }

    /**
     * Same computation as computeTotalPanelDamage, with single-wield included.
     */
    public static double computeRatingPanelDamage(ItemStack stack, LivingEntity attacker) {
        return computePanelDamageBreakdown(stack, attacker, true).totalDamage();
    }

    /**
     * Always prefixed with +, even for zero.
     */
    public static Component buildTotalDamagePanelLine(ItemStack stack, LivingEntity attacker) {
        PanelDamageBreakdown breakdown = computePanelDamageBreakdown(stack, attacker);
        double totalDamage = breakdown.totalDamage();
        return Component.literal("+" + formatPanelValue(totalDamage) + " ")
                .append(Component.translatableWithFallback("tooltip.runeforged.panel.attack_damage", "攻击伤害"))
                .withStyle(ChatFormatting.DARK_GREEN);
    }

    public static List<Component> buildDamageBreakdownPanelLines(ItemStack stack) {
        return buildDamageBreakdownPanelLines(stack, null);
    }

    /**
     * Returns nothing when no elemental bucket is positive. Otherwise the physical line comes
     * first, then each positive elemental bucket, then the triad state line when triad
     * transmutation is active.
     */
    public static List<Component> buildDamageBreakdownPanelLines(ItemStack stack, LivingEntity attacker) {
        PanelDamageBreakdown breakdown = computePanelDamageBreakdown(stack, attacker);
        if (!breakdown.hasElementalDamage()) {
            return List.of();
        }

        ArpgWeaponCombatStats stats = ArpgWeaponCombatStats.from(stack);
        List<Component> lines = new ArrayList<>();
        lines.add(buildDamageBreakdownPanelLine(
                breakdown.physicalDamage,
                "tooltip.runeforged.panel.breakdown.physical",
                "物理"
        ));
        if (breakdown.elementDamage > 0.0D) {
            lines.add(buildDamageBreakdownPanelLine(
                    breakdown.elementDamage,
                    "tooltip.runeforged.panel.breakdown.element",
                    "元素"
            ));
        }
        if (breakdown.fireDamage > 0.0D) {
            lines.add(buildDamageBreakdownPanelLine(
                    breakdown.fireDamage,
                    "tooltip.runeforged.panel.breakdown.fire",
                    "火焰"
            ));
        }
        if (breakdown.iceDamage > 0.0D) {
            lines.add(buildDamageBreakdownPanelLine(
                    breakdown.iceDamage,
                    "tooltip.runeforged.panel.breakdown.ice",
                    "冰霜"
            ));
        }
        if (breakdown.lightningDamage > 0.0D) {
            lines.add(buildDamageBreakdownPanelLine(
                    breakdown.lightningDamage,
                    "tooltip.runeforged.panel.breakdown.lightning",
                    "闪电"
            ));
        }
        if (breakdown.holyDamage > 0.0D) {
            lines.add(buildDamageBreakdownPanelLine(
                    breakdown.holyDamage,
                    "tooltip.runeforged.panel.breakdown.holy",
                    "神圣"
            ));
        }
        if (stats.triadTransmutation()) {
            lines.add(buildTriadPanelStateLine(stats));
        }
        return List.copyOf(lines);
    }

    /**
     * The two-space indent sets breakdown lines under the total line.
     */
    private static Component buildDamageBreakdownPanelLine(double value, String key, String fallback) {
        return Component.literal("  " + formatPanelValue(value) + " ")
                .append(Component.translatableWithFallback(key, fallback))
                .withStyle(ChatFormatting.GRAY);
    }

    /**
     * Shows the boosted element and the next one in the fire, ice, lightning cycle as a pair; a
     * boost element of ICE pairs with LIGHTNING.
     */
    private static Component buildTriadPanelStateLine(ArpgWeaponCombatStats stats) {
        ArpgDamageElement firstElement = normalizeTriadPanelElement(stats.triadBoostElement());
        ArpgDamageElement secondElement = nextTriadPanelElement(firstElement);
        Component pair = Component.translatableWithFallback(panelElementKey(firstElement), panelElementFallback(firstElement))
                .append("/")
                .append(Component.translatableWithFallback(panelElementKey(secondElement), panelElementFallback(secondElement)));
        return Component.literal("  ")
                .append(Component.translatableWithFallback("tooltip.runeforged.panel.triad_cycle_prefix", "Current Triad: "))
                .append(pair)
                .append(Component.translatableWithFallback("tooltip.runeforged.panel.triad_cycle_suffix", " +25%"))
                .withStyle(ChatFormatting.GRAY);
    }

    /**
     * Anything outside fire, ice and lightning, including null, falls back to FIRE.
     */
    private static ArpgDamageElement normalizeTriadPanelElement(ArpgDamageElement element) {
        if (element != ArpgDamageElement.FIRE && element != ArpgDamageElement.ICE
                && element != ArpgDamageElement.LIGHTNING) {
            return ArpgDamageElement.FIRE;
        }
        return element;
    }

    /**
     * Cycles fire to ice to lightning and back to fire. Inputs are normalized first, so the holy
     * and physical cases exist only to make the switch exhaustive.
     */
    private static ArpgDamageElement nextTriadPanelElement(ArpgDamageElement element) {
        return switch (normalizeTriadPanelElement(element)) {
            case FIRE -> ArpgDamageElement.ICE;
            case ICE -> ArpgDamageElement.LIGHTNING;
            case LIGHTNING, HOLY, PHYSICAL -> ArpgDamageElement.FIRE;
        };
    }

    private static String panelElementKey(ArpgDamageElement element) {
        return switch (element) {
            case FIRE -> "tooltip.runeforged.panel.breakdown.fire";
            case ICE -> "tooltip.runeforged.panel.breakdown.ice";
            case LIGHTNING -> "tooltip.runeforged.panel.breakdown.lightning";
            case HOLY -> "tooltip.runeforged.panel.breakdown.holy";
            case PHYSICAL -> "tooltip.runeforged.panel.breakdown.physical";
        };
    }

    private static String panelElementFallback(ArpgDamageElement element) {
        return switch (element) {
            case FIRE -> "Fire";
            case ICE -> "Frost";
            case LIGHTNING -> "Lightning";
            case HOLY -> "Holy";
            case PHYSICAL -> "Physical";
        };
    }

    /**
     * Displayed speed = (main-hand base speed + flat) x (1 + percent / 100), so 1.6 + 0.4 at 10%
     * gives 2.2. Uses the same formula as computeDisplayedAttackSpeed.
     */
    public static Component buildAttackSpeedPanelLine(ItemStack stack) {
        double totalAttackSpeed = computeDisplayedBaseAttackSpeed(stack);
        ArpgWeaponCombatStats stats = ArpgWeaponCombatStats.from(stack);
        totalAttackSpeed += stats.attackSpeedFlat();
        totalAttackSpeed *= 1.0D + stats.attackSpeedPercent() / 100.0D;
        return Component.literal("+" + formatPanelValue(totalAttackSpeed) + " ")
                .append(Component.translatableWithFallback("tooltip.runeforged.panel.attack_speed", "攻击速度"))
                .withStyle(ChatFormatting.DARK_GREEN);
    }

    public static double computeDisplayedAttackSpeed(ItemStack stack) {
        double totalAttackSpeed = computeDisplayedBaseAttackSpeed(stack);
        ArpgWeaponCombatStats stats = ArpgWeaponCombatStats.from(stack);
        totalAttackSpeed += stats.attackSpeedFlat();
        totalAttackSpeed *= 1.0D + stats.attackSpeedPercent() / 100.0D;
        return totalAttackSpeed;
    }

    /**
     * Preview line for a currency's affix. Sealed currencies show the affix's own tier, or the
     * definition minimum when it has none. Others show the definition minimum with a trailing +
     * (the ascension stone gets no +). Any tier other than T0 to T3 renders as T4. Missing inputs
     * return an empty component.
     */
    public static Component buildCurrencyPreviewAffixTooltipLine(
            ArpgCurrencyDefinition definition,
            ArpgAffixInstance affix,
            boolean sealedCurrency
    ) {
        if (definition == null || affix == null) {
            return Component.empty();
        }
        ArpgAffixTier tier = sealedCurrency
                ? (affix.tier() != null ? affix.tier() : definition.minimumAffixTier())
                : definition.minimumAffixTier();
        String tierText = switch (tier) {
            case T0 -> "T0";
            case T1 -> "T1";
            case T2 -> "T2";
            case T3 -> "T3";
            default -> "T4";
        };
        if (!sealedCurrency && definition != ArpgCurrencyDefinition.ASCENSION_STONE) {
            tierText += "+";
        }
        return Component.literal(tierText + " ")
                .append(buildCurrencyPreviewAffixNameComponent(affix.affixId())
                        .withStyle(style -> style.withColor(tier.color()).withItalic(false)))
                .withStyle(style -> style.withColor(tier.color()).withItalic(false));
    }

    /**
     * Bloodthirst runes show their remaining alienation count, and nothing once it reaches zero.
     * Alien-cursed items show nothing, and other cursed items show the plain can-alienate line.
     * Non-cursed data returns null.
     */
    private static Component buildAlienationTooltipLine(ItemStack stack, ArpgWeaponData weaponData) {
        if (weaponData == null || weaponData.quality() != ArpgItemQuality.CURSED) {
            return null;
        }
        if (ArpgRuneCursedService.isBloodthirstRune(stack)) {
            int remaining = ArpgRuneCursedService.bloodthirstAlienationRemaining(stack, weaponData);
            if (remaining <= 0) {
                return null;
            }
            return Component.translatableWithFallback("tooltip.runeforged.can_alienate_times", "可异化%s次", remaining)
                    .withStyle(style -> style.withColor(ALIEN_CURSED_COLOR).withItalic(false));
        }
        if (weaponData.cursedVariant() == ArpgCursedVariant.ALIEN) {
            return null;
        }
        return Component.translatableWithFallback("tooltip.runeforged.can_alienate", "可异化")
                .withStyle(style -> style.withColor(ALIEN_CURSED_COLOR).withItalic(false));
    }

    /**
     * Adds the progress line when requested, and the hint line under it only in details mode.
     */
    private static void addInfusionProgressLines(
            ItemStack stack,
            List<Component> lines,
            ArpgWeaponData weaponData,
            boolean showProgressLine,
            TooltipContext tooltipContext
    ) {
        if (showProgressLine) {
            lines.add(buildInfusionProgressLine(stack, weaponData));
            if (tooltipContext.showDetails()) {
                lines.add(buildInfusionHintLine(stack, weaponData));
            }
        }
    }

    /**
     * Ready when the infusion service reports a refresh is ready, or when no infusion affix exists
     * yet and progress has reached 1.0. Otherwise the formatted progress percent is shown.
     */
    private static Component buildInfusionProgressLine(ItemStack stack, ArpgWeaponData weaponData) {
        if (ArpgInfusionService.isReadyForInfusionRefresh(stack, weaponData)
                || weaponData != null && weaponData.infusionAffix() == null && weaponData.infusionProgress() >= 1.0D) {
            return Component.translatableWithFallback("tooltip.runeforged.infusion_ready", "可灌注")
                    .withStyle(style -> style.withColor(ArpgInfusionService.INFUSION_COLOR).withItalic(false));
        }
        return Component.translatableWithFallback("tooltip.runeforged.infusion_progress", "灌注：%s", ArpgInfusionService.formatProgressPercent(weaponData))
                .withStyle(style -> style.withColor(ArpgInfusionService.INFUSION_COLOR).withItalic(false));
    }

    /**
     * Three hints: a refresh is available now; a refresh becomes available at 100% once an affix
     * exists; or the first affix arrives at 100%.
     */
    private static Component buildInfusionHintLine(ItemStack stack, ArpgWeaponData weaponData) {
        if (ArpgInfusionService.isReadyForInfusionRefresh(stack, weaponData)) {
            return Component.translatableWithFallback(
                    "tooltip.runeforged.infusion_hint.refresh",
                    "使用注灵宝石，刷新灌注词条"
            ).withStyle(style -> style.withColor(DETAIL_GRAY_COLOR).withItalic(false));
        }
        if (weaponData != null && weaponData.infusionAffix() != null) {
            return Component.translatableWithFallback(
                    "tooltip.runeforged.infusion_hint.ready_refresh",
                    "到达100%时，可再次灌注"
            ).withStyle(style -> style.withColor(DETAIL_GRAY_COLOR).withItalic(false));
        }
        return Component.translatableWithFallback(
                "tooltip.runeforged.infusion_hint.first_affix",
                "到达100%时，获取灌注词条"
        ).withStyle(style -> style.withColor(DETAIL_GRAY_COLOR).withItalic(false));
    }

    /**
     * The value is colored by the triggered-value rule: blessing or shelter ids turn grey when
     * inactive, everything else uses the infusion color. The affix name follows, inside the
     * infusion template. Ids whose numbers are hidden show only the name.
     */
    private static Component buildInfusionAffixLine(
            ItemStack stack,
            ArpgAffixInstance affix,
            TooltipContext tooltipContext
    ) {
        if (affix == null) {
            return Component.empty();
        }
        var affixText = Component.empty();

        if (!ArpgUniqueAffixService.hideNumericDisplay(affix.affixId())) {
            int valueColor = resolveTriggeredAffixValueColor(
                    affix.affixId(),
                    ArpgAffixes.displayTier(affix),
                    ArpgInfusionService.INFUSION_COLOR,
                    tooltipContext
            );
            affixText.append(Component.literal(formatAffixValue(stack, affix))
                    .withStyle(style -> style.withColor(valueColor).withItalic(false)));
            affixText.append(Component.literal(" "));
        }
        affixText.append(buildAffixNameComponent(affix.affixId()));

        return Component.translatableWithFallback("tooltip.runeforged.infusion_affix", "灌注：%s", affixText)
                .withStyle(style -> style.withColor(ArpgInfusionService.INFUSION_COLOR).withItalic(false));
    }

    /**
     * Transmutation fixed affixes render entirely through the transmutation service. Other affixes
     * get a main line, then the nature cycle line for the nature conversion affix, a percent line
     * for compound damage affixes, and detail lines in details mode.
     */
    private static List<Component> buildAffixLines(
            ItemStack stack,
            ArpgAffixInstance affix,
            ArpgWeaponData weaponData,
            boolean fixedAffix,
            boolean uniqueFixedAffix,
            boolean sealedFixedAffix,
            TooltipContext tooltipContext
    ) {
        if (affix != null && fixedAffix && ArpgWeaponTransmutationService.isTransmutationAffix(affix.affixId())) {
            return ArpgWeaponTransmutationService.buildTooltipLines(affix);
        }
        List<Component> lines = new ArrayList<>();
        Component firstLine = buildAffixLine(
                stack,
                affix,
                weaponData,
                fixedAffix,
                uniqueFixedAffix,
                sealedFixedAffix,
                tooltipContext
        );
        lines.add(firstLine);
        if (affix != null && "rune_nature_random_conversion_percent".equals(affix.affixId())) {
            lines.add(buildNatureCycleAffixLine());
        }
        if (affix != null && ArpgAffixes.isCompoundDamageAffix(affix.affixId())) {
            lines.add(buildCompoundPercentAffixLine(affix, weaponData, fixedAffix, uniqueFixedAffix, sealedFixedAffix, tooltipContext));
        }
        if (affix != null && tooltipContext.showDetails()) {
            lines.addAll(buildAffixDetailLines(affix, tooltipContext));
        }
        return List.copyOf(lines);
    }

    private static Component buildNatureCycleAffixLine() {
        return Component.translatableWithFallback("tooltip.runeforged.detail.nature_cycle", "  攻击后切换：火焰/冰霜/闪电")
                .withStyle(style -> style.withColor(DETAIL_GRAY_COLOR).withItalic(false));
    }

    /**
     * Second line of a compound damage affix, showing its percent part. Indentation differs by
     * kind: none for sealed fixed, one space for fixed, four spaces for random affixes. Fixed
     * affixes never get a range suffix and always take the plain space; random ones show the
     * compound range in details mode.
     */
    private static Component buildCompoundPercentAffixLine(
            ArpgAffixInstance affix,
            ArpgWeaponData weaponData,
            boolean fixedAffix,
            boolean uniqueFixedAffix,
            boolean sealedFixedAffix,
            TooltipContext tooltipContext
    ) {
        double percent = ArpgAffixes.resolveCompoundDamagePercent(affix);
        String formattedPercent = ArpgAffixValueType.PERCENT.format(percent, 1);
        ArpgAffixTier displayTier = ArpgAffixes.displayTier(affix);
        String indent = fixedAffix ? (sealedFixedAffix ? "" : " ") : "    ";
        Component rangeSuffix = fixedAffix ? null : buildCompoundPercentRangeSuffix(affix, tooltipContext);
        if (fixedAffix && sealedFixedAffix) {
            MutableComponent line = Component.literal(indent);
            line.append(Component.literal(formattedPercent));
            if (rangeSuffix != null) {
                line.append(rangeSuffix);
            } else {
                line.append(Component.literal(" "));
            }
            line.append(buildAffixNameComponent(affix.affixId()));
            return line.withStyle(style -> style.withColor(displayTier.color()).withItalic(false));
        }
        if (fixedAffix) {
            MutableComponent line = Component.literal(indent);
            line.append(Component.literal(formattedPercent));
            if (rangeSuffix != null) {
                line.append(rangeSuffix);
            } else {
                line.append(Component.literal(" "));
            }
            line.append(buildAffixNameComponent(affix.affixId()));
            return line.withStyle(style -> style.withColor(fixedAffixColor(weaponData, affix, uniqueFixedAffix)).withItalic(false));
        }

        MutableComponent line = Component.literal(indent);
        line.append(Component.literal(formattedPercent).withStyle(style -> style.withColor(0xFFFFFF).withItalic(false)));
        if (rangeSuffix != null) {
            line.append(rangeSuffix);
        } else {
            line.append(Component.literal(" "));
        }
        line.append(buildAffixNameComponent(affix.affixId()).withStyle(style -> style.withColor(displayTier.color()).withItalic(false)));
        return line;
    }

    /**
     * Builds the main affix line, with preview placeholders rendered as fixed text. Cursed
     * negative affixes are drawn wholly in the cursed color, sealed fixed affixes in their tier
     * color, and fixed affixes in fixedAffixColor. Other affixes get a tier prefix, a white value
     * (grey when an untriggered blessing or shelter) and a tier-colored name. Range suffixes
     * appear only for non-fixed affixes in details mode.
     */
    private static Component buildAffixLine(ItemStack stack, ArpgAffixInstance affixInstance,
                                            ArpgWeaponData currentData, boolean fixedAffix, boolean uniqueFixedAffix,
                                            boolean sealedFixedAffix, TooltipContext tooltipContext) {
        String affixId = affixInstance.affixId();
        if ("preview_random_affix".equals(affixId)) {
            return Component.translatable("affix.runeforged.preview_random_affix")
                    .withStyle(style -> style.withColor(0xFFFFFF).withItalic(false));
        }
        if ("preview_random_t1_affix".equals(affixId)) {
            return Component.translatable("affix.runeforged.preview_random_t1_affix")
                    .withStyle(style -> style.withColor(0xFFFFFF).withItalic(false));
        }
        if ("preview_rune_fixed_t2_affix".equals(affixId)) {
            return buildRunePreviewPlaceholderLine(stack, currentData, affixInstance, ArpgAffixTier.T2);
        }
        if ("preview_rune_fixed_t3_affix".equals(affixId)) {
            return buildRunePreviewPlaceholderLine(stack, currentData, affixInstance, ArpgAffixTier.T3);
        }
        String valueText = formatAffixValue(stack, affixInstance);
        // threshold is null for fixed affixes and outside details mode; a single space then
        // separates value and name.
        Component threshold = fixedAffix ? null : buildTierRangeSuffix(stack, affixInstance, tooltipContext);
        if (ArpgAffixes.isCursedNegativeAffix(affixId)) {
            MutableComponent line = Component.empty();
            if (!ArpgUniqueAffixService.hideNumericDisplay(affixId)) {
                line.append(Component.literal(valueText));
                if (threshold != null) {
                    line.append(threshold);
                } else {
                    line.append(Component.literal(" "));
                }
            }
            line.append(buildAffixNameComponent(affixId));
            return line.withStyle(style -> style.withColor(ArpgItemQuality.CURSED.color()).withItalic(false));
        }

        ArpgAffixTier displayTier = ArpgAffixes.displayTier(affixInstance);
        if (fixedAffix && sealedFixedAffix) {
            int lineColor = displayTier.color();
            int displayColor = resolveTriggeredAffixValueColor(affixId, displayTier, lineColor, tooltipContext);
            MutableComponent line = Component.empty();
            if (!ArpgUniqueAffixService.hideNumericDisplay(affixId)) {
                line.append(Component.literal(valueText)
                        .withStyle(style -> style.withColor(displayColor).withItalic(false)));
                if (threshold != null) {
                    line.append(threshold);
                } else {
                    line.append(Component.literal(" "));
                }
            }
            line.append(buildAffixNameComponent(affixId));
            return line.withStyle(style -> style.withColor(lineColor).withItalic(false));
        }
        if (fixedAffix) {
            int lineColor = fixedAffixColor(currentData, affixInstance, uniqueFixedAffix);
            int displayColor = resolveTriggeredAffixValueColor(affixId, displayTier, lineColor, tooltipContext);
            MutableComponent line = Component.empty();
            if (!ArpgUniqueAffixService.hideNumericDisplay(affixId)) {
                line.append(Component.literal(valueText)
                        .withStyle(style -> style.withColor(displayColor).withItalic(false)));
                if (threshold != null) {
                    line.append(threshold);
                } else {
                    line.append(Component.literal(" "));
                }
            }
            line.append(buildAffixNameComponent(affixId));
            return line.withStyle(style -> style.withColor(lineColor).withItalic(false));
        }
        // Unique affixes displayed at T0 drop the tier prefix.
        boolean hideTierPrefix = displayTier == ArpgAffixTier.T0 && isUniqueAffixId(affixId);
        MutableComponent line = hideTierPrefix ? Component.empty() : displayTier.getDisplayName().copy()
                .append(" ");
        if (!ArpgUniqueAffixService.hideNumericDisplay(affixId)) {
            int valueColor = resolveTriggeredAffixValueColor(affixId, displayTier, 0xFFFFFF, tooltipContext);
            line.append(
                Component.literal(valueText).withStyle(style -> style.withColor(valueColor).withItalic(false))
            );
            if (threshold != null) {
                line.append(threshold);
            } else {
                line.append(Component.literal(" "));
            }
        }
        line.append(buildAffixNameComponent(affixId).withStyle(style -> style.withColor(displayTier.color()).withItalic(false)));
        return line;
    }

    /**
     * A rune placeholder resolves to the concrete affix name its archetype gives at that slot. It
     * falls back to the generic placeholder key.
     */
    private static Component buildRunePreviewPlaceholderLine(ItemStack stack, ArpgWeaponData currentData,
                                                             ArpgAffixInstance affixInstance, ArpgAffixTier tier) {
        String previewAffixId = resolveRunePreviewPlaceholderAffixId(stack, currentData, affixInstance, tier);
        MutableComponent name = previewAffixId != null
                ? buildCurrencyPreviewAffixNameComponent(previewAffixId)
                : Component.translatable("affix.runeforged.preview_rune_fixed_" + tier.getSerializedName() + "_affix");
        return Component.literal(tierDisplayText(tier) + " ")
                .append(name.withStyle(style -> style.withColor(tier.color()).withItalic(false)))
                .withStyle(style -> style.withColor(tier.color()).withItalic(false));
    }

    /**
     * Applies only to cursed RUNE data with an archetype. The placeholder's position in the random
     * list, found by identity, picks the previewed id; a molten rune's third slot (index 2)
     * previews fire_damage_compound. Unknown archetypes or positions return null.
     */
    private static String resolveRunePreviewPlaceholderAffixId(ItemStack stack, ArpgWeaponData currentData,
                                                               ArpgAffixInstance affixInstance, ArpgAffixTier tier) {
        if (stack == null || stack.isEmpty() || currentData == null || affixInstance == null || tier == null) {
            return null;
        }
        if (currentData.quality() != ArpgItemQuality.CURSED || currentData.cursedVariant() != ArpgCursedVariant.RUNE) {
            return null;
        }
        String archetypeKey = stack.get(ArpgDataComponents.RUNE_ARCHETYPE);
        if (archetypeKey == null || archetypeKey.isBlank()) {
            return null;
        }
        int previewIndex = previewAffixIndex(currentData.affixes(), affixInstance);
        if (previewIndex < 0) {
            return null;
        }
        return switch (archetypeKey) {
            case "foundation" -> switch (previewIndex) {
                case 0 -> "physical_damage";
                case 1 -> "physical_damage_percent";
                case 2 -> "durability_percent";
                default -> null;
            };
            case "molten" -> switch (previewIndex) {
                case 0 -> "fire_damage";
                case 1 -> "elemental_damage_percent";
                case 2 -> "fire_damage_compound";
                case 3 -> "knockback_distance";
                default -> null;
            };
            case "purification" -> switch (previewIndex) {
                case 0 -> "holy_damage";
                case 1 -> "elemental_damage_percent";
                case 2 -> "undead_damage";
                case 3 -> "sun_blessing_percent";
                default -> null;
            };
            case "ancient" -> switch (previewIndex) {
                case 0 -> "preview_rune_ancient_compound_damage";
                case 1 -> "preview_rune_ancient_element_damage";
                case 2 -> "elemental_resistance_penetration";
                case 3 -> "ignore_armor_percent";
                default -> null;
            };
            case "military" -> switch (previewIndex) {
                case 0 -> "preview_rune_military_damage";
                case 1 -> "preview_rune_military_percent_damage";
                case 2 -> "critical_strike_chance";
                default -> null;
            };
            case "resonance" -> switch (previewIndex) {
                case 0 -> "elemental_damage_percent";
                // Slots 1 and 2 both preview the same element-damage entry.
                case 1, 2 -> "preview_rune_resonance_element_damage";
                case 3 -> "preview_rune_resonance_conversion_percent";
                default -> null;
            };
            case "bloodthirst" -> switch (previewIndex) {
                case 0 -> "critical_strike_chance";
                case 1 -> "preview_rune_bloodthirst_element_damage";
                case 2 -> "preview_rune_bloodthirst_slayer";
                case 3 -> "attack_speed";
                default -> null;
            };
            case "nature" -> switch (previewIndex) {
                case 0 -> "elemental_damage_percent";
                case 1 -> "physical_damage";
                case 2 -> "physical_damage_compound";
                case 3 -> "rune_nature_attack_range";
                default -> null;
            };
            default -> null;
        };
    }

    /**
     * Compares by reference, not equals, so equal placeholder instances at different positions
     * each find their own index. An instance not taken from this list returns -1.
     */
    private static int previewAffixIndex(List<ArpgAffixInstance> affixes, ArpgAffixInstance targetAffix) {
        if (affixes == null || affixes.isEmpty() || targetAffix == null) {
            return -1;
        }
        for (int index = 0; index < affixes.size(); index++) {
            if (affixes.get(index) == targetAffix) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Same mapping as the currency preview: any tier other than T0 to T3 prints as T4.
     */
    private static String tierDisplayText(ArpgAffixTier tier) {
        return switch (tier) {
            case T0 -> "T0";
            case T1 -> "T1";
            case T2 -> "T2";
            case T3 -> "T3";
            default -> "T4";
        };
    }

    /**
     * Details-mode suffix for a random affix. An overflow affix displayed as T0 shows T1's max as
     * a threshold. Otherwise the tier range is shown, scaled by the strength multiplier, so a 2 to
     * 4 range on a greatsword with no variant delta reads 2.8~5.6. Returns null outside details
     * mode, for unknown ids and for tiers without a range.
     */
    private static Component buildTierRangeSuffix(ItemStack stack, ArpgAffixInstance affixInstance,
                                                  TooltipContext tooltipContext) {
        if (affixInstance == null || affixInstance.tier() == null || tooltipContext == null
                || !tooltipContext.showDetails()) {
            return null;
        }
        Optional<ArpgAffixDefinition> definitionOptional = ArpgAffixes.getDefinition(affixInstance.affixId());
        if (definitionOptional.isEmpty()) {
            return null;
        }
        ArpgAffixDefinition definition = definitionOptional.get();
        Double overflowThreshold = resolveOverflowDisplayThreshold(stack, affixInstance, definition);
        if (overflowThreshold != null) {
            return buildThresholdSuffix(definition.valueType(), definition.displayPrecision(), overflowThreshold);
        }
        ArpgAffixRange range = definition.tierRanges().get(affixInstance.tier());
        if (range == null) {
            return null;
        }
        double rangeMin = range.min();
        double rangeMax = range.max();
        if (shouldApplyAffixStrength(stack, affixInstance.affixId())) {
            double multiplier = affixStrengthMultiplier(stack, affixInstance.affixId());
            rangeMin *= multiplier;
            rangeMax *= multiplier;
        }
        String rangeText = formatRangeText(definition.valueType(), definition.displayPrecision(), rangeMin, rangeMax);
        return Component.literal(" (" + rangeText + ") ")
                .withStyle(style -> style.withColor(DETAIL_GRAY_COLOR).withItalic(false));
    }

    /**
     * Compound percent counterpart: the overflow threshold comes from the T1 compound range,
     * otherwise the tier's compound range is used. Neither is strength-scaled.
     */
    private static Component buildCompoundPercentRangeSuffix(ArpgAffixInstance affixInstance,
                                                             TooltipContext tooltipContext) {
        if (affixInstance == null || affixInstance.tier() == null || tooltipContext == null
                || !tooltipContext.showDetails()) {
            return null;
        }
        Double overflowThreshold = resolveCompoundOverflowDisplayThreshold(affixInstance);
        if (overflowThreshold != null) {
            return buildThresholdSuffix(ArpgAffixValueType.PERCENT, 1, overflowThreshold);
        }
        ArpgAffixRange range = resolveCompoundDamagePercentRange(affixInstance);
        if (range == null) {
            return null;
        }
        String rangeText = formatRangeText(ArpgAffixValueType.PERCENT, 1, range.min(), range.max());
        return Component.literal(" (" + rangeText + ") ")
                .withStyle(style -> style.withColor(DETAIL_GRAY_COLOR).withItalic(false));
    }

    private static ArpgAffixRange resolveCompoundDamagePercentRange(ArpgAffixInstance affixInstance) {
        if (affixInstance == null || !ArpgAffixes.isCompoundDamageAffix(affixInstance.affixId())) {
            return null;
        }
        return resolveCompoundDamagePercentRange(affixInstance.affixId(), affixInstance.tier());
    }

    /**
     * Fixed percent ranges for compound damage. Physical: T1 15 to 25, T2 10 to 15, T3 5 to 10.
     * Every elemental compound id: T1 30 to 40, T2 20 to 30, T3 10 to 20. Other tiers have no
     * range.
     */
    private static ArpgAffixRange resolveCompoundDamagePercentRange(String affixId, ArpgAffixTier tier) {
        if (affixId == null || tier == null) {
            return null;
        }
        return switch (tier) {
            case T1 -> "physical_damage_compound".equals(affixId)
                    ? new ArpgAffixRange(15.0D, 25.0D)
                    : new ArpgAffixRange(30.0D, 40.0D);
            case T2 -> "physical_damage_compound".equals(affixId)
                    ? new ArpgAffixRange(10.0D, 15.0D)
                    : new ArpgAffixRange(20.0D, 30.0D);
            case T3 -> "physical_damage_compound".equals(affixId)
                    ? new ArpgAffixRange(5.0D, 10.0D)
                    : new ArpgAffixRange(10.0D, 20.0D);
            default -> null;
        };
    }

    /**
     * Slayer target and trigger condition lines, only in details mode; most ids produce none.
     */
    private static List<Component> buildAffixDetailLines(ArpgAffixInstance affixInstance,
                                                         TooltipContext tooltipContext) {
        if (affixInstance == null || tooltipContext == null || !tooltipContext.showDetails()) {
            return List.of();
        }
        String affixId = affixInstance.affixId();
        List<Component> lines = new ArrayList<>();
        Component slayerTarget = slayerTargetComponent(affixId);
        if (slayerTarget != null) {
            lines.add(Component.translatableWithFallback("tooltip.runeforged.detail.slayer_target", "  特攻对象：%s", slayerTarget)
                    .withStyle(style -> style.withColor(DETAIL_GRAY_COLOR).withItalic(false)));
        }
        Component condition = blessingOrShelterConditionComponent(affixId);
        if (condition != null) {
            lines.add(Component.translatableWithFallback("tooltip.runeforged.detail.trigger_condition", "  生效场景：%s", condition)
                    .withStyle(style -> style.withColor(DETAIL_GRAY_COLOR).withItalic(false)));
        }
        return List.copyOf(lines);
    }

    /**
     * Only the three slayer ids have a target description.
     */
    private static Component slayerTargetComponent(String affixId) {
        String prefix = "tooltip.runeforged.detail.target.";
        return switch (affixId) {
            case "undead_damage" -> Component.translatableWithFallback(prefix + "undead", "僵尸、骷髅、尸壳等亡灵");
            case "human_damage" -> Component.translatableWithFallback(prefix + "human", "玩家、村民、猪灵、末影人、烈焰人等人形目标");
            case "giant_damage" -> Component.translatableWithFallback(prefix + "giant", "末影人、铁傀儡、劫掠兽等巨型怪物");
            default -> null;
        };
    }

    /**
     * Each blessing and its matching shelter share one condition text.
     */
    private static Component blessingOrShelterConditionComponent(String affixId) {
        String prefix = "tooltip.runeforged.detail.condition.";
        return switch (affixId) {
            case "sun_blessing_percent", "sun_shelter_percent" ->
                    Component.translatableWithFallback(prefix + "overworld_day", "白天（主世界）");
            case "shadow_blessing_percent", "shadow_shelter_percent" ->
                    Component.translatableWithFallback(prefix + "overworld_night", "黑夜（主世界）");
            case "storm_blessing_percent", "storm_shelter_percent" ->
                    Component.translatableWithFallback(prefix + "storm_or_water", "雨天/水中（主世界）");
            case "otherworld_blessing_percent", "otherworld_shelter_percent" ->
                    Component.translatableWithFallback(prefix + "otherworld", "主世界之外");
            default -> null;
        };
    }

    /**
     * Only the eight blessing and shelter ids react to world state; every other id keeps its base
     * color.
     */
    private static int resolveTriggeredAffixValueColor(String affixId, ArpgAffixTier displayTier, int baseColor,
                                                       TooltipContext tooltipContext) {
        boolean blessingOrShelter = switch (affixId) {
            case "sun_blessing_percent", "shadow_blessing_percent", "storm_blessing_percent",
                    "otherworld_blessing_percent", "sun_shelter_percent", "shadow_shelter_percent",
                    "storm_shelter_percent", "otherworld_shelter_percent" -> true;
            default -> false;
        };
        if (!blessingOrShelter) {
            return baseColor;
        }
        // Inactive blessing/shelter values are greyed out
        boolean triggered = isBlessingOrShelterTriggered(affixId, tooltipContext);
        return triggered ? baseColor : 0x7F7F7F;
    }

    /**
     * Blessings are checked through their blessing type, shelters through a direct mapping to the
     * same flags. Without a viewer nothing counts as triggered.
     */
    private static boolean isBlessingOrShelterTriggered(String affixId, TooltipContext tooltipContext) {
        if (affixId == null || tooltipContext == null || tooltipContext.viewer() == null) {
            return false;
        }
        ArpgBlessingType blessingType = blessingTypeForAffixId(affixId);
        if (blessingType != null) {
            return isBlessingTypeTriggered(blessingType, tooltipContext);
        }
        return switch (affixId) {
            case "sun_shelter_percent" -> tooltipContext.overworldDay();
            case "shadow_shelter_percent" -> tooltipContext.overworldNight();
            case "storm_shelter_percent" -> tooltipContext.stormContext();
            case "otherworld_shelter_percent" -> tooltipContext.otherworld();
            default -> false;
        };
    }

    private static ArpgBlessingType blessingTypeForAffixId(String affixId) {
        return switch (affixId) {
            case "sun_blessing_percent" -> ArpgBlessingType.SUN;
            case "shadow_blessing_percent" -> ArpgBlessingType.SHADOW;
            case "storm_blessing_percent" -> ArpgBlessingType.STORM;
            case "otherworld_blessing_percent" -> ArpgBlessingType.OTHERWORLD;
            default -> null;
        };
    }

    private static boolean isBlessingTypeTriggered(ArpgBlessingType blessingType, TooltipContext tooltipContext) {
        return switch (blessingType) {
            case SUN -> tooltipContext.overworldDay();
            case SHADOW -> tooltipContext.overworldNight();
            case STORM -> tooltipContext.stormContext();
            case OTHERWORLD -> tooltipContext.otherworld();
        };
    }

    /**
     * Strips the leading signs and puts the percent sign once at the end, so +10% and +20% become
     * 10~20%.
     */
    private static String formatRangeText(ArpgAffixValueType valueType, int precision, double min, double max) {
        String minText = stripLeadingPlus(valueType.format(min, precision));
        String maxText = stripLeadingPlus(valueType.format(max, precision));
        if (valueType == ArpgAffixValueType.PERCENT) {
            minText = stripTrailingPercent(minText);
            maxText = stripTrailingPercent(maxText);
            return minText + "~" + maxText + "%";
        }
        return minText + "~" + maxText;
    }

    /**
     * The threshold is T1's max, scaled like the affix value. Null unless the affix is an overflow
     * displayed as T0 and T1 has a range.
     */
    private static Double resolveOverflowDisplayThreshold(ItemStack stack, ArpgAffixInstance affixInstance,
                                                          ArpgAffixDefinition definition) {
        if (!isOverflowDisplayT0Affix(affixInstance) || definition == null) {
            return null;
        }
        ArpgAffixRange t1Range = definition.tierRanges().get(ArpgAffixTier.T1);
        if (t1Range == null) {
            return null;
        }
        double threshold = t1Range.max();
        if (shouldApplyAffixStrength(stack, affixInstance.affixId())) {
            threshold *= affixStrengthMultiplier(stack, affixInstance.affixId());
        }
        return threshold;
    }

    /**
     * Unscaled T1 compound max: 25 for physical compound, 40 for elemental compound.
     */
    private static Double resolveCompoundOverflowDisplayThreshold(ArpgAffixInstance affixInstance) {
        if (!isOverflowDisplayT0Affix(affixInstance)) {
            return null;
        }
        ArpgAffixRange t1Range = resolveCompoundDamagePercentRange(affixInstance.affixId(), ArpgAffixTier.T1);
        return t1Range == null ? null : t1Range.max();
    }

    // True when the affix was rolled at a non-T0 tier but is displayed as T0
    private static boolean isOverflowDisplayT0Affix(ArpgAffixInstance affixInstance) {
        return affixInstance != null
                && affixInstance.tier() != null
                && affixInstance.tier() != ArpgAffixTier.T0
                && ArpgAffixes.displayTier(affixInstance) == ArpgAffixTier.T0;
    }

    /**
     * Formats the threshold without its leading plus and appends +, so it reads as this value or
     * more.
     */
    private static Component buildThresholdSuffix(ArpgAffixValueType valueType, int precision, double threshold) {
        String thresholdText = stripLeadingPlus(valueType.format(threshold, precision)) + "+";
        return Component.literal(" (" + thresholdText + ") ")
            .withStyle(style -> style.withColor(DETAIL_GRAY_COLOR).withItalic(false));
    }

    /**
     * Null becomes empty; only one leading plus is removed.
     */
    private static String stripLeadingPlus(String text) {
        if (text == null) {
            return "";
        }
        return text.startsWith("+") ? text.substring(1) : text;
    }

    /**
     * Null becomes empty; only one trailing percent sign is removed.
     */
    private static String stripTrailingPercent(String text) {
        if (text == null) {
            return "";
        }
        return text.endsWith("%") ? text.substring(0, text.length() - 1) : text;
    }

    private static boolean shouldShowHoldDetailsHint(ItemStack stack, ArpgWeaponData weaponData) {
        return hasNonSkillHoldDetails(stack, weaponData);
    }

    /**
     * True when collapsed mode hides something: any legendary item, a visible infusion progress
     * line, an affix with slayer or condition details, or a non-fixed affix with a range or
     * threshold. Fixed, sealed and unique affixes count only through their detail lines, since
     * their ranges are never shown.
     */
    private static boolean hasNonSkillHoldDetails(ItemStack stack, ArpgWeaponData weaponData) {
        if (!isAffixableEquipment(stack) || weaponData == null) {
            return false;
        }
        if (weaponData.quality() == ArpgItemQuality.LEGENDARY) {
            return true;
        }
        if (ArpgInfusionService.shouldShowInfusionProgressLine(stack, weaponData)) {
            return true;
        }
        for (ArpgAffixInstance affix : weaponData.affixes()) {
            if (hasHoldDetailsContent(stack, affix, false)) {
                return true;
            }
        }
        for (ArpgAffixInstance affix : weaponData.fixedAffixes()) {
            if (hasHoldDetailsContent(stack, affix, true)) {
                return true;
            }
        }
        for (ArpgAffixInstance affix : weaponData.sealedFixedAffixes()) {
            if (hasHoldDetailsContent(stack, affix, true)) {
                return true;
            }
        }
        if (hasHoldDetailsContent(stack, weaponData.legendaryAffix(), false)) {
            return true;
        }
        if (hasHoldDetailsContent(stack, weaponData.uniqueAffix(), true)) {
            return true;
        }
        return hasHoldDetailsContent(stack, weaponData.cursedAffix(), false);
    }

    private static boolean hasHoldDetailsContent(ItemStack stack, ArpgAffixInstance affix, boolean fixedAffix) {
        if (affix == null) {
            return false;
        }
        return hasAffixExtraDetailLines(affix) || (!fixedAffix && hasAffixRangeDetails(stack, affix));
    }

    private static boolean hasAffixExtraDetailLines(ArpgAffixInstance affix) {
        if (affix == null) {
            return false;
        }
        String affixId = affix.affixId();
        return slayerTargetComponent(affixId) != null
            || blessingOrShelterConditionComponent(affixId) != null;
    }

    /**
     * Compound ids use the fixed table, so any T1 to T3 compound affix has range details. Other
     * affixes need a definition with a range at their tier, or an overflow threshold.
     */
    private static boolean hasAffixRangeDetails(ItemStack stack, ArpgAffixInstance affix) {
        if (affix == null || affix.tier() == null) {
            return false;
        }
        if (ArpgAffixes.isCompoundDamageAffix(affix.affixId())) {
            return resolveCompoundOverflowDisplayThreshold(affix) != null
                || resolveCompoundDamagePercentRange(affix) != null;
        }
        Optional<ArpgAffixDefinition> definitionOptional = ArpgAffixes.getDefinition(affix.affixId());
        if (definitionOptional.isEmpty()) {
            return false;
        }
        ArpgAffixDefinition definition = definitionOptional.get();
        return resolveOverflowDisplayThreshold(stack, affix, definition) != null
            || definition.tierRanges().get(affix.tier()) != null;
    }

    /**
     * The summary line is shown only for cursed items or items with a transmutation.
     */
    private static boolean shouldShowExpandedSummaryLine(ItemStack stack, ArpgWeaponData weaponData) {
        return weaponData != null
            && (weaponData.quality() == ArpgItemQuality.CURSED
                || ArpgWeaponTransmutationService.hasTransmutation(weaponData));
    }

    /**
     * Up to three bracketed segments (material, rune, transmutation) joined by single spaces. An
     * item with none of them gets an empty grey line.
     */
    private static Component buildExpandedSummaryLine(ItemStack stack, ArpgWeaponData weaponData) {
        List<MutableComponent> segments = new ArrayList<>(3);
        resolveMaterialSummaryValue(stack)
            .ifPresent(value -> segments.add(buildSummarySegment("tooltip.runeforged.summary.material", "材质", value)));
        resolveRuneSummaryValue(stack, weaponData)
            .ifPresent(value -> segments.add(buildSummarySegment("tooltip.runeforged.summary.rune", "符文", value)));
        resolveTransmutationSummaryValue(weaponData)
            .ifPresent(value -> segments.add(buildSummarySegment("tooltip.runeforged.summary.transmutation", "质变", value)));

        MutableComponent line = Component.empty();
        for (int i = 0; i < segments.size(); i++) {
            if (i > 0) {
                line.append(Component.literal(" "));
            }
            line.append(segments.get(i));
        }
        return line.withStyle(style -> style.withColor(DETAIL_GRAY_COLOR).withItalic(false));
    }

    private static MutableComponent buildSummarySegment(String labelKey, String fallbackLabel, Component value) {
        return Component.literal("[")
            .append(Component.translatableWithFallback(labelKey, fallbackLabel))
            .append(Component.literal("："))
            .append(value.copy())
            .append(Component.literal("]"));
    }

    /**
     * Known materials have built-in fallbacks; any other id falls back to the raw id.
     */
    private static Optional<MutableComponent> resolveMaterialSummaryValue(ItemStack stack) {
        Optional<String> materialId = ArpgSpecialWeaponVariantService.currentMaterialId(stack);
        if (materialId.isEmpty()) {
            return Optional.empty();
        }
        String id = materialId.get();
        String fallback = switch (id) {
            case "leather" -> "皮革";
            case "wooden" -> "木";
            case "stone" -> "石";
            case "copper" -> "铜";
            case "chainmail" -> "锁链";
            case "iron" -> "铁";
            case "golden" -> "金";
            case "diamond" -> "钻石";
            case "netherite" -> "下界合金";
            default -> id;
        };
        return Optional.of(Component.translatableWithFallback(
            "tooltip.runeforged.weapon_material_value." + id,
            fallback
        ));
    }

    /**
     * A rune archetype on the stack wins. Without one, alien-cursed and other cursed items get
     * generic labels, and non-cursed items get no segment.
     */
    private static Optional<MutableComponent> resolveRuneSummaryValue(ItemStack stack, ArpgWeaponData weaponData) {
        String runeArchetype = stack == null || stack.isEmpty() ? null : stack.get(ArpgDataComponents.RUNE_ARCHETYPE);
        if (runeArchetype != null && !runeArchetype.isBlank()) {
            String fallback = switch (runeArchetype) {
                case "foundation" -> "基石";
                case "military" -> "军武";
                case "molten" -> "熔火";
                case "purification" -> "涤罪";
                case "resonance" -> "共鸣";
                case "bloodthirst" -> "嗜血";
                case "ancient" -> "远古";
                case "nature" -> "自然";
                default -> runeArchetype;
            };
            return Optional.of(Component.translatableWithFallback(
                "item.runeforged.rune_cursed." + runeArchetype,
                fallback
            ));
        }
        if (weaponData != null && weaponData.quality() == ArpgItemQuality.CURSED) {
            if (weaponData.cursedVariant() == ArpgCursedVariant.ALIEN) {
                return Optional.of(Component.translatableWithFallback(
                    "tooltip.runeforged.summary.rune.alien",
                    "异化"
                ));
            }
            return Optional.of(Component.translatableWithFallback(
                "tooltip.runeforged.summary.rune.cursed",
                "诅咒"
            ));
        }
        return Optional.empty();
    }

    private static Optional<MutableComponent> resolveTransmutationSummaryValue(ArpgWeaponData weaponData) {
        if (weaponData == null) {
            return Optional.empty();
        }
        return ArpgWeaponTransmutationService.current(weaponData)
            .map(ArpgWeaponTransmutationService::plainDisplayName);
    }

    /**
     * A fixed count shows one number, a range shows min-max, such as 2-4.
     */
    private static Component buildPendingAffixRollLine(ArpgPendingAffixRoll pendingAffixRoll) {
        String countText = pendingAffixRoll.isFixed()
            ? Integer.toString(pendingAffixRoll.minAffixes())
            : pendingAffixRoll.minAffixes() + "-" + pendingAffixRoll.maxAffixes();
        String fallback = "获得 " + countText + " 条随机词缀";
        return Component.translatableWithFallback(
                "tooltip.runeforged.pending_affix_roll",
                fallback,
                countText
            )
            .withStyle(style -> style.withColor(16777215).withItalic(false));
    }

    private static Component buildPendingSealedFixedAffixRollLine() {
        String fallback = "获得 1 条随机封印词缀";
        return Component.translatableWithFallback(
                "tooltip.runeforged.pending_sealed_fixed_affix_roll",
                fallback
            )
            .withStyle(style -> style.withColor(16777215).withItalic(false));
    }

    private static Component buildCannotReforgeRuleLine() {
        return Component.translatableWithFallback("tooltip.runeforged.cannot_reforge", "不可重铸")
            .withStyle(style -> style.withColor(ArpgItemQuality.CURSED.color()).withItalic(false));
    }

    /**
     * True for a non-common quality, any counted affix, or preview notes present.
     */
    private static boolean shouldShowQualitySection(ArpgWeaponData weaponData, ArpgPreviewNotes previewNotes) {
        if (weaponData == null) {
            return false;
        }
        return !weaponData.quality().isCommon()
            || weaponData.affixCount() > 0
            || previewNotes != null;
    }

    /**
     * Keeps the stored order of notes within the section.
     */
    private static List<String> collectPreviewNoteIds(ArpgPreviewNotes previewNotes, PreviewNoteSection section) {
        if (previewNotes == null || previewNotes.noteIds().isEmpty()) {
            return List.of();
        }
        List<String> filtered = new ArrayList<>();
        for (String noteId : previewNotes.noteIds()) {
            if (previewNoteSection(noteId) == section) {
                filtered.add(noteId);
            }
        }
        return filtered.isEmpty() ? List.of() : List.copyOf(filtered);
    }

    /**
     * Three infusion ids and two rune hidden-affix ids get their own sections. Everything else is
     * general, including special_affix_name and hidden-currency payload notes.
     */
    private static PreviewNoteSection previewNoteSection(String noteId) {
        if ("refresh_infusion_affix".equals(noteId)
            || "gain_random_infusion_value".equals(noteId)
            || "creative_instant_infusion".equals(noteId)) {
            return PreviewNoteSection.INFUSION;
        }
        if ("rune_ancient_hidden_sealed_damage".equals(noteId)
            || "rune_nature_hidden_infusion".equals(noteId)) {
            return PreviewNoteSection.FIXED;
        }
        return PreviewNoteSection.GENERAL;
    }

    private static void addPreviewNoteLines(List<Component> lines, List<String> noteIds) {
        if (lines == null || noteIds == null || noteIds.isEmpty()) {
            return;
        }
        for (String noteId : noteIds) {
            lines.add(buildPreviewNoteLine(noteId));
        }
    }

    /**
     * Renders one preview note. special_affix_name notes carry a tier token and an affix id.
     * special_currency_hidden_affix notes take their color from that currency's glint quality.
     * Plain ids use built-in fallbacks and colors, and an unknown id shows itself as fallback
     * text.
     */
    private static Component buildPreviewNoteLine(String noteId) {
        // Payload format: "<tier>[+]:<affixId>"
        if (noteId.startsWith("special_affix_name:")) {
            String payload = noteId.substring("special_affix_name:".length());
            int separatorIndex = payload.indexOf(':');
            // Needs text on both sides of the first colon. A malformed payload falls through to
            // the generic path, using the whole note id as its key.
            if (separatorIndex > 0 && separatorIndex < payload.length() - 1) {
                String tierToken = payload.substring(0, separatorIndex);
                String affixId = payload.substring(separatorIndex + 1);
                // The + marker is dropped only for the tier lookup and kept in the printed token,
                // so T2+:fire_damage prints T2+ in T2's color. Unrecognized tokens use T4's color.
                String baseTierToken = tierToken.endsWith("+")
                    ? tierToken.substring(0, tierToken.length() - 1)
                    : tierToken;
                final ArpgAffixTier tier = switch (baseTierToken) {
                    case "T0" -> ArpgAffixTier.T0;
                    case "T1" -> ArpgAffixTier.T1;
                    case "T2" -> ArpgAffixTier.T2;
                    case "T3" -> ArpgAffixTier.T3;
                    default -> ArpgAffixTier.T4;
                };
                return Component.literal(tierToken + " ")
                    .append(buildCurrencyPreviewAffixNameComponent(affixId)
                        .withStyle(style -> style.withColor(tier.color()).withItalic(false)))
                    .withStyle(style -> style.withColor(tier.color()).withItalic(false));
            }
        }
        if (noteId.startsWith("special_currency_hidden_affix:")) {
            String itemId = noteId.substring("special_currency_hidden_affix:".length());
            // White unless the item id names an enchant currency.
            int color = ArpgCurrencyDefinition.byItemId(itemId)
                .filter(ArpgCurrencyDefinition::isEnchantCurrency)
                .map(definition -> definition.glintQuality().color())
                .orElse(16777215);
            return Component.translatableWithFallback(
                    "tooltip.runeforged.preview_note.special_currency_hidden_affix",
                    "附带特定词条，合成完成后揭示"
                )
                .withStyle(style -> style.withColor(color).withItalic(false));
        }
        String fallback = switch (noteId) {
            case "random_remove_affix" -> "将随机移除 1 条当前词缀";
            case "remove_lowest_tier_affix" -> "将移除 1 条最低阶词缀";
            case "add_random_affix" -> "将新增 1 条随机词缀";
            case "add_random_affix_t3_or_better" -> "将新增 1 条随机 T3 或更高词缀";
            case "reroll_affix_values" -> "当前随机词缀数值将随机重掷";
            case "ascend_to_five_affixes" -> "将补足至 5 条随机词缀，并新增 1 条 T1 传说词条";
            case "refresh_legendary_affix" -> "将刷新传说词条";
            case "alien_random_effects" -> "施加随机异化效果";
            case "seal_weighted_affix" -> "将按阶级权重封印 1 条当前词缀";
            case "turn_into_cursed" -> "结果将变为诅咒装备";
            case "refresh_infusion_affix" -> "将刷新灌注词条";
            case "gain_random_infusion_value" -> "将随机获得 25-100 点灌注值";
            case "creative_instant_infusion" -> "立即灌注 1 次武器，并清空灌注值";
            case "special_currency_hidden_affix" -> "附带特定词条，合成完成后揭示";
            case "rune_random_affixes_1" -> "额外获得 1 条随机词缀";
            case "rune_random_affixes_2" -> "额外获得 2 条随机词缀";
            case "rune_ancient_hidden_sealed_damage" -> "额外自带 1 条封印词条";
            case "rune_nature_hidden_infusion" -> "自带 1 条灌注词条";
            default -> noteId;
        };
        int color = switch (noteId) {
            case "refresh_infusion_affix", "gain_random_infusion_value", "creative_instant_infusion" ->
                ArpgInfusionService.INFUSION_COLOR;
            case "refresh_legendary_affix" -> ArpgItemQuality.LEGENDARY.color();
            case "rune_ancient_hidden_sealed_damage" -> ArpgAffixTier.T2.color();
            case "rune_nature_hidden_infusion" -> ArpgInfusionService.INFUSION_COLOR;
            default -> 16777215;
        };
        return Component.translatableWithFallback("tooltip.runeforged.preview_note." + noteId, fallback)
            .withStyle(style -> style.withColor(color).withItalic(false));
    }

    /**
     * Builds implicit bonus lines from the weapon type after variant adjustment, in a fixed order:
     * attack range, crit chance, retreat, sweeping, leap, dash, elemental damage. Spears with no
     * range bonus show 1.5 unless a variant replaces range. A negative range shows without a plus,
     * such as -0.5.
     */
    private static List<Component> buildImplicitTooltipLines(ItemStack stack) {
        ArpgCustomWeapons.ImplicitBonuses implicitBonuses = ArpgSpecialWeaponVariantService.adjustImplicitBonuses(
            stack,
            ArpgCustomWeapons.implicitBonuses(stack)
        );
        List<Component> lines = new ArrayList<>();
        double displayAttackRange = implicitBonuses.attackRange();
        // Spears show a default reach bonus unless a variant replaces it
        if (displayAttackRange == 0.0D
            && stack.getItem().builtInRegistryHolder().is(ArpgItemTags.SPEARS)
            && !ArpgSpecialWeaponVariantService.replacesAttackRange(stack)) {
            displayAttackRange = 1.5D;
        }
        if (displayAttackRange != 0.0D) {
            String prefix = displayAttackRange > 0.0D ? "+" : "";
            lines.add(
                buildImplicitAffixLine(
                    "attack_range",
                    prefix + formatPanelValue(displayAttackRange)
                )
            );
        }
        if (implicitBonuses.criticalStrikeChancePercent() > 0.0D) {
            lines.add(
                buildImplicitAffixLine(
                    "critical_strike_chance",
                    "+" + formatPanelValue(implicitBonuses.criticalStrikeChancePercent()) + "%"
                )
            );
        }
        if (implicitBonuses.retreatDistance() > 0.0D) {
            lines.add(
                Component.translatableWithFallback(
                        "tooltip.runeforged.implicit.rapier_retreat",
                        "攻击时后撤"
                    )
                    .withStyle(style -> style.withColor(16777215).withItalic(false))
            );
        }
        if (implicitBonuses.sweepingDamagePercent() > 0.0D) {
            lines.add(
                buildImplicitAffixLine(
                    "sweeping_damage",
                    "+" + formatPanelValue(implicitBonuses.sweepingDamagePercent()) + "%"
                )
            );
        }
        if (implicitBonuses.leapAttackDamagePercent() > 0.0D) {
            lines.add(
                buildImplicitAffixLine(
                    "leap_attack_damage",
                    "+" + formatPanelValue(implicitBonuses.leapAttackDamagePercent()) + "%"
                )
            );
        }
        if (implicitBonuses.dashAttackDamagePercent() > 0.0D) {
            lines.add(
                buildImplicitAffixLine(
                    "dash_attack_damage",
                    "+" + formatPanelValue(implicitBonuses.dashAttackDamagePercent()) + "%"
                )
            );
        }
        if (implicitBonuses.elementalDamagePercent() > 0.0D) {
            lines.add(
                buildImplicitAffixLine(
                    "elemental_damage_percent",
                    "+" + formatPanelValue(implicitBonuses.elementalDamagePercent()) + "%"
                )
            );
        }
        return List.copyOf(lines);
    }

    /**
     * White line: the preformatted value, then the affix name.
     */
    private static Component buildImplicitAffixLine(String affixId, String formattedValue) {
        return Component.literal(formattedValue + " ")
            .append(buildAffixNameComponent(affixId))
            .withStyle(style -> style.withColor(16777215).withItalic(false));
    }

    private static Component buildSectionDivider() {
        return Component.literal("────────")
            .withStyle(style -> style.withColor(7303023).withItalic(false));
    }

    /**
     * Rune-cursed and alien-cursed data get their own colored labels; everything else uses the
     * quality's display name.
     */
    private static MutableComponent buildQualityDisplayName(ArpgWeaponData weaponData) {
        if (isRuneCursed(weaponData)) {
            return Component.translatable("tooltip.runeforged.quality.rune_cursed")
                .withStyle(style -> style.withColor(RUNE_CURSED_COLOR).withItalic(false));
        }
        if (isAlienCursed(weaponData)) {
            return Component.translatable("tooltip.runeforged.quality.alien_cursed")
                .withStyle(style -> style.withColor(ALIEN_CURSED_COLOR).withItalic(false));
        }
        return weaponData.quality().getDisplayName();
    }

    public static boolean isAlienCursed(ItemStack stack) {
        return isAlienCursed(peekWeaponData(stack));
    }

    public static boolean isRuneCursed(ItemStack stack) {
        return isRuneCursed(peekWeaponData(stack));
    }

    /**
     * Checked in order: ALIEN for alien-cursed data or a cursed elite egg; then RUNE_WEAPON for
     * rune-cursed data or any stack carrying a rune archetype component; then RUNE for sealed
     * enchant currencies; otherwise NORMAL. Rune-cursed weapons therefore report RUNE_WEAPON,
     * never RUNE.
     */
    public static ArpgCursedVariant getVisualCursedVariant(ItemStack stack) {
        if (isAlienVisualQualityStack(stack)) {
            return ArpgCursedVariant.ALIEN;
        }
        if (isRuneCursed(stack)
            || (stack != null
                && !stack.isEmpty()
                && stack.get(ArpgDataComponents.RUNE_ARCHETYPE) != null)) {
            return ArpgCursedVariant.RUNE_WEAPON;
        }
        if (stack != null
            && !stack.isEmpty()
            && stack.getItem() instanceof ArpgCurrencyItem currencyItem
            && currencyItem.definition().isEnchantCurrency()
            && ArpgCurrencyService.isSealedEnchantCurrency(stack)) {
            return ArpgCursedVariant.RUNE;
        }
        return ArpgCursedVariant.NORMAL;
    }

    private static boolean isAlienCursed(ArpgWeaponData weaponData) {
        return weaponData != null
            && weaponData.quality() == ArpgItemQuality.CURSED
            && weaponData.cursedVariant() == ArpgCursedVariant.ALIEN;
    }

    private static boolean isRuneCursed(ArpgWeaponData weaponData) {
        return weaponData != null
            && weaponData.quality() == ArpgItemQuality.CURSED
            && weaponData.cursedVariant() == ArpgCursedVariant.RUNE;
    }

    /**
     * Alien-cursed data, or an elite spawn egg whose visual quality is cursed.
     */
    public static boolean isAlienVisualQualityStack(ItemStack stack) {
        if (isAlienCursed(stack)) {
            return true;
        }
        return stack != null
                && !stack.isEmpty()
                && stack.getItem() instanceof ArpgEliteSpawnEggItem eliteSpawnEggItem
                && eliteSpawnEggItem.visualQuality() == ArpgItemQuality.CURSED;
    }

    /**
     * Unique ids are recognized by prefix only.
     */
    private static boolean isUniqueAffixId(String affixId) {
        return affixId != null && affixId.startsWith("unique_");
    }

    /**
     * Transmutation affixes use the transmutation color on any quality, and non-cursed items use
     * their quality color. Rune-cursed items use the rune color. On alien-cursed items, a
     * unique-slot unique id gets T0's color, a T2-displayed affix with a roll of 0.9999 or more
     * gets T2's color, and everything else gets the rune color, which also sorts it first. Other
     * cursed variants use the cursed quality color.
     */
    private static int fixedAffixColor(ArpgWeaponData weaponData, ArpgAffixInstance affix, boolean uniqueFixedAffix) {
        if (weaponData == null) {
            return 0xFFFFFF;
        }
        if (affix != null && ArpgWeaponTransmutationService.isTransmutationAffix(affix.affixId())) {
            return ArpgWeaponTransmutationService.COLOR;
        }
        if (weaponData.quality() != ArpgItemQuality.CURSED) {
            return weaponData.quality().color();
        }
        return switch (weaponData.cursedVariant()) {
            case RUNE -> RUNE_CURSED_COLOR;
            case ALIEN -> {
                ArpgAffixTier displayTier = ArpgAffixes.displayTier(affix);
                if (uniqueFixedAffix && isUniqueAffixId(affix.affixId())) {
                    yield ArpgAffixTier.T0.color();
                }
                yield displayTier == ArpgAffixTier.T2 && affix.roll() >= 0.9999F
                    ? ArpgAffixTier.T2.color()
                    : RUNE_CURSED_COLOR;
            }
            default -> weaponData.quality().color();
        };
    }

    /**
     * Currency previews name percent affixes with percent-marked display keys; all other ids use
     * the regular affix name.
     */
    private static MutableComponent buildCurrencyPreviewAffixNameComponent(String affixId) {
        return switch (affixId) {
            case "physical_damage_percent" -> Component.translatableWithFallback("affix_display.runeforged." + affixId, "物理伤害%");
            case "elemental_damage_percent" -> Component.translatableWithFallback("affix_display.runeforged." + affixId, "元素伤害%");
            case "helmet_physical_damage_percent" -> Component.translatableWithFallback("affix_display.runeforged." + affixId, "物理伤害%（头盔）");
            case "helmet_elemental_damage_percent" -> Component.translatableWithFallback("affix_display.runeforged." + affixId, "元素伤害%（头盔）");
            case "cursed_physical_damage_percent" -> Component.translatableWithFallback("affix_display.runeforged." + affixId, "物理伤害%");
            case "cursed_elemental_damage_percent" -> Component.translatableWithFallback("affix_display.runeforged." + affixId, "元素伤害%");
            case "physical_damage_compound" -> Component.translatableWithFallback("affix_display.runeforged." + affixId, "物理复合伤害");
            case "fire_damage_compound" -> Component.translatableWithFallback("affix_display.runeforged." + affixId, "火焰复合伤害");
            case "ice_damage_compound" -> Component.translatableWithFallback("affix_display.runeforged." + affixId, "冰霜复合伤害");
            case "lightning_damage_compound" -> Component.translatableWithFallback("affix_display.runeforged." + affixId, "闪电复合伤害");
            case "holy_damage_compound" -> Component.translatableWithFallback("affix_display.runeforged." + affixId, "神圣复合伤害");
            default -> buildAffixNameComponent(affixId);
        };
    }

    /**
     * Explicit names for ids whose translation key or fallback differs from the default; leggings
     * and boots dodge share dodge_chance's key. Any other id uses affix.runeforged.<id>, with the
     * humanized id as fallback.
     */
    private static MutableComponent buildAffixNameComponent(String affixId) {
        return switch (affixId) {
            case "physical_damage_percent" -> Component.translatableWithFallback("affix.runeforged." + affixId, "物理伤害");
            case "elemental_damage_percent" -> Component.translatableWithFallback("affix.runeforged." + affixId, "元素伤害");
            case "helmet_physical_damage_percent" -> Component.translatableWithFallback("affix.runeforged." + affixId, "物理伤害");
            case "helmet_elemental_damage_percent" -> Component.translatableWithFallback("affix.runeforged." + affixId, "元素伤害");
            case "cursed_physical_damage_percent" -> Component.translatableWithFallback("affix.runeforged." + affixId, "物理伤害");
            case "cursed_elemental_damage_percent" -> Component.translatableWithFallback("affix.runeforged." + affixId, "元素伤害");
            case "physical_damage_compound" -> Component.translatableWithFallback("affix.runeforged." + affixId, "Physical Damage");
            case "fire_damage_compound" -> Component.translatableWithFallback("affix.runeforged." + affixId, "Fire Damage");
            case "ice_damage_compound" -> Component.translatableWithFallback("affix.runeforged." + affixId, "Ice Damage");
            case "lightning_damage_compound" -> Component.translatableWithFallback("affix.runeforged." + affixId, "Lightning Damage");
            case "holy_damage_compound" -> Component.translatableWithFallback("affix.runeforged." + affixId, "Holy Damage");
            case "cursed_gluttony" -> Component.translatableWithFallback("affix_display.runeforged." + affixId, "暴食");
            case "cursed_natural_regen_percent" -> Component.translatableWithFallback("affix_display.runeforged." + affixId, "自然生命恢复");
            case "cursed_durability_percent" -> Component.translatableWithFallback("affix_display.runeforged." + affixId, "耐久上限");
            case "cursed_attack_speed" -> Component.translatableWithFallback("affix_display.runeforged." + affixId, "攻击速度");
            case "cursed_attack_range" -> Component.translatableWithFallback("affix_display.runeforged." + affixId, "攻击距离");
            case "cursed_knockback_distance" -> Component.translatableWithFallback("affix_display.runeforged." + affixId, "击退距离");
            case "cursed_projectile_speed" -> Component.translatableWithFallback("affix_display.runeforged." + affixId, "投射物速度");
            case "cursed_bow_draw_speed" -> Component.translatableWithFallback("affix_display.runeforged." + affixId, "拉弓速度");
            case "cursed_crossbow_charge_speed" -> Component.translatableWithFallback("affix_display.runeforged." + affixId, "装填速度");
            case "physical_as_fire_percent" -> Component.translatableWithFallback("affix_display.runeforged." + affixId, "物理转化为火焰伤害");
            case "physical_as_ice_percent" -> Component.translatableWithFallback("affix_display.runeforged." + affixId, "物理转化为冰霜伤害");
            case "physical_as_lightning_percent" -> Component.translatableWithFallback("affix_display.runeforged." + affixId, "物理转化为闪电伤害");
            case "physical_as_holy_percent" -> Component.translatableWithFallback("affix_display.runeforged." + affixId, "物理转化为神圣伤害");
            case "leggings_dodge_chance", "boots_dodge_chance" -> Component.translatableWithFallback("affix.runeforged.dodge_chance", "闪避率");
            case "undead_damage" -> Component.translatableWithFallback("affix_display.runeforged." + affixId, "Undead Slayer");
            case "human_damage" -> Component.translatableWithFallback("affix_display.runeforged." + affixId, "Human Slayer");
            case "giant_damage" -> Component.translatableWithFallback("affix_display.runeforged." + affixId, "巨人杀手");
            case "single_wield_damage" -> Component.translatableWithFallback("affix_display.runeforged." + affixId, "单持增伤");
            case "rune_nature_attack_range" -> Component.translatableWithFallback("affix_display.runeforged." + affixId, "攻击距离");
            case "unique_unbreakable" -> Component.translatableWithFallback("affix_display.runeforged." + affixId, "无限耐久");
            case "rune_military_all_damage_percent" -> Component.translatableWithFallback("affix_display.runeforged." + affixId, "全伤害");
            case "rune_purification_on_kill_heal" -> Component.translatableWithFallback("affix_display.runeforged." + affixId, "击杀回血");
            case "rune_resonance_random_conversion_percent" -> Component.translatableWithFallback("affix_display.runeforged." + affixId, "物理转化为随机元素伤害");
            case "rune_nature_random_conversion_percent" -> Component.translatableWithFallback("affix_display.runeforged." + affixId, "攻击后切换：物理转化为火/冰/雷");
            case "rune_bloodthirst_critical_strike_chance_percent" -> Component.translatableWithFallback("affix_display.runeforged." + affixId, "暴击几率");
            case "rune_bloodthirst_critical_strike_damage_percent" -> Component.translatableWithFallback("affix_display.runeforged." + affixId, "暴击伤害");
            case "legendary_all_damage_percent" -> Component.translatableWithFallback("affix_display.runeforged." + affixId, "全伤害");
            case "legendary_all_damage_reduction_percent" -> Component.translatableWithFallback("affix_display.runeforged." + affixId, "全伤害减免");
            case "unique_all_damage_percent" -> Component.translatableWithFallback("affix_display.runeforged." + affixId, "全伤害");
            case "unique_all_damage_reduction_percent" -> Component.translatableWithFallback("affix_display.runeforged." + affixId, "全伤害减免");
            case "unique_regen_per_5s" -> Component.translatableWithFallback("affix_display.runeforged." + affixId, "缓慢回血");
            case "unique_lightning_on_hit" -> Component.translatableWithFallback("affix_display.runeforged." + affixId, "击中时触发雷击");
            case "unique_explosion_on_hit" -> Component.translatableWithFallback("affix_display.runeforged." + affixId, "击中时触发爆炸");
            case "unique_ignore_armor" -> Component.translatableWithFallback("affix_display.runeforged." + affixId, "无视护甲");
            case "unique_keep_on_death" -> Component.translatableWithFallback("affix_display.runeforged." + affixId, "死亡时不会掉落");
            default -> Component.translatableWithFallback("affix.runeforged." + affixId, humanizeAffixId(affixId));
        };
    }

    /**
     * Re-derives vanilla components from the data, with null meaning common quality. Glint follows
     * the quality and UNBREAKABLE follows the unique-affix service. Durability is rescaled with
     * the wear ratio kept. Repair is blocked when the quality disables it. Enchanting is removed
     * or restored from item defaults, with an empty enchantments component ensured.
     */
    private static void refreshDerivedComponents(ItemStack stack, ArpgWeaponData weaponData) {
        ArpgItemQuality quality = weaponData != null ? weaponData.quality() : ArpgItemQuality.COMMON;
        int baseMaxDamage = getBaseMaxDamage(stack);
        // Uses the larger of the stack's max and the item's max, so the wear ratio is never taken
        // against a smaller base. For example, 50 damage out of 250 rescaled to a max of 500
        // becomes 100, keeping 80% durability left.
        int currentMaxDamage = Math.max(stack.getMaxDamage(), baseMaxDamage);
        int currentDamage = stack.has(DataComponents.DAMAGE) ? stack.getDamageValue() : 0;

        if (quality.hasGlint()) {
            stack.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
        } else {
            stack.remove(DataComponents.ENCHANTMENT_GLINT_OVERRIDE);
        }
        if (ArpgUniqueAffixService.shouldBeUnbreakable(stack)) {
            stack.set(DataComponents.UNBREAKABLE, ArpgUniqueAffixService.unbreakableMarker());
        } else {
            stack.remove(DataComponents.UNBREAKABLE);
        }

        // Items without base durability lose both durability components.
        if (baseMaxDamage > 0) {
            int targetMaxDamage = calculateTargetMaxDamage(stack, baseMaxDamage, weaponData);
            int scaledDamage = scaleDamage(currentDamage, currentMaxDamage, targetMaxDamage);
            stack.set(DataComponents.MAX_DAMAGE, targetMaxDamage);
            stack.set(DataComponents.DAMAGE, scaledDamage);
        } else {
            stack.remove(DataComponents.MAX_DAMAGE);
            stack.remove(DataComponents.DAMAGE);
        }

        if (quality.disablesRepair()) {
            // An empty holder set means no item is accepted as repair material.
            stack.set(DataComponents.REPAIRABLE, new Repairable(HolderSet.empty()));
        } else {
            Repairable baseRepairable = getBaseRepairable(stack);
            if (baseRepairable != null) {
                stack.set(DataComponents.REPAIRABLE, baseRepairable);
            } else {
                stack.remove(DataComponents.REPAIRABLE);
            }
        }

        if (quality.disablesEnchanting()) {
            stack.remove(DataComponents.ENCHANTABLE);
        } else {
            Enchantable baseEnchantable = getBaseEnchantable(stack);
            if (baseEnchantable != null) {
                stack.set(DataComponents.ENCHANTABLE, baseEnchantable);
                // Enchantable items get an empty enchantments component when they have none;
                // needsDerivedRefresh checks for it too.
                ensureEmptyEnchantmentsComponent(stack);
            } else {
                stack.remove(DataComponents.ENCHANTABLE);
            }
        }
    }

    /**
     * Proportional wear: round(current x target / currentMax), clamped to [0, target]. For
     * example, 30 damage out of 100 rescaled to a max of 150 gives 45. Zero or negative inputs
     * give 0.
     */
    private static int scaleDamage(int currentDamage, int currentMaxDamage, int targetMaxDamage) {
        if (currentDamage <= 0 || currentMaxDamage <= 0 || targetMaxDamage <= 0) {
            return 0;
        }
        return Math.max(0, Math.min(targetMaxDamage, (int) Math.round((double) currentDamage * targetMaxDamage / currentMaxDamage)));
    }

    /**
     * Mirrors refreshDerivedComponents check by check and returns true at the first mismatch. For
     * durability it checks that both components are present and that the max matches the target,
     * not whether the damage value was scaled. Items without base durability stop checking before
     * the durability step.
     */
    private static boolean needsDerivedRefresh(ItemStack stack, ArpgWeaponData weaponData) {
        ArpgItemQuality quality = weaponData.quality();

        Boolean glintOverride = stack.get(DataComponents.ENCHANTMENT_GLINT_OVERRIDE);
        if (quality.hasGlint()) {
            if (!Boolean.TRUE.equals(glintOverride)) {
                return true;
            }
        } else if (glintOverride != null) {
            return true;
        }
        if (ArpgUniqueAffixService.shouldBeUnbreakable(stack) != stack.has(DataComponents.UNBREAKABLE)) {
            return true;
        }

        Repairable currentRepairable = stack.get(DataComponents.REPAIRABLE);
        if (quality.disablesRepair()) {
            // A repair-blocked quality must hold a Repairable with an empty holder set; anything
            // else triggers a refresh.
            if (currentRepairable == null || !currentRepairable.items().equals(HolderSet.empty())) {
                return true;
            }
        } else {
            Repairable baseRepairable = getBaseRepairable(stack);
            if (baseRepairable != null) {
                if (!baseRepairable.equals(currentRepairable)) {
                    return true;
                }
            } else if (currentRepairable != null) {
                return true;
            }
        }

        Enchantable currentEnchantable = stack.get(DataComponents.ENCHANTABLE);
        if (quality.disablesEnchanting()) {
            if (currentEnchantable != null) {
                return true;
            }
        } else {
            Enchantable baseEnchantable = getBaseEnchantable(stack);
            if (baseEnchantable != null) {
                if (!baseEnchantable.equals(currentEnchantable)) {
                    return true;
                }
                if (stack.get(DataComponents.ENCHANTMENTS) == null) {
                    return true;
                }
            } else if (currentEnchantable != null) {
                return true;
            }
        }

        int baseMaxDamage = getBaseMaxDamage(stack);
        if (baseMaxDamage <= 0) {
            return false;
        }
        if (!stack.has(DataComponents.MAX_DAMAGE)) {
            return true;
        }
        if (!stack.has(DataComponents.DAMAGE)) {
            return true;
        }
        return stack.getMaxDamage() != calculateTargetMaxDamage(stack, baseMaxDamage, weaponData);
    }

    /**
     * Reads the item default, not the stack's component, so durability the mod adjusted never
     * feeds back into the base. Returns 0 when the item has none.
     */
    private static int getBaseMaxDamage(ItemStack stack) {
        return stack.getItem().components().getOrDefault(DataComponents.MAX_DAMAGE, 0);
    }

    /**
     * Item default; null when the item has none.
     */
    private static Repairable getBaseRepairable(ItemStack stack) {
        return stack.getItem().components().get(DataComponents.REPAIRABLE);
    }

    private static Enchantable getBaseEnchantable(ItemStack stack) {
        return stack.getItem().components().get(DataComponents.ENCHANTABLE);
    }

    /**
     * Mirrors the source value, removing the component on the target when the source lacks it.
     */
    private static void copyStringComponent(ItemStack source, ItemStack target, DataComponentType<String> componentType) {
        String value = source.get(componentType);
        if (value != null) {
            target.set(componentType, value);
        } else {
            target.remove(componentType);
        }
    }

    private static void copyIntComponent(ItemStack source, ItemStack target, DataComponentType<Integer> componentType) {
        Integer value = source.get(componentType);
        if (value != null) {
            target.set(componentType, value);
        } else {
            target.remove(componentType);
        }
    }

    /**
     * Sets the empty enchantments only when the component is absent, so existing enchantments
     * stay.
     */
    private static void ensureEmptyEnchantmentsComponent(ItemStack stack) {
        if (stack.get(DataComponents.ENCHANTMENTS) == null) {
            stack.set(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY);
        }
    }

    /**
     * Target = max(1, round(base x qualityFactor x (1 + (durability% + cursed durability%) / 100)
     * x (1 + variant durability% / 100))), with qualityFactor 2 for qualities that double
     * durability. Base 250 with doubling and 50% durability gives 750. A total of -100% or lower
     * makes the multiplier zero or negative, which yields a max of 1.
     */
    private static int calculateTargetMaxDamage(ItemStack stack, int baseMaxDamage, ArpgWeaponData weaponData) {
        ArpgItemQuality quality = weaponData != null ? weaponData.quality() : ArpgItemQuality.COMMON;
        double durabilityMultiplier = quality.doublesDurability() ? 2.0D : 1.0D;
        if (weaponData != null) {
            // Sums over every affix part except the infusion affix, which collectAllAffixes leaves
            // out.
            List<ArpgAffixInstance> allAffixes = collectAllAffixes(weaponData);
            durabilityMultiplier *= 1.0D + (ArpgAffixes.sumValues("durability_percent", allAffixes)
                + ArpgAffixes.sumValues("cursed_durability_percent", allAffixes)) / 100.0D;
        }
        durabilityMultiplier *= 1.0D + ArpgSpecialWeaponVariantService.stats(stack).durabilityPercent() / 100.0D;
        return Math.max(1, (int) Math.round(baseMaxDamage * durabilityMultiplier));
    }

    /**
     * Applies the stack's main-hand attack damage modifiers to the player base; with no modifiers
     * component, only the player base is returned.
     */
    private static double computeDisplayedBaseAttackDamage(ItemStack stack) {
        ItemAttributeModifiers modifiers = stack.get(DataComponents.ATTRIBUTE_MODIFIERS);
        if (modifiers == null) {
            return PLAYER_BASE_ATTACK_DAMAGE;
        }
        return modifiers.compute(Attributes.ATTACK_DAMAGE, PLAYER_BASE_ATTACK_DAMAGE, EquipmentSlot.MAINHAND);
    }

    /**
     * Returns 1 + percent / 100, floored at zero; null stats give 1.
     */
    private static double basePhysicalDamageMultiplier(ArpgWeaponCombatStats stats) {
        return stats == null ? 1.0D : Math.max(0.0D, 1.0D + stats.basePhysicalDamagePercent() / 100.0D);
    }

    /**
     * Same shape for the non-holy total percent.
     */
    private static double nonHolyElementalDamageMultiplier(ArpgWeaponCombatStats stats) {
        return stats == null ? 1.0D : Math.max(0.0D, 1.0D + stats.nonHolyElementalTotalDamagePercent() / 100.0D);
    }

    /**
     * Attack speed counterpart of computeDisplayedBaseAttackDamage.
     */
    private static double computeDisplayedBaseAttackSpeed(ItemStack stack) {
        ItemAttributeModifiers modifiers = stack.get(DataComponents.ATTRIBUTE_MODIFIERS);
        if (modifiers == null) {
            return PLAYER_BASE_ATTACK_SPEED;
        }
        return modifiers.compute(Attributes.ATTACK_SPEED, PLAYER_BASE_ATTACK_SPEED, EquipmentSlot.MAINHAND);
    }

    /**
     * Locks the shared format, since DecimalFormat keeps internal state between calls.
     */
    private static String formatPanelValue(double value) {
        synchronized (PANEL_VALUE_FORMAT) {
            return PANEL_VALUE_FORMAT.format(value);
        }
    }

    /**
     * Title-cases each underscore-separated part and skips empty parts, so fire_damage_compound
     * becomes Fire Damage Compound and a__b becomes A B.
     */
    private static String humanizeAffixId(String affixId) {
        String[] parts = affixId.split("_");
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].isEmpty()) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(Character.toUpperCase(parts[i].charAt(0)));
            if (parts[i].length() > 1) {
                builder.append(parts[i].substring(1));
            }
        }
        return builder.toString();
    }

    /**
     * Normalizes legacy ids everywhere and drops what the stack cannot hold: list entries failing
     * the allow rules, a legendary affix that cannot become T1, cursed or unique affixes failing
     * the allow rules, and an infusion affix the infusion service refuses. Infusion progress
     * resets to 0 on non-infusible equipment. Quality, the cursed flag and the variant are never
     * changed. List entries must be non-null, because affixId() is read after normalizing. Returns
     * the same instance when nothing changed.
     */
    private static ArpgWeaponData sanitizeWeaponData(ItemStack stack, ArpgWeaponData weaponData) {
        List<ArpgAffixInstance> sanitizedAffixes = weaponData.affixes().stream()
                .map(affix -> normalizeAffixInstance(stack, affix))
                .filter(affix -> affixAllowedOnStack(stack, affix.affixId()))
                .toList();
        List<ArpgAffixInstance> sanitizedFixedAffixes = weaponData.fixedAffixes().stream()
                .map(affix -> normalizeAffixInstance(stack, affix))
                .filter(affix -> affixAllowedOnStack(stack, affix.affixId()))
                .toList();
        List<ArpgAffixInstance> sanitizedSealedFixedAffixes = weaponData.sealedFixedAffixes().stream()
                .map(affix -> normalizeAffixInstance(stack, affix))
                .filter(affix -> affixAllowedOnStack(stack, affix.affixId()))
                .toList();
        ArpgAffixInstance normalizedLegendaryAffix = normalizeAffixInstance(stack, weaponData.legendaryAffix());
        ArpgAffixInstance sanitizedLegendaryAffix = normalizeLegendaryAffix(stack, normalizedLegendaryAffix).orElse(null);
        ArpgAffixInstance normalizedCursedAffix = normalizeAffixInstance(stack, weaponData.cursedAffix());
        ArpgAffixInstance normalizedUniqueAffix = normalizeAffixInstance(stack, weaponData.uniqueAffix());
        ArpgAffixInstance sanitizedCursedAffix = normalizedCursedAffix != null && affixAllowedOnStack(stack, normalizedCursedAffix.affixId())
                ? normalizedCursedAffix
                : null;
        ArpgAffixInstance sanitizedUniqueAffix = normalizedUniqueAffix != null && affixAllowedOnStack(stack, normalizedUniqueAffix.affixId())
                ? normalizedUniqueAffix
                : null;
        ArpgAffixInstance normalizedInfusionAffix = normalizeAffixInstance(stack, weaponData.infusionAffix());
        ArpgAffixInstance sanitizedInfusionAffix = normalizedInfusionAffix != null
                && ArpgInfusionService.isInfusionAffixAllowedOnStack(stack, normalizedInfusionAffix.affixId())
                ? normalizedInfusionAffix
                : null;
        double sanitizedInfusionProgress = ArpgInfusionService.isInfusibleEquipment(stack, weaponData)
                ? weaponData.infusionProgress()
                : 0.0D;
        if (sanitizedAffixes.equals(weaponData.affixes())
                && sanitizedFixedAffixes.equals(weaponData.fixedAffixes())
                && sanitizedSealedFixedAffixes.equals(weaponData.sealedFixedAffixes())
                && Objects.equals(sanitizedLegendaryAffix, weaponData.legendaryAffix())
                && Objects.equals(sanitizedCursedAffix, weaponData.cursedAffix())
                && Objects.equals(sanitizedUniqueAffix, weaponData.uniqueAffix())
                && sanitizedInfusionProgress == weaponData.infusionProgress()
                && Objects.equals(sanitizedInfusionAffix, weaponData.infusionAffix())) {
            return weaponData;
        }
        return new ArpgWeaponData(
                weaponData.quality(),
                sanitizedAffixes,
                sanitizedFixedAffixes,
                sanitizedSealedFixedAffixes,
                sanitizedLegendaryAffix,
                sanitizedCursedAffix,
                sanitizedUniqueAffix,
                weaponData.cursedAffixOptional(),
                weaponData.cursedVariant(),
                sanitizedInfusionProgress,
                sanitizedInfusionAffix);
    }

    /**
     * True for legendary data that lacks its legendary affix while a pending roll exists.
     */
    private static boolean shouldDelayLegendaryAffixRepair(ItemStack stack, ArpgWeaponData weaponData) {
        return weaponData != null
                && weaponData.quality() == ArpgItemQuality.LEGENDARY
                && weaponData.legendaryAffix() == null
                && peekPendingAffixRoll(stack) != null;
    }

    /**
     * Non-legendary data loses its fixed legendary affixes and its legendary slot. Legendary data
     * ends up with one fixed legendary affix for its kind, a legendary affix normalized to T1, and
     * no random affix that duplicates it. Its random affixes are trimmed to randomAffixLimit, and
     * a legendary affix is rolled if one is still missing. Returns the input when nothing changed.
     */
    private static ArpgWeaponData ensureLegendaryAffixSlot(ItemStack stack, ArpgWeaponData weaponData) {
        if (weaponData == null) {
            return null;
        }
        List<ArpgAffixInstance> affixes = new ArrayList<>(weaponData.affixes());
        List<ArpgAffixInstance> fixedAffixes = new ArrayList<>(weaponData.fixedAffixes());
        ArpgAffixInstance legendaryAffix = weaponData.legendaryAffix();
        boolean changed = false;
        if (weaponData.quality() != ArpgItemQuality.LEGENDARY) {
            if (removeLegendaryFixedAffixes(fixedAffixes, null)) {
                changed = true;
            }
            if (legendaryAffix != null) {
                legendaryAffix = null;
                changed = true;
            }
            return changed
                    ? new ArpgWeaponData(
                    weaponData.quality(),
                    affixes,
                    List.copyOf(fixedAffixes),
                    weaponData.sealedFixedAffixes(),
                    legendaryAffix,
                    weaponData.cursedAffix(),
                    weaponData.uniqueAffix(),
                    weaponData.cursedAffixOptional(),
                    weaponData.cursedVariant(),
                    weaponData.infusionProgress(),
                    weaponData.infusionAffix())
                    : weaponData;
        }

        // Null for stacks that are neither an affixable weapon nor armor; every fixed legendary
        // affix is then removed and none is added.
        ArpgAffixInstance fixedLegendaryAffix = fixedLegendaryAffixForStack(stack);
        if (removeLegendaryFixedAffixes(fixedAffixes, fixedLegendaryAffix)) {
            changed = true;
        }
        if (fixedLegendaryAffix != null && !hasMatchingLegendaryFixedAffix(fixedAffixes, fixedLegendaryAffix)) {
            // A missing fixed legendary affix is inserted first, so it leads the fixed list.
            fixedAffixes.add(0, fixedLegendaryAffix);
            changed = true;
        }

        if (legendaryAffix != null) {
            Optional<ArpgAffixInstance> normalizedLegendaryAffix = normalizeLegendaryAffix(stack, legendaryAffix);
            if (normalizedLegendaryAffix.isPresent()) {
                if (!normalizedLegendaryAffix.get().equals(legendaryAffix)) {
                    changed = true;
                }
                legendaryAffix = normalizedLegendaryAffix.get();
            } else {
                legendaryAffix = null;
                changed = true;
            }
        }
        // Random affixes sharing the legendary affix's id are removed, walking backward so indices
        // stay valid.
        if (legendaryAffix != null) {
            String legendaryAffixId = legendaryAffix.affixId();
            for (int i = affixes.size() - 1; i >= 0; i--) {
                if (legendaryAffixId.equals(affixes.get(i).affixId())) {
                    affixes.remove(i);
                    changed = true;
                }
            }
        }
        // Without a legendary affix, one random affix is promoted and removed from the random
        // list. This happens before trimming, so the promoted affix does not count toward the
        // limit.
        if (legendaryAffix == null) {
            Optional<SelectedLegendaryAffix> selected = selectLegacyLegendaryAffix(stack, affixes);
            if (selected.isPresent()) {
                legendaryAffix = selected.get().affix();
                affixes.remove(selected.get().index());
                changed = true;
            }
        }
        // Trims from the end; 6 random affixes with a limit of 5 lose the last one.
        while (affixes.size() > weaponData.randomAffixLimit()) {
            affixes.remove(affixes.size() - 1);
            changed = true;
        }
        // Rolled only after trimming, with the trimmed lists as context.
        if (legendaryAffix == null) {
            legendaryAffix = rollMissingLegendaryAffix(stack, weaponData, affixes, fixedAffixes);
            if (legendaryAffix != null) {
                changed = true;
            }
        }
        return changed
                ? new ArpgWeaponData(
                weaponData.quality(),
                List.copyOf(affixes),
                List.copyOf(fixedAffixes),
                weaponData.sealedFixedAffixes(),
                legendaryAffix,
                weaponData.cursedAffix(),
                weaponData.uniqueAffix(),
                weaponData.cursedAffixOptional(),
                weaponData.cursedVariant(),
                weaponData.infusionProgress(),
                weaponData.infusionAffix())
                : weaponData;
    }

    /**
     * Walks the fixed affixes backward. The first match for allowedAffix found from the end is
     * kept, and every other entry with a fixed legendary id is removed, so of two weapon fixed
     * legendaries only the later one survives. A null allowedAffix removes them all. Mutates the
     * list and reports whether it changed.
     */
    private static boolean removeLegendaryFixedAffixes(
            List<ArpgAffixInstance> fixedAffixes,
            ArpgAffixInstance allowedAffix) {
        boolean changed = false;
        boolean keptAllowedAffix = false;
        for (int i = fixedAffixes.size() - 1; i >= 0; i--) {
            ArpgAffixInstance affix = fixedAffixes.get(i);
            String affixId = affix.affixId();
            if (!LEGACY_LEGENDARY_FIXED_AFFIX_IDS.contains(affixId)) {
                continue;
            }
            if (matchesLegendaryFixedAffix(affix, allowedAffix) && !keptAllowedAffix) {
                keptAllowedAffix = true;
                continue;
            }
            fixedAffixes.remove(i);
            changed = true;
        }
        return changed;
    }

    private static boolean hasMatchingLegendaryFixedAffix(
            List<ArpgAffixInstance> fixedAffixes,
            ArpgAffixInstance targetAffix) {
        return fixedAffixes.stream().anyMatch(affix -> matchesLegendaryFixedAffix(affix, targetAffix));
    }

    /**
     * Id and tier must match; the roll is ignored.
     */
    private static boolean matchesLegendaryFixedAffix(ArpgAffixInstance affix, ArpgAffixInstance targetAffix) {
        return affix != null
                && targetAffix != null
                && affix.affixId().equals(targetAffix.affixId())
                && affix.tier() == targetAffix.tier();
    }

    /**
     * Weapon takes priority when a stack counts as both weapon and armor.
     */
    private static ArpgAffixInstance fixedLegendaryAffixForStack(ItemStack stack) {
        if (isAffixableWeapon(stack)) {
            return new ArpgAffixInstance("legendary_all_damage_percent", ArpgAffixTier.T0, 0.0F);
        }
        if (isAffixableArmor(stack)) {
            return new ArpgAffixInstance("legendary_all_damage_reduction_percent", ArpgAffixTier.T0, 0.0F);
        }
        return null;
    }

    /**
     * Two passes from the end: first the last T1 affix that can be legendary, then the last affix
     * of any tier that can. The chosen affix is returned, raised to T1, together with its index
     * for removal. In [A T1, B T2, C T1], where C cannot be legendary, A is picked.
     */
    private static Optional<SelectedLegendaryAffix> selectLegacyLegendaryAffix(
            ItemStack stack,
            List<ArpgAffixInstance> affixes) {
        if (affixes == null || affixes.isEmpty()) {
            return Optional.empty();
        }
        for (int i = affixes.size() - 1; i >= 0; i--) {
            ArpgAffixInstance affix = affixes.get(i);
            if (affix == null || affix.tier() != ArpgAffixTier.T1) {
                continue;
            }
            Optional<ArpgAffixInstance> normalized = normalizeLegendaryAffix(stack, affix);
            if (normalized.isPresent()) {
                return Optional.of(new SelectedLegendaryAffix(i, normalized.get()));
            }
        }
        for (int i = affixes.size() - 1; i >= 0; i--) {
            Optional<ArpgAffixInstance> normalized = normalizeLegendaryAffix(stack, affixes.get(i));
            if (normalized.isPresent()) {
                return Optional.of(new SelectedLegendaryAffix(i, normalized.get()));
            }
        }
        return Optional.empty();
    }

    /**
     * Raises an affix to a T1 legendary with its roll kept, or returns empty. The preview T1
     * placeholder is always accepted and non-random special affixes are refused. Any other affix
     * needs a definition that supports T1, applies to the stack and passes the allow rules.
     */
    private static Optional<ArpgAffixInstance> normalizeLegendaryAffix(ItemStack stack, ArpgAffixInstance affix) {
        if (affix == null || affix.affixId() == null) {
            return Optional.empty();
        }
        if ("preview_random_t1_affix".equals(affix.affixId())) {
            return Optional.of(new ArpgAffixInstance(affix.affixId(), ArpgAffixTier.T1, affix.roll()));
        }
        if (ArpgAffixes.isNonRandomSpecialAffix(affix.affixId())) {
            return Optional.empty();
        }
        Optional<ArpgAffixDefinition> definition = ArpgAffixes.getDefinition(affix.affixId());
        if (definition.isEmpty()
                || !definition.get().supportsTier(ArpgAffixTier.T1)
                || !definition.get().appliesTo(stack)
                || !affixAllowedOnStack(stack, affix.affixId())) {
            return Optional.empty();
        }
        return Optional.of(new ArpgAffixInstance(affix.affixId(), ArpgAffixTier.T1, affix.roll()));
    }

    /**
     * Rolls a T1 legendary, using every other affix as context and a seed from the stack and its
     * random affixes. If that yields nothing, the first config definition that supports T1, is
     * random, applies, is allowed and can roll is used at roll 1.0. Returns null when no
     * definition qualifies.
     */
    private static ArpgAffixInstance rollMissingLegendaryAffix(
            ItemStack stack,
            ArpgWeaponData weaponData,
            List<ArpgAffixInstance> affixes,
            List<ArpgAffixInstance> fixedAffixes) {
        List<ArpgAffixInstance> existingAffixes = new ArrayList<>(affixes);
        existingAffixes.addAll(fixedAffixes);
        existingAffixes.addAll(weaponData.sealedFixedAffixes());
        if (weaponData.cursedAffix() != null) {
            existingAffixes.add(weaponData.cursedAffix());
        }
        if (weaponData.uniqueAffix() != null) {
            existingAffixes.add(weaponData.uniqueAffix());
        }
        return ArpgAffixes.rollNewAffix(
                stack,
                existingAffixes,
                RandomSource.create(legendaryAffixMigrationSeed(stack, weaponData)),
                List.of(ArpgAffixTier.T1),
                ArpgItemQuality.LEGENDARY)
                .orElseGet(() -> ArpgAffixConfig.definitions().stream()
                        .filter(definition -> definition.supportsTier(ArpgAffixTier.T1))
                        .filter(definition -> !ArpgAffixes.isNonRandomSpecialAffix(definition.id()))
                        .filter(definition -> definition.appliesTo(stack))
                        .filter(definition -> affixAllowedOnStack(stack, definition.id()))
                        .filter(definition -> ArpgAffixes.canRollAffix(stack, existingAffixes, definition.id()))
                        .findFirst()
                        .map(definition -> new ArpgAffixInstance(
                                definition.id(),
                                ArpgAffixTier.T1,
                                1.0F))
                        .orElse(null));
    }

    /**
     * Seeds from the item's string form and each random affix's id, tier and roll bits. The same
     * item with the same random affixes gives the same seed, so repeated repair passes pick the
     * same legendary affix.
     */
    private static long legendaryAffixMigrationSeed(ItemStack stack, ArpgWeaponData weaponData) {
        long seed = 7640891576956012809L;
        seed = 31L * seed + (stack == null || stack.isEmpty() ? 0L : stack.getItem().toString().hashCode());
        for (ArpgAffixInstance affix : weaponData.affixes()) {
            seed = 31L * seed + affix.affixId().hashCode();
            seed = 31L * seed + affix.tier().ordinal();
            seed = 31L * seed + Float.floatToIntBits(affix.roll());
        }
        return seed;
    }

    /**
     * The chosen affix, already at T1, plus its index in the random list.
     */
    private record SelectedLegendaryAffix(int index, ArpgAffixInstance affix) {
    }

    /**
     * Allow rules used wherever affixes are sanitized or replaced. Preview placeholders and
     * transmutation ids pass unconditionally. Any other id needs a definition that applies to the
     * stack, then must pass each weapon rule. Tridents refuse fire and non-storm blessings plus
     * dash and sweeping; maces refuse skill, dash and sweeping. Next come the melee, ranged, bow,
     * crossbow, no-bow and tool sets, then per-type bans such as sweeping on rapiers, daggers,
     * axes and spears, or attack_range on daggers.
     */
    private static boolean affixAllowedOnStack(ItemStack stack, String affixId) {
        if ("preview_random_affix".equals(affixId)
                || "preview_random_t1_affix".equals(affixId)
                || "preview_rune_fixed_t2_affix".equals(affixId)
                || "preview_rune_fixed_t3_affix".equals(affixId)
                || "preview_rune_ancient_conversion_percent".equals(affixId)
                || "preview_rune_ancient_damage_percent".equals(affixId)
                || "preview_rune_resonance_conversion_percent".equals(affixId)
                || ArpgWeaponTransmutationService.isTransmutationAffix(affixId)) {
            return true;
        }
        if (ArpgAffixes.getDefinition(affixId).filter(definition -> definition.appliesTo(stack)).isEmpty()) {
            return false;
        }
        // Sanitizing and config repair normalize ids before calling this, so stored trident fire
        // ids arrive there as ice. The migration pass calls it with ids as stored.
        if (isTrident(stack)) {
            if (TRIDENT_FIRE_AFFIX_IDS.contains(affixId)) {
                return false;
            }
            if (TRIDENT_BLESSING_AFFIX_IDS.contains(affixId) && !"storm_blessing_percent".equals(affixId)) {
                return false;
            }
            if ("dash_attack_damage".equals(affixId) || "sweeping_damage".equals(affixId)) {
                return false;
            }
        }
        if (isMace(stack) && ("weapon_skill_damage".equals(affixId)
                || "dash_attack_damage".equals(affixId)
                || "sweeping_damage".equals(affixId))) {
            return false;
        }
        if (MELEE_ONLY_AFFIX_IDS.contains(affixId) && isRangedWeapon(stack)) {
            return false;
        }
        if (RANGED_ONLY_AFFIX_IDS.contains(affixId) && !isRangedWeapon(stack)) {
            return false;
        }
        if (BOW_ONLY_AFFIX_IDS.contains(affixId) && !isBow(stack)) {
            return false;
        }
        if (CROSSBOW_ONLY_AFFIX_IDS.contains(affixId) && !isCrossbow(stack)) {
            return false;
        }
        if (NO_BOW_AFFIX_IDS.contains(affixId) && isBow(stack)) {
            return false;
        }
        if (TOOL_UNSUPPORTED_SPECIAL_AFFIX_IDS.contains(affixId) && isUtilityTool(stack)) {
            return false;
        }
        if ("sweeping_damage".equals(affixId)
                && (ArpgCustomWeapons.isRapier(stack)
                || ArpgCustomWeapons.isDagger(stack)
                || stack.getItem().builtInRegistryHolder().is(ItemTags.AXES)
                || stack.getItem().builtInRegistryHolder().is(ArpgItemTags.SPEARS))) {
            return false;
        }
        if ("knockback_distance".equals(affixId)
                && (ArpgCustomWeapons.isDagger(stack) || ArpgCustomWeapons.isRapier(stack))) {
            return false;
        }
        if ("attack_range".equals(affixId) && ArpgCustomWeapons.isDagger(stack)) {
            return false;
        }
        if ("attack_speed".equals(affixId) && ArpgCustomWeapons.isGreatsword(stack)) {
            return false;
        }
        if ("leap_attack_damage".equals(affixId) && ArpgCustomWeapons.isScythe(stack)) {
            return false;
        }
        return true;
    }

    /**
     * Hoes, pickaxes and shovels under vanilla or common convention tags; axes are not treated as
     * tools here.
     */
    private static boolean isUtilityTool(ItemStack stack) {
        return stack != null
                && !stack.isEmpty()
                && (stack.is(ItemTags.HOES)
                || stack.is(ItemTags.PICKAXES)
                || stack.is(ItemTags.SHOVELS)
                || stack.is(ArpgItemTags.C_HOES)
                || stack.is(ArpgItemTags.C_PICKAXES)
                || stack.is(ArpgItemTags.C_SHOVELS));
    }

    /**
     * Vanilla trident only, matched by item identity.
     */
    private static boolean isTrident(ItemStack stack) {
        return stack != null && !stack.isEmpty() && stack.is(Items.TRIDENT);
    }

    /**
     * Vanilla mace only, matched by item identity.
     */
    private static boolean isMace(ItemStack stack) {
        return stack != null && !stack.isEmpty() && stack.is(Items.MACE);
    }

    /**
     * Applies the generic legacy renames first. For tridents, fire ids then become ice and
     * non-storm blessings become storm, each with the same tier and roll. For example,
     * sun_blessing_percent T2 0.6 on a trident becomes storm_blessing_percent T2 0.6. Null stays
     * null.
     */
    private static ArpgAffixInstance normalizeAffixInstance(ItemStack stack, ArpgAffixInstance affix) {
        ArpgAffixInstance normalized = normalizeAffixInstance(affix);
        if (normalized == null) {
            return null;
        }
        if (isTrident(stack)) {
            normalized = normalizeLegacyTridentAffix(normalized);
        }
        if (isTrident(stack)
                && TRIDENT_BLESSING_AFFIX_IDS.contains(normalized.affixId())
                && !"storm_blessing_percent".equals(normalized.affixId())) {
            return new ArpgAffixInstance("storm_blessing_percent", normalized.tier(), normalized.roll());
        }
        return normalized;
    }

    /**
     * Fire-to-ice renames for tridents; other ids pass unchanged.
     */
    private static ArpgAffixInstance normalizeLegacyTridentAffix(ArpgAffixInstance affix) {
        return switch (affix.affixId()) {
            case "fire_damage" -> new ArpgAffixInstance("ice_damage", affix.tier(), affix.roll());
            case "fire_damage_compound" -> new ArpgAffixInstance("ice_damage_compound", affix.tier(), affix.roll());
            case "physical_as_fire_percent" -> new ArpgAffixInstance("physical_as_ice_percent", affix.tier(), affix.roll());
            default -> affix;
        };
    }

    /**
     * Renames that apply to any stack: raider_damage to human_damage, and leggings or boots dodge
     * to dodge_chance.
     */
    private static ArpgAffixInstance normalizeAffixInstance(ArpgAffixInstance affix) {
        if (affix == null) {
            return null;
        }
        if ("raider_damage".equals(affix.affixId())) {
            return new ArpgAffixInstance("human_damage", affix.tier(), affix.roll());
        }
        if ("leggings_dodge_chance".equals(affix.affixId()) || "boots_dodge_chance".equals(affix.affixId())) {
            return new ArpgAffixInstance("dodge_chance", affix.tier(), affix.roll());
        }
        return affix;
    }

    /**
     * Order: random, legendary, fixed, sealed, unique, cursed. The infusion affix is not included.
     * Returns a new mutable list.
     */
    public static List<ArpgAffixInstance> collectAllAffixes(ArpgWeaponData weaponData) {
        if (weaponData == null) {
            return List.of();
        }
        List<ArpgAffixInstance> affixes = new ArrayList<>(weaponData.affixes());
        if (weaponData.legendaryAffix() != null) {
            affixes.add(weaponData.legendaryAffix());
        }
        affixes.addAll(weaponData.fixedAffixes());
        affixes.addAll(weaponData.sealedFixedAffixes());
        if (weaponData.uniqueAffix() != null) {
            affixes.add(weaponData.uniqueAffix());
        }
        if (weaponData.cursedAffix() != null) {
            affixes.add(weaponData.cursedAffix());
        }
        return affixes;
    }

    /**
     * True for common quality with no counted affixes and no fixed, legendary, cursed or unique
     * affix, but at least one sealed fixed affix.
     */
    private static boolean hasOnlySealedFixedAffixes(ArpgWeaponData weaponData) {
        return weaponData != null
                && weaponData.quality().isCommon()
                && weaponData.affixCount() == 0
                && weaponData.fixedAffixes().isEmpty()
                && weaponData.legendaryAffix() == null
                && weaponData.cursedAffix() == null
                && weaponData.uniqueAffix() == null
                && !weaponData.sealedFixedAffixes().isEmpty();
    }

}
