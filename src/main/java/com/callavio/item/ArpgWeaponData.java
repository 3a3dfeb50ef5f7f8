/*
 * Immutable record of a weapon's rolled item data: its quality, a list of random affixes, lists of
 * fixed and sealed fixed affixes, single legendary, cursed, unique and infusion affix slots, curse
 * variant settings and infusion progress. The compact constructor normalizes every instance. It
 * clears fields that the quality does not allow, clamps progress and rejects random-affix counts
 * the quality cannot hold. Each with* method copies the current values, changes one part and
 * rebuilds through the canonical constructor, so the same rules run on every change. CODEC stores
 * the data as named fields, and STREAM_CODEC reuses that codec for network transfer.
 */
package com.callavio.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * The legendary, cursed, unique and infusion slots use null for an empty slot. After construction,
 * cursedVariant is never null, because non-cursed items get NORMAL and cursed items get a default
 * derived from cursedAffixOptional.
 */
public record ArpgWeaponData(
        ArpgItemQuality quality,
        List<ArpgAffixInstance> affixes,
        List<ArpgAffixInstance> fixedAffixes,
        List<ArpgAffixInstance> sealedFixedAffixes,
        ArpgAffixInstance legendaryAffix,
        ArpgAffixInstance cursedAffix,
        ArpgAffixInstance uniqueAffix,
        boolean cursedAffixOptional,
        ArpgCursedVariant cursedVariant,
        double infusionProgress,
        ArpgAffixInstance infusionAffix
) {
    /**
     * Null slots are written as absent optional fields, and absent fields decode back to null.
     * cursed_variant is written only for CURSED quality. When it is absent on decode, the
     * constructor derives the variant from cursed_affix_optional, so data saved without a variant
     * still loads. Omitted fixed lists, flag and progress fall back to empty, false and 0.0.
     */
    public static final Codec<ArpgWeaponData> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            ArpgItemQuality.CODEC.fieldOf("quality").forGetter(ArpgWeaponData::quality),
            ArpgAffixInstance.CODEC.listOf().fieldOf("affixes").forGetter(ArpgWeaponData::affixes),
            ArpgAffixInstance.CODEC.listOf().optionalFieldOf("fixed_affixes", List.of()).forGetter(ArpgWeaponData::fixedAffixes),
            ArpgAffixInstance.CODEC.listOf().optionalFieldOf("sealed_fixed_affixes", List.of()).forGetter(ArpgWeaponData::sealedFixedAffixes),
            ArpgAffixInstance.CODEC.optionalFieldOf("legendary_affix").forGetter(data -> java.util.Optional.ofNullable(data.legendaryAffix())),
            ArpgAffixInstance.CODEC.optionalFieldOf("cursed_affix").forGetter(data -> java.util.Optional.ofNullable(data.cursedAffix())),
            ArpgAffixInstance.CODEC.optionalFieldOf("unique_affix").forGetter(data -> java.util.Optional.ofNullable(data.uniqueAffix())),
            Codec.BOOL.optionalFieldOf("cursed_affix_optional", false).forGetter(ArpgWeaponData::cursedAffixOptional),
            ArpgCursedVariant.CODEC.optionalFieldOf("cursed_variant").forGetter(data -> data.quality() == ArpgItemQuality.CURSED ? java.util.Optional.of(data.cursedVariant()) : java.util.Optional.empty()),
            Codec.DOUBLE.optionalFieldOf("infusion_progress", 0.0D).forGetter(ArpgWeaponData::infusionProgress),
            ArpgAffixInstance.CODEC.optionalFieldOf("infusion_affix").forGetter(data -> java.util.Optional.ofNullable(data.infusionAffix()))
    ).apply(instance, (
            quality,
            affixes,
            fixedAffixes,
            sealedFixedAffixes,
            legendaryAffix,
            cursedAffix,
            uniqueAffix,
            cursedAffixOptional,
            cursedVariant,
            infusionProgress,
            infusionAffix
    ) -> new ArpgWeaponData(
            quality,
            affixes,
            fixedAffixes,
            sealedFixedAffixes,
            legendaryAffix.orElse(null),
            cursedAffix.orElse(null),
            uniqueAffix.orElse(null),
            cursedAffixOptional,
            cursedVariant.orElse(null),
            infusionProgress,
            infusionAffix.orElse(null)
    )));
    /**
     * Reuses the map codec over a registry-aware buffer, so the network format follows every CODEC
     * field change without a separate encoder.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ArpgWeaponData> STREAM_CODEC = ByteBufCodecs.fromCodecWithRegistries(CODEC);

    public ArpgWeaponData {
        // Quality is defaulted before anything else because the later checks all call methods on
        // it.
        quality = quality == null ? ArpgItemQuality.COMMON : quality;
        // Null lists become empty, and List.copyOf makes an immutable copy, so later changes to
        // the caller's list cannot reach the record. List.copyOf also rejects null elements with a
        // NullPointerException.
        affixes = List.copyOf(affixes == null ? List.of() : affixes);
        fixedAffixes = List.copyOf(fixedAffixes == null ? List.of() : fixedAffixes);
        sealedFixedAffixes = List.copyOf(sealedFixedAffixes == null ? List.of() : sealedFixedAffixes);
        // Legendary affixes only exist on legendary items and are always tier T1
        if (quality != ArpgItemQuality.LEGENDARY) {
            legendaryAffix = null;
        } else if (legendaryAffix != null && legendaryAffix.tier() != ArpgAffixTier.T1) {
            // Rebuilt with the same id and roll, so only the tier changes.
            legendaryAffix = new ArpgAffixInstance(legendaryAffix.affixId(), ArpgAffixTier.T1, legendaryAffix.roll());
        }
        // This must run before the clamp, because Math.min and Math.max return NaN when given NaN.
        // Without it, NaN would survive as the stored progress.
        if (!Double.isFinite(infusionProgress)) {
            infusionProgress = 0.0D;
        }
        // Keeps progress in [0, 1]. For example, 1.7 becomes 1.0 and -0.2 becomes 0.0.
        infusionProgress = Math.max(0.0D, Math.min(1.0D, infusionProgress));
        // Every non-cursed item ends with no cursed affix, a false flag and the NORMAL variant,
        // whatever the caller passed in.
        if (quality != ArpgItemQuality.CURSED) {
            cursedAffix = null;
            cursedAffixOptional = false;
            cursedVariant = ArpgCursedVariant.NORMAL;
        } else {
            // A missing variant is derived from the flag: true gives ALIEN and false gives NORMAL.
            cursedVariant = cursedVariant == null ? (cursedAffixOptional ? ArpgCursedVariant.ALIEN : ArpgCursedVariant.NORMAL) : cursedVariant;
            // The variant decides the flag, so a conflicting pair follows the variant. For
            // example, flag false with RUNE ends as RUNE with the flag true.
            cursedAffixOptional = cursedVariant != ArpgCursedVariant.NORMAL;
        }
        // Common items cannot carry infusion, so progress and the infusion affix are dropped even
        // if they were passed in.
        if (quality.isCommon()) {
            infusionProgress = 0.0D;
            infusionAffix = null;
        }
        // Only the random affix list is checked against the quality. Fixed, sealed and single-slot
        // affixes do not count toward this limit.
        if (!quality.supportsAffixCount(affixes.size())) {
            throw new IllegalArgumentException("Quality " + quality.getSerializedName() + " cannot hold " + affixes.size() + " affixes");
        }
    }

    /**
     * Same as the canonical constructor, but with no legendary affix. A null variant lets the
     * constructor derive it from the flag.
     */
    public ArpgWeaponData(
            ArpgItemQuality quality,
            List<ArpgAffixInstance> affixes,
            List<ArpgAffixInstance> fixedAffixes,
            List<ArpgAffixInstance> sealedFixedAffixes,
            ArpgAffixInstance cursedAffix,
            ArpgAffixInstance uniqueAffix,
            boolean cursedAffixOptional,
            ArpgCursedVariant cursedVariant,
            double infusionProgress,
            ArpgAffixInstance infusionAffix
    ) {
        this(quality, affixes, fixedAffixes, sealedFixedAffixes, null, cursedAffix, uniqueAffix, cursedAffixOptional,
                cursedVariant, infusionProgress, infusionAffix);
    }

    /**
     * Also starts with zero infusion progress and no infusion affix.
     */
    public ArpgWeaponData(
            ArpgItemQuality quality,
            List<ArpgAffixInstance> affixes,
            List<ArpgAffixInstance> fixedAffixes,
            List<ArpgAffixInstance> sealedFixedAffixes,
            ArpgAffixInstance cursedAffix,
            ArpgAffixInstance uniqueAffix,
            boolean cursedAffixOptional,
            ArpgCursedVariant cursedVariant
    ) {
        this(quality, affixes, fixedAffixes, sealedFixedAffixes, null, cursedAffix, uniqueAffix, cursedAffixOptional,
                cursedVariant, 0.0D, null);
    }

    /**
     * The shorter constructors from here on all delegate to the eight-argument form. Lists they do
     * not take become empty, slots become null, the flag becomes false and the variant is derived.
     */
    public ArpgWeaponData(
            ArpgItemQuality quality,
            List<ArpgAffixInstance> affixes,
            ArpgAffixInstance cursedAffix,
            ArpgAffixInstance uniqueAffix,
            boolean cursedAffixOptional
    ) {
        this(quality, affixes, List.of(), List.of(), cursedAffix, uniqueAffix, cursedAffixOptional, null);
    }

    public ArpgWeaponData(ArpgItemQuality quality, List<ArpgAffixInstance> affixes) {
        this(quality, affixes, List.of(), List.of(), null, null, false, null);
    }

    public ArpgWeaponData(ArpgItemQuality quality, List<ArpgAffixInstance> affixes, ArpgAffixInstance cursedAffix) {
        this(quality, affixes, List.of(), List.of(), cursedAffix, null, false, null);
    }

    public ArpgWeaponData(
            ArpgItemQuality quality,
            List<ArpgAffixInstance> affixes,
            ArpgAffixInstance cursedAffix,
            ArpgAffixInstance uniqueAffix,
            boolean cursedAffixOptional,
            ArpgCursedVariant cursedVariant
    ) {
        this(quality, affixes, List.of(), List.of(), cursedAffix, uniqueAffix, cursedAffixOptional, cursedVariant);
    }

    public ArpgWeaponData(
            ArpgItemQuality quality,
            List<ArpgAffixInstance> affixes,
            List<ArpgAffixInstance> fixedAffixes
    ) {
        this(quality, affixes, fixedAffixes, List.of(), null, null, false, null);
    }

    public ArpgWeaponData(
            ArpgItemQuality quality,
            List<ArpgAffixInstance> affixes,
            List<ArpgAffixInstance> fixedAffixes,
            ArpgAffixInstance cursedAffix,
            ArpgAffixInstance uniqueAffix,
            boolean cursedAffixOptional
    ) {
        this(quality, affixes, fixedAffixes, List.of(), cursedAffix, uniqueAffix, cursedAffixOptional, null);
    }

    public ArpgWeaponData(
            ArpgItemQuality quality,
            List<ArpgAffixInstance> affixes,
            List<ArpgAffixInstance> fixedAffixes,
            ArpgAffixInstance cursedAffix,
            ArpgAffixInstance uniqueAffix,
            boolean cursedAffixOptional,
            ArpgCursedVariant cursedVariant
    ) {
        this(quality, affixes, fixedAffixes, List.of(), cursedAffix, uniqueAffix, cursedAffixOptional, cursedVariant);
    }

    public ArpgWeaponData(
            ArpgItemQuality quality,
            List<ArpgAffixInstance> affixes,
            List<ArpgAffixInstance> fixedAffixes,
            List<ArpgAffixInstance> sealedFixedAffixes
    ) {
        this(quality, affixes, fixedAffixes, sealedFixedAffixes, null, null, false, null);
    }

    /**
     * Counts only the random affixes, which is the same count the quality limit checks.
     */
    public int affixCount() {
        return affixes.size();
    }

    /**
     * Adds the three lists plus one for each filled legendary, cursed or unique slot, and the
     * infusion affix is not counted. For example, 3 random, 1 fixed and a cursed affix give 5.
     */
    public int totalAffixCount() {
        return affixes.size() + fixedAffixes.size() + sealedFixedAffixes.size()
                + (legendaryAffix == null ? 0 : 1) + (cursedAffix == null ? 0 : 1) + (uniqueAffix == null ? 0 : 1);
    }

    /**
     * True when the item differs from a plain empty common item. The curse variant alone is not
     * checked, because it is always NORMAL unless the quality is CURSED, and the quality test
     * already covers that case.
     */
    public boolean hasAnyData() {
        return quality == ArpgItemQuality.LEGENDARY
                || !quality.isCommon()
                || !affixes.isEmpty()
                || !fixedAffixes.isEmpty()
                || !sealedFixedAffixes.isEmpty()
                || legendaryAffix != null
                || cursedAffix != null
                || uniqueAffix != null
                || infusionProgress > 0.0D
                || infusionAffix != null;
    }

    /**
     * Compares random affixes only against randomAffixLimit.
     */
    public boolean canAddAffix() {
        return affixCount() < randomAffixLimit();
    }

    /**
     * Legendary quality allows 5 random affixes, and every other quality uses its own maxAffixes
     * value.
     */
    public int randomAffixLimit() {
        return quality == ArpgItemQuality.LEGENDARY ? 5 : quality.maxAffixes();
    }

    /**
     * Keeps the legendary slot only when the new quality is LEGENDARY and the curse fields only
     * when it is CURSED. The unique affix and infusion carry over, although the constructor still
     * drops infusion for a common quality. This throws IllegalArgumentException if the new quality
     * cannot hold the current random-affix count.
     */
    public ArpgWeaponData withQuality(ArpgItemQuality updatedQuality) {
        return new ArpgWeaponData(
                updatedQuality,
                affixes,
                fixedAffixes,
                sealedFixedAffixes,
                updatedQuality == ArpgItemQuality.LEGENDARY ? legendaryAffix : null,
                updatedQuality == ArpgItemQuality.CURSED ? cursedAffix : null,
                uniqueAffix,
                updatedQuality == ArpgItemQuality.CURSED && cursedAffixOptional,
                updatedQuality == ArpgItemQuality.CURSED ? cursedVariant : ArpgCursedVariant.NORMAL,
                infusionProgress,
                infusionAffix
        );
    }

    /**
     * Appends to a mutable copy. The constructor throws IllegalArgumentException if the quality
     * cannot hold the larger count.
     */
    public ArpgWeaponData withAddedAffix(ArpgAffixInstance affix) {
        List<ArpgAffixInstance> updatedAffixes = new ArrayList<>(affixes);
        updatedAffixes.add(affix);
        return new ArpgWeaponData(quality, updatedAffixes, fixedAffixes, sealedFixedAffixes, legendaryAffix, cursedAffix,
                uniqueAffix, cursedAffixOptional, cursedVariant, infusionProgress, infusionAffix);
    }

    /**
     * The given list is copied by the constructor and checked against the quality's limit.
     */
    public ArpgWeaponData withAffixes(List<ArpgAffixInstance> updatedAffixes) {
        return new ArpgWeaponData(quality, updatedAffixes, fixedAffixes, sealedFixedAffixes, legendaryAffix, cursedAffix,
                uniqueAffix, cursedAffixOptional, cursedVariant, infusionProgress, infusionAffix);
    }

    /**
     * Fixed affixes are not limited by quality, so adding one never fails the count check.
     */
    public ArpgWeaponData withAddedFixedAffix(ArpgAffixInstance affix) {
        List<ArpgAffixInstance> updatedFixedAffixes = new ArrayList<>(fixedAffixes);
        updatedFixedAffixes.add(affix);
        return new ArpgWeaponData(quality, affixes, updatedFixedAffixes, sealedFixedAffixes, legendaryAffix, cursedAffix,
                uniqueAffix, cursedAffixOptional, cursedVariant, infusionProgress, infusionAffix);
    }

    public ArpgWeaponData withFixedAffixes(List<ArpgAffixInstance> updatedFixedAffixes) {
        return new ArpgWeaponData(quality, affixes, updatedFixedAffixes, sealedFixedAffixes, legendaryAffix, cursedAffix,
                uniqueAffix, cursedAffixOptional, cursedVariant, infusionProgress, infusionAffix);
    }

    /**
     * Builds a copy with one more sealed fixed affix, leaving the other lists untouched.
     */
    public ArpgWeaponData withAddedSealedFixedAffix(ArpgAffixInstance affix) {
        List<ArpgAffixInstance> updatedSealedFixedAffixes = new ArrayList<>(sealedFixedAffixes);
        updatedSealedFixedAffixes.add(affix);
        return new ArpgWeaponData(quality, affixes, fixedAffixes, updatedSealedFixedAffixes, legendaryAffix, cursedAffix,
                uniqueAffix, cursedAffixOptional, cursedVariant, infusionProgress, infusionAffix);
    }

    public ArpgWeaponData withSealedFixedAffixes(List<ArpgAffixInstance> updatedSealedFixedAffixes) {
        return new ArpgWeaponData(quality, affixes, fixedAffixes, updatedSealedFixedAffixes, legendaryAffix, cursedAffix,
                uniqueAffix, cursedAffixOptional, cursedVariant, infusionProgress, infusionAffix);
    }

    /**
     * On a non-legendary item the constructor discards this affix, and a non-T1 tier is raised to
     * T1.
     */
    public ArpgWeaponData withLegendaryAffix(ArpgAffixInstance updatedLegendaryAffix) {
        return new ArpgWeaponData(quality, affixes, fixedAffixes, sealedFixedAffixes, updatedLegendaryAffix, cursedAffix,
                uniqueAffix, cursedAffixOptional, cursedVariant, infusionProgress, infusionAffix);
    }

    /**
     * Has no effect unless the quality is CURSED, because the constructor clears the slot
     * otherwise.
     */
    public ArpgWeaponData withCursedAffix(ArpgAffixInstance updatedCursedAffix) {
        return new ArpgWeaponData(quality, affixes, fixedAffixes, sealedFixedAffixes, legendaryAffix, updatedCursedAffix,
                uniqueAffix, cursedAffixOptional, cursedVariant, infusionProgress, infusionAffix);
    }

    /**
     * The unique slot is not tied to quality, so it is kept on every quality.
     */
    public ArpgWeaponData withUniqueAffix(ArpgAffixInstance updatedUniqueAffix) {
        return new ArpgWeaponData(quality, affixes, fixedAffixes, sealedFixedAffixes, legendaryAffix, cursedAffix,
                updatedUniqueAffix, cursedAffixOptional, cursedVariant, infusionProgress, infusionAffix);
    }

    /**
     * Sets the flag to variant != NORMAL. Passing null sets the flag true, which makes the
     * constructor choose ALIEN on a cursed item. On other qualities the constructor resets both
     * values.
     */
    public ArpgWeaponData withCursedVariant(ArpgCursedVariant variant) {
        return new ArpgWeaponData(quality, affixes, fixedAffixes, sealedFixedAffixes, legendaryAffix, cursedAffix,
                uniqueAffix, variant != ArpgCursedVariant.NORMAL, variant, infusionProgress, infusionAffix);
    }

    /**
     * Returns this unchanged on non-cursed items, since the constructor would reset the fields
     * anyway.
     */
    public ArpgWeaponData withCursedAffixOptional(boolean optional) {
        if (quality != ArpgItemQuality.CURSED) {
            return this;
        }
        // Turning the flag on keeps a RUNE or SEALED variant and turns any other variant into
        // ALIEN. Turning it off always gives NORMAL.
        ArpgCursedVariant targetVariant = optional
                ? switch (cursedVariant) {
            case RUNE -> ArpgCursedVariant.RUNE;
            case SEALED -> ArpgCursedVariant.SEALED;
            default -> ArpgCursedVariant.ALIEN;
        }
                : ArpgCursedVariant.NORMAL;
        return new ArpgWeaponData(quality, affixes, fixedAffixes, sealedFixedAffixes, legendaryAffix, cursedAffix,
                uniqueAffix, optional, targetVariant, infusionProgress, infusionAffix);
    }

    /**
     * Removes by position, so an index outside the list makes ArrayList throw
     * IndexOutOfBoundsException.
     */
    public ArpgWeaponData withoutAffix(int index) {
        List<ArpgAffixInstance> updatedAffixes = new ArrayList<>(affixes);
        updatedAffixes.remove(index);
        return new ArpgWeaponData(quality, updatedAffixes, fixedAffixes, sealedFixedAffixes, legendaryAffix, cursedAffix,
                uniqueAffix, cursedAffixOptional, cursedVariant, infusionProgress, infusionAffix);
    }

    /**
     * An empty random list is kept even if the quality's affix-count check rejects zero, because
     * the constructor still throws in that case.
     */
    public ArpgWeaponData withoutAffixes() {
        return new ArpgWeaponData(quality, List.of(), fixedAffixes, sealedFixedAffixes, legendaryAffix, cursedAffix,
                uniqueAffix, cursedAffixOptional, cursedVariant, infusionProgress, infusionAffix);
    }

    /**
     * The value is clamped to [0, 1], NaN or infinite values become 0, and common items always end
     * at 0.
     */
    public ArpgWeaponData withInfusionProgress(double updatedInfusionProgress) {
        return new ArpgWeaponData(quality, affixes, fixedAffixes, sealedFixedAffixes, legendaryAffix, cursedAffix,
                uniqueAffix, cursedAffixOptional, cursedVariant, updatedInfusionProgress, infusionAffix);
    }

    /**
     * Common items discard this affix in the constructor.
     */
    public ArpgWeaponData withInfusionAffix(ArpgAffixInstance updatedInfusionAffix) {
        return new ArpgWeaponData(quality, affixes, fixedAffixes, sealedFixedAffixes, legendaryAffix, cursedAffix,
                uniqueAffix, cursedAffixOptional, cursedVariant, infusionProgress, updatedInfusionAffix);
    }

    /**
     * Clears both infusion fields while keeping every other field.
     */
    public ArpgWeaponData withoutInfusion() {
        return new ArpgWeaponData(quality, affixes, fixedAffixes, sealedFixedAffixes, legendaryAffix, cursedAffix,
                uniqueAffix, cursedAffixOptional, cursedVariant, 0.0D, null);
    }
}
