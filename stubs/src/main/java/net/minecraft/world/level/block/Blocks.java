// Stand-in for the game's Blocks: only the members this mod calls, plain state, no game rules.
package net.minecraft.world.level.block;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;

// There is no block registry among the stand-ins; each block keeps its id and BY_ID looks it up.
public final class Blocks {
    private static final Map<Identifier, Block> BY_ID_MUTABLE = new LinkedHashMap<>();
    public static final Map<Identifier, Block> BY_ID = Collections.unmodifiableMap(BY_ID_MUTABLE);

    public static final Block AIR = register("air", new Block());
    public static final Block STONE = register("stone", new Block());
    public static final Block DIRT = register("dirt", new Block());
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
    public static final Block CARROTS = register("carrots", new CropBlock());
    public static final Block POTATOES = register("potatoes", new CropBlock());
    public static final Block NETHER_WART = register("nether_wart", new NetherWartBlock());
    public static final Block SWEET_BERRY_BUSH = register("sweet_berry_bush", new SweetBerryBushBlock());

    private Blocks() {
    }

    private static Block register(String path, Block block) {
        Identifier id = Identifier.withDefaultNamespace(path);
        block.setId(id);
        BY_ID_MUTABLE.put(id, block);
        return block;
    }
}
