// Stand-in for the game's DataSlot: only the members this mod calls, plain state, no game rules.
package net.minecraft.world.inventory;

// One int a menu shows to its viewer (e.g. an anvil's level cost).
public abstract class DataSlot {
    public abstract int get();

    public abstract void set(int value);

    public static DataSlot standalone() {
        return new DataSlot() {
            private int value;

            @Override
            public int get() {
                return this.value;
            }

            @Override
            public void set(int value) {
                this.value = value;
            }
        };
    }
}
