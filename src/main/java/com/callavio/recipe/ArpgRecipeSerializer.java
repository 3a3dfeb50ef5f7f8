/*
 * Implements the recipe serializer contract by holding a map codec and a stream codec given at
 * construction and returning them unchanged, so one generic class can serve any recipe type.
 */
package com.callavio.recipe;

import com.mojang.serialization.MapCodec;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeSerializer;

final class ArpgRecipeSerializer<T extends Recipe<?>> implements RecipeSerializer<T> {
    private final MapCodec<T> codec;
    /**
     * The stream codec encodes recipes into network buffers, separately from the map codec used
     * for data files.
     */
    private final StreamCodec<RegistryFriendlyByteBuf, T> streamCodec;

    ArpgRecipeSerializer(MapCodec<T> codec, StreamCodec<RegistryFriendlyByteBuf, T> streamCodec) {
        this.codec = codec;
        this.streamCodec = streamCodec;
    }

    public MapCodec<T> codec() {
        return this.codec;
    }

    public StreamCodec<RegistryFriendlyByteBuf, T> streamCodec() {
        return this.streamCodec;
    }
}
