// Small working replacement for Fabric API's ServerBlockEntityEvents: block entity load in a server level.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Fabric API's class also has BLOCK_ENTITY_UNLOAD, which this stub lacks.
 */
public final class ServerBlockEntityEvents {
    public static final Event<Load> BLOCK_ENTITY_LOAD = EventFactory.createArrayBacked(Load.class,
            listeners -> (blockEntity, level) -> {
                for (Load listener : listeners) {
                    listener.onLoad(blockEntity, level);
                }
            });

    private ServerBlockEntityEvents() {
    }

    @FunctionalInterface
    public interface Load {
        void onLoad(BlockEntity blockEntity, ServerLevel level);
    }
}
