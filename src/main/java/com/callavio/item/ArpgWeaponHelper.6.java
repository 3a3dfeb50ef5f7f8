package com.callavio.item;

import com.callavio.combat.ArpgBlessingType;
import com.callavio.combat.ArpgUniqueAffixService;
import com.callavio.combat.ArpgWorldConditionService;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Builds tooltip lines for weapon affixes: the tier prefix, the value, the range or threshold
 * suffix, the name and detail lines.
 */
public final class ArpgWeaponHelper {

    private record TooltipContext(Player viewer, boolean showDetails, boolean overworldDay,
                                  boolean overworldNight, boolean stormContext, boolean otherworld) {
        private static TooltipContext of(ItemStack stack, Player viewer, boolean showDetails) {
            // Without a viewer, all world flags are false but showDetails is kept, so ranges and
            // detail lines still appear.
            if (viewer == null) {
                return new TooltipContext(null, showDetails, false,
                        false, false, false);
            }
            // World conditions are sampled once per tooltip build, so every line of one tooltip
            // sees the same day, night, storm and otherworld state.
            boolean overworldDay = ArpgWorldConditionService.isOverworldDay(viewer.level());
            boolean overworldNight = ArpgWorldConditionService.isOverworldNight(viewer.level());
            boolean stormContext = ArpgWorldConditionService.isStormContext(viewer.level(), viewer);
            boolean otherworld = ArpgWorldConditionService.isOtherworld(viewer.level());
            return new TooltipContext(viewer, showDetails, overworldDay, overworldNight, stormContext, otherworld);
        }
    }

