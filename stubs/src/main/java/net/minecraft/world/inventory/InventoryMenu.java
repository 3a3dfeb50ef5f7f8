// Stand-in for the game's InventoryMenu: only the members this mod calls, plain state, no game rules.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeManager;

// The player's own screen: menu slot 0 result, 1-4 the 2x2 grid, 5-40 the player's inventory (no armor slots here).
public class InventoryMenu extends AbstractCraftingMenu {
    public static final int RESULT_SLOT = 0;
    public static final int INV_SLOT_START = 5;

    public InventoryMenu(Inventory inventory, RecipeManager recipes) {
        super(0, 2, 2, inventory.player, recipes);
        addResultSlot(inventory.player, 154, 28);
        addCraftingGridSlots(98, 18);
        addStandardInventorySlots(inventory, 8, 84);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return quickMoveFromSlot(player, index, INV_SLOT_START);
    }
}
