/*
 * Recognizes a crafting grid that holds only dismantleable affixed equipment and turns it into a
 * preview of rune fragments, one per random affix across all inputs. Both entry points reduce
 * their grid to a size plus an index getter and share findRecyclingInputs. That method rejects the
 * whole grid if it finds any currency item or any stack that cannot be dismantled.
 */
package com.callavio.item;

import java.util.List;
import java.util.Optional;
import java.util.function.IntFunction;

import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;

public final class ArpgEquipmentRecyclingService {
    private static final int CRAFTING_TABLE_WIDTH = 3;
    private static final int CRAFTING_TABLE_HEIGHT = 3;
    private static final int INVENTORY_CRAFTING_WIDTH = 2;
    private static final int INVENTORY_CRAFTING_HEIGHT = 2;
    private static final int MINIMUM_EQUIPMENT_COUNT = 2;

    private ArpgEquipmentRecyclingService() {
    }

    public static Optional<RecyclingInputs> findCraftingInputs(final CraftingInput input) {
        if (input == null) {
            return Optional.empty();
        }

        return findRecyclingInputs(input.size(), input::getItem);
    }

    /**
     * Accepts only 3x3 and 2x2 containers, and returns empty if the item list length differs from
     * width times height, so index lookups never run past the list.
     */
    public static Optional<RecyclingInputs> findWorkbenchInputs(final CraftingContainer container) {
        if (container == null || !isSupportedCraftingGrid(container.getWidth(), container.getHeight())) {
            return Optional.empty();
        }

        final List<ItemStack> items = container.getItems();
        if (items.size() != container.getWidth() * container.getHeight()) {
            return Optional.empty();
        }

        return findRecyclingInputs(items.size(), items::get);
    }

    /**
     * Example: two inputs with 2 and 3 random affixes give a stack of 5 rune fragments, while a
     * null input or a non-positive total gives the empty stack.
     */
    public static ItemStack previewResult(final RecyclingInputs recyclingInputs) {
        if (recyclingInputs == null || recyclingInputs.totalRandomAffixCount() <= 0) {
            return ItemStack.EMPTY;
        }

        return ArpgCurrencyService.createCurrencyStack(
                ArpgCurrencyDefinition.RUNE_FRAGMENT,
                recyclingInputs.totalRandomAffixCount()
        );
    }

    private static Optional<RecyclingInputs> findRecyclingInputs(
            final int size,
            final IntFunction<ItemStack> stackGetter
    ) {
        int equipmentCount = 0;
        int totalRandomAffixCount = 0;
        // Empty slots are skipped, so inputs can sit in any positions; a single disqualifying
        // stack ends the scan immediately.
        for (int index = 0; index < size; index++) {
            final ItemStack stack = stackGetter.apply(index);
            if (stack.isEmpty()) {
                continue;
            }

            if (ArpgCurrencyService.getDefinition(stack).isPresent()) {
                return Optional.empty();
            }

            final ArpgWeaponData weaponData = ArpgWeaponHelper.getWeaponData(stack);
            if (!isDismantleableEquipment(stack, weaponData)) {
                return Optional.empty();
            }

            equipmentCount++;
            totalRandomAffixCount += weaponData.affixCount();
        }

        // At least two pieces are required. The sum uses affixCount(), not the totalAffixCount()
        // that qualifies an item, so it is checked separately.
        if (equipmentCount < MINIMUM_EQUIPMENT_COUNT || totalRandomAffixCount <= 0) {
            return Optional.empty();
        }

        return Optional.of(new RecyclingInputs(totalRandomAffixCount));
    }

    // Legendary weapons are never dismantled; other legendary equipment may be.
    private static boolean isDismantleableEquipment(final ItemStack stack, final ArpgWeaponData weaponData) {
        return ArpgWeaponHelper.isAffixableEquipment(stack)
                && weaponData != null
                && (!ArpgWeaponHelper.isAffixableWeapon(stack) || weaponData.quality() != ArpgItemQuality.LEGENDARY)
                && (weaponData.totalAffixCount() > 0 || weaponData.infusionAffix() != null);
    }

    private static boolean isSupportedCraftingGrid(final int width, final int height) {
        // && binds tighter than ||, so this reads as either an exact 3x3 match or an exact 2x2
        // match.
        return width == CRAFTING_TABLE_WIDTH && height == CRAFTING_TABLE_HEIGHT
                || width == INVENTORY_CRAFTING_WIDTH && height == INVENTORY_CRAFTING_HEIGHT;
    }

    public record RecyclingInputs(int totalRandomAffixCount) {
    }
}
