// Stand-in for the game's TypedEntityData: only the members this mod calls, plain state, no game rules.
package net.minecraft.world.item.component;

import net.minecraft.nbt.CompoundTag;

// Saved data of an entity (or block entity) of a given type, as carried by spawn eggs.
public final class TypedEntityData<T> {
    private final T type;
    private final CompoundTag tag;

    private TypedEntityData(T type, CompoundTag tag) {
        this.type = type;
        this.tag = tag;
    }

    public static <T> TypedEntityData<T> of(T type, CompoundTag tag) {
        return new TypedEntityData<>(type, tag.copy());
    }

    public T type() {
        return this.type;
    }

    public CompoundTag copyTagWithoutId() {
        return this.tag.copy();
    }

    @Override
    public String toString() {
        return "TypedEntityData[" + this.type + ", " + this.tag + "]";
    }
}
