// Stand-in for the game's LevelResource: only the members this mod calls, plain state, no game rules.
package net.minecraft.world.level.storage;

public final class LevelResource {
    public static final LevelResource PLAYER_ADVANCEMENTS_DIR = new LevelResource("advancements");

    private final String id;

    private LevelResource(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return "/" + id;
    }
}
