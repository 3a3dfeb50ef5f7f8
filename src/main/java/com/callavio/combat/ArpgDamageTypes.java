/*
 * Declares resource keys for damage types under the "runeforged" namespace and builds DamageSource
 * objects from them. The public create resolves a key through the level's damage type registry,
 * which throws if the type is not present in loaded data. It then picks the DamageSource
 * constructor from which entities are present.
 */
package com.callavio.combat;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;

public final class ArpgDamageTypes {
	public static final ResourceKey<DamageType> FIRE = create("fire");
	public static final ResourceKey<DamageType> ICE = create("ice");
	public static final ResourceKey<DamageType> LIGHTNING = create("lightning");
	public static final ResourceKey<DamageType> HOLY = create("holy");
	public static final ResourceKey<DamageType> PHYSICAL_PIERCE = create("physical_pierce");
	public static final ResourceKey<DamageType> CLUSTER_SHARED = create("cluster_shared");

	private ArpgDamageTypes() {
	}

	public static DamageSource create(ServerLevel level, ResourceKey<DamageType> damageTypeKey, Entity attacker, Entity directEntity) {
		Holder<DamageType> damageType = level.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE).getOrThrow(damageTypeKey);
		// A distinct direct entity and attacker give a source with both, as with a projectile
		// fired by a mob; when they are the same entity, only the attacker is passed.
		if (directEntity != null && attacker != null && directEntity != attacker) {
			return new DamageSource(damageType, directEntity, attacker);
		}

		if (attacker != null) {
			return new DamageSource(damageType, attacker);
		}

		if (directEntity != null) {
			return new DamageSource(damageType, directEntity);
		}

		// With neither entity, the source has no causing entity.
		return new DamageSource(damageType);
	}

	/**
	 * Overloads the public create by parameter list; this one only builds keys, all in the same
	 * namespace.
	 */
	private static ResourceKey<DamageType> create(String path) {
		return ResourceKey.create(Registries.DAMAGE_TYPE, Identifier.fromNamespaceAndPath("runeforged", path));
	}
}
