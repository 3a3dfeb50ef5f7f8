/*
 * Carries a list of note id strings as an item component, saved under note_ids and synced over the
 * network through the same codec.
 */
package com.callavio.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

public record ArpgPreviewNotes(List<String> noteIds) {
    public static final Codec<ArpgPreviewNotes> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.STRING.listOf().fieldOf("note_ids").forGetter(ArpgPreviewNotes::noteIds)).apply(instance, ArpgPreviewNotes::new));
    public static final StreamCodec<RegistryFriendlyByteBuf, ArpgPreviewNotes> STREAM_CODEC =
            ByteBufCodecs.fromCodecWithRegistries(CODEC);

    public ArpgPreviewNotes {
        // A null list becomes empty; List.copyOf makes the stored list immutable and rejects null
        // entries with a NullPointerException.
        noteIds = List.copyOf(noteIds == null ? List.of() : noteIds);
    }
}
