// Stand-in for the game's LootContext: only the members this mod calls, plain state, no game rules.
package net.minecraft.world.level.storage.loot;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.util.context.ContextKey;

public class LootContext {
    private final ServerLevel level;
    private final RandomSource random;
    private final float luck;
    private final Map<ContextKey<?>, Object> parameters = new HashMap<>();

    public LootContext(ServerLevel level, RandomSource random, float luck) {
        this.level = level;
        this.random = random;
        this.luck = luck;
    }

    /**
     * Changes this context in place and returns it; in the game, a loot context's parameters are
     * fixed once it is built.
     */
    public <T> LootContext withParameter(ContextKey<T> key, T value) {
        parameters.put(key, value);
        return this;
    }

    public RandomSource getRandom() {
        return random;
    }

    public float getLuck() {
        return luck;
    }

    @SuppressWarnings("unchecked")
    public <T> T getOptionalParameter(ContextKey<T> key) {
        return (T) parameters.get(key);
    }
}
