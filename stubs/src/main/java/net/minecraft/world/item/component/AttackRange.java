// Stand-in for the game's AttackRange: only the members this mod calls, plain state, no game rules.
package net.minecraft.world.item.component;

// Reach of a weapon's attack, for survival and creative holders.
public record AttackRange(float minReach, float maxReach, float minCreativeReach, float maxCreativeReach, float hitboxMargin, float mobFactor) {
}
