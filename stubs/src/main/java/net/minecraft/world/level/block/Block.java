// Stand-in for the game's Block: only the members this mod calls, plain state, no game rules.
package net.minecraft.world.level.block;

import java.util.Map;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;

public class Block {
    private Identifier id;
    private BlockState defaultState;

    public Block() {
        this.defaultState = new BlockState(this, Map.of());
    }

    protected final void registerDefaultState(BlockState state) {
        this.defaultState = state;
    }

    public final BlockState defaultBlockState() {
        return defaultState;
    }

    // Set once by Blocks when the constant is created.
    void setId(Identifier id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return "Block{" + id + "}";
    }
}
