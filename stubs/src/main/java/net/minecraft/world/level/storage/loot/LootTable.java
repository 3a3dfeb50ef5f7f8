// Stand-in for the game's LootTable: only the members this mod calls, plain state, no game rules.
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.List;
import net.fabricmc.fabric.api.loot.v3.LootTableEvents;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.ItemStack;

// A table is its id and the stacks it yields; no pools, weights or conditions. Rolling hands the
// stacks to the drop-modifying event, as Fabric API does after the game rolls a table.
public class LootTable {
    private final ResourceKey<LootTable> key;
    private final List<ItemStack> entries;

    public LootTable(ResourceKey<LootTable> key, List<ItemStack> entries) {
        this.key = key;
        this.entries = List.copyOf(entries);
    }

    public List<ItemStack> getRandomItems(LootContext context) {
        List<ItemStack> drops = new ArrayList<>();
        for (ItemStack entry : entries) {
            drops.add(entry.copy());
        }
        Holder<LootTable> holder = key == null ? Holder.direct(this) : new Holder.Reference<>(null, key, this);
        LootTableEvents.MODIFY_DROPS.invoker().modifyLootTableDrops(holder, context, drops);
        return drops;
    }
}
