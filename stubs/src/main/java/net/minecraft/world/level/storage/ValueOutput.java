// Stand-in for the game's ValueOutput: only the members this mod calls, plain state, no game rules.
package net.minecraft.world.level.storage;

public interface ValueOutput {
    ValueOutput child(String key);

    void discard(String key);

    void putString(String key, String value);

    void putInt(String key, int value);

    void putLong(String key, long value);

    void putFloat(String key, float value);

    void putDouble(String key, double value);

    void putBoolean(String key, boolean value);
}
