// Stand-in for the game's SpawnEggItem: only the members this mod calls, plain state, no game rules.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.component.TypedEntityData;
import net.minecraft.world.item.context.UseOnContext;

// An item whose entity-data component names the entity type it spawns and the data the new entity loads.
public class SpawnEggItem extends Item {
    public SpawnEggItem(Properties properties) {
        super(properties);
    }

    public EntityType<?> getType(ItemStack stack) {
        TypedEntityData<?> data = stack.get(DataComponents.ENTITY_DATA);
        return data != null && data.type() instanceof EntityType<?> type ? type : null;
    }

    // Spawns the egg's entity on top of the clicked block. The egg's entity data (here only its
    // tags) is loaded into the entity before it joins the level; one egg is used up.
    @Override
    public InteractionResult useOn(UseOnContext context) {
        ItemStack stack = context.getItemInHand();
        EntityType<?> type = getType(stack);
        if (!(context.getLevel() instanceof ServerLevel level) || type == null) {
            return InteractionResult.PASS;
        }
        Entity entity = type.create(level, EntitySpawnReason.SPAWN_ITEM_USE);
        if (entity == null) {
            return InteractionResult.FAIL;
        }
        for (Tag tag : stack.get(DataComponents.ENTITY_DATA).copyTagWithoutId().getListOrEmpty("Tags")) {
            if (tag instanceof StringTag name) {
                entity.addTag(name.value());
            }
        }
        BlockPos pos = context.getClickedPos().above();
        entity.snapTo(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D, 0.0F, 0.0F);
        level.addFreshEntity(entity);
        stack.shrink(1);
        return InteractionResult.SUCCESS;
    }
}
