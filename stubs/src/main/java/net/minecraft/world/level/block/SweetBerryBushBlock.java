// Stand-in for the game's SweetBerryBushBlock: only the members this mod calls, plain state, no game rules.
package net.minecraft.world.level.block;

import java.util.Map;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class SweetBerryBushBlock extends Block {
    public static final IntegerProperty AGE = IntegerProperty.create("age", 0, 3);

    public SweetBerryBushBlock() {
        registerDefaultState(new BlockState(this, Map.of(AGE, 0)));
    }
}
