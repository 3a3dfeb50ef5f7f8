// Stand-in for the game's ItemDisplayContext: only the members this mod calls, plain state, no game rules.
package net.minecraft.world.item;

// Where an item is being drawn.
public enum ItemDisplayContext {
    NONE,
    THIRD_PERSON_LEFT_HAND,
    THIRD_PERSON_RIGHT_HAND,
    FIRST_PERSON_LEFT_HAND,
    FIRST_PERSON_RIGHT_HAND,
    HEAD,
    GUI,
    GROUND,
    FIXED,
    ON_SHELF
}
