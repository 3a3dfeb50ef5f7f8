// Stand-in for the game's ByteBufCodecs: codecs that pass values through the plain value buffer.
package net.minecraft.network.codec;

import com.mojang.serialization.Codec;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;

public interface ByteBufCodecs {
    StreamCodec<FriendlyByteBuf, Boolean> BOOL = plain();
    StreamCodec<FriendlyByteBuf, Integer> INT = plain();
    StreamCodec<FriendlyByteBuf, String> STRING_UTF8 = plain();

    // The value itself travels through the buffer; the codec is kept only for its type.
    static <T> StreamCodec<RegistryFriendlyByteBuf, T> fromCodecWithRegistries(Codec<T> codec) {
        return plain();
    }

    private static <B extends FriendlyByteBuf, T> StreamCodec<B, T> plain() {
        return StreamCodec.of(FriendlyByteBuf::writeValue, FriendlyByteBuf::readValue);
    }
}
