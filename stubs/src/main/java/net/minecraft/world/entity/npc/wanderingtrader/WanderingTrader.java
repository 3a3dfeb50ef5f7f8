// Stand-in for the game's WanderingTrader: only the members this mod calls, plain state, no game rules.
package net.minecraft.world.entity.npc.wanderingtrader;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.level.Level;

public class WanderingTrader extends AbstractVillager {
    public WanderingTrader(EntityType<? extends WanderingTrader> type, Level level) {
        super(type, level);
    }

    // No trade tables here: the offers start empty and callers add to them.
    @Override
    protected void updateTrades() {
    }
}
