// Stand-in for the game's NBT Tag: a node of saved data.
package net.minecraft.nbt;

public interface Tag {
    Tag copy();
}
