/*
 * Implements the inventory item for every currency: it tints the hover name and assembles the
 * tooltip from the ArpgCurrencyDefinition plus data stored on the stack. appendHoverText runs a
 * fixed sequence. A creative instant infusion gem shows only its own three lines. Otherwise it
 * shows the definition's lines, then the special preview affix with an optional applicability
 * line, then preview notes. Last comes either the reforging block or the transmutation preview
 * followed by the deferred recycle hints. Whether extra detail is shown depends on a client-side
 * key read through reflection, with the looked-up Method cached in a static field shared by all
 * instances.
 */
package com.callavio.item;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

public class ArpgCurrencyItem extends Item {
    /**
     * Gray used for the secondary hint and detail lines, as opposed to the white main lines.
     */
    private static final int DETAIL_GRAY_COLOR = 0x7F7F7F;

    /**
     * Volatile so a Method cached by one thread is seen by others; if two threads race, each just
     * resolves the same Method.
     */
    private static volatile Method cachedIsDetailsKeyDown;

    private final ArpgCurrencyDefinition definition;

    public ArpgCurrencyItem(Item.Properties properties, ArpgCurrencyDefinition definition) {
        super(properties);
        this.definition = definition;
    }

    public ArpgCurrencyDefinition definition() {
        return definition;
    }

    public MutableComponent styleHoverName(ItemStack stack, Component baseName) {
        // Only enchant currencies flagged sealed on the stack get the fixed override color; every
        // other case uses the definition color, and the short-circuit means non-enchant currencies
        // never inspect the stack.
        int color = definition.isEnchantCurrency() && ArpgCurrencyService.isSealedEnchantCurrency(stack)
                ? 0xCBA365
                : definition.color();
        return baseName.copy().withStyle(style -> style.withColor(color).withItalic(false));
    }

    public MutableComponent styleHoverName(Component baseName) {
        // Passes a null stack; for non-enchant currencies the stack is never reached, so the
        // result is just the definition color.
        return styleHoverName(null, baseName);
    }

    @Override
    public void appendHoverText(
            ItemStack stack,
            Item.TooltipContext tooltipContext,
            TooltipDisplay tooltipDisplay,
            Consumer<Component> tooltipAdder,
            TooltipFlag tooltipFlag) {
        // Returning here means a creative instant infusion gem shows only its three fixed lines
        // and none of the sections below.
        if (ArpgCurrencyService.isCreativeInstantInfusionGem(stack)) {
            appendCreativeInstantInfusionTooltip(tooltipAdder);
            return;
        }
        // Read once so every detail decision within this call agrees, even if the key changes
        // mid-render.
        boolean showDetails = isDetailsKeyDown();
        Optional<ArpgWeaponTransmutationService.ArpgWeaponTransmutation> transmutationPreview =
                ArpgWeaponTransmutationService.byCurrency(definition);
        for (String lineKey : definition.tooltipKeys()) {
            // First pass prints the definition lines in white, skipping recycle hints, which are
            // deferred to the very end in gray.
            if (lineKey.contains(".recycle_hint.")) {
                continue;
            }
            tooltipAdder.accept(Component.translatable(lineKey)
                    .withStyle(style -> style.withColor(0xFFFFFF).withItalic(false)));
        }
        // A preview line appears only for enchant currencies that carry special data, and only if
        // a preview affix is actually stored; the sealed flag changes how that line is built.
        if (definition.isEnchantCurrency() && ArpgCurrencyService.hasSpecialCurrencyData(stack)) {
            ArpgCurrencyService.specialPreviewAffix(stack).ifPresent(previewAffix -> {
                boolean sealed = ArpgCurrencyService.isSealedEnchantCurrency(stack);
                tooltipAdder.accept(ArpgWeaponHelper.buildCurrencyPreviewAffixTooltipLine(definition, previewAffix, sealed));
                if (showDetails) {
                    buildCurrencyPreviewApplicabilityTooltipLine(previewAffix).ifPresent(tooltipAdder);
                }
            });
        }
        // Preview notes are printed in stored order, after the affix preview and before the
        // reforging or transmutation section.
        ArpgPreviewNotes previewNotes = ArpgWeaponHelper.peekPreviewNotes(stack);
        if (previewNotes != null) {
            for (String noteId : previewNotes.noteIds()) {
                tooltipAdder.accept(ArpgWeaponHelper.buildPreviewNoteTooltipLine(noteId));
            }
        }
        // The reforging stone replaces the transmutation preview and recycle hints with its own
        // block, so neither appears for it.
        if (definition == ArpgCurrencyDefinition.REFORGING_STONE) {
            appendReforgingTooltip(tooltipAdder, showDetails);
            return;
        }
        appendTransmutationPreviewTooltip(tooltipAdder, transmutationPreview, showDetails);
        for (String lineKey : definition.tooltipKeys()) {
            // Recycle hints are shown only when no transmutation preview exists for this currency.
            if (!lineKey.contains(".recycle_hint.") || transmutationPreview.isPresent()) {
                continue;
            }
            tooltipAdder.accept(Component.translatable(lineKey)
                    .withStyle(style -> style.withColor(DETAIL_GRAY_COLOR).withItalic(false)));
        }
    }

