// Stand-in for the game's AttackRange: only the members this mod calls, plain state, no game rules.
package net.minecraft.world.item.component;

// Reach of a weapon's attack, for survival and creative holders.
public record AttackRange(float minReach, float maxReach, float minCreativeReach, float maxCreativeReach, float hitboxMargin, float mobFactor) {
    public static final AttackRange DEFAULT = new AttackRange(0.0F, 3.0F, 0.0F, 5.0F, 0.3F, 1.0F);
}
