// Stand-in for the game's FoodData: only the members this mod calls, plain state, no game rules.
package net.minecraft.world.food;

import net.minecraft.server.level.ServerPlayer;

public class FoodData {
    private int foodLevel = 20;
    private float saturationLevel = 5.0F;
    private int tickTimer;

    // Natural regeneration: with 18 food or more a hurt player heals 1 every 80 ticks.
    public void tick(ServerPlayer player) {
        if (this.foodLevel >= 18 && player.getHealth() < player.getMaxHealth() && ++this.tickTimer >= 80) {
            this.tickTimer = 0;
            player.heal(1.0F);
        }
    }

    public int getFoodLevel() {
        return this.foodLevel;
    }

    public void setFoodLevel(int foodLevel) {
        this.foodLevel = foodLevel;
    }

    public float getSaturationLevel() {
        return this.saturationLevel;
    }

    public void setSaturation(float saturationLevel) {
        this.saturationLevel = saturationLevel;
    }

    public boolean needsFood() {
        return this.foodLevel < 20;
    }
}
