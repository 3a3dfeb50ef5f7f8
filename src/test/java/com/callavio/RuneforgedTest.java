/*
 * Checks that Runeforged.normalizeLegacyNamespace rewrites the callavio namespace to runeforged,
 * keeps other namespaces and passes null through.
 */
package com.callavio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class RuneforgedTest {
    @Test
    void legacyNamespaceIsRewrittenAndOtherIdsKept() {
        assertEquals("runeforged:iron_dagger", Runeforged.normalizeLegacyNamespace("callavio:iron_dagger"));
        assertEquals("minecraft:iron_sword", Runeforged.normalizeLegacyNamespace("minecraft:iron_sword"));
        // A namespace that only begins with callavio is kept, so the match is on the whole
        // namespace.
        assertEquals("callaviox:iron_dagger", Runeforged.normalizeLegacyNamespace("callaviox:iron_dagger"));
        assertNull(Runeforged.normalizeLegacyNamespace(null));
    }
}
