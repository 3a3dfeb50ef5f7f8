// Stand-in for the game's ModelManager: only the members this mod calls, plain state, no game rules.
package net.minecraft.client.resources.model;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.item.ItemModel;
import net.minecraft.client.renderer.item.MissingItemModel;
import net.minecraft.resources.Identifier;

// The loaded item models by id (the host puts them in); an unknown id gives the missing model.
public class ModelManager {
    private final Map<Identifier, ItemModel> itemModels = new HashMap<>();
    private final ItemModel missingItemModel = new MissingItemModel();

    public void putItemModel(Identifier id, ItemModel model) {
        itemModels.put(id, model);
    }

    public ItemModel getItemModel(Identifier id) {
        return itemModels.getOrDefault(id, missingItemModel);
    }
}
