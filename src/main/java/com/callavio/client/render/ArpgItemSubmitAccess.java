/*
 * Declares glint quality and cursed-variant accessors, with default methods that treat ALIEN as a
 * boolean flag over the variant.
 */
package com.callavio.client.render;

import com.callavio.item.ArpgCursedVariant;
import com.callavio.item.ArpgItemQuality;

public interface ArpgItemSubmitAccess {
    ArpgItemQuality callavio$getGlintQuality();

    void callavio$setGlintQuality(ArpgItemQuality quality);

    ArpgCursedVariant callavio$getCursedVariantGlint();

    void callavio$setCursedVariantGlint(ArpgCursedVariant cursedVariant);

    /**
     * Returns false for RUNE and RUNE_WEAPON as well as for NORMAL.
     */
    default boolean callavio$isAlienCursedGlint() {
        return callavio$getCursedVariantGlint() == ArpgCursedVariant.ALIEN;
    }

    default void callavio$setAlienCursedGlint(boolean alienCursed) {
        callavio$setCursedVariantGlint(alienCursed ? ArpgCursedVariant.ALIEN : ArpgCursedVariant.NORMAL);
    }
}
