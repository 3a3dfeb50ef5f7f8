// Stand-in for the game's PlacementInfo: only the members this mod calls, plain state, no game rules.
package net.minecraft.world.item.crafting;

import java.util.List;
import java.util.Optional;

// Where the recipe book may put ingredients: one optional ingredient per grid slot.
public final class PlacementInfo {
    public static final PlacementInfo NOT_PLACEABLE = new PlacementInfo(List.of(), true);

    private final List<Optional<Ingredient>> slots;
    private final boolean impossibleToPlace;

    private PlacementInfo(List<Optional<Ingredient>> slots, boolean impossibleToPlace) {
        this.slots = slots;
        this.impossibleToPlace = impossibleToPlace;
    }

    public static PlacementInfo create(List<Ingredient> ingredients) {
        return new PlacementInfo(ingredients.stream().map(Optional::of).toList(), ingredients.isEmpty());
    }

    public static PlacementInfo createFromOptionals(List<Optional<Ingredient>> slots) {
        return new PlacementInfo(List.copyOf(slots), slots.stream().noneMatch(Optional::isPresent));
    }
}
