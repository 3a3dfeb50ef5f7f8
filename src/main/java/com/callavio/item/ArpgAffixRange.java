/*
 * Linear value range for one affix tier: a roll of 0.5 over 2 to 6 resolves to 4, and any negative
 * roll resolves to min.
 */
package com.callavio.item;

public record ArpgAffixRange(double min, double max) {
    public ArpgAffixRange {
        if (max < min) {
            throw new IllegalArgumentException("Affix range max cannot be smaller than min");
        }
    }

    public double resolve(float roll) {
        return this.min + ((this.max - this.min) * Math.max(0.0F, roll));
    }
}
