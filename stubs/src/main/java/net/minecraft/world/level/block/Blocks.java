// Stand-in for the game's Blocks: only the members this mod calls, plain state, no game rules.
package net.minecraft.world.level.block;

import net.minecraft.resources.Identifier;

// There is no block registry among the stand-ins; each block keeps its id.
public final class Blocks {
    public static final Block AIR = register("air", new Block());
    /**
     * CHEST and the plants below are plain Block here, while the game gives each of them its own
     * Block subclass.
     */
    public static final Block CHEST = register("chest", new Block());
    public static final Block SHORT_GRASS = register("short_grass", new Block());
    public static final Block TALL_GRASS = register("tall_grass", new Block());
    public static final Block FERN = register("fern", new Block());
    public static final Block LARGE_FERN = register("large_fern", new Block());
    public static final Block DEAD_BUSH = register("dead_bush", new Block());
    public static final Block SHORT_DRY_GRASS = register("short_dry_grass", new Block());
    public static final Block TALL_DRY_GRASS = register("tall_dry_grass", new Block());
    public static final Block BROWN_MUSHROOM = register("brown_mushroom", new Block());
    public static final Block RED_MUSHROOM = register("red_mushroom", new Block());
    public static final Block CRIMSON_FUNGUS = register("crimson_fungus", new Block());
    public static final Block WARPED_FUNGUS = register("warped_fungus", new Block());
    public static final Block WHEAT = register("wheat", new CropBlock());

    private Blocks() {
    }

    private static Block register(String path, Block block) {
        Identifier id = Identifier.withDefaultNamespace(path);
        block.setId(id);
        return block;
    }
}
