// Stand-in for the game's BaseContainerBlockEntity: only the members this mod calls, plain state, no game rules.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.state.BlockState;

// A block entity that is also a container and opens a menu; the concrete class supplies the slots.
public abstract class BaseContainerBlockEntity extends BlockEntity implements Container, MenuProvider {
    protected BaseContainerBlockEntity(BlockPos pos, BlockState blockState) {
        super(pos, blockState);
    }

    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return createMenu(containerId, inventory);
    }

    protected abstract AbstractContainerMenu createMenu(int containerId, Inventory inventory);
}
