package com.callavio.item;
import com.callavio.combat.ArpgUniqueAffixService;
import com.callavio.combat.ArpgWeaponCombatStats;

import java.text.DecimalFormat;
import java.util.List;
import net.minecraft.core.HolderSet;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.enchantment.Enchantable;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.item.enchantment.Repairable;

public final class ArpgWeaponHelper {
    /**
     * Up to two decimals with no trailing zeros: 1.5 prints as "1.5" and 2.0 as "2".
     */
    private static final DecimalFormat PANEL_VALUE_FORMAT = new DecimalFormat("0.##");
    /**
     * Read once from the vanilla player attribute defaults when the class loads; both panel values
     * start from these bases.
     */
    private static final double PLAYER_BASE_ATTACK_DAMAGE = Player.createAttributes().build().getValue(Attributes.ATTACK_DAMAGE);
    private static final double PLAYER_BASE_ATTACK_SPEED = Player.createAttributes().build().getValue(Attributes.ATTACK_SPEED);

    /**
     * Alien-cursed stacks qualify first; otherwise only elite spawn eggs whose visual quality is
     * CURSED qualify.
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
     * Unique affixes are recognised only by the "unique_" id prefix; null is never unique.
     */
    private static boolean isUniqueAffixId(String affixId) {
        return affixId != null && affixId.startsWith("unique_");
    }

    /**
     * The checks run in priority order: no data gives white, a transmutation affix overrides any
     * quality, non-cursed items use their quality color, and only cursed items branch on the
     * variant.
     */
    private static int fixedAffixColor(ArpgWeaponData weaponData, ArpgAffixInstance affix, boolean uniqueFixedAffix) {
        if (weaponData == null) {
            return 0xFFFFFF;
        }
        if (affix != null && ArpgWeaponTransmutationService.isTransmutationAffix(affix.affixId())) {
            return 0x20D6C7;
        }
        if (weaponData.quality() != ArpgItemQuality.CURSED) {
            return weaponData.quality().color();
        }
        return switch (weaponData.cursedVariant()) {
            case RUNE -> 0xCBA365;
            case ALIEN -> {
                ArpgAffixTier displayTier = ArpgAffixes.displayTier(affix);
                // The T0 color needs both the caller's flag and the "unique_" id prefix.
                if (uniqueFixedAffix && isUniqueAffixId(affix.affixId())) {
                    yield ArpgAffixTier.T0.color();
                }
                // The T2 color appears only for a T2 affix rolled at 0.9999 or higher; every other
                // alien affix uses the shared color.
                yield displayTier == ArpgAffixTier.T2 && affix.roll() >= 0.9999F
                    ? ArpgAffixTier.T2.color()
                    : 0xCBA365;
            }
            default -> weaponData.quality().color();
        };
    }

    /**
     * Percent and compound damage ids get their own display keys here; every other id falls back
     * to the regular affix name. affixId must not be null, because a switch on a null String
     * throws NullPointerException.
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
     * Ids listed here resolve under either the "affix" or the "affix_display" key prefix, each
     * with its own fallback text. Any other id uses an "affix" key with a humanized form of the id
     * as fallback.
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
            // Leggings and boots dodge chance share one translation key.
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

    private static void refreshDerivedComponents(ItemStack stack, ArpgWeaponData weaponData) {
        // A stack with no weapon data is treated as COMMON quality.
        ArpgItemQuality quality = weaponData != null ? weaponData.quality() : ArpgItemQuality.COMMON;
        int baseMaxDamage = getBaseMaxDamage(stack);
        // Never scale from a maximum below the item's base, even if the stack currently reports
        // less.
        int currentMaxDamage = Math.max(stack.getMaxDamage(), baseMaxDamage);
        // Wear counts only when the stack carries a DAMAGE component; otherwise the item is
        // treated as unworn.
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

        if (baseMaxDamage > 0) {
            int targetMaxDamage = calculateTargetMaxDamage(stack, baseMaxDamage, weaponData);
            // Scale the wear against the old maximum before MAX_DAMAGE is overwritten, so the item
            // keeps the same worn fraction; e.g. damage 50 of 100 with a new maximum of 200
            // becomes 100.
            int scaledDamage = scaleDamage(currentDamage, currentMaxDamage, targetMaxDamage);
            stack.set(DataComponents.MAX_DAMAGE, targetMaxDamage);
            stack.set(DataComponents.DAMAGE, scaledDamage);
        } else {
            // Items without base durability lose both components, so no wear value is left without
            // a maximum.
            stack.remove(DataComponents.MAX_DAMAGE);
            stack.remove(DataComponents.DAMAGE);
        }

        if (quality.disablesRepair()) {
            // An empty item set keeps the component on the stack but matches no repair material.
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
                // Enchantable stacks always carry an ENCHANTMENTS component, even an empty one;
                // needsDerivedRefresh relies on this.
                ensureEmptyEnchantmentsComponent(stack);
            } else {
                stack.remove(DataComponents.ENCHANTABLE);
            }
        }
    }

    /**
     * Returns 0 when any input is zero or negative, so an undamaged or unbreakable stack never
     * gains wear; the result is rounded and clamped to 0..targetMaxDamage, e.g. 33 of 250 rescaled
     * to 500 gives 66.
     */
    private static int scaleDamage(int currentDamage, int currentMaxDamage, int targetMaxDamage) {
        if (currentDamage <= 0 || currentMaxDamage <= 0 || targetMaxDamage <= 0) {
            return 0;
        }
        return Math.max(0, Math.min(targetMaxDamage, (int) Math.round((double) currentDamage * targetMaxDamage / currentMaxDamage)));
    }

