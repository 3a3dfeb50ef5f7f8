// Stand-in for the game's GameRules: only the members this mod calls, plain state, no game rules.
package net.minecraft.world.level.gamerules;

import java.util.HashMap;
import java.util.Map;

// Each level holds one GameRules; a rule never set reads as its default value.
public class GameRules {
    public static final GameRule<Boolean> MOB_DROPS = new GameRule<>("mob_drops", true);

    private final Map<GameRule<?>, Object> values = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T> T get(GameRule<T> rule) {
        Object value = values.get(rule);
        return value != null ? (T) value : rule.defaultValue();
    }
}
