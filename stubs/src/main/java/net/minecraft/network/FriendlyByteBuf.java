// Stand-in for the game's packet buffer: a plain in-memory queue of values (no bytes; networking is not run).
package net.minecraft.network;

import java.util.ArrayDeque;
import java.util.Deque;

public class FriendlyByteBuf {
    private final Deque<Object> values = new ArrayDeque<>();

    public void writeValue(Object value) {
        values.addLast(value == null ? NullValue.INSTANCE : value);
    }

    @SuppressWarnings("unchecked")
    public <T> T readValue() {
        Object value = values.removeFirst();
        return value == NullValue.INSTANCE ? null : (T) value;
    }

    private enum NullValue { INSTANCE }
}
