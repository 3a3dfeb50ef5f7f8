// Stand-in for the game's ValueOutput: only the members this mod calls, plain state, no game rules.
package net.minecraft.world.level.storage;

public interface ValueOutput {
    void putString(String key, String value);

    void putInt(String key, int value);

    void putFloat(String key, float value);

    void putBoolean(String key, boolean value);
}
