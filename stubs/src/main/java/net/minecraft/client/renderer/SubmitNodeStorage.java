// Stand-in for the game's SubmitNodeStorage: only the members this mod calls, plain state, no game rules.
package net.minecraft.client.renderer;

// Only the queued model-part draw the mod tags.
public class SubmitNodeStorage {
    // One queued model-part draw; what it draws (part, pose, colours) is left out, nothing is drawn here.
    public static class ModelPartSubmit {
    }
}
