/*
 * Checks how the general, monster, affix and compat config loaders treat their JSON files in the
 * Fabric config directory. Missing files are written with defaults and a config_version key, and a
 * legacy general file is read only while the new one is absent. Malformed JSON leaves defaults in
 * memory and the file untouched, and out-of-range values are clamped and written back. Each load()
 * replaces the state that current() returns, so tests depend on the after-each hook to reset both
 * files and that state.
 */
package com.callavio.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callavio.item.ArpgAffixConfig;
import com.callavio.item.ArpgCompatConfig;
import com.callavio.monster.ArpgMonsterConfig;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import net.fabricmc.loader.api.FabricLoader;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The config files, loaded through each config's load() from the config dir. */
class ArpgGeneralConfigTest {
    private static final Path DIR = FabricLoader.getInstance().getConfigDir();
    private static final Path GENERAL = DIR.resolve("runeforged-general.json");
    /**
     * Only the general config has a legacy name here; the tests create it by hand and the hook
     * deletes it.
     */
    private static final Path LEGACY_GENERAL = DIR.resolve("callavio-general.json");

    @AfterEach
    void restoreDefaults() throws IOException {
        Files.deleteIfExists(LEGACY_GENERAL);
        Files.deleteIfExists(GENERAL);
        // Reloading with both files gone puts defaults back into current() and writes a fresh
        // default file, so no test sees another test's values.
        ArpgGeneralConfig.load();
    }

    @Test
    void missingFilesAreWrittenWithDefaults() throws IOException {
        String[] names = {"general", "monsters", "affixes", "compat"};
        for (String name : names) {
            Files.deleteIfExists(DIR.resolve("runeforged-" + name + ".json"));
        }
        ArpgGeneralConfig.load();
        ArpgMonsterConfig.load();
        ArpgAffixConfig.load();
        ArpgCompatConfig.load();
        for (String name : names) {
            assertTrue(Files.readString(DIR.resolve("runeforged-" + name + ".json")).contains("\"config_version\""), name);
        }
        assertTrue(Files.readString(GENERAL).contains("\"welcome_message_mode\": \"first_join_once\""));

        // The second start finds nothing to migrate in the default affix file.
        String affixes = Files.readString(DIR.resolve("runeforged-affixes.json"));
        // Comparing the whole text means any rewrite on a second load fails the test, even one
        // that only changes formatting.
        ArpgAffixConfig.load();
        assertEquals(affixes, Files.readString(DIR.resolve("runeforged-affixes.json")));
    }

    @Test
    void legacyFileIsReadOnlyWhileTheNewFileIsAbsent() throws IOException {
        Files.deleteIfExists(GENERAL);
        String legacy = "{\"monster_progression\": {\"world_progression\": {\"global_level_cap\": 42}}}";
        Files.writeString(LEGACY_GENERAL, legacy);
        ArpgGeneralConfig.load();
        assertEquals(42, ArpgGeneralConfig.current().monsterProgression().worldProgression().globalLevelCap());
        // The legacy values are carried into a newly written runeforged-general.json.
        assertTrue(Files.readString(GENERAL).contains("\"global_level_cap\": 42"));
        // The legacy file is left exactly as written, neither rewritten nor deleted.
        assertEquals(legacy, Files.readString(LEGACY_GENERAL));

        // Once the new file exists it wins over the legacy one.
        Files.writeString(GENERAL, "{\"monster_progression\": {\"world_progression\": {\"global_level_cap\": 77}}}");
        ArpgGeneralConfig.load();
        assertEquals(77, ArpgGeneralConfig.current().monsterProgression().worldProgression().globalLevelCap());
    }

    @Test
    void brokenFileLeavesDefaultsAndStaysUntouched() throws IOException {
        // Start from loaded defaults so the equality below shows that the broken load kept them,
        // rather than keeping the partly readable cap of 42.
        ArpgGeneralConfig.load();
        Files.writeString(GENERAL, "{\"monster_progression\": {\"world_progression\": {\"global_level_cap\": 42");
        ArpgGeneralConfig.load();
        assertEquals(ArpgGeneralConfig.defaults(), ArpgGeneralConfig.current());
        assertEquals("{\"monster_progression\": {\"world_progression\": {\"global_level_cap\": 42",
                Files.readString(GENERAL));
    }

    @Test
    void outOfRangeValuesAreClampedAndTheFileRewritten() throws IOException {
        // Both values are below their floors: global_level_cap 0 should become 1 and day_level_cap
        // -5 should become 0.
        Files.writeString(GENERAL, "{\"monster_progression\": {\"world_progression\": {\"global_level_cap\": 0, \"day_level_cap\": -5}}}");
        ArpgGeneralConfig.load();
        ArpgGeneralConfig.WorldProgressionConfig world = ArpgGeneralConfig.current().monsterProgression().worldProgression();
        assertEquals(1, world.globalLevelCap());
        assertEquals(0, world.dayLevelCap());
        String written = Files.readString(GENERAL);
        assertTrue(written.contains("\"global_level_cap\": 1") && written.contains("\"day_level_cap\": 0"), written);
        // The rewrite writes a full file, so keys missing from the input appear with their
        // defaults.
        assertTrue(written.contains("\"welcome_message_mode\": \"first_join_once\""), written);
    }
}
