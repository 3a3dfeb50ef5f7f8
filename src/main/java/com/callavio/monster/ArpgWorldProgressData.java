/*
 * Keeps world-wide progression state in the overworld's saved data: the day of the first dragon
 * kill, a wither kill count, per-player death level-down penalties with the tick each last
 * changed, the players who have seen the welcome message, and an optional manual extra level. get
 * finds the instance, copying it from the older "callavio" id to the "runeforged" id the first
 * time only the old one exists. Penalties are negative level counts keyed by UUID string, with a
 * reserved legacy key as a world-wide fallback. Every penalty read first normalizes the entry by
 * clamping and time-based recovery, so reads can change state. Each change calls setDirty so
 * storage writes the state back.
 */
package com.callavio.monster;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.callavio.Runeforged;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.level.storage.SavedDataStorage;

/**
 * Instances come from the no-arg constructor or from CODEC decoding, and both go through the
 * private constructor. That constructor cleans its input so the penalty maps hold only negative
 * values under non-blank keys and the welcome set holds no blank ids.
 */
public final class ArpgWorldProgressData extends SavedData {
    /**
     * -1 means no dragon kill is recorded, and ensureDragonKilledDay treats any negative day as
     * unset.
     */
    private static final long NO_DRAGON_KILL_DAY = -1L;
    private static final int NO_WITHER_KILLS = 0;
    private static final int NO_DEATH_LEVEL_DOWN_ADJUSTMENT = 0;
    private static final long NO_DEATH_LEVEL_DOWN_CHANGE_TICK = 0L;
    /**
     * A reserved map key for the penalty moved over from the old single world-wide field. It
     * shares the maps with UUID keys and is the fallback for every player without a penalty of
     * their own.
     */
    private static final String LEGACY_DEATH_LEVEL_DOWN_KEY = "__legacy_global__";
    /**
     * -1 means no manual level is set. hasManualExtraLevel checks for a value of 0 or more, and
     * manualExtraLevel() reports 0 while it is unset.
     */
    private static final int NO_MANUAL_EXTRA_LEVEL = -1;
    private static final List<String> NO_WELCOME_MESSAGE_SEEN_PLAYERS = List.of();

