/*
 * Defines the five item quality tiers as an enum whose constants carry fixed settings per tier: a
 * serialized name, a colour, an affix range, flags for glint, enhancement, durability and repair,
 * and a bonus fraction. CODEC and byName turn stored text back into a tier by its serialized name.
 * fromEliteAffixCount maps an affix count to a tier, and getDisplayName builds the coloured
 * tooltip label from the name and colour.
 */
package com.callavio.item;

import com.mojang.serialization.Codec;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.StringRepresentable;

public enum ArpgItemQuality implements StringRepresentable {
    /**
     * Arguments follow the constructor order: serialized name, colour, minimum and maximum
     * affixes, glint, canBeEnhanced, doublesDurability, disablesRepair, qualityBonus. CURSED is
     * the one tier that cannot be enhanced and disables repair.
     */
    COMMON("common", 0xFFFFFF, 0, 0, false, true, false, false, 0.00D),
    MAGIC("magic", 0x4AA3FF, 1, 3, true, true, false, false, 0.50D),
    RARE("rare", 0xFF7BFF, 4, 5, true, true, false, false, 0.75D),
    LEGENDARY("legendary", 0xFF8C1A, 6, 6, true, true, false, false, 0.90D),
    CURSED("cursed", 0x682A93, 1, 7, true, false, false, true, 1.00D);

    /**
     * Encodes and decodes through getSerializedName, so changing a serialized name changes how
     * values that are already stored decode.
     */
    public static final Codec<ArpgItemQuality> CODEC = StringRepresentable.fromEnum(ArpgItemQuality::values);

    private final String serializedName;
    private final int color;
    private final int minAffixes;
    private final int maxAffixes;
    private final boolean glint;
    private final boolean canBeEnhanced;
    private final boolean doublesDurability;
    private final boolean disablesRepair;
    private final double qualityBonus;

    ArpgItemQuality(String serializedName, int color, int minAffixes, int maxAffixes, boolean glint, boolean canBeEnhanced, boolean doublesDurability, boolean disablesRepair, double qualityBonus) {
        this.serializedName = serializedName;
        this.color = color;
        this.minAffixes = minAffixes;
        this.maxAffixes = maxAffixes;
        this.glint = glint;
        this.canBeEnhanced = canBeEnhanced;
        this.doublesDurability = doublesDurability;
        this.disablesRepair = disablesRepair;
        this.qualityBonus = qualityBonus;
    }

    public int color() {
        return this.color;
    }

    public int minAffixes() {
        return this.minAffixes;
    }

    public int maxAffixes() {
        return this.maxAffixes;
    }

    public boolean hasGlint() {
        return this.glint;
    }

    public boolean canBeEnhanced() {
        return this.canBeEnhanced;
    }

    public boolean doublesDurability() {
        return this.doublesDurability;
    }

    public boolean disablesRepair() {
        return this.disablesRepair;
    }

    public double qualityBonus() {
        return this.qualityBonus;
    }

    /**
     * This is tied to the CURSED constant itself rather than to a constructor flag.
     */
    public boolean disablesEnchanting() {
        return this == CURSED;
    }

    /**
     * Accepts any count from zero up to maxAffixes, so RARE accepts 0 through 5.
     */
    public boolean supportsAffixCount(int affixCount) {
        return affixCount >= 0 && affixCount <= this.maxAffixes;
    }

    public boolean isCommon() {
        return this == COMMON;
    }

    public MutableComponent getDisplayName() {
        // For RARE the key is tooltip.runeforged.quality.rare. The text takes the tier's colour,
        // and italics are turned off explicitly.
        return Component.translatable("tooltip.runeforged.quality." + this.serializedName)
                .withStyle(style -> style.withColor(this.color).withItalic(false));
    }

    @Override
    public String getSerializedName() {
        return this.serializedName;
    }

    /**
     * Matches without regard to case, so "Rare" gives RARE. A null or unknown name falls through
     * the loop and throws IllegalArgumentException.
     */
    public static ArpgItemQuality byName(String name) {
        for (ArpgItemQuality quality : values()) {
            if (quality.serializedName.equalsIgnoreCase(name)) {
                return quality;
            }
        }
        throw new IllegalArgumentException("Unknown item quality: " + name);
    }

    /**
     * Counts 1, 2 and 3 give MAGIC, RARE and LEGENDARY, 4 or more gives CURSED, and 0 or any
     * negative count gives COMMON.
     */
    public static ArpgItemQuality fromEliteAffixCount(int affixCount) {
        return switch (affixCount) {
            case 1 -> MAGIC;
            case 2 -> RARE;
            case 3 -> LEGENDARY;
            default -> affixCount > 0 ? CURSED : COMMON;
        };
    }
}
