package com.callavio.item;
import com.callavio.combat.ArpgDamageElement;
import com.callavio.combat.ArpgWeaponCombatStats;
import com.callavio.combat.ArpgWeaponSkillService;
import com.callavio.combat.ArpgWorldConditionService;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class ArpgWeaponHelper {

    private enum PreviewNoteSection {
        FIXED,
        GENERAL,
        INFUSION
    }

    public static List<Component> buildTooltipLines(ItemStack stack, Player viewer, boolean showDetails) {
        ensureDerivedComponents(stack);
        TooltipContext tooltipContext = TooltipContext.of(stack, viewer, showDetails);
        List<Component> specialVariantLines = ArpgSpecialWeaponVariantService.buildVisibleTooltipLines(stack);
        List<Component> implicitLines = buildImplicitTooltipLines(stack);
        ArpgWeaponData weaponData = peekWeaponData(stack);
        boolean hasNonSkillHoldDetails = hasNonSkillHoldDetails(stack, weaponData);
        // Skills are shown in full when details are requested, or when nothing else would be
        // hidden behind the details hint.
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
        // With nothing to show, the tooltip returns no lines at all, not even a lone divider.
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
        // Follows the same details rule as the skill lines.
        boolean showExpandedSummaryLine = shouldShowExpandedSummaryLine(stack, weaponData)
                && (tooltipContext.showDetails() || !hasNonSkillHoldDetails);
        if (showExpandedSummaryLine) {
            lines.add(buildExpandedSummaryLine(stack, weaponData));
        }
        // The divider is added whether or not the summary line was.
        lines.add(buildSectionDivider());

        List<Component> fixedAffixLines = new ArrayList<>(specialVariantLines);
        fixedAffixLines.addAll(implicitLines);
        if (weaponData != null) {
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
            // The divider separates skills from fixed affixes only when both are present.
            if (!fixedAffixLines.isEmpty()) {
                lines.add(buildSectionDivider());
            }
            lines.addAll(skillLines);
        }

        // Cursed weapons always show the quality line. That makes showInfoSection true for them,
        // so the cursed block further down is always reached when weaponData is cursed.
        boolean showQualityLine = weaponData != null
                && (shouldShowQualitySection(weaponData, previewNotes)
                || weaponData.quality() == ArpgItemQuality.CURSED);
        boolean hasSealedFixedAffixOrPending = pendingSealedFixedAffixRoll
                || weaponData != null && !weaponData.sealedFixedAffixes().isEmpty();
        // A pending sealed roll shows the rule even when there is no weapon data yet. Cursed and
        // legendary weapons never get this line.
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
            if (weaponData != null && weaponData.legendaryAffix() != null) {
                // A divider is added only if some info line already sits above the legendary
                // affix, so the section never opens with a divider.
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
                // Same rule as before the legendary affix, with the legendary affix itself also
                // counting as a line above.
                boolean hasInfoLinesBeforeCannotReforge = showQualityLine
                        || pendingAffixRoll != null
                        || pendingSealedFixedAffixRoll
                        || weaponData != null && !weaponData.affixes().isEmpty()
                        || weaponData != null && weaponData.legendaryAffix() != null
                        || hasGeneralPreviewNotes;
                if (hasInfoLinesBeforeCannotReforge) {
                    lines.add(buildSectionDivider());
                }
                lines.add(buildCannotReforgeRuleLine());
            }
            // Cursed weapons show infusion progress and infusion notes inside the info section.
            // The block after it handles only non-cursed weapons, so these lines appear at most
            // once.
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
        // Non-cursed counterpart of the cursed infusion block; it is placed after the whole info
        // section.
        if (weaponData != null
                && weaponData.quality() != ArpgItemQuality.CURSED
                && (showInfusionProgressLine || hasInfusionPreviewNotes)) {
            lines.add(buildSectionDivider());
            addInfusionProgressLines(stack, lines, weaponData, showInfusionProgressLine, tooltipContext);
            addPreviewNoteLines(lines, infusionPreviewNoteIds);
        }
        if (!tooltipContext.showDetails() && shouldShowHoldDetailsHint(stack, weaponData)) {
            lines.add(Component.translatableWithFallback("tooltip.runeforged.hold_alt_details",
                            "[\u6309\u4f4fAlt\u663e\u793a\u8be6\u60c5]")
                    .withStyle(style -> style.withColor(8355711).withItalic(false)));
        }
        // Callers get an unmodifiable copy.
        return List.copyOf(lines);
    }

    private record TooltipContext(Player viewer,
                                  boolean showDetails,
                                  boolean overworldDay,
                                  boolean overworldNight,
                                  boolean stormContext,
                                  boolean otherworld) {

        private static TooltipContext of(ItemStack stack, Player viewer, boolean showDetails) {
            // Without a viewer there is no level to query, so every world-condition flag is false.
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

    private record TooltipAffixEntry(ArpgAffixInstance affix, boolean uniqueFixedAffix, boolean sealedFixedAffix) {
    }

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
        // List.sort is stable, so ties keep insertion order: sealed, then fixed, then unique.
        entries.sort((left, right) -> Integer.compare(fixedTooltipDisplayPriority(weaponData, left),
                fixedTooltipDisplayPriority(weaponData, right)));
        return List.copyOf(entries);
    }

    /**
     * Lower values sort first. Transmutation affixes are always 0. On cursed weapons, rune-colored
     * affixes are 0, other unsealed affixes 1 and sealed affixes 2. Otherwise unsealed affixes are
     * 0 and sealed 1. Null entries sort last.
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
            // Same value that resolveHoverNameColor uses for the RUNE and RUNE_WEAPON name color.
            if (fixedColor == 13345637) {
                return 0;
            }
            return entry.sealedFixedAffix() ? 2 : 1;
        }
        return entry.sealedFixedAffix() ? 1 : 0;
    }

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
        // Common quality keeps the base name's own style unless a transmutation or green variant
        // name applies.
        if (quality.isCommon() && !specialVariantGreenName && !transmutationName) {
            return resolvedBaseName;
        }
        int color = resolveHoverNameColor(stack, quality, transmutationName, specialVariantGreenName);
        return resolvedBaseName.withStyle(style -> style.withColor(color).withItalic(false));
    }

    private static MutableComponent resolveStyledBaseName(ItemStack stack, Component baseName, ArpgWeaponData weaponData) {
        // Sealed cursed variants also take the generated "Cursed " prefixed name.
        if (isNormalCursed(weaponData)) {
            // An empty or null stack falls back to the supplied base name.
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

    private static int resolveHoverNameColor(ItemStack stack,
                                             ArpgItemQuality quality,
                                             boolean transmutationName,
                                             boolean specialVariantGreenName) {
        // Precedence: the transmutation color beats the variant green, which beats the quality
        // color.
        if (transmutationName) {
            return 2152135;
        }
        if (specialVariantGreenName) {
            return 5635925;
        }
        if (quality == ArpgItemQuality.CURSED) {
            return switch (getVisualCursedVariant(stack)) {
                case RUNE, RUNE_WEAPON -> 13345637;
                case ALIEN -> 16724787;
                default -> quality.color();
            };
        }
        return quality.color();
    }

    private record PanelDamageBreakdown(double physicalDamage,
                                        double elementDamage,
                                        double fireDamage,
                                        double iceDamage,
                                        double lightningDamage,
                                        double holyDamage) {
        /**
         * Negative buckets add nothing to the total.
         */
        public double totalDamage() {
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

    /**
     * With no attacker, the breakdown leaves out both single-wield and blessing multipliers.
     */
    private static PanelDamageBreakdown computePanelDamageBreakdown(ItemStack stack) {
        return computePanelDamageBreakdown(stack, null, true);
    }

    private static PanelDamageBreakdown computePanelDamageBreakdown(ItemStack stack, LivingEntity attacker) {
        return computePanelDamageBreakdown(stack, attacker, true);
    }

    /**
     * When includeSingleWield is false, single-wield damage is skipped even for an attacker with
     * an empty offhand.
     */
    private static PanelDamageBreakdown computePanelDamageBreakdown(ItemStack stack, LivingEntity attacker, boolean includeSingleWield) {
        ArpgWeaponCombatStats stats = ArpgWeaponCombatStats.from(stack);
        // Flat physical damage is added before the percent bonus is applied. Example: base 6 × 1.0
        // + 4 flat = 10, then × (1 + 50/100) = 15.
        double totalPhysicalDamage = computeDisplayedBaseAttackDamage(stack) * basePhysicalDamageMultiplier(stats);
        totalPhysicalDamage = (totalPhysicalDamage + stats.physicalDamage()) * (1.0D + stats.physicalDamagePercent() / 100.0D);
        totalPhysicalDamage = Math.max(0.0D, totalPhysicalDamage);

        double randomConversionPercent = stats.availableRandomElementalConversionPercent();
        // Static and random conversion together are capped at 100%, so the physical bucket never
        // goes below zero from conversion. Example: 20 physical with 30% static and 40% random
        // leaves 20 × (1 − 0.70) = 6.
        double totalConversionPercent = Math.min(100.0D, stats.staticPhysicalConversionPercent() + randomConversionPercent);
        double remainingPhysicalDamage = totalPhysicalDamage * (1.0D - totalConversionPercent / 100.0D);
        remainingPhysicalDamage = Math.max(0.0D, remainingPhysicalDamage);

        double convertedFire = stats.convertedPhysicalDamage(ArpgDamageElement.FIRE, totalPhysicalDamage);
        double convertedIce = stats.convertedPhysicalDamage(ArpgDamageElement.ICE, totalPhysicalDamage);
        double convertedLightning = stats.convertedPhysicalDamage(ArpgDamageElement.LIGHTNING, totalPhysicalDamage);
        double convertedHoly = stats.convertedPhysicalDamage(ArpgDamageElement.HOLY, totalPhysicalDamage);
        // The random share is taken from the pre-conversion total, like the static element shares
        // above, not from the remaining physical damage.
        double randomConverted = totalPhysicalDamage * randomConversionPercent / 100.0D;

        ArpgDamageElement natureElement = ArpgRuneCursedService.currentNatureElement(stack);
        double elementDamage = 0.0D;
        double fireDamage = stats.scaledElementalDamage(ArpgDamageElement.FIRE, convertedFire);
        double iceDamage = stats.scaledElementalDamage(ArpgDamageElement.ICE, convertedIce);
        double lightningDamage = stats.scaledElementalDamage(ArpgDamageElement.LIGHTNING, convertedLightning);
        double holyDamage = stats.scaledElementalDamage(ArpgDamageElement.HOLY, convertedHoly);
        // With a nature element, the random share joins that element's bucket, scaled by its
        // elemental multiplier. HOLY and any other element replace the generic element bucket
        // rather than joining the holy one. Without a nature element, the random share is scaled
        // by the general elemental percent.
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
        ArpgWeaponTransmutationService.DamageBuckets transmutationBuckets =
                new ArpgWeaponTransmutationService.DamageBuckets(remainingPhysicalDamage, elementDamage, fireDamage, iceDamage, lightningDamage, holyDamage);
        // Each transmutation step receives the previous step's buckets, so they run in this fixed
        // order. All of them run before the panel multipliers, so those multipliers also scale
        // whatever the transmutations moved between buckets.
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

        // Each multiplier is clamped at zero, so a percent below −100 zeroes the damage instead of
        // flipping its sign. Example: −150% gives 1 − 1.5 = −0.5, clamped to 0.
        double allDamageMultiplier = Math.max(0.0D, 1.0D + stats.allDamagePercent() / 100.0D);
        double legendaryAllDamageMultiplier = Math.max(0.0D, 1.0D + stats.legendaryAllDamagePercent() / 100.0D);
        double uniqueAllDamageMultiplier = Math.max(0.0D, 1.0D + stats.uniqueAllDamagePercent() / 100.0D);
        double singleWieldMultiplier = 1.0D;
        double blessingMultiplier = 1.0D;
        if (attacker != null) {
            // Single-wield damage needs a known attacker, a positive percent, the flag set, and an
            // empty offhand. With a null attacker, neither this nor the blessing multiplier
            // applies and both stay at 1.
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

        // Cursed penalties are clamped the same way as the panel multipliers. Physical damage and
        // the elemental buckets each take their own multiplier.
        double physicalPenaltyMultiplier = Math.max(0.0D, 1.0D + stats.cursedPhysicalDamagePercent() / 100.0D);
        double elementalPenaltyMultiplier = Math.max(0.0D, 1.0D + stats.cursedElementalDamagePercent() / 100.0D);
        remainingPhysicalDamage *= physicalPenaltyMultiplier;
        elementDamage *= elementalPenaltyMultiplier;
        fireDamage *= elementalPenaltyMultiplier;
        iceDamage *= elementalPenaltyMultiplier;
        lightningDamage *= elementalPenaltyMultiplier;
        holyDamage *= elementalPenaltyMultiplier;

        // Only fire, ice and lightning take this extra multiplier; holy and the generic element
        // bucket are left out.
        double nonHolyElementalPenaltyMultiplier = nonHolyElementalDamageMultiplier(stats);
        fireDamage *= nonHolyElementalPenaltyMultiplier;
        iceDamage *= nonHolyElementalPenaltyMultiplier;
        lightningDamage *= nonHolyElementalPenaltyMultiplier;

        // Flat enchant damage is added last, so no multiplier or penalty above scales it. Negative
        // enchant values add nothing.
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

    public static double computeTotalPanelDamage(ItemStack stack, LivingEntity attacker) {
        return computePanelDamageBreakdown(stack, attacker).totalDamage();
    }

}
