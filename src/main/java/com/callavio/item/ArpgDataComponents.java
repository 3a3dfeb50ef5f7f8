/*
 * Declares the mod's custom item data component types under the runeforged namespace. A static
 * initializer registers each one into the built-in data component registry when the class is first
 * loaded. Every type pairs a persistent Codec, used when item stacks are saved, with a stream
 * codec used to sync the value to clients, and caches encoded results for repeated values. Calling
 * the empty register() method forces that class initialization, so it has to run during mod setup,
 * before the registries are frozen. Any other class reading one of these fields first triggers the
 * same registration.
 */
package com.callavio.item;

import com.mojang.serialization.Codec;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.resources.Identifier;

public final class ArpgDataComponents {
    /**
     * Record-valued component whose network form reuses the same CODEC through
     * fromCodecWithRegistries, so the save and sync formats stay identical and any change to
     * ArpgWeaponData.CODEC affects both, including stacks already saved.
     */
    public static final DataComponentType<ArpgWeaponData> WEAPON_DATA = Registry.register(
            BuiltInRegistries.DATA_COMPONENT_TYPE,
            Identifier.fromNamespaceAndPath("runeforged", "weapon_data"),
            DataComponentType.<ArpgWeaponData>builder()
                    .persistent(ArpgWeaponData.CODEC)
                    .networkSynchronized(ByteBufCodecs.fromCodecWithRegistries(ArpgWeaponData.CODEC))
                    .cacheEncoding()
                    .build());

    /**
     * Plain string component: STRING_UTF8 writes a length-prefixed UTF-8 string, and neither codec
     * restricts the content, so empty or unexpected text is stored exactly as given.
     */
    public static final DataComponentType<String> WEAPON_BALANCE_VERSION = Registry.register(
            BuiltInRegistries.DATA_COMPONENT_TYPE,
            Identifier.fromNamespaceAndPath("runeforged", "weapon_balance_version"),
            DataComponentType.<String>builder()
                    .persistent(Codec.STRING)
                    .networkSynchronized(ByteBufCodecs.STRING_UTF8)
                    .cacheEncoding()
                    .build());

    /**
     * Uses the same string encoding as the other string components; the value is free text at this
     * level, so any interpretation or validation happens wherever it is read.
     */
    public static final DataComponentType<String> RUNE_ARCHETYPE = Registry.register(
            BuiltInRegistries.DATA_COMPONENT_TYPE,
            Identifier.fromNamespaceAndPath("runeforged", "rune_archetype"),
            DataComponentType.<String>builder()
                    .persistent(Codec.STRING)
                    .networkSynchronized(ByteBufCodecs.STRING_UTF8)
                    .cacheEncoding()
                    .build());

    public static final DataComponentType<String> RUNE_NATURE_STATE = Registry.register(
            BuiltInRegistries.DATA_COMPONENT_TYPE,
            Identifier.fromNamespaceAndPath("runeforged", "rune_nature_state"),
            DataComponentType.<String>builder()
                    .persistent(Codec.STRING)
                    .networkSynchronized(ByteBufCodecs.STRING_UTF8)
                    .cacheEncoding()
                    .build());

    /**
     * Stored as a plain int: ByteBufCodecs.INT writes a fixed four bytes rather than a
     * variable-length int, and neither codec enforces a range, so zero or negative counts persist
     * unchanged.
     */
    public static final DataComponentType<Integer> RUNE_ALIENATION_REMAINING = Registry.register(
            BuiltInRegistries.DATA_COMPONENT_TYPE,
            Identifier.fromNamespaceAndPath("runeforged", "rune_alienation_remaining"),
            DataComponentType.<Integer>builder()
                    .persistent(Codec.INT)
                    .networkSynchronized(ByteBufCodecs.INT)
                    .cacheEncoding()
                    .build());

    public static final DataComponentType<String> SPECIAL_WEAPON_VARIANT = Registry.register(
            BuiltInRegistries.DATA_COMPONENT_TYPE,
            Identifier.fromNamespaceAndPath("runeforged", "special_weapon_variant"),
            DataComponentType.<String>builder()
                    .persistent(Codec.STRING)
                    .networkSynchronized(ByteBufCodecs.STRING_UTF8)
                    .cacheEncoding()
                    .build());

    public static final DataComponentType<String> TRANSMUTATION_ORDER_STATE = Registry.register(
            BuiltInRegistries.DATA_COMPONENT_TYPE,
            Identifier.fromNamespaceAndPath("runeforged", "transmutation_order_state"),
            DataComponentType.<String>builder()
                    .persistent(Codec.STRING)
                    .networkSynchronized(ByteBufCodecs.STRING_UTF8)
                    .cacheEncoding()
                    .build());

    public static final DataComponentType<String> TRANSMUTATION_TRIAD_STATE = Registry.register(
            BuiltInRegistries.DATA_COMPONENT_TYPE,
            Identifier.fromNamespaceAndPath("runeforged", "transmutation_triad_state"),
            DataComponentType.<String>builder()
                    .persistent(Codec.STRING)
                    .networkSynchronized(ByteBufCodecs.STRING_UTF8)
                    .cacheEncoding()
                    .build());