    private static void appendCreativeInstantInfusionTooltip(Consumer<Component> tooltipAdder) {
        // Builds keys tooltip.runeforged.currency.creative_infusion_gem.line1 through line3, all
        // in white.
        for (String lineSuffix : new String[] {"line1", "line2", "line3"}) {
            String lineKey = "tooltip.runeforged.currency.creative_infusion_gem." + lineSuffix;
            tooltipAdder.accept(Component.translatable(lineKey)
                    .withStyle(style -> style.withColor(0xFFFFFF).withItalic(false)));
        }
    }

    private static void appendTransmutationPreviewTooltip(
            Consumer<Component> tooltipAdder,
            Optional<ArpgWeaponTransmutationService.ArpgWeaponTransmutation> transmutationPreview,
            boolean showDetails) {
        if (transmutationPreview.isEmpty()) {
            return;
        }
        // Collapsed view: a single gray line naming the transmutation.
        if (!showDetails) {
            tooltipAdder.accept(Component.translatableWithFallback(
                            "tooltip.runeforged.currency.transmutation_hint",
                            "Can transmute at Smithing Table: %s",
                            ArpgWeaponTransmutationService.plainDisplayName(transmutationPreview.get()))
                    .withStyle(style -> style.withColor(DETAIL_GRAY_COLOR).withItalic(false)));
            return;
        }
        // Expanded view: a short hint without the name, then a wrapped title carrying the name,
        // then one wrapped block per effect.
        tooltipAdder.accept(Component.translatableWithFallback(
                        "tooltip.runeforged.currency.transmutation_hint_short",
                        "Can transmute at Smithing Table")
                .withStyle(style -> style.withColor(DETAIL_GRAY_COLOR).withItalic(false)));
        appendWrappedTooltipTextLine(
                tooltipAdder,
                "tooltip.runeforged.transmutation.title",
                "Transmutation: %s",
                ArpgWeaponTransmutationService.COLOR,
                ArpgWeaponTransmutationService.plainDisplayName(transmutationPreview.get()));
        for (String effectKey : transmutationEffectKeys(transmutationPreview.get())) {
            appendWrappedTooltipTextLine(
                    tooltipAdder,
                    "tooltip.runeforged.transmutation." + effectKey,
                    transmutationEffectFallback(effectKey),
                    ArpgWeaponTransmutationService.COLOR);
        }
    }

    /**
     * Detail view gives the multi-line material-upgrade instructions, otherwise one short line;
     * the clear-transmutation hint is added in both cases.
     */
    private static void appendReforgingTooltip(Consumer<Component> tooltipAdder, boolean showDetails) {
        if (showDetails) {
            appendWrappedTooltipTextLine(
                    tooltipAdder,
                    "tooltip.runeforged.currency.reforging_material_upgrade_detail",
                    "At Smithing Table, use Reforging Stone + target equipment\n+ higher-tier same-slot base equipment to upgrade material",
                    DETAIL_GRAY_COLOR);
        } else {
            tooltipAdder.accept(Component.translatableWithFallback(
                            "tooltip.runeforged.currency.reforging_material_upgrade_short",
                            "Can upgrade equipment material at Smithing Table")
                    .withStyle(style -> style.withColor(DETAIL_GRAY_COLOR).withItalic(false)));
        }
        tooltipAdder.accept(Component.translatableWithFallback(
                        "tooltip.runeforged.currency.clear_transmutation_hint",
                        "Can clear transmutation at Smithing Table")
                .withStyle(style -> style.withColor(DETAIL_GRAY_COLOR).withItalic(false)));
    }

