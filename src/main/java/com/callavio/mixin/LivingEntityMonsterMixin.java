/*
 * Attaches monster progression state to every living entity. That state covers current and base
 * level, flags for weapon quality, armor quality and the elite roll, elite affixes, bonus levels,
 * despawn tick counts, persistence state, summoner, nameplate override bookkeeping, a domination
 * buff expiry and the spawn reason. Other code reads and changes it only through the
 * ArpgMonsterLevelAccess methods. At the end of the vanilla save, entities that are Enemy or carry
 * the elite neutral candidate tag, and that have a level of zero or more, write a subset of the
 * fields. Loading reads that subset back for the same kinds of entity. Damage ticks, nameplate
 * fields and the domination expiry stay in memory only and reset to their defaults on reload.
 */
package com.callavio.mixin;

import com.callavio.combat.ArpgEntityTags;
import com.callavio.monster.ArpgMonsterLevelAccess;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LivingEntity.class)
public abstract class LivingEntityMonsterMixin implements ArpgMonsterLevelAccess {
    /**
     * Save keys for the persisted fields. Renaming one makes existing saves load that field's
     * default.
     */
    @Unique private static final String CALLAVIO_MONSTER_LEVEL_KEY = "CallaVioMonsterLevel";
    @Unique private static final String CALLAVIO_MONSTER_BASE_LEVEL_KEY = "CallaVioMonsterBaseLevel";
    @Unique private static final String CALLAVIO_WEAPON_QUALITY_PROCESSED_KEY = "CallaVioWeaponQualityProcessed";
    @Unique private static final String CALLAVIO_ARMOR_QUALITY_PROCESSED_KEY = "CallaVioArmorQualityProcessed";
    @Unique private static final String CALLAVIO_ELITE_PROCESSED_KEY = "CallaVioEliteProcessed";
    @Unique private static final String CALLAVIO_ELITE_FLAG_KEY = "CallaVioElite";
    @Unique private static final String CALLAVIO_ELITE_AFFIX_IDS_KEY = "CallaVioEliteAffixes";
    @Unique private static final String CALLAVIO_ELITE_BONUS_LEVELS_KEY = "CallaVioEliteBonusLevels";
    @Unique private static final String CALLAVIO_ELITE_MID_RANGE_DESPAWN_TICKS_KEY = "CallaVioEliteMidRangeDespawnTicks";
    @Unique private static final String CALLAVIO_ELITE_FAR_RANGE_DESPAWN_TICKS_KEY = "CallaVioEliteFarRangeDespawnTicks";
    @Unique private static final String CALLAVIO_ELITE_PERSISTENCE_STATE_KEY = "CallaVioElitePersistenceState";
    @Unique private static final String CALLAVIO_ELITE_SUMMONER_UUID_KEY = "CallaVioEliteSummonerUuid";
    @Unique private static final String CALLAVIO_STORED_HEALTH_RATIO_KEY = "CallaVioStoredHealthRatio";
    @Unique private static final String CALLAVIO_SPAWN_REASON_KEY = "CallaVioSpawnReason";
    /**
     * -1 means no level has been assigned, and the save writes nothing while the level is
     * negative.
     */
    @Unique private int callavio$monsterLevel = -1;
    /**
     * On load, this falls back to the loaded level when its own key is absent.
     */
    @Unique private int callavio$monsterBaseLevel = -1;
    @Unique private boolean callavio$processedWeaponQuality;
    @Unique private boolean callavio$processedArmorQuality;
    @Unique private boolean callavio$processedEliteRoll;
    @Unique private boolean callavio$eliteMonster;
    @Unique private int callavio$eliteBonusLevels;
    @Unique private String callavio$eliteAffixIds = "";
    /**
     * Long.MIN_VALUE stands for no recorded damage tick. This field and the next are not saved.
     */
    @Unique private long callavio$eliteLastDamageTick = Long.MIN_VALUE;
    @Unique private long callavio$eliteLastPlayerDamageTick = Long.MIN_VALUE;
    /**
     * These are kept non-negative by their setters, and absent keys load as 0.
     */
    @Unique private int callavio$eliteMidRangeDespawnTicks;
    @Unique private int callavio$eliteFarRangeDespawnTicks;
    @Unique private String callavio$elitePersistenceState = "";
    /**
     * This field and the three nameplate fields below are not saved, so any override state is lost
     * on reload.
     */
    @Unique private long callavio$monsterNameplateLastDamageTick = Long.MIN_VALUE;
    @Unique private boolean callavio$monsterNameplateOverridden;
    @Unique private Component callavio$monsterNameplateOriginalCustomName;
    @Unique private boolean callavio$monsterNameplateOriginalCustomNameVisible;
    /**
     * Integer.MIN_VALUE is the default expiry. It is not saved.
     */
    @Unique private int callavio$dominationBuffExpireTick = Integer.MIN_VALUE;
    @Unique private String callavio$eliteSummonerUuid = "";
    /**
     * -1 means no stored ratio. Only loading fills this field, because the save writes a ratio
     * freshly computed from current health instead.
     */
    @Unique private int callavio$storedHealthRatio = -1;
    @Unique private String callavio$spawnReasonId = "";