    private static Component buildAffixLine(ItemStack stack, ArpgAffixInstance affixInstance,
                                            ArpgWeaponData currentData, boolean fixedAffix, boolean weathertopFixedAffix,
                                            boolean sealedFixedAffix, TooltipContext tooltipContext) {
        String affixId = affixInstance.affixId();
        // Preview ids are handled before any value formatting or definition lookup, so these
        // placeholder ids need no affix definition.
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
        // Fixed affixes never show a range. When the suffix is present it carries its own leading
        // and trailing spaces; otherwise a single space is appended so the value and the name stay
        // apart.
        Component threshold = fixedAffix ? null : buildTierRangeSuffix(stack, affixInstance, tooltipContext);
        // Cursed negative affixes are checked before any tier colouring, so the whole line takes
        // the CURSED colour even if the affix is also fixed.
        if (ArpgAffixes.isCursedNegativeAffix(affixId)) {
            MutableComponent line = Component.empty();
            // When numbers are hidden, neither the value nor the separating space is added, so the
            // line is just the name.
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
        // The sealed check must stay ahead of the plain fixed branch. Sealed lines take the
        // display tier's colour; other fixed lines take fixedAffixColor.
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
            int lineColor = fixedAffixColor(currentData, affixInstance, weathertopFixedAffix);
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
        // Unique affixes at display tier T0 get no tier prefix. Every other rolled affix starts
        // with its tier name and a space.
        boolean hideTierPrefix = displayTier == ArpgAffixTier.T0 && isUniqueAffixId(affixId);
        // copy() gives a MutableComponent to append to, so the component returned by
        // getDisplayName() is left unaltered.
        MutableComponent line = hideTierPrefix ? Component.empty() : displayTier.getDisplayName().copy()
                .append(" ");
        if (!ArpgUniqueAffixService.hideNumericDisplay(affixId)) {
            // Rolled values default to white and the name takes the tier colour. Only blessing and
            // shelter values can turn grey.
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

    private static String resolveRunePreviewPlaceholderAffixId(ItemStack stack, ArpgWeaponData currentData,
                                                               ArpgAffixInstance affixInstance, ArpgAffixTier tier) {
        if (stack == null || stack.isEmpty() || currentData == null || affixInstance == null || tier == null) {
            return null;
        }
        // Only cursed rune-variant items carry archetype-specific previews. Every other item keeps
        // the generic "preview_rune_fixed_<tier>_affix" text.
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
        // The preview name depends only on the affix's position in the list, so reordering
        // currentData.affixes() changes which name each slot shows. An index past an archetype's
        // table, or an unknown archetype, gives null and the generic tier placeholder.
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
                // Slots 0 and 1 both preview the same element-damage entry.
                case 0, 1 -> "preview_rune_resonance_element_damage";
                case 2 -> "preview_rune_resonance_conversion_percent";
                case 3 -> "elemental_damage_percent";
                default -> null;
            };
            case "bloodthirst" -> switch (previewIndex) {
                case 0 -> "preview_rune_bloodthirst_element_damage";
                case 1 -> "critical_strike_chance";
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

    private static int previewAffixIndex(List<ArpgAffixInstance> affixes, ArpgAffixInstance targetAffix) {
        if (affixes == null || affixes.isEmpty() || targetAffix == null) {
            return -1;
        }
        for (int index = 0; index < affixes.size(); index++) {
            // Identity comparison, not equals(): two rolled affixes can be equal records, and
            // equals() would always return the first one's slot. The caller must pass the very
            // instance held in the list; an equal copy gives -1 and the generic placeholder.
            if (affixes.get(index) == targetAffix) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Plain literals, not translated. Any tier after T3 is written as "T4".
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
        // An affix displayed as T0 but rolled at another tier shows a single threshold instead of
        // a range. It takes this path before the tier range lookup.
        Double overflowThreshold = resolveOverflowDisplayThreshold(stack, affixInstance, definition);
        if (overflowThreshold != null) {
            return buildThresholdSuffix(definition.valueType(), definition.displayPrecision(), overflowThreshold);
        }
        ArpgAffixRange range = definition.tierRanges().get(affixInstance.tier());
        // A tier with no range in the definition shows no suffix, and the caller falls back to a
        // plain space.
        if (range == null) {
            return null;
        }
        double rangeMin = range.min();
        double rangeMax = range.max();
        // The range is scaled like the value itself. For example, a tier range of 10~20 with a
        // multiplier of 1.5 is shown as 15~30.
        if (shouldApplyAffixStrength(stack, affixInstance.affixId())) {
            double multiplier = affixStrengthMultiplier(stack, affixInstance.affixId());
            rangeMin *= multiplier;
            rangeMax *= multiplier;
        }
        String rangeText = formatRangeText(definition.valueType(), definition.displayPrecision(), rangeMin, rangeMax);
        return Component.literal(" (" + rangeText + ") ")
                .withStyle(style -> style.withColor(0x7F7F7F).withItalic(false));
    }

    private static Component buildCompoundPercentRangeSuffix(ArpgAffixInstance affixInstance,
                                                             TooltipContext tooltipContext) {
        // Same rules as the regular tier suffix, but always PERCENT with one decimal and without
        // affix-strength scaling.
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
                .withStyle(style -> style.withColor(0x7F7F7F).withItalic(false));
    }

    private static ArpgAffixRange resolveCompoundDamagePercentRange(ArpgAffixInstance affixInstance) {
        if (affixInstance == null || !ArpgAffixes.isCompoundDamageAffix(affixInstance.affixId())) {
            return null;
        }
        return resolveCompoundDamagePercentRange(affixInstance.affixId(), affixInstance.tier());
    }

    private static ArpgAffixRange resolveCompoundDamagePercentRange(String affixId, ArpgAffixTier tier) {
        if (affixId == null || tier == null) {
            return null;
        }
        // Physical compound ranges are half-width and lower than the other compound damage
        // affixes. T0 and every tier past T3 have no range, so no suffix is shown.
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

    private static List<Component> buildAffixDetailLines(ArpgAffixInstance affixInstance,
                                                         TooltipContext tooltipContext) {
        // Detail lines only appear in the detailed view. The result is always an unmodifiable
        // list, possibly empty.
        if (affixInstance == null || tooltipContext == null || !tooltipContext.showDetails()) {
            return List.of();
        }
        String affixId = affixInstance.affixId();
        List<Component> lines = new ArrayList<>();
        Component slayerTarget = slayerTargetComponent(affixId);
        if (slayerTarget != null) {
            // The fallback text is used only when the translation key is missing from the active
            // language.
            lines.add(Component.translatableWithFallback("tooltip.runeforged.detail.slayer_target", "  特攻对象：%s", slayerTarget)
                    .withStyle(style -> style.withColor(0x7F7F7F).withItalic(false)));
        }
        Component condition = blessingOrShelterConditionComponent(affixId);
        if (condition != null) {
            lines.add(Component.translatableWithFallback("tooltip.runeforged.detail.trigger_condition", "  生效场景：%s", condition)
                    .withStyle(style -> style.withColor(0x7F7F7F).withItalic(false)));
        }
        return List.copyOf(lines);
    }

    private static Component slayerTargetComponent(String affixId) {
        String prefix = "tooltip.runeforged.detail.target.";
        return switch (affixId) {
            case "undead_damage" -> Component.translatableWithFallback(prefix + "undead", "僵尸、骷髅、尸壳等亡灵");
            case "human_damage" -> Component.translatableWithFallback(prefix + "human", "玩家、村民、猪灵、末影人、烈焰人等人形目标");
            case "giant_damage" -> Component.translatableWithFallback(prefix + "giant", "末影人、铁傀儡、劫掠兽等巨型怪物");
            default -> null;
        };
    }

    private static Component blessingOrShelterConditionComponent(String affixId) {
        String prefix = "tooltip.runeforged.detail.condition.";
        return switch (affixId) {
            // Each blessing shares its condition text with the matching shelter.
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

    private static boolean isBlessingOrShelterTriggered(String affixId, TooltipContext tooltipContext) {
        // With no viewer, every blessing or shelter reads as inactive, so its value is drawn grey.
        if (affixId == null || tooltipContext == null || tooltipContext.viewer() == null) {
            return false;
        }
        // Blessings resolve through their enum type while shelters map straight onto the same four
        // context flags. A sun blessing and a sun shelter are therefore active under identical
        // conditions.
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
        // No default branch: the switch expression must cover every ArpgBlessingType, so adding a
        // constant fails compilation until it is handled here.
        return switch (blessingType) {
            case SUN -> tooltipContext.overworldDay();
            case SHADOW -> tooltipContext.overworldNight();
            case STORM -> tooltipContext.stormContext();
            case OTHERWORLD -> tooltipContext.otherworld();
        };
    }

    /**
     * The plus sign is dropped and "%" is written once at the end. For example, "+10%" and "+20%"
     * become "10~20%".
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

    private static Double resolveOverflowDisplayThreshold(ItemStack stack, ArpgAffixInstance affixInstance,
                                                          ArpgAffixDefinition definition) {
        if (!isOverflowDisplayT0Affix(affixInstance) || definition == null) {
            return null;
        }
        ArpgAffixRange t1Range = definition.tierRanges().get(ArpgAffixTier.T1);
        if (t1Range == null) {
            return null;
        }
        // The threshold is the top of the T1 range, scaled by the same strength multiplier. For
        // example, a T1 max of 20 with a multiplier of 1.5 gives 30.
        double threshold = t1Range.max();
        if (shouldApplyAffixStrength(stack, affixInstance.affixId())) {
            threshold *= affixStrengthMultiplier(stack, affixInstance.affixId());
        }
        return threshold;
    }

    private static Double resolveCompoundOverflowDisplayThreshold(ArpgAffixInstance affixInstance) {
        if (!isOverflowDisplayT0Affix(affixInstance)) {
            return null;
        }
        ArpgAffixRange t1Range = resolveCompoundDamagePercentRange(affixInstance.affixId(), ArpgAffixTier.T1);
        // Compound thresholds are not scaled by affix strength. They are 25 for
        // physical_damage_compound and 40 for the other compound affixes.
        return t1Range == null ? null : t1Range.max();
    }

    // True when the affix was rolled at a non-T0 tier but is displayed as T0
    private static boolean isOverflowDisplayT0Affix(ArpgAffixInstance affixInstance) {
        return affixInstance != null
                && affixInstance.tier() != null
                && affixInstance.tier() != ArpgAffixTier.T0
                && ArpgAffixes.displayTier(affixInstance) == ArpgAffixTier.T0;
    }
}
