/*
 * Implements a custom weapon that records its weapon kind and tool material for other code to
 * query. Scythes mine brown and red mushrooms and crimson and warped fungus at speed 6.0 and count
 * as the correct tool for their drops. Every other kind, and every other block, defers to the
 * standard Item behavior.
 */
package com.callavio.item;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ToolMaterial;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class ArpgCustomWeaponItem extends Item {
    private final ArpgCustomWeapons.WeaponKind weaponKind;
    private final ToolMaterial material;

    public ArpgCustomWeaponItem(ArpgCustomWeapons.WeaponKind weaponKind, ToolMaterial material, Item.Properties properties) {
        super(properties);
        this.weaponKind = weaponKind;
        this.material = material;
    }

    @Override
    public float getDestroySpeed(ItemStack stack, BlockState state) {
        // The speed boost applies only when both conditions hold, so a scythe on any other block
        // gets the default speed.
        if (weaponKind == ArpgCustomWeapons.WeaponKind.SCYTHE && isScytheHarvestable(state)) {
            return 6.0F;
        }
        return super.getDestroySpeed(stack, state);
    }

    @Override
    public boolean isCorrectToolForDrops(ItemStack stack, BlockState state) {
        // Guarantees drops from the four blocks for scythes regardless of what the base method
        // would decide.
        if (weaponKind == ArpgCustomWeapons.WeaponKind.SCYTHE && isScytheHarvestable(state)) {
            return true;
        }
        return super.isCorrectToolForDrops(stack, state);
    }

    public ArpgCustomWeapons.WeaponKind weaponKind() {
        return weaponKind;
    }

    public ToolMaterial material() {
        return material;
    }

    /**
     * Matches only these four block types.
     */
    private static boolean isScytheHarvestable(BlockState state) {
        return state.is(Blocks.BROWN_MUSHROOM)
                || state.is(Blocks.RED_MUSHROOM)
                || state.is(Blocks.CRIMSON_FUNGUS)
                || state.is(Blocks.WARPED_FUNGUS);
    }
}