    /**
     * The accessors below only read or write one field each. The exceptions are the string
     * setters, which turn null into an empty string, and the despawn tick setters, which clamp at
     * zero.
     */
    @Override
    public int callavio$getMonsterLevel() {
        return callavio$monsterLevel;
    }

    @Override
    public void callavio$setMonsterLevel(int level) {
        callavio$monsterLevel = level;
    }

    @Override
    public int callavio$getMonsterBaseLevel() {
        return callavio$monsterBaseLevel;
    }

    @Override
    public void callavio$setMonsterBaseLevel(int level) {
        callavio$monsterBaseLevel = level;
    }

    @Override
    public boolean callavio$hasProcessedWeaponQuality() {
        return callavio$processedWeaponQuality;
    }

    @Override
    public void callavio$setProcessedWeaponQuality(boolean processed) {
        callavio$processedWeaponQuality = processed;
    }

    @Override
    public boolean callavio$hasProcessedArmorQuality() {
        return callavio$processedArmorQuality;
    }

    @Override
    public void callavio$setProcessedArmorQuality(boolean processed) {
        callavio$processedArmorQuality = processed;
    }

    @Override
    public boolean callavio$hasProcessedEliteRoll() {
        return callavio$processedEliteRoll;
    }

    @Override
    public void callavio$setProcessedEliteRoll(boolean processed) {
        callavio$processedEliteRoll = processed;
    }

    @Override
    public boolean callavio$isEliteMonster() {
        return callavio$eliteMonster;
    }

    @Override
    public void callavio$setEliteMonster(boolean elite) {
        callavio$eliteMonster = elite;
    }

    @Override
    public int callavio$getEliteBonusLevels() {
        return callavio$eliteBonusLevels;
    }

    @Override
    public void callavio$setEliteBonusLevels(int levels) {
        callavio$eliteBonusLevels = levels;
    }

    @Override
    public String callavio$getEliteAffixIds() {
        return callavio$eliteAffixIds;
    }

    @Override
    public void callavio$setEliteAffixIds(String affixIds) {
        // Null becomes an empty string, so the save's putString and any caller never see null
        // here.
        callavio$eliteAffixIds = affixIds == null ? "" : affixIds;
    }

    @Override
    public long callavio$getEliteLastDamageTick() {
        return callavio$eliteLastDamageTick;
    }

    @Override
    public void callavio$setEliteLastDamageTick(long tick) {
        callavio$eliteLastDamageTick = tick;
    }

    @Override
    public long callavio$getEliteLastPlayerDamageTick() {
        return callavio$eliteLastPlayerDamageTick;
    }

    @Override
    public void callavio$setEliteLastPlayerDamageTick(long tick) {
        callavio$eliteLastPlayerDamageTick = tick;
    }

    @Override
    public int callavio$getEliteMidRangeDespawnTicks() {
        return callavio$eliteMidRangeDespawnTicks;
    }

    @Override
    public void callavio$setEliteMidRangeDespawnTicks(int ticks) {
        // Negative tick counts clamp to 0.
        callavio$eliteMidRangeDespawnTicks = Math.max(0, ticks);
    }

    @Override
    public int callavio$getEliteFarRangeDespawnTicks() {
        return callavio$eliteFarRangeDespawnTicks;
    }

    @Override
    public void callavio$setEliteFarRangeDespawnTicks(int ticks) {
        // Negative tick counts clamp to 0.
        callavio$eliteFarRangeDespawnTicks = Math.max(0, ticks);
    }

    @Override
    public String callavio$getElitePersistenceState() {
        return callavio$elitePersistenceState;
    }