    private static List<String> transmutationEffectKeys(
            ArpgWeaponTransmutationService.ArpgWeaponTransmutation transmutation) {
        // The switch has no default, so every transmutation constant must have a case here; each
        // returned suffix is appended to "tooltip.runeforged.transmutation." and also looked up in
        // transmutationEffectFallback.
        return switch (transmutation) {
            case HEAVY -> List.of("heavy.physical", "heavy.elemental", "heavy.attack_speed");
            case SHARP -> List.of("sharp.base_physical", "sharp.physical");
            case PURE -> List.of("pure.conversion", "pure.damage");
            case ORDER -> List.of("order.rule");
            case MYSTERY -> List.of("mystery.critical_chance", "mystery.non_crit_elemental", "mystery.crit_physical");
            case ORIGIN -> List.of("origin.highest_element", "origin.other_damage");
            case TRIAD -> List.of("triad.physical", "triad.cycle");
        };
    }

    private static String transmutationEffectFallback(String effectKey) {
        // English fallback used only when the translation key is missing; embedded newlines are
        // later split into separate tooltip lines by appendWrappedTooltipTextLine.
        return switch (effectKey) {
            case "heavy.physical" -> "+25% Physical Damage";
            case "heavy.elemental" -> "-50% Elemental Damage";
            case "heavy.attack_speed" -> "-10% Attack Speed";
            case "sharp.base_physical" -> "-40% Base Physical Damage";
            case "sharp.physical" -> "+50% Physical Damage";
            case "pure.conversion" -> "50% Physical Damage Converted to Holy";
            case "pure.damage" -> "-25% Physical Damage\n-75% Fire/Ice/Lightning Damage";
            case "order.rule" -> "When dealing multiple damage types:\nHighest damage type -25%\nLowest damage type +50%";
            case "mystery.critical_chance" -> "+20% Critical Strike Chance";
            case "mystery.non_crit_elemental" -> "Non-critical hits: -20% Elemental Damage";
            case "mystery.crit_physical" -> "Critical strikes: -20% Physical Damage";
            case "origin.highest_element" -> "Highest Elemental Damage Type +15%";
            case "origin.other_damage" -> "All Other Damage -30%";
            case "triad.physical" -> "-50% Physical Damage";
            case "triad.cycle" -> "Cycles after attacking:\nFire/Frost Damage +25%\nFrost/Lightning Damage +25%\nLightning/Fire Damage +25%";
            default -> "";
        };
    }

    private static void appendWrappedTooltipTextLine(
            Consumer<Component> tooltipAdder,
            String key,
            String fallback,
            int color,
            Object... args) {
        // Resolves the text now, then splits on any line break; the limit of -1 keeps trailing
        // empty strings, so a trailing newline yields a blank line. Example: the "order.rule"
        // fallback becomes three colored literal lines.
        for (String splitLine : Component.translatableWithFallback(key, fallback, args).getString().split("\\R", -1)) {
            tooltipAdder.accept(Component.literal(splitLine).withStyle(style -> style.withColor(color).withItalic(false)));
        }
    }

    private static Optional<Component> buildCurrencyPreviewApplicabilityTooltipLine(ArpgAffixInstance affix) {
        // Yields no line when the affix is null or its id has no registered definition.
        if (affix == null) {
            return Optional.empty();
        }
        return ArpgAffixes.getDefinition(affix.affixId())
                .map(definition -> Component.translatableWithFallback(
                                "tooltip.runeforged.currency.applicable_to",
                                "Applicable to: %s",
                                buildAffixApplicabilityDescription(affix.affixId(), definition))
                        .withStyle(style -> style.withColor(DETAIL_GRAY_COLOR).withItalic(false)));
    }

