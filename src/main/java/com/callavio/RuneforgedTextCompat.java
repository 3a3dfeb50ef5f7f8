/*
 * Rewrites chat components and translation keys that still use the legacy namespace.
 * normalizeLegacyTranslations rebuilds a component tree: it replaces each translatable key through
 * normalizeLegacyTranslationKey and recurses into translation arguments and siblings. The key
 * method first repairs two malformed weapon-family key shapes. Otherwise it swaps the namespace
 * after a known category prefix, or at the root.
 */
package com.callavio;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.contents.TranslatableContents;

public final class RuneforgedTextCompat {
    /**
     * Category prefixes that come before the namespace in a key. Each ends with a dot because the
     * legacy id and another dot are appended to it when matching.
     */
    private static final List<String> NAMESPACED_TRANSLATION_PREFIXES = List.of(
            "item.",
            "tooltip.",
            "affix.",
            "affix_display.",
            "advancement.",
            "itemGroup.",
            "modmenu.summaryTranslation.",
            "modmenu.descriptionTranslation."
    );

    private RuneforgedTextCompat() {
    }

    public static MutableComponent normalizeLegacyTranslations(Component component) {
        if (component == null) {
            // Null input yields an empty component rather than null, so the recursive calls for
            // arguments and siblings always append a real component.
            return Component.empty();
        }

        MutableComponent normalized;
        if (component.getContents() instanceof TranslatableContents translatableContents) {
            // The argument array is cloned so that replacing nested components does not overwrite
            // the original component's argument array.
            Object[] args = translatableContents.getArgs().clone();
            for (int i = 0; i < args.length; i++) {
                if (args[i] instanceof Component nestedComponent) {
                    args[i] = normalizeLegacyTranslations(nestedComponent);
                }
            }
            normalized = Component.translatable(normalizeLegacyTranslationKey(translatableContents.getKey()), args);
        } else {
            // plainCopy copies only the contents, without style or siblings; both are reattached
            // below for either branch.
            normalized = component.plainCopy();
        }

        // The style is reapplied after rebuilding, because neither Component.translatable nor
        // plainCopy carries it over.
        normalized.withStyle(component.getStyle());
        for (Component sibling : component.getSiblings()) {
            normalized.append(normalizeLegacyTranslations(sibling));
        }

        return normalized;
    }

    /**
     * Checks run in this order and the first rewrite wins: malformed weapon-family keys, then
     * known prefixes, then a bare legacy root. For example "item.callavio.iron_dagger" becomes
     * "item.runeforged.iron_dagger". Null or blank keys are returned as given.
     */
    public static String normalizeLegacyTranslationKey(String key) {
        if (key == null || key.isBlank()) {
            return key;
        }

        String normalizedMalformedKey = normalizeMalformedGeneratedWeaponFamilyKey(key);
        // A repaired malformed key returns immediately, so the prefix rules below never see it.
        if (!normalizedMalformedKey.equals(key)) {
            return normalizedMalformedKey;
        }

        for (String prefix : NAMESPACED_TRANSLATION_PREFIXES) {
            String legacyPrefix = prefix + Runeforged.LEGACY_MOD_ID + ".";
            if (key.startsWith(legacyPrefix)) {
                return prefix + Runeforged.MOD_ID + "." + key.substring(legacyPrefix.length());
            }
        }

        // Handles keys with no category prefix, e.g. "callavio.x" becomes "runeforged.x".
        String legacyRootPrefix = Runeforged.LEGACY_MOD_ID + ".";
        if (key.startsWith(legacyRootPrefix)) {
            return Runeforged.MOD_ID + "." + key.substring(legacyRootPrefix.length());
        }

        return key;
    }

    private static String normalizeMalformedGeneratedWeaponFamilyKey(String key) {
        // The current mod id is tried first, then the legacy one; both shapes are rewritten to the
        // same well-formed current key.
        String suffix = malformedGeneratedWeaponFamilySuffix(key, Runeforged.MOD_ID);
        if (suffix == null) {
            suffix = malformedGeneratedWeaponFamilySuffix(key, Runeforged.LEGACY_MOD_ID);
        }
        return suffix == null ? key : "tooltip." + Runeforged.MOD_ID + ".weapon_family." + suffix;
    }

    private static String malformedGeneratedWeaponFamilySuffix(String key, String modId) {
        // Matches keys where the mod id runs straight into "weapon_family." with no dot, after
        // either a colon or a dot. For example, "tooltip:runeforgedweapon_family.sword" yields the
        // suffix "sword".
        String colonPrefix = "tooltip:" + modId + "weapon_family.";
        if (key.startsWith(colonPrefix)) {
            return key.substring(colonPrefix.length());
        }

        String dotPrefix = "tooltip." + modId + "weapon_family.";
        return key.startsWith(dotPrefix) ? key.substring(dotPrefix.length()) : null;
    }
}
