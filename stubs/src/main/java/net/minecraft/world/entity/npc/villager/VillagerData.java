// Stand-in for the game's VillagerData: only the members this mod calls, plain state, no game rules.
package net.minecraft.world.entity.npc.villager;

import net.minecraft.core.Holder;

public record VillagerData(Holder<VillagerProfession> profession, int level) {
    public VillagerData withProfession(Holder<VillagerProfession> profession) {
        return new VillagerData(profession, this.level);
    }

    public VillagerData withLevel(int level) {
        return new VillagerData(this.profession, level);
    }
}
