// Stand-in for the game's ByteBufferBuilder: only the members this mod calls, plain state, no game rules.
package com.mojang.blaze3d.vertex;

// A vertex buffer of a given size; nothing is written into it here.
public class ByteBufferBuilder {
    private final int capacity;

    public ByteBufferBuilder(int capacity) {
        this.capacity = capacity;
    }
}