    /**
     * Must mirror refreshDerivedComponents check for check: any rule added there needs the
     * matching test here, or stacks stay stale or refresh every time. weaponData must not be null
     * because its quality is read at once.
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
            // Only the exact empty item set counts as disabled repair, matching what
            // refreshDerivedComponents writes.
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
                // refreshDerivedComponents always adds an empty ENCHANTMENTS component to
                // enchantable stacks, so its absence means the stack is stale.
                if (stack.get(DataComponents.ENCHANTMENTS) == null) {
                    return true;
                }
            } else if (currentEnchantable != null) {
                return true;
            }
        }

        int baseMaxDamage = getBaseMaxDamage(stack);
        // Items with no base durability skip the MAX_DAMAGE and DAMAGE checks entirely.
        if (baseMaxDamage <= 0) {
            return false;
        }
        if (!stack.has(DataComponents.MAX_DAMAGE)) {
            return true;
        }
        if (!stack.has(DataComponents.DAMAGE)) {
            return true;
        }
        // Only the maximum is compared; the current wear value is not checked against the target.
        return stack.getMaxDamage() != calculateTargetMaxDamage(stack, baseMaxDamage, weaponData);
    }

    private static int getBaseMaxDamage(ItemStack stack) {
        return stack.getItem().components().getOrDefault(DataComponents.MAX_DAMAGE, 0);
    }

    private static Repairable getBaseRepairable(ItemStack stack) {
        return stack.getItem().components().get(DataComponents.REPAIRABLE);
    }

    private static Enchantable getBaseEnchantable(ItemStack stack) {
        return stack.getItem().components().get(DataComponents.ENCHANTABLE);
    }

    /**
     * A missing value on the source removes the component from the target, so the target mirrors
     * absence as well as presence.
     */
    private static void copyStringComponent(ItemStack source, ItemStack target, DataComponentType<String> componentType) {
        String value = source.get(componentType);
        if (value != null) {
            target.set(componentType, value);
        } else {
            target.remove(componentType);
        }
    }

    /**
     * A missing value on the source removes the component from the target as well.
     */
    private static void copyIntComponent(ItemStack source, ItemStack target, DataComponentType<Integer> componentType) {
        Integer value = source.get(componentType);
        if (value != null) {
            target.set(componentType, value);
        } else {
            target.remove(componentType);
        }
    }

    private static void ensureEmptyEnchantmentsComponent(ItemStack stack) {
        if (stack.get(DataComponents.ENCHANTMENTS) == null) {
            stack.set(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY);
        }
    }

    /**
     * The multipliers stack: e.g. base 250, a doubling quality, 20% summed durability affixes and
     * a 10% special variant give 250 * 2 * 1.2 * 1.1 = 660. Negative sums can shrink the result,
     * but it never drops below 1.
     */
    private static int calculateTargetMaxDamage(ItemStack stack, int baseMaxDamage, ArpgWeaponData weaponData) {
        ArpgItemQuality quality = weaponData != null ? weaponData.quality() : ArpgItemQuality.COMMON;
        double durabilityMultiplier = quality.doublesDurability() ? 2.0D : 1.0D;
        if (weaponData != null) {
            List<ArpgAffixInstance> allAffixes = collectAllAffixes(weaponData);
            durabilityMultiplier *= 1.0D + (ArpgAffixes.sumValues("durability_percent", allAffixes)
                + ArpgAffixes.sumValues("cursed_durability_percent", allAffixes)) / 100.0D;
        }
        durabilityMultiplier *= 1.0D + ArpgSpecialWeaponVariantService.stats(stack).durabilityPercent() / 100.0D;
        return Math.max(1, (int) Math.round(baseMaxDamage * durabilityMultiplier));
    }

    /**
     * Applies the stack's main-hand modifiers on top of the player base, so the figure matches an
     * empty-handed player holding only this item. Without modifiers the bare player base is shown.
     */
    private static double computeDisplayedBaseAttackDamage(ItemStack stack) {
        ItemAttributeModifiers modifiers = stack.get(DataComponents.ATTRIBUTE_MODIFIERS);
        if (modifiers == null) {
            return PLAYER_BASE_ATTACK_DAMAGE;
        }
        return modifiers.compute(Attributes.ATTACK_DAMAGE, PLAYER_BASE_ATTACK_DAMAGE, EquipmentSlot.MAINHAND);
    }

    private static double basePhysicalDamageMultiplier(ArpgWeaponCombatStats stats) {
        // Clamped at zero so a total below -100% gives no damage rather than negative damage; e.g.
        // 25% gives 1.25 and a null stats object gives 1.0.
        return stats == null ? 1.0D : Math.max(0.0D, 1.0D + stats.basePhysicalDamagePercent() / 100.0D);
    }

    private static double nonHolyElementalDamageMultiplier(ArpgWeaponCombatStats stats) {
        return stats == null ? 1.0D : Math.max(0.0D, 1.0D + stats.nonHolyElementalTotalDamagePercent() / 100.0D);
    }

    private static double computeDisplayedBaseAttackSpeed(ItemStack stack) {
        ItemAttributeModifiers modifiers = stack.get(DataComponents.ATTRIBUTE_MODIFIERS);
        if (modifiers == null) {
            return PLAYER_BASE_ATTACK_SPEED;
        }
        return modifiers.compute(Attributes.ATTACK_SPEED, PLAYER_BASE_ATTACK_SPEED, EquipmentSlot.MAINHAND);
    }

    private static String formatPanelValue(double value) {
        // DecimalFormat is not thread-safe, so the shared instance is locked for each call.
        synchronized (PANEL_VALUE_FORMAT) {
            return PANEL_VALUE_FORMAT.format(value);
        }
    }

}
