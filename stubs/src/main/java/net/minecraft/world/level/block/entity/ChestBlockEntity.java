// Stand-in for the game's ChestBlockEntity: only the members this mod calls, plain state, no game rules.
package net.minecraft.world.level.block.entity;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

// A 27-slot chest.
public class ChestBlockEntity extends RandomizableContainerBlockEntity {
    private final List<ItemStack> items = new ArrayList<>();

    public ChestBlockEntity(BlockPos pos, BlockState blockState) {
        super(pos, blockState);
        for (int slot = 0; slot < 27; slot++) {
            items.add(ItemStack.EMPTY);
        }
    }

    public ChestBlockEntity(BlockPos pos) {
        this(pos, Blocks.CHEST.defaultBlockState());
    }

    @Override
    public int getContainerSize() {
        return items.size();
    }

    /**
     * This reads the slot without unpacking a pending loot table. The game's randomizable
     * containers unpack it first in getItem and setItem.
     */
    @Override
    public ItemStack getItem(int slot) {
        return items.get(slot);
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
        setChanged();
    }

    @Override
    protected AbstractContainerMenu createMenu(int containerId, Inventory inventory) {
        return ChestMenu.threeRows(containerId, inventory, this);
    }
}
