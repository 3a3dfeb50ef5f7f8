/*
 * Lists the cursed variants, each with a lowercase serialized name; CODEC writes a constant as
 * that name and reads it back, so changing a name changes which stored strings decode.
 */
package com.callavio.item;

import com.mojang.serialization.Codec;

import net.minecraft.util.StringRepresentable;

public enum ArpgCursedVariant implements StringRepresentable {
    NORMAL("normal"),
    SEALED("sealed"),
    ALIEN("alien"),
    RUNE("rune"),
    RUNE_WEAPON("rune_weapon");

    public static final Codec<ArpgCursedVariant> CODEC = StringRepresentable.fromEnum(ArpgCursedVariant::values);

    private final String serializedName;

    ArpgCursedVariant(String serializedName) {
        this.serializedName = serializedName;
    }

    @Override
    public String getSerializedName() {
        return serializedName;
    }
}
