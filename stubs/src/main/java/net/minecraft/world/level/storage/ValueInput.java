// Stand-in for the game's ValueInput: only the members this mod calls, plain state, no game rules.
package net.minecraft.world.level.storage;

import java.util.Optional;

public interface ValueInput {
    Optional<String> getString(String key);

    String getStringOr(String key, String defaultValue);

    Optional<Integer> getInt(String key);

    int getIntOr(String key, int defaultValue);

    float getFloatOr(String key, float defaultValue);

    boolean getBooleanOr(String key, boolean defaultValue);
}
