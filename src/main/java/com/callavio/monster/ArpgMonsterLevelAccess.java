package com.callavio.monster;

import net.minecraft.network.chat.Component;

/**
 * Monster level, elite, nameplate and spawn state held on every LivingEntity. Levels and the
 * stored health ratio use -1 for unset, tick fields use Long.MIN_VALUE or Integer.MIN_VALUE and
 * string fields use "".
 */
public interface ArpgMonsterLevelAccess {
    int callavio$getMonsterLevel();

    void callavio$setMonsterLevel(int level);

    int callavio$getMonsterBaseLevel();

    void callavio$setMonsterBaseLevel(int level);

    boolean callavio$hasProcessedWeaponQuality();

    void callavio$setProcessedWeaponQuality(boolean processed);

    boolean callavio$hasProcessedArmorQuality();

    void callavio$setProcessedArmorQuality(boolean processed);

    boolean callavio$hasProcessedEliteRoll();

    void callavio$setProcessedEliteRoll(boolean processed);

    boolean callavio$isEliteMonster();

    void callavio$setEliteMonster(boolean elite);

    int callavio$getEliteBonusLevels();

    void callavio$setEliteBonusLevels(int levels);

    String callavio$getEliteAffixIds();

    void callavio$setEliteAffixIds(String affixIds);

    long callavio$getEliteLastDamageTick();

    void callavio$setEliteLastDamageTick(long tick);

    long callavio$getEliteLastPlayerDamageTick();

    void callavio$setEliteLastPlayerDamageTick(long tick);

    int callavio$getEliteMidRangeDespawnTicks();

    void callavio$setEliteMidRangeDespawnTicks(int ticks);

    int callavio$getEliteFarRangeDespawnTicks();

    void callavio$setEliteFarRangeDespawnTicks(int ticks);

    String callavio$getElitePersistenceState();

    void callavio$setElitePersistenceState(String state);

    long callavio$getMonsterNameplateLastDamageTick();

    void callavio$setMonsterNameplateLastDamageTick(long tick);

    boolean callavio$isMonsterNameplateOverridden();

    void callavio$setMonsterNameplateOverridden(boolean overridden);

    Component callavio$getMonsterNameplateOriginalCustomName();

    void callavio$setMonsterNameplateOriginalCustomName(Component name);

    boolean callavio$getMonsterNameplateOriginalCustomNameVisible();

    void callavio$setMonsterNameplateOriginalCustomNameVisible(boolean visible);

    int callavio$getDominationBuffExpireTick();

    void callavio$setDominationBuffExpireTick(int tick);

    String callavio$getEliteSummonerUuid();

    void callavio$setEliteSummonerUuid(String uuid);

    int callavio$getStoredHealthRatio();

    void callavio$setStoredHealthRatio(int ratio);

    String callavio$getSpawnReasonId();

    void callavio$setSpawnReasonId(String reasonId);

    /**
     * A negative level, as left on an entity that never had one assigned, means no level.
     */
    default boolean callavio$hasMonsterLevel() {
        return callavio$getMonsterLevel() >= 0;
    }

    default boolean callavio$hasMonsterBaseLevel() {
        return callavio$getMonsterBaseLevel() >= 0;
    }

    /**
     * -1 means no ratio was read from save data. 0 is a real ratio, saved for an entity with no
     * health.
     */
    default boolean callavio$hasStoredHealthRatio() {
        return callavio$getStoredHealthRatio() >= 0;
    }
}
