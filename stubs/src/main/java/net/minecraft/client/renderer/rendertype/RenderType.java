// Stand-in for the game's RenderType: only the members this mod calls, plain state, no game rules.
package net.minecraft.client.renderer.rendertype;

// A named render setup. Compared by identity, as the game does.
public class RenderType {
    private final String name;
    private final RenderSetup setup;

    protected RenderType(String name, RenderSetup setup) {
        this.name = name;
        this.setup = setup;
    }

    // Not public: the mod reaches it through an invoker.
    static RenderType create(String name, RenderSetup setup) {
        return new RenderType(name, setup);
    }

    public String name() {
        return name;
    }

    public int bufferSize() {
        return setup.bufferSize();
    }

    @Override
    public String toString() {
        return "RenderType[" + name + "]";
    }
}
