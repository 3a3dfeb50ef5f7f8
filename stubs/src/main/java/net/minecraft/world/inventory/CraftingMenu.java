// Stand-in for the game's CraftingMenu: only the members this mod calls, plain state, no game rules.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeManager;

// The crafting table: menu slot 0 result, 1-9 the 3x3 grid, 10-45 the player's inventory.
public class CraftingMenu extends AbstractCraftingMenu {
    public static final int RESULT_SLOT = 0;
    public static final int INV_SLOT_START = 10;

    public CraftingMenu(int containerId, Inventory inventory, RecipeManager recipes) {
        super(containerId, 3, 3, inventory.player, recipes);
        addResultSlot(inventory.player, 124, 35);
        addCraftingGridSlots(30, 17);
        addStandardInventorySlots(inventory, 8, 84);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return quickMoveFromSlot(player, index, INV_SLOT_START);
    }
}
