/*
 * Decides which monsters may not become elite and scales their ARPG drop chance and infusion gain.
 * It judges each monster by its type, its size, a recorded spawn reason and an elite-summoner
 * mark. recordSpawnReason and transferConvertedSpawnReason store the reason's enum name on
 * entities that implement ArpgMonsterLevelAccess, and hasSpawnReason later compares against that
 * stored name. A monster whose reason was never recorded fails every spawn-reason check, so it
 * counts as a normal spawn with multiplier 1.0.
 */
package com.callavio.monster;

import net.minecraft.world.entity.ConversionType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Endermite;
import net.minecraft.world.entity.monster.Phantom;
import net.minecraft.world.entity.monster.Shulker;
import net.minecraft.world.entity.monster.Silverfish;
import net.minecraft.world.entity.monster.Vex;
import net.minecraft.world.entity.monster.cubemob.Slime;
import net.minecraft.world.entity.monster.zombie.Zombie;

public final class ArpgMonsterDropTuningService {
    private static final double SPLIT_MEDIUM_SLIME_DROP_MULTIPLIER = 0.25D;
    private static final double SPLIT_SMALL_SLIME_DROP_MULTIPLIER = 0.05D;
    private static final double VEX_DROP_MULTIPLIER = 0.05D;
    private static final double DUPLICATED_SHULKER_DROP_MULTIPLIER = 0.25D;
    private static final double SMALL_TRIGGERED_MONSTER_DROP_MULTIPLIER = 0.05D;
    private static final double SPAWNER_MONSTER_DROP_MULTIPLIER = 0.25D;
    private static final double NO_ARPG_DROP_MULTIPLIER = 0.0D;

    private ArpgMonsterDropTuningService() {
    }

    public static void recordSpawnReason(Entity entity, EntitySpawnReason reason) {
        // A null reason leaves any stored value unchanged.
        if (entity instanceof ArpgMonsterLevelAccess levelAccess && reason != null) {
            levelAccess.callavio$setSpawnReasonId(reason.name());
        }
    }

    public static void transferConvertedSpawnReason(
            Mob source,
            LivingEntity converted,
            EntitySpawnReason reason,
            ConversionType conversionType
    ) {
        if (!(converted instanceof ArpgMonsterLevelAccess targetAccess)) {
            return;
        }
        // A one-to-one conversion keeps the source's non-blank reason, so a spawner zombie that
        // converts still counts as SPAWNER. Otherwise the conversion's own reason is stored, and
        // if there is none the target is left alone.
        if (conversionType == ConversionType.SINGLE && source instanceof ArpgMonsterLevelAccess sourceAccess) {
            String preservedReason = sourceAccess.callavio$getSpawnReasonId();
            if (preservedReason != null && !preservedReason.isBlank()) {
                targetAccess.callavio$setSpawnReasonId(preservedReason);
                return;
            }
        }
        if (reason != null) {
            targetAccess.callavio$setSpawnReasonId(reason.name());
        }
    }

    public static boolean preventsElite(LivingEntity entity) {
        // Phantom, Vex, Endermite and Silverfish are blocked by type alone, whatever their spawn
        // reason. Slimes of size 2 or less are blocked even when they did not come from a split.
        return isNonMaxSlime(entity)
                || entity instanceof Phantom
                || entity instanceof Vex
                || isVanguardSummon(entity)
                || isZombieReinforcement(entity)
                || isDuplicatedShulker(entity)
                || entity instanceof Endermite
                || entity instanceof Silverfish
                || isSpawnerSpawned(entity);
    }

    public static double arpgDropChanceMultiplier(LivingEntity entity) {
        // Checks run in order and the first match wins. A summoned Vex therefore gets 0 rather
        // than 0.05.
        if (isVanguardSummon(entity)) {
            return NO_ARPG_DROP_MULTIPLIER;
        }
        // A triggered size-2 slime gets 0.25, and a triggered size-1 slime gets 0.05. Small slimes
        // with any other reason fall through to the later checks.
        if (entity instanceof Slime slime && isSplitMediumOrSmallSlime(slime)) {
            return slime.getSize() == 2
                    ? SPLIT_MEDIUM_SLIME_DROP_MULTIPLIER
                    : SPLIT_SMALL_SLIME_DROP_MULTIPLIER;
        }
        if (entity instanceof Vex) {
            return VEX_DROP_MULTIPLIER;
        }
        if (isDuplicatedShulker(entity)) {
            return DUPLICATED_SHULKER_DROP_MULTIPLIER;
        }
        if (entity instanceof Endermite || entity instanceof Silverfish) {
            return SMALL_TRIGGERED_MONSTER_DROP_MULTIPLIER;
        }
        if (isSpawnerSpawned(entity)) {
            return SPAWNER_MONSTER_DROP_MULTIPLIER;
        }
        return 1.0D;
    }

    public static double arpgInfusionGainMultiplier(LivingEntity entity) {
        // Uses the same factors, so vanguard summons give no infusion progress and spawner mobs
        // give a quarter.
        return arpgDropChanceMultiplier(entity);
    }

    public static double scaleArpgDropChancePercent(LivingEntity entity, double chancePercent) {
        // A 40% chance on a spawner mob becomes 10%. The result is clamped to 0-100, so a negative
        // input gives 0.
        return Math.max(0.0D, Math.min(100.0D, chancePercent * arpgDropChanceMultiplier(entity)));
    }

    private static boolean isNonMaxSlime(LivingEntity entity) {
        return entity instanceof Slime slime && slime.getSize() <= 2;
    }

    private static boolean isSplitMediumOrSmallSlime(LivingEntity entity) {
        return isNonMaxSlime(entity) && hasSpawnReason(entity, EntitySpawnReason.TRIGGERED);
    }

    private static boolean isVanguardSummon(LivingEntity entity) {
        if (entity instanceof ArpgMonsterLevelAccess levelAccess) {
            // Any non-blank summoner UUID counts as a summon.
            String summonerUuid = levelAccess.callavio$getEliteSummonerUuid();
            return summonerUuid != null && !summonerUuid.isBlank();
        }
        return false;
    }

    private static boolean isZombieReinforcement(LivingEntity entity) {
        // Zombies that carry a summoner mark are left to isVanguardSummon, which also removes
        // their drops.
        return entity instanceof Zombie && hasSpawnReason(entity, EntitySpawnReason.REINFORCEMENT) && !isVanguardSummon(entity);
    }

    private static boolean isDuplicatedShulker(LivingEntity entity) {
        // A shulker made by duplication is recorded with the BREEDING reason.
        return entity instanceof Shulker && hasSpawnReason(entity, EntitySpawnReason.BREEDING);
    }

    private static boolean isSpawnerSpawned(LivingEntity entity) {
        return hasSpawnReason(entity, EntitySpawnReason.SPAWNER);
    }

    private static boolean hasSpawnReason(LivingEntity entity, EntitySpawnReason reason) {
        // The check is false for entities without the access interface and for entities with no
        // recorded reason.
        return entity instanceof ArpgMonsterLevelAccess levelAccess
                && reason != null
                && reason.name().equals(levelAccess.callavio$getSpawnReasonId());
    }
}
