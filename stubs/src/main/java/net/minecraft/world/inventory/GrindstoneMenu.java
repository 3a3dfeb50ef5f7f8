// Stand-in for the game's GrindstoneMenu: only the members this mod calls, plain state, no game rules.
package net.minecraft.world.inventory;

import net.minecraft.core.component.DataComponents;
import net.minecraft.tags.EnchantmentTags;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;

// The grindstone: two inputs (0, 1) -> result (2). One input: a copy without its non-curse enchantments.
// Two copies of one damageable item: one item with both durabilities + 5% of max, curses only kept.
public class GrindstoneMenu extends AbstractContainerMenu {
    public static final int INPUT_SLOT = 0;
    public static final int ADDITIONAL_SLOT = 1;
    public static final int RESULT_SLOT = 2;

    private final Container resultSlots = new ResultContainer();
    private final Container repairSlots = new SimpleContainer(2) {
        @Override
        public void setChanged() {
            GrindstoneMenu.this.slotsChanged(this);
        }
    };

    public GrindstoneMenu(int containerId, Inventory inventory) {
        super(containerId);
        addSlot(new Slot(this.repairSlots, INPUT_SLOT, 49, 19) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return stack.isDamageableItem() || stack.isEnchanted() || stack.has(DataComponents.STORED_ENCHANTMENTS);
            }
        });
        addSlot(new Slot(this.repairSlots, ADDITIONAL_SLOT, 49, 40) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return stack.isDamageableItem() || stack.isEnchanted() || stack.has(DataComponents.STORED_ENCHANTMENTS);
            }
        });
        addSlot(new Slot(this.resultSlots, 0, 129, 34) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return false;
            }

            // The game's grindstone also awards experience for the removed enchantments when the
            // result is taken; this stub only empties both inputs.
            @Override
            public void onTake(Player player, ItemStack stack) {
                GrindstoneMenu.this.repairSlots.setItem(INPUT_SLOT, ItemStack.EMPTY);
                GrindstoneMenu.this.repairSlots.setItem(ADDITIONAL_SLOT, ItemStack.EMPTY);
            }
        });
        addStandardInventorySlots(inventory, 8, 84);
    }

    @Override
    public void slotsChanged(Container container) {
        if (container == this.repairSlots) {
            createResult();
        }
    }

    private void createResult() {
        ItemStack first = this.repairSlots.getItem(INPUT_SLOT);
        ItemStack second = this.repairSlots.getItem(ADDITIONAL_SLOT);
        ItemStack result;
        if (first.isEmpty() && second.isEmpty()) {
            result = ItemStack.EMPTY;
        } else if (first.isEmpty() || second.isEmpty()) {
            result = removeNonCurses(first.isEmpty() ? second.copy() : first.copy());
        } else if (ItemStack.isSameItem(first, second) && first.getCount() == 1 && second.getCount() == 1 && first.isDamageableItem()) {
            int maxDamage = first.getMaxDamage();
            int remaining = (maxDamage - first.getDamageValue()) + (maxDamage - second.getDamageValue()) + maxDamage * 5 / 100;
            result = removeNonCurses(first.copy());
            result.setDamageValue(maxDamage - Math.min(maxDamage, remaining));
            EnchantmentHelper.updateEnchantments(result, enchantments -> EnchantmentHelper.getEnchantmentsForCrafting(second)
                    .entrySet().forEach(entry -> {
                        if (entry.getKey().is(EnchantmentTags.CURSE)) {
                            enchantments.upgrade(entry.getKey(), entry.getIntValue());
                        }
                    }));
        } else {
            result = ItemStack.EMPTY;
        }
        this.resultSlots.setItem(0, result);
    }

    /**
     * The game also turns an enchanted book left with no enchantments into a plain book and
     * recomputes the item's anvil repair cost; this stub only strips the non-curse enchantments.
     */
    private static ItemStack removeNonCurses(ItemStack stack) {
        EnchantmentHelper.updateEnchantments(stack, enchantments -> enchantments.removeIf(holder -> !holder.is(EnchantmentTags.CURSE)));
        return stack;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = this.slots.get(index);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = slot.getItem();
        ItemStack before = stack.copy();
        boolean moved = index <= RESULT_SLOT
                ? moveItemStackTo(stack, RESULT_SLOT + 1, this.slots.size(), true)
                : moveItemStackTo(stack, INPUT_SLOT, RESULT_SLOT, false);
        if (!moved) {
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        if (index == RESULT_SLOT) {
            slot.onTake(player, before);
        }
        return before;
    }
}
