// Stand-in for the game's SmithingMenu: only the members this mod calls, plain state, no game rules.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

// The smithing table: template (0), base (1), addition (2), result (3). The stand-in has no vanilla
// smithing recipes, so on its own it accepts no inputs and makes no result.
public class SmithingMenu extends ItemCombinerMenu {
    public static final int TEMPLATE_SLOT = 0;
    public static final int BASE_SLOT = 1;
    public static final int ADDITIONAL_SLOT = 2;
    public static final int RESULT_SLOT = 3;

    public SmithingMenu(int containerId, Inventory inventory) {
        super(containerId, inventory, createInputSlotDefinitions());
    }

    private static ItemCombinerMenuSlotDefinition createInputSlotDefinitions() {
        return ItemCombinerMenuSlotDefinition.create()
                .withSlot(TEMPLATE_SLOT, 8, 48, SmithingMenu::isVanillaSmithingInput)
                .withSlot(BASE_SLOT, 26, 48, SmithingMenu::isVanillaSmithingInput)
                .withSlot(ADDITIONAL_SLOT, 44, 48, SmithingMenu::isVanillaSmithingInput)
                .withResultSlot(RESULT_SLOT, 98, 48)
                .build();
    }

    // No vanilla smithing recipe exists here, so no stack is a vanilla smithing input.
    private static boolean isVanillaSmithingInput(ItemStack stack) {
        return false;
    }

    @Override
    protected boolean mayPickup(Player player, boolean hasStack) {
        return hasStack;
    }

    // Uses up one item from each input slot.
    @Override
    protected void onTake(Player player, ItemStack stack) {
        for (int i = 0; i < this.inputSlots.getContainerSize(); i++) {
            ItemStack input = this.inputSlots.getItem(i);
            if (!input.isEmpty()) {
                input.shrink(1);
                this.inputSlots.setItem(i, input.isEmpty() ? ItemStack.EMPTY : input);
            }
        }
    }

    @Override
    public void createResult() {
        this.resultSlots.setItem(0, ItemStack.EMPTY);
    }

    @Override
    protected boolean canMoveIntoInputSlots(ItemStack stack) {
        return super.canMoveIntoInputSlots(stack);
    }
}
