// Stand-in for the game's DifficultyInstance: only the members this mod calls, plain state, no game rules.
package net.minecraft.world;

// The effective difficulty is a plain value handed in by whoever builds the instance (the stand-in
// ServerLevel uses the difficulty's id); no regional or moon-phase scaling is worked out here.
public class DifficultyInstance {
    private final Difficulty difficulty;
    private final float effectiveDifficulty;

    public DifficultyInstance(Difficulty difficulty, float effectiveDifficulty) {
        this.difficulty = difficulty;
        this.effectiveDifficulty = effectiveDifficulty;
    }

    public float getEffectiveDifficulty() {
        return effectiveDifficulty;
    }
}
