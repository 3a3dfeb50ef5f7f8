/*
 * Defines each crafting currency as a constant bound to an item id and a display color, and
 * derives its gameplay traits from the constant itself. byItemId maps an item id string back to
 * its constant. isEnchantCurrency marks four of the constants, and glintQuality assigns a quality
 * to those four. minimumAffixTier and specialAllowedTiers build on that quality to pick which
 * affix tiers a special preview may roll. tooltipKeys turns the item id into per-line translation
 * keys.
 */
package com.callavio.item;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public enum ArpgCurrencyDefinition {
    SHAPING_STONE("shaping_stone", ArpgItemQuality.MAGIC.color()),
    REINFORCEMENT_STONE("reinforcement_stone", ArpgItemQuality.MAGIC.color()),
    TEMPERING_STONE("tempering_stone", ArpgItemQuality.RARE.color()),
    REFORGING_STONE("reforging_stone", ArpgItemQuality.MAGIC.color()),
    RUNE_FRAGMENT("rune_fragment", ArpgItemQuality.MAGIC.color()),
    STRIPPING_STONE("stripping_stone", ArpgItemQuality.RARE.color()),
    ALIEN_ORB("alien_orb", 0xFF3333),
    SEALED_GEM("sealed_gem", ArpgItemQuality.CURSED.color()),
    INFUSION_GEM("infusion_gem", ArpgInfusionService.INFUSION_COLOR),
    PENANCE_STONE("penance_stone", ArpgItemQuality.LEGENDARY.color()),
    EDICT_STONE("edict_stone", ArpgItemQuality.LEGENDARY.color()),
    ASCENSION_STONE("ascension_stone", ArpgItemQuality.LEGENDARY.color()),
    CELESTIAL_FRAGMENT("celestial_fragment", ArpgItemQuality.LEGENDARY.color());

    private final String itemId;
    private final int color;

    /**
     * The color is an RGB int; most constants reuse a quality color, so a currency's tint tracks
     * the matching item quality.
     */
    ArpgCurrencyDefinition(String itemId, int color) {
        this.itemId = itemId;
        this.color = color;
    }

    public String itemId() {
        return itemId;
    }

    /**
     * Uses a linear scan over all constants and an exact, case-sensitive match; a null, blank or
     * unknown id yields an empty Optional instead of throwing.
     */
    public static Optional<ArpgCurrencyDefinition> byItemId(String itemId) {
        if (itemId == null || itemId.isBlank()) {
            return Optional.empty();
        }
        for (ArpgCurrencyDefinition definition : values()) {
            if (definition.itemId.equals(itemId)) {
                return Optional.of(definition);
            }
        }
        return Optional.empty();
    }

    public int color() {
        return color;
    }

    public boolean canApplyToEquipment() {
        // RUNE_FRAGMENT is the only currency that is refused on equipment.
        return this != RUNE_FRAGMENT;
    }

    public boolean isEnchantCurrency() {
        return switch (this) {
            case SHAPING_STONE, REINFORCEMENT_STONE, TEMPERING_STONE, ASCENSION_STONE -> true;
            default -> false;
        };
    }

    /**
     * Four identical enchant currencies upgrade into a special one (ArpgSpecialCurrencyUpgradeService).
     */
    public boolean supportsPreviewAffixUpgrade() {
        return isEnchantCurrency();
    }

    /**
     * No high-tier variant is crafted in this version.
     */
    public boolean supportsHighTierVariant() {
        return false;
    }

    public ArpgItemQuality glintQuality() {
        return switch (this) {
            // Non-enchant currencies all fall to COMMON, which minimumAffixTier maps to T4.
            case SHAPING_STONE, REINFORCEMENT_STONE -> ArpgItemQuality.MAGIC;
            case TEMPERING_STONE -> ArpgItemQuality.RARE;
            case ASCENSION_STONE -> ArpgItemQuality.LEGENDARY;
            default -> ArpgItemQuality.COMMON;
        };
    }

    public ArpgAffixTier minimumAffixTier() {
        // TEMPERING_STONE glints RARE, which the switch below would map to T2, so it is
        // special-cased to T3.
        if (this == TEMPERING_STONE) {
            return ArpgAffixTier.T3;
        }
        // Example: ASCENSION_STONE glints LEGENDARY and gets T1, SHAPING_STONE glints MAGIC and
        // gets T3, and ALIEN_ORB glints COMMON and gets T4.
        return switch (glintQuality()) {
            case LEGENDARY -> ArpgAffixTier.T1;
            case RARE -> ArpgAffixTier.T2;
            case MAGIC -> ArpgAffixTier.T3;
            default -> ArpgAffixTier.T4;
        };
    }

    public List<ArpgAffixTier> specialAllowedTiers() {
        List<ArpgAffixTier> tiers = new ArrayList<>();
        // Candidates are checked in T4-to-T1 order and that order is kept in the result; the
        // filter compares each against minimumAffixTier, which is recomputed on every pass.
        for (ArpgAffixTier tier : List.of(ArpgAffixTier.T4, ArpgAffixTier.T3, ArpgAffixTier.T2, ArpgAffixTier.T1)) {
            if (tier.isEqualOrBetterThan(minimumAffixTier())) {
                tiers.add(tier);
            }
        }
        // Returns an unmodifiable copy, so callers cannot alter the tier list.
        return List.copyOf(tiers);
    }

    public List<String> tooltipKeys() {
        // Example: RUNE_FRAGMENT yields only "tooltip.runeforged.currency.rune_fragment.line1";
        // constants not listed below get line1 and line2.
        String baseKey = "tooltip.runeforged.currency." + itemId;
        return switch (this) {
            case REFORGING_STONE -> List.of(baseKey + ".line1", baseKey + ".line2");
            case RUNE_FRAGMENT -> List.of(baseKey + ".line1");
            case STRIPPING_STONE -> List.of(baseKey + ".line1");
            case ASCENSION_STONE -> List.of(baseKey + ".line1", baseKey + ".line2");
            case CELESTIAL_FRAGMENT -> List.of(baseKey + ".line1");
            default -> List.of(baseKey + ".line1", baseKey + ".line2");
        };
    }
}
