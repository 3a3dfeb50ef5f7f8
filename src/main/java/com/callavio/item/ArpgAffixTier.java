/*
 * Affix tiers from the weakest, T4, to the best, T0. Each tier has a lowercase name used by the
 * codec, by the translation key and by byName, plus a display colour; T3 to T1 take their colours
 * from item quality levels.
 */
package com.callavio.item;

import com.mojang.serialization.Codec;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.StringRepresentable;

public enum ArpgAffixTier implements StringRepresentable {
    T4("t4", 0xFFFFFF),
    T3("t3", ArpgItemQuality.MAGIC.color()),
    T2("t2", ArpgItemQuality.RARE.color()),
    T1("t1", ArpgItemQuality.LEGENDARY.color()),
    T0("t0", 0xFF3333);

    public static final Codec<ArpgAffixTier> CODEC = StringRepresentable.fromEnum(ArpgAffixTier::values);

    private final String serializedName;
    private final int color;

    ArpgAffixTier(String serializedName, int color) {
        this.serializedName = serializedName;
        this.color = color;
    }

    public int color() {
        return this.color;
    }

    /**
     * Relies on declaration order, where later constants rank higher, so
     * T0.isEqualOrBetterThan(T2) is true. Reordering the constants changes every comparison.
     */
    public boolean isEqualOrBetterThan(ArpgAffixTier other) {
        return this.ordinal() >= other.ordinal();
    }

    public MutableComponent getDisplayName() {
        return Component.translatable("tooltip.runeforged.affix_tier." + this.serializedName)
                .withStyle(style -> style.withColor(this.color).withItalic(false));
    }

    @Override
    public String getSerializedName() {
        return this.serializedName;
    }

    /**
     * Matches case-insensitively, so T2 and t2 both resolve; an unknown name throws.
     */
    public static ArpgAffixTier byName(String name) {
        for (ArpgAffixTier tier : values()) {
            if (tier.serializedName.equalsIgnoreCase(name)) {
                return tier;
            }
        }

        throw new IllegalArgumentException("Unknown affix tier: " + name);
    }
}
