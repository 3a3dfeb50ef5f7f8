// Stand-in for the game's GameRule: only the members this mod calls, plain state, no game rules.
package net.minecraft.world.level.gamerules;

public final class GameRule<T> {
    private final String id;
    private final T defaultValue;

    GameRule(String id, T defaultValue) {
        this.id = id;
        this.defaultValue = defaultValue;
    }

    public T defaultValue() {
        return defaultValue;
    }

    @Override
    public String toString() {
        return id;
    }
}
