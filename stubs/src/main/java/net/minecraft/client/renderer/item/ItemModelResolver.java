// Stand-in for the game's ItemModelResolver: only the members this mod calls, plain state, no game rules.
package net.minecraft.client.renderer.item;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

// Fills a render state from the stack's item model (here the model id is the item's registry id).
public class ItemModelResolver {
    private final ModelManager modelManager;

    public ItemModelResolver(ModelManager modelManager) {
        this.modelManager = modelManager;
    }

    public void updateForTopItem(ItemStackRenderState renderState, ItemStack stack, ItemDisplayContext displayContext,
            Level level, ItemOwner owner, int seed) {
        renderState.clear();
        if (!stack.isEmpty()) {
            renderState.displayContext = displayContext;
            appendItemLayers(renderState, stack, displayContext, level, owner, seed);
        }
    }

    public void appendItemLayers(ItemStackRenderState renderState, ItemStack stack, ItemDisplayContext displayContext,
            Level level, ItemOwner owner, int seed) {
        ItemModel model = modelManager.getItemModel(BuiltInRegistries.ITEM.getKey(stack.getItem()));
        model.update(renderState, stack, this, displayContext, level instanceof ClientLevel clientLevel ? clientLevel : null, owner, seed);
    }
}
