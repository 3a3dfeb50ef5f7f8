// Small working replacement for Fabric API's LootTableEvents: lets mods change the drops a loot table just rolled.
package net.fabricmc.fabric.api.loot.v3;

import java.util.List;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.core.Holder;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootTable;

public final class LootTableEvents {
    public static final Event<ModifyDrops> MODIFY_DROPS = EventFactory.createArrayBacked(ModifyDrops.class,
            listeners -> (table, context, drops) -> {
                for (ModifyDrops listener : listeners) {
                    listener.modifyLootTableDrops(table, context, drops);
                }
            });

    private LootTableEvents() {
    }

    @FunctionalInterface
    public interface ModifyDrops {
        // drops is mutable; listeners add, remove or replace stacks in it.
        void modifyLootTableDrops(Holder<LootTable> table, LootContext context, List<ItemStack> drops);
    }
}
