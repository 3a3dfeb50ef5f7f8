package com.callavio.item;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.ItemStack;

public final class ArpgWeaponHelper {

    private static Component buildThresholdSuffix(ArpgAffixValueType valueType, int precision, double threshold) {
        // The formatter's leading "+" is moved to the end to read as a minimum, e.g. "+12.5%"
        // becomes " (12.5%+) ".
        String thresholdText = stripLeadingPlus(valueType.format(threshold, precision)) + "+";
        return Component.literal(" (" + thresholdText + ") ")
            .withStyle(style -> style.withColor(8355711).withItalic(false));
    }

    private static String stripLeadingPlus(String text) {
        if (text == null) {
            return "";
        }
        // Only one leading "+" is removed. Null gives an empty string, so callers can concatenate
        // without a check.
        return text.startsWith("+") ? text.substring(1) : text;
    }

    private static String stripTrailingPercent(String text) {
        if (text == null) {
            return "";
        }
        // Only one trailing "%" is removed. Null gives an empty string.
        return text.endsWith("%") ? text.substring(0, text.length() - 1) : text;
    }

    private static boolean shouldShowHoldDetailsHint(ItemStack stack, ArpgWeaponData weaponData) {
        return hasNonSkillHoldDetails(stack, weaponData);
    }

    /**
     * Legendary quality and a visible infusion progress line short-circuit to true. Fixed, sealed
     * fixed and unique affixes pass true, so only their extra detail lines count and their ranges
     * are ignored.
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
        // Fixed affixes never qualify through range details, only through extra detail lines.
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

    private static boolean hasAffixRangeDetails(ItemStack stack, ArpgAffixInstance affix) {
        if (affix == null || affix.tier() == null) {
            return false;
        }
        // Compound damage affixes are resolved without a definition lookup, so this check has to
        // come before getDefinition.
        if (ArpgAffixes.isCompoundDamageAffix(affix.affixId())) {
            return resolveCompoundOverflowDisplayThreshold(affix) != null
                || resolveCompoundDamagePercentRange(affix) != null;
        }
        Optional<ArpgAffixDefinition> definitionOptional = ArpgAffixes.getDefinition(affix.affixId());
        if (definitionOptional.isEmpty()) {
            return false;
        }
        ArpgAffixDefinition definition = definitionOptional.get();
        // A tier with no entry in the definition's ranges counts as having no range details.
        return resolveOverflowDisplayThreshold(stack, affix, definition) != null
            || definition.tierRanges().get(affix.tier()) != null;
    }

    private static boolean shouldShowExpandedSummaryLine(ItemStack stack, ArpgWeaponData weaponData) {
        return weaponData != null
            && (weaponData.quality() == ArpgItemQuality.CURSED
                || ArpgWeaponTransmutationService.hasTransmutation(weaponData));
    }

    private static Component buildExpandedSummaryLine(ItemStack stack, ArpgWeaponData weaponData) {
        // Segments keep the order material, rune, transmutation. Any may be missing, and if all
        // are, the result is an empty styled line.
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
        return line.withStyle(style -> style.withColor(8355711).withItalic(false));
    }

    private static MutableComponent buildSummarySegment(String labelKey, String fallbackLabel, Component value) {
        // A copy of the value is appended, so the caller's component is not attached to this line.
        return Component.literal("[")
            .append(Component.translatableWithFallback(labelKey, fallbackLabel))
            .append(Component.literal("："))
            .append(value.copy())
            .append(Component.literal("]"));
    }

    private static Optional<MutableComponent> resolveMaterialSummaryValue(ItemStack stack) {
        Optional<String> materialId = ArpgSpecialWeaponVariantService.currentMaterialId(stack);
        if (materialId.isEmpty()) {
            return Optional.empty();
        }
        String id = materialId.get();
        // Unknown material ids use the raw id as fallback, but the translation key is still built
        // from that id.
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

    private static Optional<MutableComponent> resolveRuneSummaryValue(ItemStack stack, ArpgWeaponData weaponData) {
        // The component is only read from a non-null, non-empty stack.
        String runeArchetype = stack == null || stack.isEmpty() ? null : stack.get(ArpgDataComponents.RUNE_ARCHETYPE);
        // A blank archetype is treated as absent and falls through to the cursed check. A present
        // archetype takes precedence over the cursed variant.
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

    private static Component buildPendingAffixRollLine(ArpgPendingAffixRoll pendingAffixRoll) {
        // A fixed roll shows only minAffixes, e.g. "3". Otherwise it shows a range, e.g. min 2 and
        // max 4 give "2-4".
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

    private static boolean shouldShowQualitySection(ArpgWeaponData weaponData, ArpgPreviewNotes previewNotes) {
        if (weaponData == null) {
            return false;
        }
        // Only a common item with no affixes and no preview notes hides the section. The quality
        // is assumed non-null.
        return !weaponData.quality().isCommon()
            || weaponData.affixCount() > 0
            || previewNotes != null;
    }

    private enum PreviewNoteSection {
        FIXED,
        GENERAL,
        INFUSION
    }

    private static List<String> collectPreviewNoteIds(ArpgPreviewNotes previewNotes, PreviewNoteSection section) {
        // Null notes or an empty id list return an immutable empty list without filtering.
        if (previewNotes == null || previewNotes.noteIds().isEmpty()) {
            return List.of();
        }
        List<String> filtered = new ArrayList<>();
        for (String noteId : previewNotes.noteIds()) {
            if (previewNoteSection(noteId) == section) {
                filtered.add(noteId);
            }
        }
        // The result is always an immutable list, empty when nothing matches.
        return filtered.isEmpty() ? List.of() : List.copyOf(filtered);
    }

    /**
     * Ids not listed here, including the special_ prefixed ones, fall into GENERAL.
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
        // A null target list or empty ids make this a no-op.
        if (lines == null || noteIds == null || noteIds.isEmpty()) {
            return;
        }
        for (String noteId : noteIds) {
            lines.add(buildPreviewNoteLine(noteId));
        }
    }

    private static Component buildPreviewNoteLine(String noteId) {
        // Payload format: "<tier>[+]:<affixId>"
        if (noteId.startsWith("special_affix_name:")) {
            String payload = noteId.substring("special_affix_name:".length());
            int separatorIndex = payload.indexOf(':');
            // The payload must hold a colon that is neither its first nor its last character, so
            // "T2+:foo" is parsed but ":foo" or "T2:" falls through to the generic note lookup,
            // where the raw id becomes the fallback text.
            if (separatorIndex > 0 && separatorIndex < payload.length() - 1) {
                String tierToken = payload.substring(0, separatorIndex);
                String affixId = payload.substring(separatorIndex + 1);
                // Only one trailing "+" is dropped for the tier lookup; the displayed text keeps
                // it, so "T1+" is shown as "T1+" in the T1 colour.
                String baseTierToken = tierToken.endsWith("+")
                    ? tierToken.substring(0, tierToken.length() - 1)
                    : tierToken;
                final ArpgAffixTier tier = switch (baseTierToken) {
                    case "T0" -> ArpgAffixTier.T0;
                    case "T1" -> ArpgAffixTier.T1;
                    case "T2" -> ArpgAffixTier.T2;
                    case "T3" -> ArpgAffixTier.T3;
                    // Any token other than T0 to T3 takes the T4 colour rather than failing.
                    default -> ArpgAffixTier.T4;
                };
                final String tierText = tierToken;
                return Component.literal(tierText + " ")
                    .append(buildCurrencyPreviewAffixNameComponent(affixId)
                        .withStyle(style -> style.withColor(tier.color()).withItalic(false)))
                    .withStyle(style -> style.withColor(tier.color()).withItalic(false));
            }
        }
        if (noteId.startsWith("special_currency_hidden_affix:")) {
            String itemId = noteId.substring("special_currency_hidden_affix:".length());
            // The glint quality colour is used only for enchant currencies. Unknown ids or other
            // currencies fall back to white.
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
        // This text is only the fallback when the translation key is missing. Unknown ids show the
        // raw id.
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
        // All infusion-related notes share one colour, and the hidden sealed damage note uses the
        // T2 tier colour.
        int color = switch (noteId) {
            case "refresh_infusion_affix", "gain_random_infusion_value", "creative_instant_infusion" ->
                14471167;
            case "refresh_legendary_affix" -> ArpgItemQuality.LEGENDARY.color();
            case "rune_ancient_hidden_sealed_damage" -> ArpgAffixTier.T2.color();
            case "rune_nature_hidden_infusion" -> 14471167;
            default -> 16777215;
        };
        return Component.translatableWithFallback("tooltip.runeforged.preview_note." + noteId, fallback)
            .withStyle(style -> style.withColor(color).withItalic(false));
    }

    private static List<Component> buildImplicitTooltipLines(ItemStack stack) {
        // The base bonuses are adjusted by the special variant before anything is displayed.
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
            // The default reach applies only when the adjusted range is exactly zero, so a
            // variant's negative range is kept.
            displayAttackRange = 1.5D;
        }
        // A negative range is shown without a "+", with its sign coming from the formatted value.
        // Zero is hidden.
        if (displayAttackRange != 0.0D) {
            String prefix = displayAttackRange > 0.0D ? "+" : "";
            lines.add(
                buildImplicitAffixLine(
                    "attack_range",
                    prefix + formatPanelValue(displayAttackRange)
                )
            );
        }
        // The remaining bonuses are shown only when positive, so zero or negative values never
        // produce a line.
        if (implicitBonuses.criticalStrikeChancePercent() > 0.0D) {
            lines.add(
                buildImplicitAffixLine(
                    "critical_strike_chance",
                    "+" + formatPanelValue(implicitBonuses.criticalStrikeChancePercent()) + "%"
                )
            );
        }
        // Only a fixed label is shown here; the retreat distance itself is not displayed.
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
        // The returned list is immutable.
        return List.copyOf(lines);
    }

    private static Component buildImplicitAffixLine(String affixId, String formattedValue) {
        return Component.literal(formattedValue + " ")
            .append(buildAffixNameComponent(affixId))
            .withStyle(style -> style.withColor(16777215).withItalic(false));
    }

    private static Component buildSectionDivider() {
        return Component.literal("────────")
            .withStyle(style -> style.withColor(7303023).withItalic(false));
    }

    private static MutableComponent buildQualityDisplayName(ArpgWeaponData weaponData) {
        // The rune and alien checks both require CURSED quality and each matches a single variant,
        // so at most one applies.
        if (isRuneCursed(weaponData)) {
            return Component.translatable("tooltip.runeforged.quality.rune_cursed")
                .withStyle(style -> style.withColor(13345637).withItalic(false));
        }
        if (isAlienCursed(weaponData)) {
            return Component.translatable("tooltip.runeforged.quality.alien_cursed")
                .withStyle(style -> style.withColor(16724787).withItalic(false));
        }
        // The weapon data must not be null here, because neither cursed check matched and the
        // quality is read directly.
        return weaponData.quality().getDisplayName();
    }

    public static boolean isAlienCursed(ItemStack stack) {
        return isAlienCursed(peekWeaponData(stack));
    }

    public static boolean isRuneCursed(ItemStack stack) {
        return isRuneCursed(peekWeaponData(stack));
    }

    /**
     * Precedence matters: an alien visual wins first, then rune-cursed data or any rune archetype
     * on the stack, then a sealed enchant currency. Rune-cursed weapon data maps to RUNE_WEAPON
     * here, not RUNE.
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
        // The enchant-currency check runs before the sealed check, so non-enchant currencies never
        // reach it.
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
        // CURSED quality is required as well. The variant alone does not make an item
        // alien-cursed.
        return weaponData != null
            && weaponData.quality() == ArpgItemQuality.CURSED
            && weaponData.cursedVariant() == ArpgCursedVariant.ALIEN;
    }

    private static boolean isRuneCursed(ArpgWeaponData weaponData) {
        // CURSED quality is required as well. The variant alone does not make an item rune-cursed.
        return weaponData != null
            && weaponData.quality() == ArpgItemQuality.CURSED
            && weaponData.cursedVariant() == ArpgCursedVariant.RUNE;
    }
}
