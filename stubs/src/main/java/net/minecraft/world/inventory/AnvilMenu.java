// Stand-in for the game's AnvilMenu: only the members this mod calls, plain state, no game rules.
package net.minecraft.world.inventory;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.item.enchantment.Repairable;

// The anvil: base (0) + addition (1) -> result (2). Plain rules: a same-item addition repairs (both
// remaining durabilities + 12% of max) and merges enchantments; a repair material (the base's
// repairable items) mends 25% of max per item used; an enchanted book merges its enchantments; a typed
// name renames. Each change adds to the level cost; no change means no result.
public class AnvilMenu extends ItemCombinerMenu {
    public static final int INPUT_SLOT = 0;
    public static final int ADDITIONAL_SLOT = 1;
    public static final int RESULT_SLOT = 2;

    private final DataSlot cost;
    private String itemName;
    private int repairItemCountCost;

    public AnvilMenu(int containerId, Inventory inventory) {
        super(containerId, inventory, ItemCombinerMenuSlotDefinition.create()
                .withSlot(INPUT_SLOT, 27, 47, stack -> true)
                .withSlot(ADDITIONAL_SLOT, 76, 47, stack -> true)
                .withResultSlot(RESULT_SLOT, 134, 47)
                .build());
        this.cost = addDataSlot(DataSlot.standalone());
    }

    /**
     * The game's anvil also requires the player to have at least this many experience levels
     * unless in creative mode; this stub only checks that a result is present and its cost is
     * positive.
     */
    @Override
    protected boolean mayPickup(Player player, boolean hasStack) {
        return hasStack && this.cost.get() > 0;
    }

    /**
     * The game's anvil also takes the cost in experience levels from the player and may damage the
     * anvil block when the result is taken; here only the inputs are used up and the cost is
     * reset.
     */
    @Override
    protected void onTake(Player player, ItemStack stack) {
        this.inputSlots.setItem(INPUT_SLOT, ItemStack.EMPTY);
        ItemStack addition = this.inputSlots.getItem(ADDITIONAL_SLOT);
        if (!addition.isEmpty()) {
            addition.shrink(this.repairItemCountCost > 0 ? this.repairItemCountCost : 1);
            this.inputSlots.setItem(ADDITIONAL_SLOT, addition.isEmpty() ? ItemStack.EMPTY : addition);
        }
        this.cost.set(0);
    }

    /**
     * Unlike the game, the cost here adds no prior-work penalty from earlier anvil uses and has no
     * upper limit, so no result is ever refused as too expensive.
     */
    @Override
    public void createResult() {
        ItemStack base = this.inputSlots.getItem(INPUT_SLOT);
        ItemStack addition = this.inputSlots.getItem(ADDITIONAL_SLOT);
        if (base.isEmpty()) {
            this.resultSlots.setItem(0, ItemStack.EMPTY);
            this.cost.set(0);
            return;
        }
        ItemStack result = base.copy();
        int levelCost = 0;
        this.repairItemCountCost = 0;
        if (!addition.isEmpty()) {
            ItemEnchantments stored = addition.get(DataComponents.STORED_ENCHANTMENTS);
            boolean sameItem = ItemStack.isSameItem(base, addition);
            Repairable repairable = base.get(DataComponents.REPAIRABLE);
            boolean repairMaterial = !sameItem && repairable != null && base.isDamaged()
                    && repairable.items().contains(addition.getItem().builtInRegistryHolder());
            if (repairMaterial) {
                int damage = base.getDamageValue();
                int perItem = Math.max(1, base.getMaxDamage() / 4);
                while (damage > 0 && this.repairItemCountCost < addition.getCount()) {
                    damage -= perItem;
                    this.repairItemCountCost++;
                }
                result.setDamageValue(Math.max(0, damage));
                levelCost += this.repairItemCountCost;
            } else if (stored == null && !sameItem) {
                this.resultSlots.setItem(0, ItemStack.EMPTY);
                this.cost.set(0);
                return;
            }
            if (sameItem && base.isDamageableItem() && base.isDamaged()) {
                int maxDamage = base.getMaxDamage();
                int remaining = (maxDamage - base.getDamageValue()) + (maxDamage - addition.getDamageValue()) + maxDamage * 12 / 100;
                result.setDamageValue(maxDamage - Math.min(maxDamage, remaining));
                levelCost += 2;
            }
            ItemEnchantments added = stored != null ? stored : addition.getEnchantments();
            if (!added.isEmpty()) {
                // Enchantments are merged without the game's checks that they suit the item and
                // each other, and each adds only its level to the cost.
                EnchantmentHelper.updateEnchantments(result, enchantments -> added.entrySet().forEach(entry ->
                        enchantments.upgrade(entry.getKey(), entry.getIntValue())));
                for (var entry : added.entrySet()) {
                    levelCost += entry.getIntValue();
                }
            }
        }
        if (this.itemName != null) {
            if (this.itemName.isBlank()) {
                if (base.has(DataComponents.CUSTOM_NAME)) {
                    result.remove(DataComponents.CUSTOM_NAME);
                    levelCost += 1;
                }
            } else if (!this.itemName.equals(base.getHoverName().getString())) {
                result.set(DataComponents.CUSTOM_NAME, Component.literal(this.itemName));
                levelCost += 1;
            }
        }
        if (levelCost == 0) {
            result = ItemStack.EMPTY;
        }
        this.cost.set(levelCost);
        this.resultSlots.setItem(0, result);
    }

    public int getCost() {
        return this.cost.get();
    }
}
