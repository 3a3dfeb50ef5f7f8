// Stand-in for the game's SpawnEggItem: only the members this mod calls, plain state, no game rules.
package net.minecraft.world.item;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.component.TypedEntityData;

// An item whose entity-data component names the entity type it spawns and the data the new entity loads.
public class SpawnEggItem extends Item {
    public SpawnEggItem(Properties properties) {
        super(properties);
    }

    public EntityType<?> getType(ItemStack stack) {
        TypedEntityData<?> data = stack.get(DataComponents.ENTITY_DATA);
        return data != null && data.type() instanceof EntityType<?> type ? type : null;
    }
}
