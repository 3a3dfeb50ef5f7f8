/*
 * A rolled affix on an item: the affix id, its tier, and a roll that the matching definition turns
 * into a value. CODEC stores it as affix_id, tier and roll fields, and the stream codec sends it
 * over the network through that same codec.
 */
package com.callavio.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

public record ArpgAffixInstance(String affixId, ArpgAffixTier tier, float roll) {
    public static final Codec<ArpgAffixInstance> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.STRING.fieldOf("affix_id").forGetter(ArpgAffixInstance::affixId),
            ArpgAffixTier.CODEC.fieldOf("tier").forGetter(ArpgAffixInstance::tier),
            Codec.FLOAT.fieldOf("roll").forGetter(ArpgAffixInstance::roll))
        .apply(instance, ArpgAffixInstance::new));
    public static final StreamCodec<RegistryFriendlyByteBuf, ArpgAffixInstance> STREAM_CODEC = ByteBufCodecs.fromCodecWithRegistries(CODEC);

    /**
     * Rejects blank ids and NaN or infinite rolls, so decoding such data fails. Negative rolls are
     * clamped to 0, while rolls above 1 are kept as they are.
     */
    public ArpgAffixInstance {
        if (affixId == null || affixId.isBlank()) {
            throw new IllegalArgumentException("affixId cannot be blank");
        }
        if (!Float.isFinite(roll)) {
            throw new IllegalArgumentException("roll must be finite");
        }

        roll = Math.max(0.0F, roll);
    }
}