    private static Component buildAffixApplicabilityDescription(String affixId, ArpgAffixDefinition definition) {
        // These affix ids carry hand-written descriptions that take precedence over the tag-based
        // one in the overload below.
        return switch (affixId) {
            case "attack_speed" -> Component.translatableWithFallback(
                    "tooltip.runeforged.currency.applicability.melee_weapons_except_greatswords",
                    "Melee weapons (except Greatswords)");
            case "attack_range" -> Component.translatableWithFallback(
                    "tooltip.runeforged.currency.applicability.melee_weapons_except_daggers",
                    "Melee weapons (except Daggers)");
            case "knockback_distance" -> Component.translatableWithFallback(
                    "tooltip.runeforged.currency.applicability.melee_weapons_except_daggers_rapiers",
                    "Melee weapons (except Daggers and Rapiers)");
            case "leap_attack_damage" -> Component.translatableWithFallback(
                    "tooltip.runeforged.currency.applicability.melee_weapons_except_scythes",
                    "Melee weapons (except Scythes)");
            case "sweeping_damage" -> Component.translatableWithFallback(
                    "tooltip.runeforged.currency.applicability.melee_weapons_except_rapiers_daggers_axes_spears",
                    "Melee weapons (except Rapiers, Daggers, Axes, and Spears)");
            case "dodge_chance", "leggings_dodge_chance", "boots_dodge_chance" -> Component.translatableWithFallback(
                    "tooltip.runeforged.currency.applicability.leggings_boots",
                    "Leggings / Boots");
            default -> buildAffixApplicabilityDescription(definition);
        };
    }

    private static Component buildAffixApplicabilityDescription(ArpgAffixDefinition definition) {
        // Maps the applicable-items tag location, e.g. "runeforged:affixable_boots" to "Boots";
        // any tag not listed falls back to the generic Equipment text.
        String tagId = definition.applicableItems().location().toString();
        return switch (tagId) {
            case "runeforged:affixable_weapons" -> Component.translatableWithFallback(
                    "tooltip.runeforged.currency.applicability.weapons",
                    "Weapons");
            case "runeforged:affixable_melee_weapons" -> Component.translatableWithFallback(
                    "tooltip.runeforged.currency.applicability.melee_weapons",
                    "Melee weapons");
            case "runeforged:affixable_weapons_no_bows" -> Component.translatableWithFallback(
                    "tooltip.runeforged.currency.applicability.weapons_no_bows",
                    "Weapons (except Bows)");
            case "runeforged:affixable_armor" -> Component.translatableWithFallback(
                    "tooltip.runeforged.currency.applicability.armor",
                    "Armor");
            case "runeforged:affixable_helmets" -> Component.translatableWithFallback(
                    "tooltip.runeforged.currency.applicability.helmet",
                    "Helmets");
            case "runeforged:affixable_chestplates" -> Component.translatableWithFallback(
                    "tooltip.runeforged.currency.applicability.chestplate",
                    "Chestplates");
            case "runeforged:affixable_leggings" -> Component.translatableWithFallback(
                    "tooltip.runeforged.currency.applicability.leggings",
                    "Leggings");
            case "runeforged:affixable_boots" -> Component.translatableWithFallback(
                    "tooltip.runeforged.currency.applicability.boots",
                    "Boots");
            case "runeforged:affixable_equipment" -> Component.translatableWithFallback(
                    "tooltip.runeforged.currency.applicability.equipment",
                    "Equipment");
            case "runeforged:ranged_weapons" -> Component.translatableWithFallback(
                    "tooltip.runeforged.currency.applicability.ranged_weapons",
                    "Ranged weapons");
            case "runeforged:bows" -> Component.translatableWithFallback(
                    "tooltip.runeforged.currency.applicability.bows",
                    "Bows");
            case "runeforged:crossbows" -> Component.translatableWithFallback(
                    "tooltip.runeforged.currency.applicability.crossbows",
                    "Crossbows");
            default -> Component.translatableWithFallback(
                    "tooltip.runeforged.currency.applicability.equipment",
                    "Equipment");
        };
    }

    // Resolved reflectively so this common class does not load client-only code.
    private static boolean isDetailsKeyDown() {
        try {
            // The first successful lookup is cached; a failed lookup is retried on every call
            // because nothing is stored.
            Method method = cachedIsDetailsKeyDown;
            if (method == null) {
                Class<?> helperClass = Class.forName("com.callavio.client.ArpgClientKeyHelper");
                method = helperClass.getMethod("isDetailsKeyDown");
                cachedIsDetailsKeyDown = method;
            }
            Object result = method.invoke(null);
            // Any non-Boolean or null result counts as not pressed, and any Throwable from
            // loading, lookup or invocation also returns false.
            return result instanceof Boolean bool && bool;
        } catch (Throwable ignored) {
            return false;
        }
    }
}
