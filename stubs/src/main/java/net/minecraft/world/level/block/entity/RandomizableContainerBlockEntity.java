// Stand-in for the game's RandomizableContainerBlockEntity: only the members this mod calls, plain state, no game rules.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootTable;

// A container that still names a loot table until first opened. Loot tables are not rolled by
// the stand-ins: unpacking only clears the table, the way the game does once it has filled the slots.
public abstract class RandomizableContainerBlockEntity extends BaseContainerBlockEntity {
    protected ResourceKey<LootTable> lootTable;
    protected long lootTableSeed;

    protected RandomizableContainerBlockEntity(BlockPos pos, BlockState blockState) {
        super(pos, blockState);
    }

    public ResourceKey<LootTable> getLootTable() {
        return lootTable;
    }

    public void setLootTable(ResourceKey<LootTable> lootTable) {
        this.lootTable = lootTable;
    }

    public void setLootTable(ResourceKey<LootTable> lootTable, long seed) {
        this.lootTable = lootTable;
        this.lootTableSeed = seed;
    }

    public long getLootTableSeed() {
        return lootTableSeed;
    }

    public void unpackLootTable(Player player) {
        if (lootTable != null) {
            lootTable = null;
            setChanged();
        }
    }

    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        unpackLootTable(player);
        return createMenu(containerId, inventory);
    }
}
