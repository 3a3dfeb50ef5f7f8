// Stand-in for the game's VillagerData: only the members this mod calls, plain state, no game rules.
package net.minecraft.world.entity.npc.villager;

import net.minecraft.core.Holder;

public record VillagerData(Holder<VillagerProfession> profession, int level) {
}
