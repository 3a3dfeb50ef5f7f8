/*
 * Declares accessors for an item render state's glint quality, cursed variant and display context,
 * plus a call to force the standard foil. Only the two default methods have code here.
 */
package com.callavio.client.render;

import com.callavio.item.ArpgCursedVariant;
import com.callavio.item.ArpgItemQuality;

import net.minecraft.world.item.ItemDisplayContext;

public interface ArpgItemRenderStateAccess {
    ArpgItemQuality callavio$getGlintQuality();

    void callavio$setGlintQuality(ArpgItemQuality quality);

    ArpgCursedVariant callavio$getCursedVariantGlint();

    void callavio$setCursedVariantGlint(ArpgCursedVariant cursedVariant);

    default boolean callavio$isAlienCursedGlint() {
        return callavio$getCursedVariantGlint() == ArpgCursedVariant.ALIEN;
    }

    /**
     * Passing false sets NORMAL, which also clears a RUNE or RUNE_WEAPON variant.
     */
    default void callavio$setAlienCursedGlint(boolean alienCursed) {
        callavio$setCursedVariantGlint(alienCursed ? ArpgCursedVariant.ALIEN : ArpgCursedVariant.NORMAL);
    }

    ItemDisplayContext callavio$getDisplayContext();

    void callavio$forceStandardFoil();
}
