package com.callavio.item;
import com.callavio.combat.ArpgDamageElement;
import com.callavio.combat.ArpgUniqueAffixService;
import com.callavio.combat.ArpgWeaponCombatStats;
import com.callavio.combat.ArpgWorldConditionService;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class ArpgWeaponHelper {
    /**
     * This captures the viewer's world state once per tooltip, so every line sees the same
     * conditions.
     */
    private record TooltipContext(
            Player viewer,
            boolean showDetails,
            boolean overworldDay,
            boolean overworldNight,
            boolean stormContext,
            boolean otherworld
    ) {
        private static TooltipContext of(ItemStack stack, Player viewer, boolean showDetails) {
            // Without a viewer, every world condition is false, so condition-based colouring
            // cannot trigger.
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

    private record PanelDamageBreakdown(
            double physicalDamage,
            double elementDamage,
            double fireDamage,
            double iceDamage,
            double lightningDamage,
            double holyDamage
    ) {
        public double totalDamage() {
            // Negative components are clamped to zero so they can never pull the total down. For
            // example, physical 10, fire -3 and ice 4 give 14, not 11.
            return Math.max(0.0D, physicalDamage)
                    + Math.max(0.0D, elementDamage)
                    + Math.max(0.0D, fireDamage)
                    + Math.max(0.0D, iceDamage)
                    + Math.max(0.0D, lightningDamage)
                    + Math.max(0.0D, holyDamage);
        }

        public boolean hasElementalDamage() {
            return elementDamage > 0.0D
                    || fireDamage > 0.0D
                    || iceDamage > 0.0D
                    || lightningDamage > 0.0D
                    || holyDamage > 0.0D;
        }
    }

    public static double computeRatingPanelDamage(ItemStack stack) {
        return computeRatingPanelDamage(stack, null);
    }

    public static double computeRatingPanelDamage(ItemStack stack, LivingEntity attacker) {
        // The rating passes true to the three-argument breakdown. Panel lines use the two-argument
        // form.
        return computePanelDamageBreakdown(stack, attacker, true).totalDamage();
    }

    public static Component buildTotalDamagePanelLine(ItemStack stack, LivingEntity attacker) {
        PanelDamageBreakdown breakdown = computePanelDamageBreakdown(stack, attacker);
        double totalDamage = breakdown.totalDamage();
        // The "+" is printed even when the total is zero.
        return Component.literal("+" + formatPanelValue(totalDamage) + " ")
                .append(Component.translatableWithFallback("tooltip.runeforged.panel.attack_damage", "攻击伤害"))
                .withStyle(ChatFormatting.DARK_GREEN);
    }

    public static List<Component> buildDamageBreakdownPanelLines(ItemStack stack) {
        return buildDamageBreakdownPanelLines(stack, null);
    }

    public static List<Component> buildDamageBreakdownPanelLines(ItemStack stack, LivingEntity attacker) {
        PanelDamageBreakdown breakdown = computePanelDamageBreakdown(stack, attacker);
        // With no positive elemental component, the breakdown is hidden entirely, including the
        // physical line. Callers get an immutable empty list.
        if (!breakdown.hasElementalDamage()) {
            return List.of();
        }

        ArpgWeaponCombatStats stats = ArpgWeaponCombatStats.from(stack);
        List<Component> lines = new ArrayList<>();
        // Once any elemental damage exists, the physical line is always shown first, even when it
        // is zero. Every other component is listed only when it is strictly positive.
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
        // Returns an immutable copy, so callers cannot add lines.
        return List.copyOf(lines);
    }

    private static Component buildDamageBreakdownPanelLine(double value, String key, String fallback) {
        // The two-space indent nests breakdown lines under the total line.
        return Component.literal("  " + formatPanelValue(value) + " ")
                .append(Component.translatableWithFallback(key, fallback))
                .withStyle(ChatFormatting.GRAY);
    }

    private static Component buildTriadPanelStateLine(ArpgWeaponCombatStats stats) {
        ArpgDamageElement firstElement = normalizeTriadPanelElement(stats.triadBoostElement());
        // The pair is the boosted element and its successor. For example, ICE shows as
        // "Frost/Lightning".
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
     * Anything outside the fire, ice and lightning cycle falls back to FIRE, including HOLY,
     * PHYSICAL and null. So the triad line always names two cycle elements.
     */
    private static ArpgDamageElement normalizeTriadPanelElement(ArpgDamageElement element) {
        if (element != ArpgDamageElement.FIRE && element != ArpgDamageElement.ICE
                && element != ArpgDamageElement.LIGHTNING) {
            return ArpgDamageElement.FIRE;
        }
        return element;
    }

    private static ArpgDamageElement nextTriadPanelElement(ArpgDamageElement element) {
        // The cycle is fire to ice to lightning and back to fire. HOLY and PHYSICAL cannot arrive
        // after normalization, but the switch must still cover every constant.
        return switch (normalizeTriadPanelElement(element)) {
            case FIRE -> ArpgDamageElement.ICE;
            case ICE -> ArpgDamageElement.LIGHTNING;
            case LIGHTNING, HOLY, PHYSICAL -> ArpgDamageElement.FIRE;
        };
    }

    /**
     * The switch would throw on null. The triad line only passes normalized elements.
     */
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

    public static Component buildAttackSpeedPanelLine(ItemStack stack) {
        // This repeats computeDisplayedAttackSpeed. Both must apply flat and percent in the same
        // order, or the panel and the value will disagree.
        double totalAttackSpeed = computeDisplayedBaseAttackSpeed(stack);
        ArpgWeaponCombatStats stats = ArpgWeaponCombatStats.from(stack);
        totalAttackSpeed += stats.attackSpeedFlat();
        // The flat bonus is added before the percent multiplier, so the percent also scales the
        // flat part. For example, base 1.6, flat 0.4 and 25% give (1.6 + 0.4) * 1.25 = 2.5.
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

    public static Component buildCurrencyPreviewAffixTooltipLine(
            ArpgCurrencyDefinition definition,
            ArpgAffixInstance affix,
            boolean sealedCurrency
    ) {
        if (definition == null || affix == null) {
            return Component.empty();
        }
        // Sealed currency previews the affix's own tier, falling back to the currency minimum when
        // that tier is null. Unsealed currency always previews the minimum.
        ArpgAffixTier tier = sealedCurrency
                ? (affix.tier() != null ? affix.tier() : definition.minimumAffixTier())
                : definition.minimumAffixTier();
        // Any tier other than T0 to T3 is printed as "T4".
        String tierText = switch (tier) {
            case T0 -> "T0";
            case T1 -> "T1";
            case T2 -> "T2";
            case T3 -> "T3";
            default -> "T4";
        };
        // "+" marks the tier as a floor, not an exact roll. Sealed previews and the ascension
        // stone show the exact tier.
        if (!sealedCurrency && definition != ArpgCurrencyDefinition.ASCENSION_STONE) {
            tierText += "+";
        }
        return Component.literal(tierText + " ")
                .append(buildCurrencyPreviewAffixNameComponent(affix.affixId())
                        .withStyle(style -> style.withColor(tier.color()).withItalic(false)))
                .withStyle(style -> style.withColor(tier.color()).withItalic(false));
    }

    /**
     * Returns null rather than an empty component when nothing should be shown, so callers must
     * null-check.
     */
    private static Component buildAlienationTooltipLine(ItemStack stack, ArpgWeaponData weaponData) {
        if (weaponData == null || weaponData.quality() != ArpgItemQuality.CURSED) {
            return null;
        }
        // The bloodthirst rune is checked before the ALIEN variant. A bloodthirst rune therefore
        // shows its remaining count even on an ALIEN weapon, and shows nothing once the count
        // reaches zero.
        if (ArpgRuneCursedService.isBloodthirstRune(stack)) {
            int remaining = ArpgRuneCursedService.bloodthirstAlienationRemaining(stack, weaponData);
            if (remaining <= 0) {
                return null;
            }
            String key = "tooltip.runeforged.can_alienate_times";
            return Component.translatableWithFallback(key, "可异化%s次", remaining)
                    .withStyle(style -> style.withColor(0xFF3333).withItalic(false));
        }
        if (weaponData.cursedVariant() == ArpgCursedVariant.ALIEN) {
            return null;
        }
        return Component.translatableWithFallback("tooltip.runeforged.can_alienate", "可异化")
                .withStyle(style -> style.withColor(0xFF3333).withItalic(false));
    }

    private static void addInfusionProgressLines(
            ItemStack stack,
            List<Component> lines,
            ArpgWeaponData weaponData,
            boolean showProgressLine,
            TooltipContext tooltipContext
    ) {
        // The hint line exists only under a shown progress line and only in detail mode.
        if (showProgressLine) {
            lines.add(buildInfusionProgressLine(stack, weaponData));
            if (tooltipContext.showDetails()) {
                lines.add(buildInfusionHintLine(stack, weaponData));
            }
        }
    }

    private static Component buildInfusionProgressLine(ItemStack stack, ArpgWeaponData weaponData) {
        // Progress is a fraction, where 1.0 is 100%. A weapon with no infusion affix at full
        // progress reads as ready even when the refresh check says no. The null check on
        // weaponData only guards the second test.
        if (ArpgInfusionService.isReadyForInfusionRefresh(stack, weaponData)
                || weaponData != null && weaponData.infusionAffix() == null && weaponData.infusionProgress() >= 1.0D) {
            return Component.translatableWithFallback("tooltip.runeforged.infusion_ready", "可灌注")
                    .withStyle(style -> style.withColor(0xDCCFFF).withItalic(false));
        }
        return Component.translatableWithFallback("tooltip.runeforged.infusion_progress", "灌注：%s", ArpgInfusionService.formatProgressPercent(weaponData))
                .withStyle(style -> style.withColor(0xDCCFFF).withItalic(false));
    }

    private static Component buildInfusionHintLine(ItemStack stack, ArpgWeaponData weaponData) {
        // Order matters here: refresh-ready wins, then an existing affix, and only otherwise the
        // first-affix hint.
        if (ArpgInfusionService.isReadyForInfusionRefresh(stack, weaponData)) {
            return Component.translatableWithFallback(
                    "tooltip.runeforged.infusion_hint.refresh",
                    "使用注灵宝石，刷新灌注词条"
            ).withStyle(style -> style.withColor(0x7F7F7F).withItalic(false));
        }
        if (weaponData != null && weaponData.infusionAffix() != null) {
            return Component.translatableWithFallback(
                    "tooltip.runeforged.infusion_hint.ready_refresh",
                    "到达100%时，可再次灌注"
            ).withStyle(style -> style.withColor(0x7F7F7F).withItalic(false));
        }
        return Component.translatableWithFallback(
                "tooltip.runeforged.infusion_hint.first_affix",
                "到达100%时，获取灌注词条"
        ).withStyle(style -> style.withColor(0x7F7F7F).withItalic(false));
    }

    private static Component buildInfusionAffixLine(
            ItemStack stack,
            ArpgAffixInstance affix,
            TooltipContext tooltipContext
    ) {
        // A null affix yields an empty component, not null.
        if (affix == null) {
            return Component.empty();
        }
        var affixText = Component.empty();

        // Affixes with hidden numbers show the name alone, with no value and no separating space.
        if (!ArpgUniqueAffixService.hideNumericDisplay(affix.affixId())) {
            // The infusion colour is passed in so the value matches the rest of the line.
            int valueColor = resolveTriggeredAffixValueColor(
                    affix.affixId(),
                    ArpgAffixes.displayTier(affix),
                    0xDCCFFF,
                    tooltipContext
            );
            affixText.append(Component.literal(formatAffixValue(stack, affix))
                    .withStyle(style -> style.withColor(valueColor).withItalic(false)));
            affixText.append(Component.literal(" "));
        }
        affixText.append(buildAffixNameComponent(affix.affixId()));

        return Component.translatableWithFallback("tooltip.runeforged.infusion_affix", "灌注：%s", affixText)
                .withStyle(style -> style.withColor(0xDCCFFF).withItalic(false));
    }

    private static List<Component> buildAffixLines(
            ItemStack stack,
            ArpgAffixInstance affix,
            ArpgWeaponData weaponData,
            boolean fixedAffix,
            boolean uniqueFixedAffix,
            boolean sealedFixedAffix,
            TooltipContext tooltipContext
    ) {
        // A fixed transmutation affix replaces the whole block with the service's lines. No
        // nature-cycle, compound or detail lines follow.
        if (affix != null && fixedAffix && ArpgWeaponTransmutationService.isTransmutationAffix(affix.affixId())) {
            return ArpgWeaponTransmutationService.buildTooltipLines(affix);
        }
        List<Component> lines = new ArrayList<>();
        // The first line is always added, even for a null affix. Every extra line below requires a
        // non-null affix.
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
        // The nature-cycle note is keyed to this exact affix id. Renaming the id silently drops
        // the line.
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
                .withStyle(style -> style.withColor(0x7F7F7F).withItalic(false));
    }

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
        // Indentation is none for sealed fixed affixes, one space for other fixed affixes, and
        // four spaces for rolled affixes.
        String indent = fixedAffix ? (sealedFixedAffix ? "" : " ") : "    ";
        // Only rolled affixes get a range suffix. Fixed affixes always have a plain space between
        // percent and name.
        Component rangeSuffix = fixedAffix ? null : buildCompoundPercentRangeSuffix(affix, tooltipContext);
        // A sealed fixed line takes the display-tier colour throughout. An ordinary fixed line
        // takes fixedAffixColor instead.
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

        // For rolled affixes, only the parts are styled. The percent is white, the name uses the
        // tier colour, and the suffix keeps whatever style it was built with.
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
}
