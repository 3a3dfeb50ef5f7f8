// Stand-in for the game's ValueInput: only the members this mod calls, plain state, no game rules.
package net.minecraft.world.level.storage;

import java.util.Optional;

public interface ValueInput {
    ValueInput childOrEmpty(String key);

    Optional<String> getString(String key);

    String getStringOr(String key, String defaultValue);

    Optional<Integer> getInt(String key);

    int getIntOr(String key, int defaultValue);

    long getLongOr(String key, long defaultValue);

    float getFloatOr(String key, float defaultValue);

    double getDoubleOr(String key, double defaultValue);

    boolean getBooleanOr(String key, boolean defaultValue);
}
