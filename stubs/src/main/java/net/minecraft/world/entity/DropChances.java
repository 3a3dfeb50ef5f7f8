// Stand-in for the game's DropChances: only the members this mod calls, plain state, no game rules.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;

// Immutable per-slot drop chances; a chance above 1 means the item always drops intact.
public final class DropChances {
    public static final float DEFAULT_EQUIPMENT_DROP_CHANCE = 0.085F;
    public static final float PRESERVE_ITEM_DROP_CHANCE = 2.0F;
    public static final DropChances DEFAULT = new DropChances(new EnumMap<>(EquipmentSlot.class));

    private final Map<EquipmentSlot, Float> byEquipment;

    public DropChances(Map<EquipmentSlot, Float> byEquipment) {
        this.byEquipment = byEquipment.isEmpty() ? new EnumMap<>(EquipmentSlot.class) : new EnumMap<>(byEquipment);
    }

    public float byEquipment(EquipmentSlot slot) {
        return this.byEquipment.getOrDefault(slot, DEFAULT_EQUIPMENT_DROP_CHANCE);
    }

    public DropChances withGuaranteedDrop(EquipmentSlot slot) {
        return this.withEquipmentChance(slot, PRESERVE_ITEM_DROP_CHANCE);
    }

    public DropChances withEquipmentChance(EquipmentSlot slot, float chance) {
        Map<EquipmentSlot, Float> copy = new EnumMap<>(EquipmentSlot.class);
        copy.putAll(this.byEquipment);
        copy.put(slot, chance);
        return new DropChances(copy);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DropChances that && this.byEquipment.equals(that.byEquipment);
    }

    @Override
    public int hashCode() {
        return this.byEquipment.hashCode();
    }

    @Override
    public String toString() {
        return "DropChances" + this.byEquipment;
    }
}
