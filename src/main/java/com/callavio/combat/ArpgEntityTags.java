/*
 * Declares entity-type tag keys in the runeforged namespace that group mobs for combat and elite
 * rules. Only the keys are defined here; the entity types they contain come from data-pack tag
 * files, and a tag with no entries matches no entity.
 */
package com.callavio.combat;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;

public final class ArpgEntityTags {
  public static final TagKey<EntityType<?>> SNOW_AND_ICE_MOBS = create("snow_and_ice_mobs");
  public static final TagKey<EntityType<?>> NETHER_MOBS = create("nether_mobs");
  public static final TagKey<EntityType<?>> METAL_MOBS = create("metal_mobs");

  public static final TagKey<EntityType<?>> END_MOBS = create("end_mobs");
  public static final TagKey<EntityType<?>> HUMAN_MOBS = create("human_mobs");

  public static final TagKey<EntityType<?>> ELITE_GUARANTEED_MOBS = create("elite_guaranteed_mobs");
  public static final TagKey<EntityType<?>> ELITE_NEUTRAL_CANDIDATES = create("elite_neutral_candidates");
  public static final TagKey<EntityType<?>> ELITE_WEAPON_USERS = create("elite_weapon_users");
  public static final TagKey<EntityType<?>> ELITE_ARMOR_USERS = create("elite_armor_users");

  public static final TagKey<EntityType<?>> VANGUARD_BANNED_MOBS = create("vanguard_banned_mobs");
  public static final TagKey<EntityType<?>> VANGUARD_NO_SAME_TYPE_MOBS = create("vanguard_no_same_type_mobs");

  private ArpgEntityTags() {
  }

  /**
   * Builds a key in the entity-type registry from path under the fixed runeforged namespace; path
   * must be a valid identifier path, lowercase with underscores as used above.
   */
  private static TagKey<EntityType<?>> create(String path) {
    return TagKey.create(Registries.ENTITY_TYPE, Identifier.fromNamespaceAndPath("runeforged", path));
  }
}