    @Override
    public void callavio$setElitePersistenceState(String state) {
        // Null becomes an empty string, keeping the saved string non-null.
        callavio$elitePersistenceState = state == null ? "" : state;
    }

    @Override
    public long callavio$getMonsterNameplateLastDamageTick() {
        return callavio$monsterNameplateLastDamageTick;
    }

    @Override
    public void callavio$setMonsterNameplateLastDamageTick(long tick) {
        callavio$monsterNameplateLastDamageTick = tick;
    }

    @Override
    public boolean callavio$isMonsterNameplateOverridden() {
        return callavio$monsterNameplateOverridden;
    }

    @Override
    public void callavio$setMonsterNameplateOverridden(boolean overridden) {
        callavio$monsterNameplateOverridden = overridden;
    }

    @Override
    public Component callavio$getMonsterNameplateOriginalCustomName() {
        return callavio$monsterNameplateOriginalCustomName;
    }

    @Override
    public void callavio$setMonsterNameplateOriginalCustomName(Component name) {
        callavio$monsterNameplateOriginalCustomName = name;
    }

    @Override
    public boolean callavio$getMonsterNameplateOriginalCustomNameVisible() {
        return callavio$monsterNameplateOriginalCustomNameVisible;
    }

    @Override
    public void callavio$setMonsterNameplateOriginalCustomNameVisible(boolean visible) {
        callavio$monsterNameplateOriginalCustomNameVisible = visible;
    }

    @Override
    public int callavio$getDominationBuffExpireTick() {
        return callavio$dominationBuffExpireTick;
    }

    @Override
    public void callavio$setDominationBuffExpireTick(int tick) {
        callavio$dominationBuffExpireTick = tick;
    }

    @Override
    public String callavio$getEliteSummonerUuid() {
        return callavio$eliteSummonerUuid;
    }

    @Override
    public void callavio$setEliteSummonerUuid(String uuid) {
        // Null becomes an empty string, so a missing summoner is always represented by an empty
        // string.
        callavio$eliteSummonerUuid = uuid == null ? "" : uuid;
    }

    @Override
    public int callavio$getStoredHealthRatio() {
        return callavio$storedHealthRatio;
    }

    @Override
    public void callavio$setStoredHealthRatio(int ratio) {
        callavio$storedHealthRatio = ratio;
    }

    @Override
    public String callavio$getSpawnReasonId() {
        return callavio$spawnReasonId;
    }

    @Override
    public void callavio$setSpawnReasonId(String reasonId) {
        // Null becomes an empty string, matching the empty default used when the key is absent on
        // load.
        callavio$spawnReasonId = reasonId == null ? "" : reasonId;
    }

    /**
     * Runs after the vanilla save body, so these keys sit alongside the vanilla entity data.
     */
    @Inject(method = "addAdditionalSaveData", at = @At("TAIL"))
    private void callavio$writeMonsterLevel(ValueOutput output, CallbackInfo ci) {
        LivingEntity self = (LivingEntity) (Object) this;
        // Nothing is written unless a level has been assigned and the entity is an Enemy or is
        // tagged as an elite neutral candidate. An unleveled entity therefore loads all defaults.
        boolean shouldWrite = callavio$monsterLevel >= 0
                && (self instanceof Enemy || self.getType().builtInRegistryHolder().is(ArpgEntityTags.ELITE_NEUTRAL_CANDIDATES));
        if (shouldWrite) {
            float maxHealth = self.getMaxHealth();
            float currentHealth = self.getHealth();
            // Health is stored as a fraction of max health in units of 1/10000, clamped to
            // 1..10000. For example, 15 of 20 gives 7500, and 0.0001 of 20 rounds to 0 and is
            // raised to 1, so a living entity never stores 0. A value of 0 is written only when
            // health or max health is zero or below.
            int storedHealthRatio = maxHealth > 0.0F && currentHealth > 0.0F
                    ? Math.max(1, Math.min(10_000, Math.round((currentHealth / maxHealth) * 10_000.0F)))
                    : 0;
            output.putInt(CALLAVIO_MONSTER_LEVEL_KEY, callavio$monsterLevel);
            // The base level is written as is, even when it is still -1.
            output.putInt(CALLAVIO_MONSTER_BASE_LEVEL_KEY, callavio$monsterBaseLevel);
            output.putBoolean(CALLAVIO_WEAPON_QUALITY_PROCESSED_KEY, callavio$processedWeaponQuality);
            output.putBoolean(CALLAVIO_ARMOR_QUALITY_PROCESSED_KEY, callavio$processedArmorQuality);
            output.putBoolean(CALLAVIO_ELITE_PROCESSED_KEY, callavio$processedEliteRoll);
            output.putBoolean(CALLAVIO_ELITE_FLAG_KEY, callavio$eliteMonster);
            output.putString(CALLAVIO_ELITE_AFFIX_IDS_KEY, callavio$eliteAffixIds);
            output.putInt(CALLAVIO_ELITE_BONUS_LEVELS_KEY, callavio$eliteBonusLevels);
            output.putInt(CALLAVIO_ELITE_MID_RANGE_DESPAWN_TICKS_KEY, callavio$eliteMidRangeDespawnTicks);
            output.putInt(CALLAVIO_ELITE_FAR_RANGE_DESPAWN_TICKS_KEY, callavio$eliteFarRangeDespawnTicks);
            output.putString(CALLAVIO_ELITE_PERSISTENCE_STATE_KEY, callavio$elitePersistenceState);
            output.putString(CALLAVIO_ELITE_SUMMONER_UUID_KEY, callavio$eliteSummonerUuid);
            // The freshly computed ratio is written here, not the callavio$storedHealthRatio
            // field.
            output.putInt(CALLAVIO_STORED_HEALTH_RATIO_KEY, storedHealthRatio);
            output.putString(CALLAVIO_SPAWN_REASON_KEY, callavio$spawnReasonId);
        }
    }

