/*
 * Holds a currency item's seed and an optional preview affix, where null means no preview. CODEC
 * reads either a bare long seed or an object with seed and an optional preview_affix. It writes
 * the bare form whenever there is no preview, so both shapes round-trip. STREAM_CODEC reuses CODEC
 * for network transfer with registry access.
 */
package com.callavio.item;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

public record ArpgSpecialCurrencyData(long seed, ArpgAffixInstance previewAffix) {

    /**
     * optionalFieldOf turns a null previewAffix into an absent field when writing, and an absent
     * field back into null when reading.
     */
    private static final Codec<ArpgSpecialCurrencyData> STRUCTURED_CODEC = RecordCodecBuilder.create(instance -> instance.group(
        Codec.LONG.fieldOf("seed").forGetter(ArpgSpecialCurrencyData::seed),
        ArpgAffixInstance.CODEC.optionalFieldOf("preview_affix").forGetter(data -> Optional.ofNullable(data.previewAffix()))
    ).apply(instance, (seed, previewAffix) -> new ArpgSpecialCurrencyData(seed, previewAffix.orElse(null))));

    // Accepts a bare seed or the structured form; writes a bare seed when there is no preview affix.
    public static final Codec<ArpgSpecialCurrencyData> CODEC = Codec.either(Codec.LONG, STRUCTURED_CODEC)
        .xmap(
            either -> either.map(seed -> new ArpgSpecialCurrencyData(seed, null), data -> data),
            data -> data.previewAffix() == null
                ? Either.left(data.seed())
                : Either.right(data)
        );

    /**
     * Building the network codec from CODEC gives network data the same either-shaped encoding as
     * saved data.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ArpgSpecialCurrencyData> STREAM_CODEC =
        ByteBufCodecs.fromCodecWithRegistries(CODEC);
}
