// Stand-in for the game's Language: the translation table (key -> text); the launcher loads en_us.json into it.
package net.minecraft.locale;

import java.util.HashMap;
import java.util.Map;

public class Language {
    private static Language instance = new Language(Map.of());

    private final Map<String, String> table;

    public Language(Map<String, String> table) {
        this.table = Map.copyOf(table);
    }

    public static Language getInstance() {
        return instance;
    }

    public static void inject(Language language) {
        instance = language;
    }

    // Replaces the table with these entries.
    public static void load(Map<String, String> entries) {
        instance = new Language(entries);
    }

    // Adds entries over the current table (later files win).
    public static void loadMore(Map<String, String> entries) {
        Map<String, String> merged = new HashMap<>(instance.table);
        merged.putAll(entries);
        instance = new Language(merged);
    }

    public String getOrDefault(String key, String defaultValue) {
        return table.getOrDefault(key, defaultValue);
    }

    public String getOrDefault(String key) {
        return getOrDefault(key, key);
    }

    public boolean has(String key) {
        return table.containsKey(key);
    }

    public Map<String, String> entries() {
        return table;
    }
}
