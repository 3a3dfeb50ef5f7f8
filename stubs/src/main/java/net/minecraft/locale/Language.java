// Stand-in for the game's Language: the translation table (key -> text); the launcher loads en_us.json into it.
package net.minecraft.locale;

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

    // Replaces the table with these entries.
    public static void load(Map<String, String> entries) {
        instance = new Language(entries);
    }

    public String getOrDefault(String key, String defaultValue) {
        return table.getOrDefault(key, defaultValue);
    }
}
