package com.callavio.recipe;

import com.mojang.serialization.MapCodec;

import net.minecraft.class_1860;
import net.minecraft.class_1865;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * Hands back the two codecs given at construction unchanged; it keeps no other state and does no
 * conversion itself.
 */
final class ArpgRecipeSerializer<T extends class_1860<?>> implements class_1865<T> {
    private final MapCodec<T> codec;
    private final class_9139<class_9129, T> streamCodec;

    ArpgRecipeSerializer(MapCodec<T> codec, class_9139<class_9129, T> streamCodec) {
        this.codec = codec;
        this.streamCodec = streamCodec;
    }

    public MapCodec<T> method_53736() {
        return this.codec;
    }

    public class_9139<class_9129, T> method_56104() {
        return this.streamCodec;
    }
}
