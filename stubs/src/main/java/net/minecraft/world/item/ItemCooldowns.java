// Stand-in for the game's ItemCooldowns: only the members this mod calls, plain state, no game rules.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

// A player's per-item use cooldowns, counted in ticks.
public class ItemCooldowns {
    private final Map<Item, int[]> cooldowns = new HashMap<>();
    private int tickCount;

    public boolean isOnCooldown(ItemStack stack) {
        return getCooldownPercent(stack, 0.0F) > 0.0F;
    }

    // Fraction of the cooldown still left, 1 just after it started and 0 when over.
    public float getCooldownPercent(ItemStack stack, float partialTick) {
        int[] cooldown = this.cooldowns.get(stack.getItem());
        if (cooldown == null) {
            return 0.0F;
        }
        float total = cooldown[1] - cooldown[0];
        float left = cooldown[1] - (this.tickCount + partialTick);
        return total <= 0 ? 0.0F : Math.max(0.0F, Math.min(1.0F, left / total));
    }

    public void addCooldown(ItemStack stack, int ticks) {
        this.cooldowns.put(stack.getItem(), new int[]{this.tickCount, this.tickCount + ticks});
    }

    public void tick() {
        this.tickCount++;
        this.cooldowns.values().removeIf(cooldown -> cooldown[1] <= this.tickCount);
    }
}
