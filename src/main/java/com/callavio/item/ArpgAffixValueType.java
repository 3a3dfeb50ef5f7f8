/*
 * Formats resolved affix values for display as plain numbers or percentages, with a leading plus
 * sign on any value that is not negative.
 */
package com.callavio.item;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public enum ArpgAffixValueType {
    FLAT,
    PERCENT;

    public String format(double value, int precision) {
        String formatted = formatNumber(value, precision);
        // Negative values already get a minus sign from the formatter, and zero is shown as +0.
        String prefix = value < 0.0D ? "" : "+";
        return switch (this) {
            case FLAT -> prefix + formatted;
            case PERCENT -> prefix + formatted + "%";
        };
    }

    public static ArpgAffixValueType byName(String name) {
        for (ArpgAffixValueType valueType : values()) {
            if (valueType.name().equalsIgnoreCase(name)) {
                return valueType;
            }
        }

        throw new IllegalArgumentException("Unknown affix value type: " + name);
    }

    /**
     * Builds a pattern with exactly precision decimals: precision 2 gives 0.00, so 1.5 renders as
     * 1.50. Locale.ROOT keeps a dot as the decimal separator, and DecimalFormat rounds half-even
     * by default.
     */
    private static String formatNumber(double value, int precision) {
        StringBuilder pattern = new StringBuilder("0");
        if (precision > 0) {
            pattern.append('.');
            for (int i = 0; i < precision; i++) {
                pattern.append('0');
            }
        }

        DecimalFormat decimalFormat = new DecimalFormat(pattern.toString(), DecimalFormatSymbols.getInstance(Locale.ROOT));
        decimalFormat.setGroupingUsed(false);
        return decimalFormat.format(value);
    }
}
