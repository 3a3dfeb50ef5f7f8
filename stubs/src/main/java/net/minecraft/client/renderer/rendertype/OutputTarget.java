// Stand-in for the game's OutputTarget: only the members this mod calls, plain state, no game rules.
package net.minecraft.client.renderer.rendertype;

// Which frame buffer a render type draws into (by name).
public record OutputTarget(String name) {
    public static final OutputTarget MAIN_TARGET = new OutputTarget("main_target");
    public static final OutputTarget ITEM_ENTITY_TARGET = new OutputTarget("item_entity_target");
}