    /**
     * Every field is optional with a default, so saves that lack newer fields still decode. The
     * two active_level_down fields are read only to migrate the old global penalty; their getters
     * always write 0, so after one save the penalty exists only under the legacy key.
     */
    public static final Codec<ArpgWorldProgressData> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.LONG.optionalFieldOf("dragon_killed_day", NO_DRAGON_KILL_DAY).forGetter(ArpgWorldProgressData::dragonKilledDay),
            Codec.INT.optionalFieldOf("wither_kill_count", NO_WITHER_KILLS).forGetter(ArpgWorldProgressData::witherKillCount),
            Codec.unboundedMap(Codec.STRING, Codec.INT)
                    .optionalFieldOf("death_level_down_adjustments", Map.of())
                    .forGetter(ArpgWorldProgressData::deathLevelDownAdjustments),
            Codec.unboundedMap(Codec.STRING, Codec.LONG)
                    .optionalFieldOf("death_level_down_last_changed_ticks", Map.of())
                    .forGetter(ArpgWorldProgressData::deathLevelDownLastChangedTicks),
            Codec.INT.optionalFieldOf("active_level_down_adjustment", NO_DEATH_LEVEL_DOWN_ADJUSTMENT)
                    .forGetter(ArpgWorldProgressData::legacyActiveLevelDownAdjustmentForWrite),
            Codec.LONG.optionalFieldOf("active_level_down_last_changed_tick", NO_DEATH_LEVEL_DOWN_CHANGE_TICK)
                    .forGetter(ArpgWorldProgressData::legacyActiveLevelDownLastChangedTickForWrite),
            Codec.STRING.listOf()
                    .optionalFieldOf("welcome_message_seen_players", NO_WELCOME_MESSAGE_SEEN_PLAYERS)
                    .forGetter(ArpgWorldProgressData::storedWelcomeMessageSeenPlayers),
            Codec.INT.optionalFieldOf("manual_extra_level", NO_MANUAL_EXTRA_LEVEL)
                    .forGetter(ArpgWorldProgressData::storedManualExtraLevel)
    ).apply(instance, (dragonKilledDay, witherKillCount, deathLevelDownAdjustments, deathLevelDownLastChangedTicks,
            legacyActiveLevelDownAdjustment, legacyActiveLevelDownLastChangedTick,
            welcomeMessageSeenPlayers, manualExtraLevel) -> new ArpgWorldProgressData(
            dragonKilledDay,
            witherKillCount,
            deathLevelDownAdjustments,
            deathLevelDownLastChangedTicks,
            legacyActiveLevelDownAdjustment,
            legacyActiveLevelDownLastChangedTick,
            welcomeMessageSeenPlayers,
            manualExtraLevel
    )));

    /**
     * The current id, under which get reads, creates and saves the data.
     */
    public static final SavedDataType<ArpgWorldProgressData> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("runeforged", "world_progress"),
            ArpgWorldProgressData::new,
            CODEC,
            DataFixTypes.SAVED_DATA_COMMAND_STORAGE
    );
    /**
     * The older namespace with the same codec and factory. Only get reads it, to copy old saves
     * into TYPE.
     */
    public static final SavedDataType<ArpgWorldProgressData> LEGACY_TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("callavio", "world_progress"),
            ArpgWorldProgressData::new,
            CODEC,
            DataFixTypes.SAVED_DATA_COMMAND_STORAGE
    );

    private long dragonKilledDay;
    private int witherKillCount;
    /**
     * Values here are always negative penalties in levels. The ticks map below uses the same keys,
     * because every write and removal path updates both maps together.
     */
    private final Map<String, Integer> deathLevelDownAdjustments;
    private final Map<String, Long> deathLevelDownLastChangedTicks;
    /**
     * Holds UUID strings. storedWelcomeMessageSeenPlayers sorts them when encoding, so the saved
     * list has a stable order.
     */
    private final Set<String> welcomeMessageSeenPlayers;
    private int manualExtraLevel;

    /**
     * Empty state, and the factory both SavedDataTypes use when no saved file exists.
     */
    public ArpgWorldProgressData() {
        this(NO_DRAGON_KILL_DAY, NO_WITHER_KILLS, Map.of(), Map.of(), NO_DEATH_LEVEL_DOWN_ADJUSTMENT,
                NO_DEATH_LEVEL_DOWN_CHANGE_TICK, NO_WELCOME_MESSAGE_SEEN_PLAYERS, NO_MANUAL_EXTRA_LEVEL);
    }

    private ArpgWorldProgressData(long dragonKilledDay, int witherKillCount,
                                  Map<String, Integer> deathLevelDownAdjustments,
                                  Map<String, Long> deathLevelDownLastChangedTicks,
                                  int legacyActiveLevelDownAdjustment,
                                  long legacyActiveLevelDownLastChangedTick,
                                  List<String> welcomeMessageSeenPlayers,
                                  int manualExtraLevel) {
        // Out-of-range saved values are clamped: any day below -1 becomes -1, and a negative kill
        // count becomes 0.
        this.dragonKilledDay = Math.max(NO_DRAGON_KILL_DAY, dragonKilledDay);
        this.witherKillCount = Math.max(NO_WITHER_KILLS, witherKillCount);
        this.deathLevelDownAdjustments = new HashMap<>();
        this.deathLevelDownLastChangedTicks = new HashMap<>();
        // The maps are copied before the legacy scalar is migrated, so an entry already present
        // under the legacy key wins, because migrateLegacyActiveLevelDown skips when that key
        // exists.
        copyDeathLevelDownAdjustments(deathLevelDownAdjustments, deathLevelDownLastChangedTicks);
        migrateLegacyActiveLevelDown(legacyActiveLevelDownAdjustment, legacyActiveLevelDownLastChangedTick);
        this.welcomeMessageSeenPlayers = new HashSet<>();
        if (welcomeMessageSeenPlayers != null) {
            for (String playerId : welcomeMessageSeenPlayers) {
                if (playerId != null && !playerId.isBlank()) {
                    this.welcomeMessageSeenPlayers.add(playerId);
                }
            }
        }
        // A negative value becomes -1 (unset), and anything else is capped at 100, so 250 loads as
        // 100 and -7 loads as -1.
        this.manualExtraLevel = manualExtraLevel < 0 ? NO_MANUAL_EXTRA_LEVEL : Math.min(100, manualExtraLevel);
    }

    /**
     * Every dimension shares one instance because the overworld's storage is always used, unless
     * the server is null. The lookup tries the current id, then the legacy id, then creates empty
     * data. A migrated copy is stored under TYPE already dirty so it gets saved; the legacy entry
     * stays in storage unchanged.
     */
    public static ArpgWorldProgressData get(ServerLevel level) {
        ServerLevel overworld = level.getServer() != null ? level.getServer().overworld() : level;
        SavedDataStorage dataStorage = overworld.getDataStorage();
        ArpgWorldProgressData current = dataStorage.get(TYPE);
        if (current != null) {
            return current;
        }

        ArpgWorldProgressData legacy = dataStorage.get(LEGACY_TYPE);
        if (legacy != null) {
            ArpgWorldProgressData migrated = legacy.copyForRuneforged();
            dataStorage.set(TYPE, migrated);
            Runeforged.LOGGER.info("Migrated legacy world progress data to Runeforged.");
            return migrated;
        }

        return dataStorage.computeIfAbsent(TYPE);
    }

    public long dragonKilledDay() {
        return dragonKilledDay;
    }

    public int witherKillCount() {
        return witherKillCount;
    }

    /**
     * Returns an immutable snapshot for the codec to encode.
     */
    private Map<String, Integer> deathLevelDownAdjustments() {
        return Map.copyOf(deathLevelDownAdjustments);
    }

    private Map<String, Long> deathLevelDownLastChangedTicks() {
        return Map.copyOf(deathLevelDownLastChangedTicks);
    }

    /**
     * Always writes the default, so the old scalar field no longer carries a penalty once data is
     * saved.
     */
    private int legacyActiveLevelDownAdjustmentForWrite() {
        return NO_DEATH_LEVEL_DOWN_ADJUSTMENT;
    }

    private long legacyActiveLevelDownLastChangedTickForWrite() {
        return NO_DEATH_LEVEL_DOWN_CHANGE_TICK;
    }

    private List<String> storedWelcomeMessageSeenPlayers() {
        return welcomeMessageSeenPlayers.stream()
                .sorted()
                .toList();
    }

    private int storedManualExtraLevel() {
        return manualExtraLevel;
    }

    /**
     * Only the first call records a day; later calls return the stored day unchanged. A negative
     * currentDay is stored as 0, so the kill is not seen as unset later.
     */
    public long ensureDragonKilledDay(long currentDay) {
        if (dragonKilledDay < 0L) {
            dragonKilledDay = Math.max(0L, currentDay);
            setDirty();
        }
        return dragonKilledDay;
    }

    public int recordWitherKill() {
        // The max guards against a negative count before incrementing.
        witherKillCount = Math.max(NO_WITHER_KILLS, witherKillCount) + 1;
        setDirty();
        return witherKillCount;
    }

    /**
     * Same as the five-argument form with a recovery step of 1 level per interval.
     */
    public int deathLevelDownAdjustment(UUID playerUuid, long currentTick, long recoveryIntervalTicks, int minAdjustment) {
        return deathLevelDownAdjustment(playerUuid, currentTick, recoveryIntervalTicks, 1, minAdjustment);
    }

    /**
     * Normalizes the player's entry and, when needed, the legacy entry, then returns the player's
     * penalty if it is negative, or else the legacy one. For example, player -3 with legacy -5
     * returns -3; no player entry with legacy -5 returns -5; a null UUID consults only the legacy
     * key.
     */
    public int deathLevelDownAdjustment(UUID playerUuid, long currentTick, long recoveryIntervalTicks,
                                        int recoveryStep, int minAdjustment) {
        String playerKey = playerKey(playerUuid);
        normalizeDeathLevelDownAdjustment(playerKey, currentTick, recoveryIntervalTicks, recoveryStep, minAdjustment);
        if (playerKey != null) {
            int playerAdjustment = deathLevelDownAdjustments.getOrDefault(playerKey, NO_DEATH_LEVEL_DOWN_ADJUSTMENT);
            if (playerAdjustment < NO_DEATH_LEVEL_DOWN_ADJUSTMENT) {
                return playerAdjustment;
            }
        }

        normalizeDeathLevelDownAdjustment(LEGACY_DEATH_LEVEL_DOWN_KEY, currentTick, recoveryIntervalTicks, recoveryStep, minAdjustment);
        return deathLevelDownAdjustments.getOrDefault(LEGACY_DEATH_LEVEL_DOWN_KEY, NO_DEATH_LEVEL_DOWN_ADJUSTMENT);
    }

    /**
     * Sets the player's penalty to an absolute tiered target, not an increment, based on the
     * effective current penalty, which includes the legacy fallback. With firstStep 2, low 4, high
     * 6 and min -10: no penalty gives -2, -2 gives -4, and -5 gives -6. At -6 the value stays -6,
     * but the tick resets. With min -3, every tier is capped at -3.
     */
    public int applyDeathLevelDown(UUID playerUuid, long currentTick, long recoveryIntervalTicks, int recoveryStep,
                                   int firstStep, int lowRepeatTarget, int highRepeatTarget, int minAdjustment) {
        // A null UUID changes nothing and reports no penalty.
        if (playerUuid == null) {
            return NO_DEATH_LEVEL_DOWN_ADJUSTMENT;
        }

        String key = playerUuid.toString();
        int currentAdjustment = deathLevelDownAdjustment(playerUuid, currentTick, recoveryIntervalTicks, recoveryStep, minAdjustment);
        int currentReduction = Math.max(NO_DEATH_LEVEL_DOWN_ADJUSTMENT, -currentAdjustment);
        int targetReduction;
        if (currentReduction <= NO_DEATH_LEVEL_DOWN_ADJUSTMENT) {
            targetReduction = Math.max(1, firstStep);
        } else if (currentReduction <= Math.max(1, firstStep)) {
            targetReduction = Math.max(1, lowRepeatTarget);
        } else {
            targetReduction = Math.max(1, highRepeatTarget);
        }

        // maxReduction is 0 when minAdjustment is 0 or more, and 0 means no cap. For example, min
        // -10 gives 10.
        int maxReduction = Math.max(NO_DEATH_LEVEL_DOWN_ADJUSTMENT, -Math.min(NO_DEATH_LEVEL_DOWN_ADJUSTMENT, minAdjustment));
        int updatedReduction = maxReduction > NO_DEATH_LEVEL_DOWN_ADJUSTMENT
                ? Math.min(targetReduction, maxReduction)
                : targetReduction;
        // updatedReduction is at least 1, so the stored result is always -1 or lower.
        int updatedAdjustment = Math.min(NO_DEATH_LEVEL_DOWN_ADJUSTMENT, -updatedReduction);
        // Stamping currentTick restarts the recovery timer for this player.
        setDeathLevelDownAdjustment(key, updatedAdjustment, currentTick);
        return updatedAdjustment;
    }

    public boolean hasSeenWelcomeMessage(UUID playerUuid) {
        return playerUuid != null && welcomeMessageSeenPlayers.contains(playerUuid.toString());
    }

    /**
     * Returns true and marks dirty only when the UUID was newly added, so repeat calls are no-ops.
     */
    public boolean markWelcomeMessageSeen(UUID playerUuid) {
        if (playerUuid == null) {
            return false;
        }

        if (welcomeMessageSeenPlayers.add(playerUuid.toString())) {
            setDirty();
            return true;
        }
        return false;
    }

    /**
     * Same as the five-argument form with a recovery step of 1.
     */
    public int clearDeathLevelDownAdjustment(UUID playerUuid, long currentTick, long recoveryIntervalTicks, int minAdjustment) {
        return clearDeathLevelDownAdjustment(playerUuid, currentTick, recoveryIntervalTicks, 1, minAdjustment);
    }

    /**
     * Removes the player's penalty and also any remaining legacy global penalty, which clears the
     * fallback for everyone. Returns the player's penalty after recovery if one existed, otherwise
     * the legacy penalty, or 0 when neither existed.
     */
    public int clearDeathLevelDownAdjustment(UUID playerUuid, long currentTick, long recoveryIntervalTicks,
                                             int recoveryStep, int minAdjustment) {
        String playerKey = playerKey(playerUuid);
        normalizeDeathLevelDownAdjustment(playerKey, currentTick, recoveryIntervalTicks, recoveryStep, minAdjustment);

        int previous = NO_DEATH_LEVEL_DOWN_ADJUSTMENT;
        boolean clearedPlayerAdjustment = false;
        // Normalizing first deletes entries that have fully recovered, so previous here is always
        // negative.
        if (playerKey != null && deathLevelDownAdjustments.containsKey(playerKey)) {
            previous = deathLevelDownAdjustments.getOrDefault(playerKey, NO_DEATH_LEVEL_DOWN_ADJUSTMENT);
            clearDeathLevelDownAdjustment(playerKey);
            clearedPlayerAdjustment = true;
        }

        normalizeDeathLevelDownAdjustment(LEGACY_DEATH_LEVEL_DOWN_KEY, currentTick, recoveryIntervalTicks, recoveryStep, minAdjustment);
        int legacyPrevious = deathLevelDownAdjustments.getOrDefault(LEGACY_DEATH_LEVEL_DOWN_KEY, NO_DEATH_LEVEL_DOWN_ADJUSTMENT);
        if (legacyPrevious < NO_DEATH_LEVEL_DOWN_ADJUSTMENT) {
            clearDeathLevelDownAdjustment(LEGACY_DEATH_LEVEL_DOWN_KEY);
        }
        return clearedPlayerAdjustment ? previous : legacyPrevious;
    }

    /**
     * Returns false without marking dirty when both maps are already empty.
     */
    public boolean clearAllDeathLevelDownAdjustments() {
        if (deathLevelDownAdjustments.isEmpty() && deathLevelDownLastChangedTicks.isEmpty()) {
            return false;
        }
        deathLevelDownAdjustments.clear();
        deathLevelDownLastChangedTicks.clear();
        setDirty();
        return true;
    }

    public boolean hasManualExtraLevel() {
        return manualExtraLevel >= 0;
    }

    public int manualExtraLevel() {
        return Math.max(0, manualExtraLevel);
    }

    /**
     * The minimum is floored at 0, the maximum is raised to at least the minimum, and then the
     * level is clamped. With min 5, max 3 and level 10, the max becomes 5 and 5 is stored. The
     * constructor's cap of 100 applies only when data is loaded.
     */
    public void setManualExtraLevel(int level, int minLevel, int maxLevel) {
        int normalizedMin = Math.max(0, minLevel);
        int normalizedMax = Math.max(normalizedMin, maxLevel);
        int normalizedLevel = Math.max(normalizedMin, Math.min(normalizedMax, level));
        if (manualExtraLevel != normalizedLevel) {
            manualExtraLevel = normalizedLevel;
            setDirty();
        }
    }

    /**
     * Returns the raw previous value, which is -1 when no level was set.
     */
    public int clearManualExtraLevel() {
        int previous = manualExtraLevel;
        if (manualExtraLevel != NO_MANUAL_EXTRA_LEVEL) {
            manualExtraLevel = NO_MANUAL_EXTRA_LEVEL;
            setDirty();
        }
        return previous;
    }

    /**
     * Passes 0 for the legacy scalar because any legacy penalty is already in the map. The
     * constructor builds new collections, so the copy does not share maps with this instance.
     */
    public ArpgWorldProgressData copyForRuneforged() {
        ArpgWorldProgressData copy = new ArpgWorldProgressData(
                dragonKilledDay,
                witherKillCount,
                deathLevelDownAdjustments,
                deathLevelDownLastChangedTicks,
                NO_DEATH_LEVEL_DOWN_ADJUSTMENT,
                NO_DEATH_LEVEL_DOWN_CHANGE_TICK,
                storedWelcomeMessageSeenPlayers(),
                manualExtraLevel
        );
        copy.setDirty();
        return copy;
    }

    /**
     * Drops entries whose key is null or blank and entries that are not negative. The tick is
     * looked up by the original key, and a missing or negative tick becomes 0.
     */
    private void copyDeathLevelDownAdjustments(Map<String, Integer> adjustments, Map<String, Long> lastChangedTicks) {
        if (adjustments == null) {
            return;
        }

        for (Map.Entry<String, Integer> entry : adjustments.entrySet()) {
            String key = normalizeDeathLevelDownKey(entry.getKey());
            int adjustment = Math.min(NO_DEATH_LEVEL_DOWN_ADJUSTMENT, entry.getValue() != null ? entry.getValue() : NO_DEATH_LEVEL_DOWN_ADJUSTMENT);
            if (key != null && adjustment < NO_DEATH_LEVEL_DOWN_ADJUSTMENT) {
                deathLevelDownAdjustments.put(key, adjustment);
                long lastChangedTick = lastChangedTicks != null
                        ? Math.max(NO_DEATH_LEVEL_DOWN_CHANGE_TICK, lastChangedTicks.getOrDefault(entry.getKey(), NO_DEATH_LEVEL_DOWN_CHANGE_TICK))
                        : NO_DEATH_LEVEL_DOWN_CHANGE_TICK;
                deathLevelDownLastChangedTicks.put(key, lastChangedTick);
            }
        }
    }

    /**
     * Runs only for a negative legacy value and only when the map has no legacy entry yet.
     */
    private void migrateLegacyActiveLevelDown(int legacyAdjustment, long legacyLastChangedTick) {
        int normalizedAdjustment = Math.min(NO_DEATH_LEVEL_DOWN_ADJUSTMENT, legacyAdjustment);
        if (normalizedAdjustment < NO_DEATH_LEVEL_DOWN_ADJUSTMENT
                && !deathLevelDownAdjustments.containsKey(LEGACY_DEATH_LEVEL_DOWN_KEY)) {
            deathLevelDownAdjustments.put(LEGACY_DEATH_LEVEL_DOWN_KEY, normalizedAdjustment);
            deathLevelDownLastChangedTicks.put(LEGACY_DEATH_LEVEL_DOWN_KEY, Math.max(NO_DEATH_LEVEL_DOWN_CHANGE_TICK, legacyLastChangedTick));
        }
    }

    /**
     * Clamps the stored penalty, applies recovery, and writes back only on change. With stored -5,
     * min -10, last tick 1000, interval 200, step 1 and current 1650: 650 ticks elapsed, 3
     * intervals pass, the penalty becomes -2, and the tick becomes 1600, so the leftover 50 ticks
     * count toward the next interval.
     */
    private void normalizeDeathLevelDownAdjustment(String key, long currentTick, long recoveryIntervalTicks, int recoveryStep, int minAdjustment) {
        String normalizedKey = normalizeDeathLevelDownKey(key);
        if (normalizedKey == null) {
            return;
        }

        int storedAdjustment = deathLevelDownAdjustments.getOrDefault(normalizedKey, NO_DEATH_LEVEL_DOWN_ADJUSTMENT);
        // The stored value is pulled into the range from minAdjustment to 0 before recovery, so a
        // lowered minimum also shrinks existing penalties. A minAdjustment of zero or above means no cap.
        int normalizedAdjustment = Math.min(NO_DEATH_LEVEL_DOWN_ADJUSTMENT, storedAdjustment);
        if (minAdjustment < NO_DEATH_LEVEL_DOWN_ADJUSTMENT) {
            normalizedAdjustment = Math.max(minAdjustment, normalizedAdjustment);
        }
        long normalizedLastChangedTick = Math.max(NO_DEATH_LEVEL_DOWN_CHANGE_TICK,
                deathLevelDownLastChangedTicks.getOrDefault(normalizedKey, NO_DEATH_LEVEL_DOWN_CHANGE_TICK));
        // Recover by recoveryStep levels for every full interval elapsed since the last change.
        if (normalizedAdjustment < NO_DEATH_LEVEL_DOWN_ADJUSTMENT
                && recoveryIntervalTicks > 0L
                && currentTick > normalizedLastChangedTick) {
            long elapsedTicks = currentTick - normalizedLastChangedTick;
            // Caps the count at Integer.MAX_VALUE so a huge gap cannot overflow the int cast.
            int recoveryIntervals = (int) Math.min(Integer.MAX_VALUE, elapsedTicks / recoveryIntervalTicks);
            // Recovery never goes above zero; the min keeps the result no higher than 0.
            int recoveredLevels = Math.min(-normalizedAdjustment, recoveryIntervals * Math.max(1, recoveryStep));
            if (recoveredLevels > NO_DEATH_LEVEL_DOWN_ADJUSTMENT) {
                normalizedAdjustment += recoveredLevels;
                // Advances by whole intervals only, not up to currentTick, so partial progress
                // carries over.
                normalizedLastChangedTick += recoveryIntervals * recoveryIntervalTicks;
                if (normalizedAdjustment == NO_DEATH_LEVEL_DOWN_ADJUSTMENT) {
                    normalizedLastChangedTick = Math.max(NO_DEATH_LEVEL_DOWN_CHANGE_TICK, currentTick);
                }
            }
        }

        // A penalty of zero or more means none, so the key is dropped from both maps.
        if (normalizedAdjustment >= NO_DEATH_LEVEL_DOWN_ADJUSTMENT) {
            boolean removedAdjustment = deathLevelDownAdjustments.remove(normalizedKey) != null;
            boolean removedTick = deathLevelDownLastChangedTicks.remove(normalizedKey) != null;
            if (removedAdjustment || removedTick) {
                setDirty();
            }
            return;
        }

        // Writing only on a real change avoids marking the data dirty on every read.
        if (normalizedAdjustment != storedAdjustment
                || normalizedLastChangedTick != deathLevelDownLastChangedTicks.getOrDefault(normalizedKey, NO_DEATH_LEVEL_DOWN_CHANGE_TICK)) {
            deathLevelDownAdjustments.put(normalizedKey, normalizedAdjustment);
            deathLevelDownLastChangedTicks.put(normalizedKey, normalizedLastChangedTick);
            setDirty();
        }
    }

    /**
     * A value of 0 or more removes the entry rather than storing a zero. A negative tick is stored
     * as 0.
     */
    private void setDeathLevelDownAdjustment(String key, int adjustment, long currentTick) {
        String normalizedKey = normalizeDeathLevelDownKey(key);
        if (normalizedKey == null) {
            return;
        }

        int normalizedAdjustment = Math.min(NO_DEATH_LEVEL_DOWN_ADJUSTMENT, adjustment);
        if (normalizedAdjustment >= NO_DEATH_LEVEL_DOWN_ADJUSTMENT) {
            clearDeathLevelDownAdjustment(normalizedKey);
            return;
        }

        long normalizedCurrentTick = Math.max(NO_DEATH_LEVEL_DOWN_CHANGE_TICK, currentTick);
        if (deathLevelDownAdjustments.getOrDefault(normalizedKey, NO_DEATH_LEVEL_DOWN_ADJUSTMENT) != normalizedAdjustment
                || deathLevelDownLastChangedTicks.getOrDefault(normalizedKey, NO_DEATH_LEVEL_DOWN_CHANGE_TICK) != normalizedCurrentTick) {
            deathLevelDownAdjustments.put(normalizedKey, normalizedAdjustment);
            deathLevelDownLastChangedTicks.put(normalizedKey, normalizedCurrentTick);
            setDirty();
        }
    }

    /**
     * Removes the key from both maps and marks dirty only if something was actually removed.
     */
    private void clearDeathLevelDownAdjustment(String key) {
        String normalizedKey = normalizeDeathLevelDownKey(key);
        if (normalizedKey == null) {
            return;
        }

        boolean removedAdjustment = deathLevelDownAdjustments.remove(normalizedKey) != null;
        boolean removedTick = deathLevelDownLastChangedTicks.remove(normalizedKey) != null;
        if (removedAdjustment || removedTick) {
            setDirty();
        }
    }

    private static String playerKey(UUID playerUuid) {
        return playerUuid == null ? null : playerUuid.toString();
    }

    /**
     * Turns blank keys into null so every caller skips them instead of storing them.
     */
    private static String normalizeDeathLevelDownKey(String key) {
        return key == null || key.isBlank() ? null : key;
    }

}
