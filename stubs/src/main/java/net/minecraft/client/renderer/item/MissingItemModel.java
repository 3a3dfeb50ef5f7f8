// Stand-in for the game's MissingItemModel: only the members this mod calls, plain state, no game rules.
package net.minecraft.client.renderer.item;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

// The model of an unknown id: one plain layer (the missing texture).
public class MissingItemModel implements ItemModel {
    @Override
    public void update(ItemStackRenderState renderState, ItemStack stack, ItemModelResolver resolver, ItemDisplayContext displayContext,
            ClientLevel level, ItemOwner owner, int seed) {
        renderState.newLayer();
    }
}