    /**
     * As with WEAPON_DATA, the sync format is derived from the persistent CODEC with registry
     * access, so one codec change moves both formats together.
     */
    public static final DataComponentType<ArpgPendingAffixRoll> PENDING_AFFIX_ROLL = Registry.register(
            BuiltInRegistries.DATA_COMPONENT_TYPE,
            Identifier.fromNamespaceAndPath("runeforged", "pending_affix_roll"),
            DataComponentType.<ArpgPendingAffixRoll>builder()
                    .persistent(ArpgPendingAffixRoll.CODEC)
                    .networkSynchronized(ByteBufCodecs.fromCodecWithRegistries(ArpgPendingAffixRoll.CODEC))
                    .cacheEncoding()
                    .build());

    public static final DataComponentType<ArpgPreviewNotes> PREVIEW_NOTES = Registry.register(
            BuiltInRegistries.DATA_COMPONENT_TYPE,
            Identifier.fromNamespaceAndPath("runeforged", "preview_notes"),
            DataComponentType.<ArpgPreviewNotes>builder()
                    .persistent(ArpgPreviewNotes.CODEC)
                    .networkSynchronized(ByteBufCodecs.fromCodecWithRegistries(ArpgPreviewNotes.CODEC))
                    .cacheEncoding()
                    .build());

    /**
     * Unlike the other record components, this one syncs with the record's own STREAM_CODEC
     * instead of wrapping CODEC, so the disk and network formats are defined separately and must
     * be kept consistent by hand.
     */
    public static final DataComponentType<ArpgSpecialCurrencyData> SPECIAL_CURRENCY_DATA = Registry.register(
            BuiltInRegistries.DATA_COMPONENT_TYPE,
            Identifier.fromNamespaceAndPath("runeforged", "special_currency_data"),
            DataComponentType.<ArpgSpecialCurrencyData>builder()
                    .persistent(ArpgSpecialCurrencyData.CODEC)
                    .networkSynchronized(ArpgSpecialCurrencyData.STREAM_CODEC)
                    .cacheEncoding()
                    .build());

    /**
     * Boolean flag component: a stack can hold true, hold false, or lack the component entirely,
     * and callers using get() see null in the last case.
     */
    public static final DataComponentType<Boolean> SEALED_CURRENCY = Registry.register(
            BuiltInRegistries.DATA_COMPONENT_TYPE,
            Identifier.fromNamespaceAndPath("runeforged", "sealed_currency"),
            DataComponentType.<Boolean>builder()
                    .persistent(Codec.BOOL)
                    .networkSynchronized(ByteBufCodecs.BOOL)
                    .cacheEncoding()
                    .build());

    public static final DataComponentType<Boolean> CREATIVE_INSTANT_INFUSION_GEM = Registry.register(
            BuiltInRegistries.DATA_COMPONENT_TYPE,
            Identifier.fromNamespaceAndPath("runeforged", "creative_instant_infusion_gem"),
            DataComponentType.<Boolean>builder()
                    .persistent(Codec.BOOL)
                    .networkSynchronized(ByteBufCodecs.BOOL)
                    .cacheEncoding()
                    .build());

    public static final DataComponentType<Boolean> PENDING_MERCHANT_WEAPON_ROLL = Registry.register(
            BuiltInRegistries.DATA_COMPONENT_TYPE,
            Identifier.fromNamespaceAndPath("runeforged", "pending_merchant_weapon_roll"),
            DataComponentType.<Boolean>builder()
                    .persistent(Codec.BOOL)
                    .networkSynchronized(ByteBufCodecs.BOOL)
                    .cacheEncoding()
                    .build());

    public static final DataComponentType<Boolean> PENDING_SEALED_FIXED_AFFIX_ROLL = Registry.register(
            BuiltInRegistries.DATA_COMPONENT_TYPE,
            Identifier.fromNamespaceAndPath("runeforged", "pending_sealed_fixed_affix_roll"),
            DataComponentType.<Boolean>builder()
                    .persistent(Codec.BOOL)
                    .networkSynchronized(ByteBufCodecs.BOOL)
                    .cacheEncoding()
                    .build());

    public static final DataComponentType<String> ADVANCEMENT_SOURCE = Registry.register(
            BuiltInRegistries.DATA_COMPONENT_TYPE,
            Identifier.fromNamespaceAndPath("runeforged", "advancement_source"),
            DataComponentType.<String>builder()
                    .persistent(Codec.STRING)
                    .networkSynchronized(ByteBufCodecs.STRING_UTF8)
                    .cacheEncoding()
                    .build());

    /**
     * The private constructor prevents instances; the class only holds static registrations.
     */
    private ArpgDataComponents() {
    }

    /**
     * The body is empty because the call alone is enough: invoking any static method initializes
     * the class, which runs every Registry.register call above exactly once.
     */
    public static void register() {
    }
}
