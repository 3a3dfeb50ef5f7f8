/*
 * Holds a pending affix count range, saved under min_affixes and max_affixes.
 */
package com.callavio.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

public record ArpgPendingAffixRoll(int minAffixes, int maxAffixes) {
    public static final Codec<ArpgPendingAffixRoll> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.INT.fieldOf("min_affixes").forGetter(ArpgPendingAffixRoll::minAffixes),
            Codec.INT.fieldOf("max_affixes").forGetter(ArpgPendingAffixRoll::maxAffixes)).apply(instance, ArpgPendingAffixRoll::new));

    /**
     * Clamps every construction, decoded ones included: (-2, -5) becomes (0, 0) and (3, 1) becomes
     * (3, 3).
     */
    public ArpgPendingAffixRoll {
        minAffixes = Math.max(0, minAffixes);
        maxAffixes = Math.max(minAffixes, maxAffixes);
    }

    /**
     * True when the range allows one count only, such as (2, 2).
     */
    public boolean isFixed() {
        return minAffixes == maxAffixes;
    }
}
