// Stand-in helper (not a game class): an in-memory ValueOutput that can be read back as a ValueInput.
package net.minecraft.world.level.storage;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

// Values are kept as written; a getter whose stored value has another type returns the default.
public class SimpleValueStorage implements ValueInput, ValueOutput {
    private final Map<String, Object> values = new LinkedHashMap<>();

    @Override
    public void putString(String key, String value) {
        values.put(key, value);
    }

    @Override
    public void putInt(String key, int value) {
        values.put(key, value);
    }

    @Override
    public void putFloat(String key, float value) {
        values.put(key, value);
    }

    @Override
    public void putBoolean(String key, boolean value) {
        values.put(key, value);
    }

    @Override
    public Optional<String> getString(String key) {
        return values.get(key) instanceof String value ? Optional.of(value) : Optional.empty();
    }

    @Override
    public String getStringOr(String key, String defaultValue) {
        return getString(key).orElse(defaultValue);
    }

    @Override
    public Optional<Integer> getInt(String key) {
        return values.get(key) instanceof Integer value ? Optional.of(value) : Optional.empty();
    }

    @Override
    public int getIntOr(String key, int defaultValue) {
        return getInt(key).orElse(defaultValue);
    }

    @Override
    public float getFloatOr(String key, float defaultValue) {
        return values.get(key) instanceof Number value ? value.floatValue() : defaultValue;
    }

    @Override
    public boolean getBooleanOr(String key, boolean defaultValue) {
        return values.get(key) instanceof Boolean value ? value : defaultValue;
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