    /**
     * Runs after the vanilla load body for the same kinds of entity the save accepts.
     */
    @Inject(method = "readAdditionalSaveData", at = @At("TAIL"))
    private void callavio$readMonsterLevel(ValueInput input, CallbackInfo ci) {
        LivingEntity self = (LivingEntity) (Object) this;
        // Every field below is assigned whether or not its key exists, so an entity saved without
        // these keys is reset to the defaults shown, overwriting earlier values.
        if (self instanceof Enemy || self.getType().builtInRegistryHolder().is(ArpgEntityTags.ELITE_NEUTRAL_CANDIDATES)) {
            callavio$monsterLevel = input.getIntOr(CALLAVIO_MONSTER_LEVEL_KEY, -1);
            // Older data without a base level key gets a base equal to the level just read.
            callavio$monsterBaseLevel = input.getIntOr(CALLAVIO_MONSTER_BASE_LEVEL_KEY, callavio$monsterLevel);
            callavio$processedWeaponQuality = input.getBooleanOr(CALLAVIO_WEAPON_QUALITY_PROCESSED_KEY, false);
            callavio$processedArmorQuality = input.getBooleanOr(CALLAVIO_ARMOR_QUALITY_PROCESSED_KEY, false);
            callavio$processedEliteRoll = input.getBooleanOr(CALLAVIO_ELITE_PROCESSED_KEY, false);
            callavio$eliteMonster = input.getBooleanOr(CALLAVIO_ELITE_FLAG_KEY, false);
            callavio$eliteAffixIds = input.getStringOr(CALLAVIO_ELITE_AFFIX_IDS_KEY, "");
            callavio$eliteBonusLevels = input.getIntOr(CALLAVIO_ELITE_BONUS_LEVELS_KEY, 0);
            callavio$eliteMidRangeDespawnTicks = input.getIntOr(CALLAVIO_ELITE_MID_RANGE_DESPAWN_TICKS_KEY, 0);
            callavio$eliteFarRangeDespawnTicks = input.getIntOr(CALLAVIO_ELITE_FAR_RANGE_DESPAWN_TICKS_KEY, 0);
            callavio$elitePersistenceState = input.getStringOr(CALLAVIO_ELITE_PERSISTENCE_STATE_KEY, "");
            callavio$eliteSummonerUuid = input.getStringOr(CALLAVIO_ELITE_SUMMONER_UUID_KEY, "");
            // -1 when the key is absent, which keeps "never saved" distinct from the 0 written for
            // a dead entity or one with zero max health.
            callavio$storedHealthRatio = input.getIntOr(CALLAVIO_STORED_HEALTH_RATIO_KEY, -1);
            callavio$spawnReasonId = input.getStringOr(CALLAVIO_SPAWN_REASON_KEY, "");
        }
    }
}
