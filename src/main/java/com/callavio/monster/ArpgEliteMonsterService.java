/*
 * Decides once per mob whether it becomes an elite, stores that result and its affix ids on the
 * mob through ArpgMonsterLevelAccess, and derives everything else from those stored fields: bonus
 * levels, attribute modifiers, equipment and drop chances, resistances, bonus drops and despawn
 * timing. resolveEffectiveLevel performs the roll and must store the provisional level first,
 * because the armor roll reads it back. Damage, healing and attack hooks read the affix list fresh
 * on each call, while tick runs regeneration, auras, telegraphed pulses, Domination buffs and
 * Vanguard summons on fixed tick intervals. Two static maps keyed by entity UUID hold the only
 * state kept off the mob, the visible boss bars and queued pulses. These must be cleared or
 * re-keyed whenever an elite loses its status or converts into another entity.
 */
package com.callavio.monster;

import com.callavio.Runeforged;
import com.callavio.combat.ArpgAttackAffixService;
import com.callavio.combat.ArpgAttributeCaps;
import com.callavio.combat.ArpgDamageElement;
import com.callavio.combat.ArpgDamageService;
import com.callavio.combat.ArpgDamageTypes;
import com.callavio.combat.ArpgEntityTags;
import com.callavio.config.ArpgGeneralConfig;
import com.callavio.effect.ArpgMobEffects;
import com.callavio.item.ArpgCurrencyService;
import com.callavio.item.ArpgItemQuality;
import com.callavio.item.ArpgWeaponHelper;
import com.callavio.mixin.MobDropChancesAccessor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustColorTransitionOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ConversionType;
import net.minecraft.world.entity.DropChances;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.illager.Pillager;
import net.minecraft.world.entity.monster.piglin.Piglin;
import net.minecraft.world.entity.monster.skeleton.AbstractSkeleton;
import net.minecraft.world.entity.monster.zombie.ZombifiedPiglin;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Rolls, applies and ticks elite monster state: affixes, attribute modifiers, auras, telegraphed pulses,
 * boss bars, custom despawn rules and elite bonus drops.
 */
public final class ArpgEliteMonsterService {

    private static final double ELITE_BASE_CHANCE_PERCENT = 1.00D;
    private static final double ELITE_CHANCE_PER_LEVEL_PERCENT = 0.02D;
    /**
     * Flat percentage points added to the elite spawn chance once ArpgMonsterService reports that
     * the Ender Dragon has been killed in this world.
     */
    private static final double DRAGON_KILLED_ELITE_CHANCE_BONUS_PERCENT = 0.50D;
    /**
     * Relative weights for rolling 1 to 4 affixes before any level shift; at level 25 with no
     * dragon kill they stay 10 : 4 : 2 : 0.5, so one affix wins 10 / 16.5, about 61% of rolls.
     */
    private static final double ONE_AFFIX_BASE_WEIGHT = 10.0D;
    private static final double TWO_AFFIX_BASE_WEIGHT = 4.0D;
    private static final double THREE_AFFIX_BASE_WEIGHT = 2.0D;
    private static final double FOUR_AFFIX_BASE_WEIGHT = 0.5D;
    /**
     * Added to the 2, 3 and 4 affix weights after the dragon kill, turning 10 : 4 : 2 : 0.5 into
     * 10 : 5 : 2.5 : 1 at level 25, where no level shift applies.
     */
    private static final double TWO_AFFIX_DRAGON_KILLED_WEIGHT_BONUS = 1.0D;
    private static final double THREE_AFFIX_DRAGON_KILLED_WEIGHT_BONUS = 0.5D;
    private static final double FOUR_AFFIX_DRAGON_KILLED_WEIGHT_BONUS = 0.5D;
    private static final int BONUS_LEVELS_PER_AFFIX = 10;
    /**
     * Levels subtracted from a guaranteed, non-boss elite's level before its affix count is
     * rolled; guaranteedEliteDimensionAffixLevelPenalty adds the same amount again in the Nether
     * and the End.
     */
    private static final int GUARANTEED_ELITE_AFFIX_LEVEL_PENALTY = 10;
    /**
     * Registry ids of reward items; spawnItem resolves each one through the item registry at drop
     * time and logs and skips any id that resolves to air.
     */
    private static final String SHAPING_STONE_ID = "runeforged:shaping_stone";
    private static final String REINFORCEMENT_STONE_ID = "runeforged:reinforcement_stone";
    private static final String REFORGING_STONE_ID = "runeforged:reforging_stone";
    private static final String TEMPERING_STONE_ID = "runeforged:tempering_stone";
    private static final String STRIPPING_STONE_ID = "runeforged:stripping_stone";
    private static final String ALIEN_ORB_ID = "runeforged:alien_orb";
    private static final String PENANCE_STONE_ID = "runeforged:penance_stone";
    private static final String EDICT_STONE_ID = "runeforged:edict_stone";
    private static final String SEALED_GEM_ID = "runeforged:sealed_gem";
    private static final String INFUSION_GEM_ID = "runeforged:infusion_gem";
    private static final String ASCENSION_STONE_ID = "runeforged:ascension_stone";
    private static final String CELESTIAL_FRAGMENT_ID = "runeforged:celestial_fragment";
    /**
     * Lowest reward tier; spawnRandomRewardEntry picks one entry uniformly by index, so each of
     * the three stones has a one in three chance per pick.
     */
    private static final List<EliteRewardEntry> LOW_ELITE_RANDOM_REWARDS = List.of(
            EliteRewardEntry.single(SHAPING_STONE_ID),
            EliteRewardEntry.single(REINFORCEMENT_STONE_ID),
            EliteRewardEntry.single(REFORGING_STONE_ID)
    );
    /**
     * Mid tier pool of six equally likely entries; the last two drop a stack of two, so a pick
     * yields two stones one time in three.
     */
    private static final List<EliteRewardEntry> MID_ELITE_RANDOM_REWARDS = List.of(
            EliteRewardEntry.single(TEMPERING_STONE_ID),
            EliteRewardEntry.single(STRIPPING_STONE_ID),
            EliteRewardEntry.single(ALIEN_ORB_ID),
            EliteRewardEntry.single(REFORGING_STONE_ID),
            new EliteRewardEntry(REINFORCEMENT_STONE_ID, 2),
            new EliteRewardEntry(SHAPING_STONE_ID, 2)
    );
    /**
     * Same entries as the mid pool in another order; only four-affix elites draw from it, three to
     * five times per kill before count scaling.
     */
    private static final List<EliteRewardEntry> HIGH_ELITE_RANDOM_REWARDS = List.of(
            EliteRewardEntry.single(TEMPERING_STONE_ID),
            EliteRewardEntry.single(ALIEN_ORB_ID),
            EliteRewardEntry.single(REFORGING_STONE_ID),
            new EliteRewardEntry(REINFORCEMENT_STONE_ID, 2),
            new EliteRewardEntry(SHAPING_STONE_ID, 2),
            EliteRewardEntry.single(STRIPPING_STONE_ID)
    );
    /**
     * Rarest pool, one item per pick; three-affix elites reach it only through a 25% roll, while
     * four-affix elites get one pick outright plus a second at 25%.
     */
    private static final List<EliteRewardEntry> LEGENDARY_ELITE_RANDOM_REWARDS = List.of(
            EliteRewardEntry.single(PENANCE_STONE_ID),
            EliteRewardEntry.single(EDICT_STONE_ID),
            EliteRewardEntry.single(SEALED_GEM_ID),
            EliteRewardEntry.single(INFUSION_GEM_ID)
    );
    /**
     * Affix count forced on the Ender Dragon, Wither and Warden, replacing whatever the weighted
     * roll returned.
     */
    private static final int BOSS_ELITE_FIXED_AFFIX_COUNT = 3;
    private static final int BASE_LOOT_MULTIPLIER = 5;
    private static final int CURRENCY_ROLLS_PER_AFFIX = 5;
    private static final double XP_PER_LEVEL_PERCENT = 2.0D;
    /**
     * Scale added per survival affix as an ADD_MULTIPLIED_TOTAL amount; two survival affixes make
     * the body 1 + 0.30 = 1.3 times its size.
     */
    private static final double DEFENSIVE_SCALE_PER_AFFIX = 0.15D;

    /**
     * Radii by which bounding boxes are inflated for aura, Domination, Vanguard and Cluster
     * searches; they widen boxes on every axis, so the reach is a cube, not a sphere.
     */
    private static final int AURA_RADIUS = 8;
    private static final int DOMINATION_RADIUS = 8;
    private static final int VANGUARD_RADIUS = 16;
    private static final int CLUSTER_RADIUS = 4;
    /**
     * Tyrant reapplies a 40 tick effect every 10 ticks, so a victim stays covered without gaps
     * while in range and keeps the effect for up to 40 ticks after leaving.
     */
    private static final int TYRANT_EFFECT_INTERVAL_TICKS = 10;
    private static final int TYRANT_EFFECT_DURATION_TICKS = 40;
    /**
     * Both pulse affixes fire when the elite's tickCount is a multiple of 80, every four seconds
     * at 20 ticks per second, and only if a target is in range on that exact tick.
     */
    private static final int CONDUCTIVE_INTERVAL_TICKS = 80;
    private static final int BURNING_INTERVAL_TICKS = 80;
    /**
     * A queued pulse lands 40 game ticks after it is queued; its ground marker is redrawn on game
     * ticks divisible by 4 and the line back to the owner on multiples of 10.
     */
    private static final int TELEGRAPH_DELAY_TICKS = 40;
    private static final int TELEGRAPH_PARTICLE_INTERVAL_TICKS = 4;
    private static final int TELEGRAPH_TRAIL_INTERVAL_TICKS = 10;
    /**
     * Ticks without any damage required before the base regeneration (200) and the extra Revival
     * heal (100) may run, compared against the last damage tick stored on the mob.
     */
    private static final int ELITE_BASE_REGEN_DELAY_TICKS = 200;
    private static final int REVIVAL_DELAY_TICKS = 100;
    private static final float ELITE_BASE_REGEN_PER_SECOND_PERCENT = 1.0F;
    /**
     * Revival heals 2% of its scaling health each second clamped into 1..4 points, plus an
     * unclamped 4% once 100 ticks have passed since the last damage.
     */
    private static final float REVIVAL_HEAL_PER_SECOND_PERCENT = 2.0F;
    private static final float REVIVAL_DELAYED_HEAL_PER_SECOND_PERCENT = 4.0F;
    private static final float REVIVAL_NORMAL_MIN_HEAL_PER_SECOND = 1.0F;
    private static final float REVIVAL_NORMAL_MAX_HEAL_PER_SECOND = 4.0F;
    /**
     * Leech heals half of the summed damage components of each successful hit.
     */
    private static final float LEECH_HEAL_RATIO = 0.5F;
    /**
     * Heavy multiplies physical damage by 0.25, so a 12 damage hit arrives as 3.
     */
    private static final float HEAVY_PHYSICAL_MULTIPLIER = 0.25F;
    /**
     * Shatter multiplies every damage component by 1.25 and pushes the target back with strength
     * 1.2.
     */
    private static final float SHATTER_DAMAGE_MULTIPLIER = 1.25F;
    private static final float SHATTER_KNOCKBACK = 1.2F;
    /**
     * Cooldown of 100 ticks, five seconds, forced on the shield of a blocking player hit by a
     * Shatter elite.
     */
    private static final int SHIELD_BREAK_COOLDOWN_TICKS = 100;
    /**
     * Movement bonuses are summed into one ADD_MULTIPLIED_TOTAL modifier; an elite with Berserk
     * and Giant moves 1 + 0.20 + 0.25 = 1.45 times as fast, since Haste and Berserk never roll
     * together.
     */
    private static final float HASTE_MOVE_MULTIPLIER = 0.25F;
    private static final float BERSERK_MOVE_MULTIPLIER = 0.20F;
    private static final float BERSERK_ATTACK_SPEED_MULTIPLIER = 0.20F;
    /**
     * Domination gives nearby Enemy mobs +10% speed and attack damage as total multipliers, +0.5
     * flat knockback resistance and a 0.5% base health heal, each buff held for 40 ticks after its
     * last refresh.
     */
    private static final float DOMINATION_MOVE_MULTIPLIER = 0.10F;
    private static final float DOMINATION_ATTACK_MULTIPLIER = 0.10F;
    private static final float DOMINATION_HEAL_PER_SECOND_PERCENT = 0.5F;
    private static final double DOMINATION_KNOCKBACK_RESISTANCE_BONUS = 0.5D;
    private static final int DOMINATION_BUFF_TICKS = 40;
    /**
     * Vanguard tries a summon every 160 ticks and stops while four of its own summons are alive
     * within 16 blocks.
     */
    private static final int VANGUARD_SUMMON_INTERVAL_TICKS = 160;
    private static final int VANGUARD_SUMMON_CAP = 4;
    /**
     * Base max health band, inclusive at both ends, in which a same type reinforcement is swapped
     * for a dimension default; elites whose base health is above 150 get no reinforcement at all.
     */
    private static final double VANGUARD_FALLBACK_MIN_BASE_HEALTH = 50.0D;
    private static final double VANGUARD_FALLBACK_MAX_BASE_HEALTH = 150.0D;
    private static final double VANGUARD_DISABLED_ABOVE_BASE_HEALTH = 150.0D;
    /**
     * Heavy Armor adds 10 armor and 10 armor toughness, both as flat values.
     */
    private static final double HEAVY_ARMOR_BONUS = 10.0D;
    /**
     * Giant adds 50% size and 25% speed as total multipliers and 40 flat max health, which also
     * counts toward the base used for healing and health scaling.
     */
    private static final double GIANT_SCALE_MULTIPLIER = 0.50D;
    private static final double GIANT_MOVE_MULTIPLIER = 0.25D;
    private static final double GIANT_BASE_HEALTH_BONUS = 40.0D;
    /**
     * Elemental resistance percentages: a single-element affix gives 80 to its own element and 20
     * to the other three, Elemental Resistance gives 40 to all; the two floors are minimum totals
     * returned by eliteElementalResistanceFloorPercent.
     */
    private static final float ELITE_PRIMARY_ELEMENT_RESIST_PERCENT = 80.0F;
    private static final float ELITE_SECONDARY_ELEMENT_RESIST_PERCENT = 20.0F;
    private static final float ELITE_ALL_ELEMENT_RESIST_PERCENT = 40.0F;
    private static final float ELITE_ALL_ELEMENT_RESIST_FLOOR_PERCENT = 40.0F;
    private static final float ELITE_SINGLE_ELEMENT_RESIST_FLOOR_PERCENT = 75.0F;
    private static final float PULSE_ELEMENT_RESIST_MULTIPLIER = 0.5F;
    /**
     * Share of a Cluster elite's incoming damage moved onto nearby Enemy mobs; the remaining 20%
     * stays on the elite.
     */
    private static final float CLUSTER_SHARED_RATIO = 0.8F;
    /**
     * Impact spots are picked uniformly within one block horizontally of the target's feet.
     */
    private static final double TELEGRAPH_TARGET_OFFSET_RADIUS = 1.0D;
    /**
     * Impact radius and launch sound volume per pulse type; Burning also fires only at targets
     * within 3.5 blocks and sets each victim alight for 4 seconds.
     */
    private static final double CONDUCTIVE_IMPACT_RADIUS = 1.5D;
    private static final float CONDUCTIVE_PULSE_SOUND_VOLUME = 0.08F;
    private static final double BURNING_IMPACT_RADIUS = 1.75D;
    private static final float BURNING_RADIUS = 3.5F;
    private static final int BURNING_IGNITE_SECONDS = 4;
    private static final float BURNING_PULSE_SOUND_VOLUME = 0.30F;

    private static final double ELITE_NAME_DISPLAY_RADIUS = 16.0D;
    /**
     * A player hit keeps the elite nameplate visible for 100 ticks past the time of that hit.
     */
    private static final long ELITE_NAME_TIMEOUT_TICKS = 100L;
    /**
     * Aura particles are drawn on every third tick of the elite's own tickCount.
     */
    private static final int ELITE_AURA_INTERVAL_TICKS = 3;
    private static final int ELITE_AURA_PARTICLE_COUNT = 8;
    /**
     * Despawn distances: within 32 blocks of the nearest player the counters reset, beyond 128 the
     * far counter runs, and between them a random chance applies once the mid range delay has
     * passed.
     */
    private static final int ELITE_NO_DESPAWN_DISTANCE = 32;
    private static final int ELITE_INSTANT_DESPAWN_DISTANCE = 128;
    /**
     * Despawn delays counted in calls to tickCustomEliteDespawn; temporary elites wait 900 then
     * 100, interacted ones 12000 then 6000, which is 10 and 5 minutes at 20 calls per second.
     */
    private static final int TEMPORARY_ELITE_MID_RANGE_DELAY_TICKS = 900;
    private static final int TEMPORARY_ELITE_FAR_RANGE_DELAY_TICKS = 100;
    private static final int INTERACTED_ELITE_MID_RANGE_DELAY_TICKS = 10 * 60 * 20;
    private static final int INTERACTED_ELITE_FAR_RANGE_DELAY_TICKS = 5 * 60 * 20;
    /**
     * One in 800 chance per call, used only between 32 and 128 blocks once the mid range delay has
     * passed.
     */
    private static final int ELITE_MID_RANGE_RANDOM_DESPAWN_CHANCE = 800;
    /**
     * Each affix requests +50% max health and +0.5 armor toughness; the health request goes
     * through ArpgAttributeCaps before it is applied.
     */
    private static final double ELITE_HEALTH_MULTIPLIER_PER_AFFIX = 0.5D;
    private static final double ELITE_ARMOR_TOUGHNESS_PER_AFFIX = 0.5D;
    private static final double ELITE_ARMOR_DROP_BASE_PERCENT = 5.0D;
    private static final double ELITE_ARMOR_DROP_PER_AFFIX_PERCENT = 5.0D;
    /**
     * Elite armor keeps at least half its durability: its damage value is limited to
     * floor(maxDamage * 0.5).
     */
    private static final float ELITE_ARMOR_MIN_REMAINING_DURABILITY_RATIO = 0.5F;
    /**
     * An elite boss bar is removed after 100 ticks without damage, except for elite Ender Dragons
     * and Withers whose vanilla bars are suppressed.
     */
    private static final long ELITE_BOSS_BAR_TIMEOUT_TICKS = 100L;
    /**
     * Style insertion strings marking a custom name as generated here; the older marker is still
     * recognised so names carrying it are cleared as well.
     */
    private static final String ELITE_NAME_MARKER = "runeforged:elite_name";
    private static final String LEGACY_ELITE_NAME_MARKER = "callavio:elite_name";
    /**
     * Values of the stored persistence state; an empty string means none is set, as for guaranteed
     * elites and cleared state.
     */
    private static final String ELITE_PERSISTENCE_TEMPORARY = "temporary";
    private static final String ELITE_PERSISTENCE_INTERACTED = "interacted";
    private static final String ELITE_PERSISTENCE_PERMANENT = "permanent";
    /**
     * Fixed color used wherever the affix count maps to CURSED quality, in names, boss bar text
     * and aura particles.
     */
    private static final int ALIEN_CURSED_COLOR = 0xFF3333;
    /**
     * Fixed modifier ids, so applyModifier replaces a single modifier per effect in place instead
     * of stacking a new one on each call.
     */
    private static final Identifier ELITE_MOVE_ID = id("elite_move_speed");
    private static final Identifier ELITE_KNOCKBACK_RESIST_ID = id("elite_knockback_resistance");
    private static final Identifier ELITE_ATTACK_SPEED_ID = id("elite_attack_speed");
    private static final Identifier ELITE_SCALE_ID = id("elite_scale");
    private static final Identifier ELITE_GIANT_SCALE_ID = id("elite_giant_scale");
    private static final Identifier ELITE_MAX_HEALTH_ID = id("elite_max_health");
    private static final Identifier ELITE_GIANT_MAX_HEALTH_ID = id("elite_giant_max_health");
    private static final Identifier ELITE_ARMOR_ID = id("elite_armor");
    private static final Identifier ELITE_ARMOR_TOUGHNESS_ID = id("elite_armor_toughness");
    private static final Identifier DOMINATION_MOVE_ID = id("elite_domination_move");
    private static final Identifier DOMINATION_ATTACK_ID = id("elite_domination_attack");
    private static final Identifier DOMINATION_KNOCKBACK_ID = id("elite_domination_knockback");
    /**
     * Per-thread flag set while Cluster damage is being handed to allies, so nested calls on the
     * same thread skip sharing.
     */
    private static final ThreadLocal<Boolean> CLUSTER_REDIRECT_GUARD = ThreadLocal.withInitial(() -> Boolean.FALSE);
    /**
     * Prefix of the entity tag put on each Vanguard summon, followed by the summoner's UUID
     * string.
     */
    private static final String ELITE_SUMMONER_TAG_PREFIX = "callavio_elite_summon:";
    /**
     * Live boss bars keyed by elite UUID; entries are added when a player is first shown the bar
     * and removed when the elite dies, times out, loses every viewer or stops being elite.
     */
    private static final Map<UUID, EliteBossBarState> ELITE_BOSS_BARS = new HashMap<>();
    /**
     * Telegraphed pulses waiting to land, keyed by owner UUID; filled by queuePendingElitePulse
     * and drained by tickPendingElitePulses.
     */
    private static final Map<UUID, List<PendingElitePulse>> PENDING_ELITE_PULSES = new HashMap<>();

    private ArpgEliteMonsterService() {}

    /**
     * Returns (and stores) the effective monster level for the given mob, rolling its elite state on
     * first use.
     */
    public static int resolveEffectiveLevel(LivingEntity livingEntity, ServerLevel level, int computedBaseLevel) {
        // Uses the computed level both as the base level stored on first sight and as the level
        // the elite bonus is added to.
        return resolveEffectiveLevel(livingEntity, level, computedBaseLevel, computedBaseLevel);
    }

    /**
     * Stores the base level once, rolls elite state on the first call, and returns
     * effectiveBaseLevel plus the elite bonus; base 30 with two affixes at 10 bonus levels each
     * returns 50. Entities without the accessor just get effectiveBaseLevel floored at 0 and are
     * never rolled.
     */
    public static int resolveEffectiveLevel(LivingEntity livingEntity, ServerLevel level, int computedBaseLevel, int effectiveBaseLevel) {
        if (!(livingEntity instanceof ArpgMonsterLevelAccess access)) {
            return Math.max(0, effectiveBaseLevel);
        }

        // A base level already stored wins over the newly computed one, so the stored value never
        // drifts after the first call.
        int baseLevel = access.callavio$hasMonsterBaseLevel()
                ? access.callavio$getMonsterBaseLevel()
                : Math.max(0, computedBaseLevel);
        access.callavio$setMonsterBaseLevel(baseLevel);

        int currentBaseLevel = Math.max(0, effectiveBaseLevel);
        // The provisional level must be stored before the roll, because rollEliteArmorSet reads
        // getMonsterLevel to choose the armor tier.
        if (!access.callavio$hasProcessedEliteRoll()) {
            access.callavio$setMonsterLevel(currentBaseLevel);
            rollEliteState(livingEntity, level, currentBaseLevel);
        }

        // Recomputed on every call from the current affix list and config instead of trusting the
        // stored value, so a changed bonusLevelsPerAffix setting reaches existing elites.
        int eliteBonusLevels = currentEliteBonusLevels(livingEntity, level, access);
        access.callavio$setEliteBonusLevels(eliteBonusLevels);

        int effectiveLevel = currentBaseLevel + eliteBonusLevels;
        access.callavio$setMonsterLevel(effectiveLevel);
        return effectiveLevel;
    }

    /**
     * Seeds a default weapon and a rolled armor set only while the processed weapon and armor
     * quality flags are unset, then rewrites the drop chances on every call; non-elites and types
     * in neither tag are left untouched.
     */
    public static void ensureEliteEquipment(Mob mob, ServerLevel level) {
        if (!isElite(mob)) {
            return;
        }

        boolean canUseWeapon = canEliteUseWeapons(mob);
        boolean canWearArmor = canEliteWearArmor(mob);
        if (!canUseWeapon && !canWearArmor) {
            return;
        }

        // A processed flag means that equipment part was already handled, so it is not seeded
        // again; mobs without the accessor are always seeded.
        boolean shouldSeedWeapon = canUseWeapon;
        boolean shouldSeedArmor = canWearArmor;
        if (mob instanceof ArpgMonsterLevelAccess access) {
            shouldSeedWeapon = shouldSeedWeapon && !access.callavio$hasProcessedWeaponQuality();
            shouldSeedArmor = shouldSeedArmor && !access.callavio$hasProcessedArmorQuality();
        }
        if (shouldSeedWeapon || shouldSeedArmor) {
            fillGuaranteedFallbackEquipment(mob, level, shouldSeedWeapon, shouldSeedArmor);
        }
        // Runs even when nothing was seeded, so drop chances follow the current equipment and
        // affix count.
        configureEliteEquipmentDropChances(mob, canUseWeapon, canWearArmor);
    }

    /** Aligns an elite's current health with its max health; newly assigned elites start at full health. */
    public static void syncEliteHealth(LivingEntity livingEntity, boolean newlyAssigned) {
        if (!isElite(livingEntity)) {
            return;
        }
        // New elites go to full health because their max health has just grown; existing ones are
        // only clamped, so a recomputed lower max cannot leave health above it.
        if (newlyAssigned) {
            livingEntity.setHealth(livingEntity.getMaxHealth());
        } else {
            livingEntity.setHealth(Math.min(livingEntity.getHealth(), livingEntity.getMaxHealth()));
        }
    }

    /**
     * Both checks use entity type tags, so which mobs may hold weapons or wear armor is decided by
     * data packs rather than code.
     */
    public static boolean canEliteUseWeapons(LivingEntity livingEntity) {
        return livingEntity != null
                && livingEntity.getType().builtInRegistryHolder().is(ArpgEntityTags.ELITE_WEAPON_USERS);
    }

    public static boolean canEliteWearArmor(LivingEntity livingEntity) {
        return livingEntity != null
                && livingEntity.getType().builtInRegistryHolder().is(ArpgEntityTags.ELITE_ARMOR_USERS);
    }

    /**
     * Config base plus a per-affix percentage, clamped into 0..100; with a base of 5 and 5 per
     * affix, three affixes give 20. Non-elites get 0.
     */
    public static double eliteArmorDropChancePercent(LivingEntity livingEntity) {
        if (!isElite(livingEntity)) {
            return 0.0D;
        }
        return clampPercent(
                ArpgGeneralConfig.current().elite().armorDropBasePercent()
                        + ArpgGeneralConfig.current().elite().armorDropPerAffixPercent() * eliteAffixCount(livingEntity));
    }

    /**
     * Picks the single worn armor piece allowed to drop: material rank decides first, then quality
     * rank, then slot order chest, legs, head, feet. Non-elites, non-armor users and mobs wearing
     * no armor return null.
     */
    public static EquipmentSlot selectEliteArmorDropSlot(LivingEntity livingEntity) {
        if (!isElite(livingEntity) || !canEliteWearArmor(livingEntity)) {
            return null;
        }

        EquipmentSlot bestSlot = null;
        double bestScore = Double.NEGATIVE_INFINITY;
        for (EquipmentSlot slot : List.of(
                EquipmentSlot.CHEST,
                EquipmentSlot.LEGS,
                EquipmentSlot.HEAD,
                EquipmentSlot.FEET)) {
            ItemStack stack = livingEntity.getItemBySlot(slot);
            if (stack.isEmpty()) {
                continue;
            }
            // Quality rank tops out at 4 and slot priority at 4, so each tier stays below the
            // next; material 2 with a RARE chest piece scores 20000 + 200 + 4 = 20204.
            double score = armorMaterialRank(stack) * 10_000.0D + armorQualityRank(stack) * 100.0D + armorSlotPriority(slot);
            if (score > bestScore) {
                bestScore = score;
                bestSlot = slot;
            }
        }
        return bestSlot;
    }

    /**
     * Vanguard needs a Mob not banned by tag, base max health of 150 or less, and a reinforcement
     * type that resolves to something.
     */
    public static boolean canSummonEliteReinforcement(LivingEntity livingEntity) {
        if (!(livingEntity instanceof Mob mob)) {
            return false;
        }
        if (livingEntity.getType().builtInRegistryHolder().is(ArpgEntityTags.VANGUARD_BANNED_MOBS)) {
            return false;
        }
        if (baseMaxHealthForVanguard(livingEntity) > VANGUARD_DISABLED_ABOVE_BASE_HEALTH) {
            return false;
        }
        return resolveEliteReinforcementType(mob) != null;
    }

    /**
     * Tie breaker for armor drop selection; hand and body slots score 0.
     */
    private static int armorSlotPriority(EquipmentSlot slot) {
        return switch (slot) {
            case CHEST -> 4;
            case LEGS -> 3;
            case HEAD -> 2;
            case FEET -> 1;
            default -> 0;
        };
    }

    @SuppressWarnings("unused")
    private static double qualityScore(ItemStack stack) {
        ArpgItemQuality quality = ArpgWeaponHelper.peekQuality(stack);
        return quality == null ? 0.0D : quality.qualityBonus();
    }

    /**
     * Orders armor quality for drop selection, with CURSED ranked highest.
     */
    private static int armorQualityRank(ItemStack stack) {
        return switch (ArpgWeaponHelper.peekQuality(stack)) {
            case COMMON -> 0;
            case MAGIC -> 1;
            case RARE -> 2;
            case LEGENDARY -> 3;
            case CURSED -> 4;
        };
    }

    private static int armorMaterialRank(ItemStack stack) {
        return ArpgMonsterEquipmentService.armorMaterialRank(stack);
    }

    /**
     * Maps bosses and a few mobs to a fixed ally type, the Warden to none and every other type to
     * itself; a same type result is swapped for a dimension default when base health is 50..150 or
     * the type is tagged to forbid same type summons.
     */
    private static EntityType<?> resolveEliteReinforcementType(Mob mob) {
        if (baseMaxHealthForVanguard(mob) > VANGUARD_DISABLED_ABOVE_BASE_HEALTH) {
            return null;
        }
        EntityType<?> entityType = mob.getType();
        boolean useFallbackReinforcement = shouldUseFallbackReinforcement(mob);
        EntityType<?> reinforcementType;
        if (entityType == EntityTypes.ENDER_DRAGON) reinforcementType = EntityTypes.ENDERMAN;
        else if (entityType == EntityTypes.WITHER) reinforcementType = EntityTypes.WITHER_SKELETON;
        else if (entityType == EntityTypes.ELDER_GUARDIAN) reinforcementType = EntityTypes.GUARDIAN;
        else if (entityType == EntityTypes.RAVAGER) reinforcementType = EntityTypes.PILLAGER;
        else if (entityType == EntityTypes.EVOKER) reinforcementType = EntityTypes.VINDICATOR;
        else if (entityType == EntityTypes.WITCH) reinforcementType = EntityTypes.ZOMBIE;
        else if (entityType == EntityTypes.PIGLIN_BRUTE) reinforcementType = EntityTypes.PIGLIN;
        else if (entityType == EntityTypes.WITHER_SKELETON) reinforcementType = EntityTypes.SKELETON;
        else if (entityType == EntityTypes.WARDEN) reinforcementType = null;
        else reinforcementType = entityType;
        if (reinforcementType == null) {
            return null;
        }
        // A mapped pair such as Ravager to Pillager never reaches this replacement, because the
        // types already differ.
        if (reinforcementType == entityType
                && (useFallbackReinforcement || entityType.builtInRegistryHolder().is(ArpgEntityTags.VANGUARD_NO_SAME_TYPE_MOBS))) {
            return replacementReinforcementType(mob);
        }
        return reinforcementType;
    }

    /**
     * Base max health inside the closed range 50..150 switches same type summons to the dimension
     * default.
     */
    private static boolean shouldUseFallbackReinforcement(LivingEntity livingEntity) {
        double baseHealth = baseMaxHealthForVanguard(livingEntity);
        return baseHealth >= VANGUARD_FALLBACK_MIN_BASE_HEALTH && baseHealth <= VANGUARD_FALLBACK_MAX_BASE_HEALTH;
    }

    /**
     * Reads the attribute base value without modifiers, so elite and Giant health bonuses never
     * push a mob over the Vanguard thresholds.
     */
    private static double baseMaxHealthForVanguard(LivingEntity livingEntity) {
        AttributeInstance maxHealth = livingEntity != null ? livingEntity.getAttribute(Attributes.MAX_HEALTH) : null;
        return maxHealth != null ? maxHealth.getBaseValue() : (livingEntity != null ? livingEntity.getMaxHealth() : 0.0D);
    }

    /**
     * Dimension default: Piglin in the Nether, Enderman in the End, Zombie elsewhere, with a
     * second choice when the elite already is that type; an Overworld Zombie elite therefore
     * summons Skeletons.
     */
    private static EntityType<?> replacementReinforcementType(Mob mob) {
        if (mob == null) {
            return null;
        }
        ResourceKey<Level> dimension = mob.level() != null ? mob.level().dimension() : Level.OVERWORLD;
        EntityType<?> primary;
        EntityType<?> fallback;
        if (dimension == Level.NETHER) {
            primary = EntityTypes.PIGLIN;
            fallback = EntityTypes.ZOMBIFIED_PIGLIN;
        } else if (dimension == Level.END) {
            primary = EntityTypes.ENDERMAN;
            fallback = EntityTypes.ENDERMITE;
        } else {
            primary = EntityTypes.ZOMBIE;
            fallback = EntityTypes.SKELETON;
        }
        EntityType<?> chosen = primary;
        if (chosen == mob.getType()) {
            chosen = fallback;
        }
        // Returns null if the second choice also equals the elite's own type.
        return chosen == mob.getType() ? null : chosen;
    }

    /**
     * Fills only an empty slot and hands the mob a copy, so the template stack is never shared
     * with it.
     */
    private static void tryEquipIntoSlot(Mob mob, ServerLevel level, EquipmentSlot slot, ItemStack templateStack) {
        if (templateStack.isEmpty() || !mob.getItemBySlot(slot).isEmpty()) {
            return;
        }
        mob.equipItemIfPossible(level, templateStack.copy());
    }

    private static void fillGuaranteedFallbackEquipment(Mob mob, ServerLevel level, boolean canUseWeapon, boolean canWearArmor) {
        if (canUseWeapon) {
            tryEquipIntoSlot(mob, level, EquipmentSlot.MAINHAND, defaultWeaponFor(mob));
        }
        if (canWearArmor) {
            rollEliteArmorSet(mob);
        }
    }

    /**
     * Rolls one armor type from level and affix count and puts the matching piece into all four
     * armor slots, replacing whatever was worn.
     */
    private static void rollEliteArmorSet(Mob mob) {
        int effectiveLevel = currentEliteEquipmentLevel(mob);
        int affixCount = eliteAffixCount(mob);
        int armorType = ArpgMonsterEquipmentService.rollEliteArmorType(effectiveLevel, affixCount, mob.getRandom());
        for (EquipmentSlot slot : List.of(EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET)) {
            mob.setItemSlot(slot, ArpgMonsterEquipmentService.armorPieceForType(slot, armorType));
        }
    }

    /**
     * Mainhand chance 2.0 is above 1, so a held weapon always drops; the offhand never drops, and
     * of the armor only the slot chosen by selectEliteArmorDropSlot may drop, at the elite armor
     * chance.
     */
    private static void configureEliteEquipmentDropChances(Mob mob, boolean canUseWeapon, boolean canWearArmor) {
        DropChances dropChances = mob.getDropChances();
        dropChances = dropChances.withEquipmentChance(
                EquipmentSlot.MAINHAND,
                canUseWeapon && !mob.getMainHandItem().isEmpty() ? 2.0F : 0.0F);
        dropChances = dropChances.withEquipmentChance(EquipmentSlot.OFFHAND, 0.0F);

        EquipmentSlot selectedArmorSlot = canWearArmor ? selectEliteArmorDropSlot(mob) : null;
        // Converts the percentage into the 0..1 chance the drop table expects, so 20% becomes 0.2.
        float eliteArmorChance = (float) (eliteArmorDropChancePercent(mob) / 100.0D);
        for (EquipmentSlot slot : List.of(EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET)) {
            float chance = slot == selectedArmorSlot && !mob.getItemBySlot(slot).isEmpty()
                    ? eliteArmorChance
                    : 0.0F;
            dropChances = dropChances.withEquipmentChance(slot, chance);
        }
        ((MobDropChancesAccessor) mob).callavio$setDropChances(dropChances);
    }

    /**
     * Applies scale/health/armor/move modifiers based on the current affix set, and clears elite state
     * from entities that may no longer carry it.
     */
    public static void applyPresentationAndModifiers(LivingEntity livingEntity) {
        // Generated elite names are stripped from the custom name on every call, whatever the
        // entity's elite status.
        clearGeneratedEliteCustomName(livingEntity);
        if (!(livingEntity instanceof ArpgMonsterLevelAccess access)) {
            return;
        }
        // Entities no longer allowed elite state, for example after a conversion, lose both their
        // stored elite data and every elite modifier.
        if (!canUseEliteState(livingEntity)) {
            if (access.callavio$isEliteMonster()) {
                clearEliteState(access);
                clearElitePresentationAndModifiers(livingEntity);
            }
            return;
        }
        if (!access.callavio$isEliteMonster()) {
            return;
        }

        List<ArpgEliteAffix> affixes = getEliteAffixes(livingEntity);
        int affixCount = affixes.size();
        boolean giant = affixes.contains(ArpgEliteAffix.GIANT);
        boolean heavyArmor = affixes.contains(ArpgEliteAffix.HEAVY_ARMOR);
        // Each survival affix adds size through the ELITE_SCALE_ID modifier.
        int defensiveCount = (int) affixes.stream().filter(ArpgEliteAffix::isSurvival).count();

        // The scaling base leaves out both elite health modifiers, so calling this every tick
        // never compounds; a 20 health mob with three affixes requests 1.5 times 20, or 1.5 times
        // 60 with Giant, before ArpgAttributeCaps limits it.
        double requestedEliteHealthMultiplier = affixCount * ELITE_HEALTH_MULTIPLIER_PER_AFFIX;
        double eliteHealthScalingBase = maxHealthValueWithoutEliteHealthBonuses(livingEntity)
                + (giant ? GIANT_BASE_HEALTH_BONUS : 0.0D);
        double eliteHealthBonus = ArpgAttributeCaps.cappedEliteBonusHealthAmount(
                eliteHealthScalingBase,
                requestedEliteHealthMultiplier);

        // The two total multipliers stack multiplicatively: two survival affixes plus Giant give
        // 1.3 * 1.5 = 1.95 times size, the same figure eliteScaleMultiplier uses for the space
        // check.
        applyModifier(
                livingEntity.getAttribute(Attributes.SCALE),
                ELITE_SCALE_ID,
                defensiveCount * DEFENSIVE_SCALE_PER_AFFIX,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        applyModifier(
                livingEntity.getAttribute(Attributes.SCALE),
                ELITE_GIANT_SCALE_ID,
                giant ? GIANT_SCALE_MULTIPLIER : 0.0D,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        // A zero amount removes the modifier inside applyModifier, so absent affixes leave nothing
        // behind.
        applyModifier(
                livingEntity.getAttribute(Attributes.MAX_HEALTH),
                ELITE_MAX_HEALTH_ID,
                eliteHealthBonus,
                AttributeModifier.Operation.ADD_VALUE);
        applyModifier(
                livingEntity.getAttribute(Attributes.MAX_HEALTH),
                ELITE_GIANT_MAX_HEALTH_ID,
                giant ? GIANT_BASE_HEALTH_BONUS : 0.0D,
                AttributeModifier.Operation.ADD_VALUE);
        applyModifier(
                livingEntity.getAttribute(Attributes.ARMOR),
                ELITE_ARMOR_ID,
                heavyArmor ? HEAVY_ARMOR_BONUS : 0.0D,
                AttributeModifier.Operation.ADD_VALUE);
        // Toughness combines Heavy Armor's flat 10 with 0.5 per affix; three affixes including
        // Heavy Armor give 11.5.
        applyModifier(
                livingEntity.getAttribute(Attributes.ARMOR_TOUGHNESS),
                ELITE_ARMOR_TOUGHNESS_ID,
                (heavyArmor ? HEAVY_ARMOR_BONUS : 0.0D) + affixCount * ELITE_ARMOR_TOUGHNESS_PER_AFFIX,
                AttributeModifier.Operation.ADD_VALUE);

        double moveBonus = 0.0D;
        double knockbackBonus = 0.0D;
        double attackSpeedBonus = 0.0D;
        // Haste sets knockback resistance to a flat +1.
        if (affixes.contains(ArpgEliteAffix.HASTE)) {
            moveBonus += HASTE_MOVE_MULTIPLIER;
            knockbackBonus = 1.0D;
        }
        if (affixes.contains(ArpgEliteAffix.BERSERK)) {
            moveBonus += BERSERK_MOVE_MULTIPLIER;
            attackSpeedBonus += BERSERK_ATTACK_SPEED_MULTIPLIER;
        }
        if (giant) {
            moveBonus += GIANT_MOVE_MULTIPLIER;
        }
        // The amounts only change when affixes or health change, so on most calls applyModifier
        // finds an identical modifier and does nothing.
        applyModifier(livingEntity.getAttribute(Attributes.MOVEMENT_SPEED), ELITE_MOVE_ID, moveBonus, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        applyModifier(livingEntity.getAttribute(Attributes.KNOCKBACK_RESISTANCE), ELITE_KNOCKBACK_RESIST_ID, knockbackBonus, AttributeModifier.Operation.ADD_VALUE);
        applyModifier(livingEntity.getAttribute(Attributes.ATTACK_SPEED), ELITE_ATTACK_SPEED_ID, attackSpeedBonus, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }

    /**
     * Per-tick elite update: boss bar, pending pulses, regeneration, auras, conductive/burning pulses,
     * domination buff and vanguard summons.
     */
    public static void tick(LivingEntity livingEntity) {
        // Runs only on the server and only for entities carrying the accessor.
        if (!(livingEntity.level() instanceof ServerLevel level) || !(livingEntity instanceof ArpgMonsterLevelAccess access)) {
            return;
        }
        // Checked before anything else each tick, so an entity that stops qualifying is stripped
        // at once.
        if (!canUseEliteState(livingEntity)) {
            if (access.callavio$isEliteMonster()) {
                clearEliteState(access);
                clearElitePresentationAndModifiers(livingEntity);
            }
            return;
        }

        // Runs for every eligible entity, elite or not, because Domination buffs are placed on
        // ordinary mobs whose expired buffs are removed here.
        updateDominationBuffState(livingEntity, access);
        if (!access.callavio$isEliteMonster() || !livingEntity.isAlive()) {
            return;
        }
        // Modifiers are re-applied each tick, which picks up affix, health and config changes.
        applyPresentationAndModifiers(livingEntity);

        // With boss bars turned off any existing bar is torn down, so viewers do not keep a stale
        // one.
        if (ArpgGeneralConfig.current().display().eliteBossBarsEnabled()) {
            tickEliteBossBar(level, livingEntity, access);
        } else {
            clearEliteBossBar(livingEntity);
        }
        // Pending pulses advance only here, after the alive check, so the pulses of a dead owner
        // never land.
        tickPendingElitePulses(level, livingEntity);

        // Heal checks run on every 20th tick of the entity, once per second.
        boolean healTick = livingEntity.tickCount % 20 == 0;
        // Boss tier elites skip the base regeneration; others heal 1% of max health per second
        // while below max and at least 200 ticks after the last damage.
        if (healTick && !isBossTierElite(livingEntity) && canEliteRegenerate(livingEntity, access, level, ELITE_BASE_REGEN_DELAY_TICKS)) {
            livingEntity.heal(livingEntity.getMaxHealth() * 0.01F);
        }

        List<ArpgEliteAffix> affixes = getEliteAffixes(livingEntity);
        if (affixes.isEmpty()) {
            return;
        }

        // The aura pattern is chosen by affix count inside spawnEliteAura.
        if (livingEntity.tickCount % ELITE_AURA_INTERVAL_TICKS == 0) {
            spawnEliteAura(level, livingEntity, affixes.size());
        }

        if (healTick) {
            // Revival heals every second even in combat; the second heal joins after 100 ticks
            // without damage. With 20 scaling health the first gives 0.4, clamped up to 1, and the
            // second another 0.8.
            if (affixes.contains(ArpgEliteAffix.REVIVAL)) {
                healFromRevivalScalingHealth(
                        livingEntity,
                        REVIVAL_HEAL_PER_SECOND_PERCENT,
                        REVIVAL_NORMAL_MIN_HEAL_PER_SECOND,
                        REVIVAL_NORMAL_MAX_HEAL_PER_SECOND);
                if (canEliteRegenerate(livingEntity, access, level, REVIVAL_DELAY_TICKS)) {
                    healFromRevivalScalingHealth(livingEntity, REVIVAL_DELAYED_HEAL_PER_SECOND_PERCENT);
                }
            }
        }

        // Targets are resolved every tick, but a pulse is queued only on ticks divisible by 80,
        // with the target within 8 blocks for Conductive or 3.5 for Burning.
        LivingEntity conductiveTarget = resolvePulseTarget(livingEntity, AURA_RADIUS);
        if (affixes.contains(ArpgEliteAffix.CONDUCTIVE) && conductiveTarget != null
                && livingEntity.tickCount % CONDUCTIVE_INTERVAL_TICKS == 0) {
            triggerConductivePulse(level, livingEntity, conductiveTarget);
        }

        LivingEntity burningTarget = resolvePulseTarget(livingEntity, BURNING_RADIUS);
        if (affixes.contains(ArpgEliteAffix.BURNING) && burningTarget != null
                && livingEntity.tickCount % BURNING_INTERVAL_TICKS == 0) {
            triggerBurningPulse(level, livingEntity, burningTarget);
        }
        // Slowing, Tyrant and Domination repeat at least as often as their effects last, so
        // affected entities stay covered while in range.
        if (affixes.contains(ArpgEliteAffix.SLOWING) && livingEntity.tickCount % 20 == 0) {
            applySlowAura(level, livingEntity);
        }
        if (affixes.contains(ArpgEliteAffix.TYRANT) && livingEntity.tickCount % TYRANT_EFFECT_INTERVAL_TICKS == 0) {
            applyTyrantAura(level, livingEntity);
        }
        if (affixes.contains(ArpgEliteAffix.DOMINATION) && livingEntity.tickCount % 20 == 0) {
            applyDominationAura(level, livingEntity);
        }
        // Vanguard is checked every 160 ticks; trySummonReinforcement itself requires a live
        // target and enforces the summon cap.
        if (affixes.contains(ArpgEliteAffix.VANGUARD) && livingEntity.tickCount % VANGUARD_SUMMON_INTERVAL_TICKS == 0) {
            trySummonReinforcement(level, livingEntity);
        }
    }

    /**
     * Adjusts incoming damage for elite affixes: Heavy physical reduction, immunity to self-emitted
     * pulse damage, and Cluster damage sharing with nearby enemies.
     */
    public static float modifyIncomingDamage(LivingEntity target, DamageSource damageSource, float amount) {
        // Works in a fixed order: Heavy reduction, immunity to the elite's own pulse element, then
        // Cluster sharing of whatever remains. Non-elites and non-positive amounts pass through
        // unchanged.
        if (amount <= 0.0F || !isElite(target)) {
            return amount;
        }

        List<ArpgEliteAffix> affixes = getEliteAffixes(target);
        float adjusted = amount;

        // Anything not counted as elemental, magic, wither, drowning or starvation damage is
        // physical here, falls included.
        if (isPhysicalDamage(damageSource) && affixes.contains(ArpgEliteAffix.HEAVY)) {
            adjusted *= HEAVY_PHYSICAL_MULTIPLIER;
        }

        // Self-emitted means the causing or direct entity is the elite itself, so a Burning elite
        // takes nothing from its own fire and a Conductive elite nothing from its own lightning.
        if (isFireDamage(damageSource) && affixes.contains(ArpgEliteAffix.BURNING) && isSelfEmittedElementalDamage(target, damageSource)) {
            return 0.0F;
        }
        if (isLightningDamage(damageSource) && affixes.contains(ArpgEliteAffix.CONDUCTIVE) && isSelfEmittedElementalDamage(target, damageSource)) {
            return 0.0F;
        }

        // The guard stops a hit that is already being shared from being shared again if it reaches
        // another Cluster elite through this method.
        if (adjusted <= 0.0F || !affixes.contains(ArpgEliteAffix.CLUSTER) || CLUSTER_REDIRECT_GUARD.get()) {
            return adjusted;
        }
        if (!(target.level() instanceof ServerLevel level)) {
            return adjusted;
        }

        // Allies are any living Enemy mobs within 4 blocks other than the target, elite or not.
        List<LivingEntity> allies = level.getEntitiesOfClass(
                LivingEntity.class,
                target.getBoundingBox().inflate(CLUSTER_RADIUS),
                candidate -> candidate.isAlive()
                        && candidate != target
                        && candidate instanceof Enemy);
        if (allies.isEmpty()) {
            return adjusted;
        }

        // With 10 damage and 3 allies, 8 is shared at about 2.67 each and the elite keeps 2.
        float sharedDamage = adjusted * CLUSTER_SHARED_RATIO;
        float keptDamage = adjusted - sharedDamage;
        float perTargetDamage = sharedDamage / allies.size();
        // Set before the loop and cleared in finally, so an exception while hurting an ally still
        // re-enables sharing.
        CLUSTER_REDIRECT_GUARD.set(true);
        try {
            for (LivingEntity ally : allies) {
                if (!(ally.level() instanceof ServerLevel allyLevel)) {
                    continue;
                }
                // Shared hits use the CLUSTER_SHARED type but keep the original causing and direct
                // entities, so kills and aggro stay attributed to the attacker.
                DamageSource sharedSource = ArpgDamageTypes.create(
                        allyLevel,
                        ArpgDamageTypes.CLUSTER_SHARED,
                        damageSource.getEntity(),
                        damageSource.getDirectEntity()
                );
                ally.hurtServer(allyLevel, sharedSource, perTargetDamage);
            }
        } finally {
            CLUSTER_REDIRECT_GUARD.set(Boolean.FALSE);
        }
        return keptDamage;
    }

    /**
     * Sums every matching affix bonus with no cap; Burning plus Molten against fire gives 50 + 80
     * = 130, while Molten alone gives 20 against ice, lightning and holy. Physical damage, null
     * input and non-elites get 0.
     */
    public static float eliteElementalResistanceBonusPercent(LivingEntity target, ArpgDamageElement element) {
        if (target == null || element == null || element == ArpgDamageElement.PHYSICAL) {
            return 0.0F;
        }
        List<ArpgEliteAffix> affixes = getEliteAffixes(target);
        if (affixes.isEmpty()) {
            return 0.0F;
        }

        float bonus = 0.0F;
        if (affixes.contains(ArpgEliteAffix.ELEMENTAL_RESISTANCE)) {
            bonus += ELITE_ALL_ELEMENT_RESIST_PERCENT;
        }
        if (affixes.contains(ArpgEliteAffix.BURNING) && element == ArpgDamageElement.FIRE) {
            bonus += 50.0F;
        }
        if (affixes.contains(ArpgEliteAffix.CONDUCTIVE) && element == ArpgDamageElement.LIGHTNING) {
            bonus += 50.0F;
        }
        if (affixes.contains(ArpgEliteAffix.MOLTEN)) {
            bonus += element == ArpgDamageElement.FIRE ? ELITE_PRIMARY_ELEMENT_RESIST_PERCENT : ELITE_SECONDARY_ELEMENT_RESIST_PERCENT;
        }
        if (affixes.contains(ArpgEliteAffix.CRYSTALLIZED)) {
            bonus += element == ArpgDamageElement.ICE ? ELITE_PRIMARY_ELEMENT_RESIST_PERCENT : ELITE_SECONDARY_ELEMENT_RESIST_PERCENT;
        }
        if (affixes.contains(ArpgEliteAffix.INSULATED)) {
            bonus += element == ArpgDamageElement.LIGHTNING ? ELITE_PRIMARY_ELEMENT_RESIST_PERCENT : ELITE_SECONDARY_ELEMENT_RESIST_PERCENT;
        }
        if (affixes.contains(ArpgEliteAffix.CORRUPTED)) {
            bonus += element == ArpgDamageElement.HOLY ? ELITE_PRIMARY_ELEMENT_RESIST_PERCENT : ELITE_SECONDARY_ELEMENT_RESIST_PERCENT;
        }
        return bonus;
    }

    /**
     * Minimum resistance for an element: 40 for every element with Elemental Resistance, checked
     * first, otherwise 75 for the one element matched by Molten, Crystallized, Insulated or
     * Corrupted, else 0.
     */
    public static float eliteElementalResistanceFloorPercent(LivingEntity target, ArpgDamageElement element) {
        if (target == null || element == null || element == ArpgDamageElement.PHYSICAL) {
            return 0.0F;
        }

        List<ArpgEliteAffix> affixes = getEliteAffixes(target);
        if (affixes.isEmpty()) {
            return 0.0F;
        }
        if (affixes.contains(ArpgEliteAffix.ELEMENTAL_RESISTANCE)) {
            return ELITE_ALL_ELEMENT_RESIST_FLOOR_PERCENT;
        }
        if (element == ArpgDamageElement.FIRE && affixes.contains(ArpgEliteAffix.MOLTEN)) {
            return ELITE_SINGLE_ELEMENT_RESIST_FLOOR_PERCENT;
        }
        if (element == ArpgDamageElement.ICE && affixes.contains(ArpgEliteAffix.CRYSTALLIZED)) {
            return ELITE_SINGLE_ELEMENT_RESIST_FLOOR_PERCENT;
        }
        if (element == ArpgDamageElement.LIGHTNING && affixes.contains(ArpgEliteAffix.INSULATED)) {
            return ELITE_SINGLE_ELEMENT_RESIST_FLOOR_PERCENT;
        }
        if (element == ArpgDamageElement.HOLY && affixes.contains(ArpgEliteAffix.CORRUPTED)) {
            return ELITE_SINGLE_ELEMENT_RESIST_FLOOR_PERCENT;
        }
        return 0.0F;
    }

    /**
     * Records damage timing on elites, marks elites as interacted with, and shows the elite nameplate and
     * boss bar to players who damage them.
     */
    public static void onSuccessfulDamageTaken(LivingEntity livingEntity, DamageSource damageSource) {
        // An elite that hurts a player counts as interacted, which lengthens its despawn delays.
        if (livingEntity instanceof Player) {
            LivingEntity attacker = damageSource == null ? null : damageSource.getEntity() instanceof LivingEntity ? (LivingEntity) damageSource.getEntity() : null;
            if (attacker != null && isElite(attacker)) {
                markEliteInteracted(attacker);
            }
        }

        if (livingEntity instanceof ArpgMonsterLevelAccess access && access.callavio$isEliteMonster()
                && livingEntity.level() instanceof ServerLevel level) {
            // Any damage refreshes the last damage tick used by the regeneration delays and the
            // boss bar timeout.
            long gameTime = level.getGameTime();
            access.callavio$setEliteLastDamageTick(gameTime);
            // Only damage caused or delivered by a player counts as player damage; other hits
            // refresh just the generic damage tick.
            ServerPlayer player = resolveDirectDamagePlayer(damageSource);
            if (player != null) {
                markEliteInteracted(livingEntity);
                access.callavio$setEliteLastPlayerDamageTick(gameTime);
                // The nameplate expires 100 ticks from now; each later player hit pushes the
                // expiry forward.
                if (ArpgGeneralConfig.current().display().eliteMonsterNameplatesEnabled()) {
                    ArpgNameplateDisplayService.show(
                            livingEntity,
                            buildEliteName(livingEntity),
                            gameTime + ELITE_NAME_TIMEOUT_TICKS
                    );
                } else {
                    ArpgNameplateDisplayService.hide(livingEntity);
                }
                if (ArpgGeneralConfig.current().display().eliteBossBarsEnabled()) {
                    showEliteBossBarToPlayer(livingEntity, player, gameTime);
                } else {
                    clearEliteBossBar(livingEntity);
                }
            }
        }
    }

    /**
     * Removes every viewer before dropping the entry, so no client keeps showing the bar.
     */
    public static void clearEliteBossBar(LivingEntity livingEntity) {
        if (livingEntity == null) {
            return;
        }
        EliteBossBarState state = ELITE_BOSS_BARS.remove(livingEntity.getUUID());
        if (state != null) {
            state.bossEvent().removeAllPlayers();
        }
    }

    /**
     * Drops queued pulses without triggering them.
     */
    public static void clearPendingElitePulses(LivingEntity livingEntity) {
        if (livingEntity == null) {
            return;
        }
        PENDING_ELITE_PULSES.remove(livingEntity.getUUID());
    }

    /**
     * Carries monster level and elite state across mob conversions; split-on-death conversions do not
     * keep elite state.
     */
    public static void transferConvertedMonsterState(
            Mob sourceMob,
            LivingEntity convertedEntity,
            EntitySpawnReason spawnReason,
            ConversionType conversionType) {
        // Both sides need the accessor; otherwise nothing is copied.
        if (!(sourceMob instanceof ArpgMonsterLevelAccess sourceAccess)
                || !(convertedEntity instanceof ArpgMonsterLevelAccess targetAccess)) {
            return;
        }

        // Level and equipment flags always carry over, while elite identity carries over only for
        // conversions other than split on death.
        boolean splitOnDeath = conversionType == ConversionType.SPLIT_ON_DEATH;
        targetAccess.callavio$setMonsterLevel(sourceAccess.callavio$getMonsterLevel());
        targetAccess.callavio$setMonsterBaseLevel(sourceAccess.callavio$getMonsterBaseLevel());
        targetAccess.callavio$setProcessedWeaponQuality(sourceAccess.callavio$hasProcessedWeaponQuality());
        targetAccess.callavio$setProcessedArmorQuality(sourceAccess.callavio$hasProcessedArmorQuality());
        if (splitOnDeath) {
            clearEliteState(targetAccess);
        } else {
            targetAccess.callavio$setProcessedEliteRoll(sourceAccess.callavio$hasProcessedEliteRoll());
            targetAccess.callavio$setEliteMonster(sourceAccess.callavio$isEliteMonster());
            targetAccess.callavio$setEliteBonusLevels(sourceAccess.callavio$getEliteBonusLevels());
            targetAccess.callavio$setEliteAffixIds(sourceAccess.callavio$getEliteAffixIds());
        }
        targetAccess.callavio$setEliteLastDamageTick(sourceAccess.callavio$getEliteLastDamageTick());
        targetAccess.callavio$setEliteLastPlayerDamageTick(sourceAccess.callavio$getEliteLastPlayerDamageTick());
        // Despawn counters, persistence state and stored health ratio are reset for split results,
        // so each child starts fresh; a health ratio of -1 marks it as absent.
        targetAccess.callavio$setEliteMidRangeDespawnTicks(splitOnDeath ? 0 : sourceAccess.callavio$getEliteMidRangeDespawnTicks());
        targetAccess.callavio$setEliteFarRangeDespawnTicks(splitOnDeath ? 0 : sourceAccess.callavio$getEliteFarRangeDespawnTicks());
        targetAccess.callavio$setElitePersistenceState(splitOnDeath ? "" : sourceAccess.callavio$getElitePersistenceState());
        targetAccess.callavio$setDominationBuffExpireTick(sourceAccess.callavio$getDominationBuffExpireTick());
        targetAccess.callavio$setEliteSummonerUuid(sourceAccess.callavio$getEliteSummonerUuid());
        // Health is stored as a ratio out of 10000, so 15 of 20 health becomes 7500.
        targetAccess.callavio$setStoredHealthRatio(splitOnDeath ? -1 : currentHealthRatio(sourceMob));
        ArpgMonsterDropTuningService.transferConvertedSpawnReason(sourceMob, convertedEntity, spawnReason, conversionType);

        // Checked after copying, because the converted type may not be allowed elite state even
        // when the source was elite.
        if (!canUseEliteState(convertedEntity) || ArpgMonsterDropTuningService.preventsElite(convertedEntity)) {
            clearEliteState(targetAccess);
            clearElitePresentationAndModifiers(convertedEntity);
        }

        // The boss bar and queued pulses move to the new UUID only if the converted entity is
        // still elite.
        if (targetAccess.callavio$isEliteMonster()) {
            transferEliteBossBar(sourceMob, convertedEntity);
            transferPendingElitePulses(sourceMob, convertedEntity);
        }
    }

    /**
     * Blocks healing of a hostile aura victim standing within 8 blocks of a living Tyrant Enemy
     * other than itself.
     */
    public static boolean shouldBlockHealing(LivingEntity livingEntity) {
        if (livingEntity == null || !(livingEntity.level() instanceof ServerLevel level)) {
            return false;
        }
        if (!isHostileAuraVictim(livingEntity)) {
            return false;
        }
        return hasNearbyTyrant(level, livingEntity, true);
    }

    /**
     * Tyrant elites are themselves denied triggered healing; other hostile aura victims are denied
     * it near any living Tyrant Enemy.
     */
    public static boolean shouldBlockTriggeredHealing(LivingEntity victim) {
        if (victim == null) {
            return false;
        }
        if (hasAffix(victim, ArpgEliteAffix.TYRANT)) {
            return true;
        }
        if (!isHostileAuraVictim(victim)) {
            return false;
        }
        if (victim.level() instanceof ServerLevel level) {
            return hasNearbyTyrant(level, victim, false);
        }
        return false;
    }

    /** Doubles incoming armor penetration when the target carries {@link ArpgEliteAffix#HEAVY_ARMOR}. */
    public static double scaleArmorPenetration(LivingEntity target, double amount) {
        // Only positive amounts are doubled; 15 penetration against Heavy Armor becomes 30.
        if (target == null || amount <= 0.0D || !hasAffix(target, ArpgEliteAffix.HEAVY_ARMOR)) {
            return amount;
        }
        return amount * 2.0D;
    }

    /** Doubles elemental penetration against the matching resist affix. */
    public static float scaleResistancePenetrationPercent(LivingEntity target, ArpgDamageElement element, float resistancePenetrationPercent) {
        // Doubled only for the element matching the target's single-element affix; Elemental
        // Resistance gets no doubling.
        if (target == null || element == null || resistancePenetrationPercent <= 0.0F) {
            return resistancePenetrationPercent;
        }
        if (element == ArpgDamageElement.FIRE && hasAffix(target, ArpgEliteAffix.MOLTEN)) {
            return resistancePenetrationPercent * 2.0F;
        }
        if (element == ArpgDamageElement.ICE && hasAffix(target, ArpgEliteAffix.CRYSTALLIZED)) {
            return resistancePenetrationPercent * 2.0F;
        }
        if (element == ArpgDamageElement.LIGHTNING && hasAffix(target, ArpgEliteAffix.INSULATED)) {
            return resistancePenetrationPercent * 2.0F;
        }
        if (element == ArpgDamageElement.HOLY && hasAffix(target, ArpgEliteAffix.CORRUPTED)) {
            return resistancePenetrationPercent * 2.0F;
        }
        return resistancePenetrationPercent;
    }

    /** Boosts every damage component by 25% when the attacker is an elite with {@link ArpgEliteAffix#SHATTER}. */
    public static ArpgAttackAffixService.AttackBreakdown modifyAttackBreakdown(
            LivingEntity attacker, Entity target, ArpgAttackAffixService.AttackBreakdown breakdown) {
        // Non-elites and elites without Shatter get the breakdown back unchanged; 8 physical and 4
        // fire become 10 and 5, with the critical and slayer flags kept.
        if (breakdown == null) {
            return null;
        }
        return hasAffix(attacker, ArpgEliteAffix.SHATTER)
                ? new ArpgAttackAffixService.AttackBreakdown(
                breakdown.physicalDamage() * SHATTER_DAMAGE_MULTIPLIER,
                breakdown.fireDamage() * SHATTER_DAMAGE_MULTIPLIER,
                breakdown.iceDamage() * SHATTER_DAMAGE_MULTIPLIER,
                breakdown.lightningDamage() * SHATTER_DAMAGE_MULTIPLIER,
                breakdown.holyDamage() * SHATTER_DAMAGE_MULTIPLIER,
                breakdown.criticalStrike(),
                breakdown.slayerTriggered())
                : breakdown;
    }

    /**
     * Applies post-hit affix effects (Leech, Shatter) to the attacker. Called after damage resolution
     * succeeds.
     */
    public static void onSuccessfulAttack(LivingEntity attacker, Entity target, ArpgAttackAffixService.AttackBreakdown breakdown) {
        // Total damage sums all five components, so a 6 physical plus 6 fire hit lets a Leech
        // elite heal 6.
        if (!isElite(attacker) || breakdown == null) {
            return;
        }
        List<ArpgEliteAffix> affixes = getEliteAffixes(attacker);

        float totalDamage = breakdown.physicalDamage()
                + breakdown.fireDamage()
                + breakdown.iceDamage()
                + breakdown.lightningDamage()
                + breakdown.holyDamage();
        if (totalDamage > 0.0F && affixes.contains(ArpgEliteAffix.LEECH)) {
            attacker.heal(totalDamage * LEECH_HEAL_RATIO);
        }

        // Passing the negated offset pushes the target straight away from the attacker; the tiny
        // threshold skips the push when both stand on the same horizontal spot, where no direction
        // exists.
        if (affixes.contains(ArpgEliteAffix.SHATTER) && target instanceof LivingEntity livingTarget) {
            double deltaX = livingTarget.getX() - attacker.getX();
            double deltaZ = livingTarget.getZ() - attacker.getZ();
            if (Math.abs(deltaX) > 1.0E-4D || Math.abs(deltaZ) > 1.0E-4D) {
                livingTarget.knockback(
                        SHATTER_KNOCKBACK,
                        -deltaX,
                        -deltaZ,
                        attacker.level().damageSources().mobAttack(attacker),
                        totalDamage
                );
            }

            // The item in use, or a plain shield stack if none, goes on cooldown, then blocking
            // ends and the shield break sound plays.
            if (livingTarget instanceof Player player && player.isBlocking()) {
                ItemStack cooldownItem = player.getUseItem().isEmpty() ? new ItemStack(Items.SHIELD) : player.getUseItem().copy();
                player.getCooldowns().addCooldown(cooldownItem, SHIELD_BREAK_COOLDOWN_TICKS);
                player.stopUsingItem();
                attacker.level().playSound(
                        null,
                        player.getX(), player.getY(), player.getZ(),
                        SoundEvents.SHIELD_BREAK,
                        SoundSource.HOSTILE,
                        1.0F,
                        0.9F
                );
            }
        }
    }

    /**
     * Only the stored flag counts; entities without the accessor are never elite.
     */
    public static boolean isElite(LivingEntity livingEntity) {
        return livingEntity instanceof ArpgMonsterLevelAccess access && access.callavio$isEliteMonster();
    }

    /**
     * True only for elite Ender Dragons and Withers while elite boss bars are enabled.
     */
    public static boolean shouldSuppressVanillaBossBar(LivingEntity livingEntity) {
        return livingEntity != null
                && ArpgGeneralConfig.current().display().eliteBossBarsEnabled()
                && isElite(livingEntity)
                && hasVanillaBossBar(livingEntity);
    }

    private static boolean hasVanillaBossBar(LivingEntity livingEntity) {
        return livingEntity != null
                && (livingEntity.getType() == EntityTypes.ENDER_DRAGON || livingEntity.getType() == EntityTypes.WITHER);
    }

    /**
     * Counts only affix ids that resolve, via getEliteAffixes.
     */
    public static int eliteAffixCount(LivingEntity livingEntity) {
        return getEliteAffixes(livingEntity).size();
    }

    /** Caps the drop level of elites at the configured maximum. */
    public static int dropLevel(LivingEntity livingEntity, int effectiveLevel) {
        // Takes the lower of the configured cap, floored at 0, and the effective level; a cap of
        // 60 turns level 75 into 60.
        if (isElite(livingEntity)) {
            return Math.min(Math.max(0, ArpgGeneralConfig.current().elite().maxDropLevel()), effectiveLevel);
        }
        return effectiveLevel;
    }

    /**
     * Applies the elite cap first, then ArpgMonsterService's clamp for the level.
     */
    public static int dropLevel(LivingEntity livingEntity, int effectiveLevel, ServerLevel level) {
        return ArpgMonsterService.clampDropLevel(level, dropLevel(livingEntity, effectiveLevel));
    }

    /**
     * Non-elites get one roll; elites get affix count times the configured rolls per affix, so
     * three affixes at 5 each make 15, and a zero setting gives 0.
     */
    public static int currencyRolls(LivingEntity livingEntity) {
        return isElite(livingEntity)
                ? Math.max(0, eliteAffixCount(livingEntity) * ArpgGeneralConfig.current().elite().currencyRollsPerAffix())
                : 1;
    }

    /**
     * Adds the configured percent per level, then multiplies for elites; level 30 at 2% per level
     * gives 1.6, and an elite multiplier of 2 raises it to 3.2.
     */
    public static double experienceMultiplier(LivingEntity livingEntity, int effectiveLevel) {
        double multiplier = 1.0D + (effectiveLevel * ArpgGeneralConfig.current().monsterProgression().experienceBonusPerMonsterLevelPercent() / 100.0D);
        if (isElite(livingEntity)) {
            multiplier *= ArpgGeneralConfig.current().elite().experienceMultiplier();
        }
        return multiplier;
    }

    /** Extra base loot rolls granted on elite kills. */
    public static int extraBaseLootRolls(LivingEntity livingEntity) {
        // Negative config values are treated as 0.
        return isElite(livingEntity) ? Math.max(0, ArpgGeneralConfig.current().elite().extraBaseLootRolls()) : 0;
    }

    /**
     * Rolls elite-only bonus drops (currency stones, gems, ascension stones and celestial fragments).
     */
    public static void spawnEliteBonusDrops(LivingEntity livingEntity, DamageSource damageSource) {
        // Tiers are cumulative: a four-affix elite runs every block below, not only the last one.
        if (!(livingEntity.level() instanceof ServerLevel level) || !isElite(livingEntity)) {
            return;
        }
        if (!ArpgGeneralConfig.current().loot().eliteBonus().enabled()) {
            return;
        }

        RandomSource random = livingEntity.getRandom();
        // Looting scales every chance roll below but none of the guaranteed drops.
        double lootingMultiplier = ArpgMonsterService.lootingDropChanceMultiplier(damageSource);
        int affixCount = eliteAffixCount(livingEntity);
        // One affix or more: 1..2 guaranteed low tier picks plus 1..2 attempts at 50% each, before
        // count and chance scaling.
        if (affixCount >= 1) {
            spawnDistributedReward(level, livingEntity, random, 1, 2, LOW_ELITE_RANDOM_REWARDS);
            spawnChanceRewardAttempts(level, livingEntity, random, 1, 2, 50.0D, lootingMultiplier, LOW_ELITE_RANDOM_REWARDS);
        }
        if (affixCount >= 2) {
            spawnFixedReward(level, livingEntity, random, TEMPERING_STONE_ID, 1, 2);
            spawnChanceRewardAttempts(level, livingEntity, random, 1, 2, 50.0D, lootingMultiplier, MID_ELITE_RANDOM_REWARDS);
        }
        if (affixCount >= 3) {
            spawnFixedReward(level, livingEntity, random, TEMPERING_STONE_ID, 1, 2);
            spawnFixedReward(level, livingEntity, random, STRIPPING_STONE_ID, 1, 2);
            spawnChanceRewardAttempts(level, livingEntity, random, 2, 3, 50.0D, lootingMultiplier, MID_ELITE_RANDOM_REWARDS);
            if (rollEliteBonusChance(livingEntity, random, 25.0D, lootingMultiplier)) {
                spawnDistributedReward(level, livingEntity, random, 1, 1, LEGENDARY_ELITE_RANDOM_REWARDS);
            }
        }
        // Four or more affixes: 3..5 high tier picks, one guaranteed legendary pick and a 25%
        // chance at another.
        if (affixCount >= 4) {
            spawnDistributedReward(level, livingEntity, random, 3, 5, HIGH_ELITE_RANDOM_REWARDS);
            spawnDistributedReward(level, livingEntity, random, 1, 1, LEGENDARY_ELITE_RANDOM_REWARDS);
            if (rollEliteBonusChance(livingEntity, random, 25.0D, lootingMultiplier)) {
                spawnDistributedReward(level, livingEntity, random, 1, 1, LEGENDARY_ELITE_RANDOM_REWARDS);
            }
        }
        // The ascension and celestial rolls run for every elite, with chances set by affix count.
        spawnAscensionStoneBonusDrop(level, livingEntity, random, affixCount, lootingMultiplier);
        spawnCelestialFragmentBonusDrop(level, livingEntity, random, affixCount, lootingMultiplier);
    }

    private static void spawnAscensionStoneBonusDrop(
            ServerLevel level,
            LivingEntity livingEntity,
            RandomSource random,
            int affixCount,
            double lootingMultiplier) {
        // Chances by affix count: 0.1%, 0.2%, 1%, and 5% for four or more, before the chance and
        // looting multipliers; zero affixes give 0.
        double chancePercent = switch (Math.max(0, affixCount)) {
            case 1 -> 0.10D;
            case 2 -> 0.20D;
            case 3 -> 1.00D;
            default -> affixCount >= 4 ? 5.00D : 0.00D;
        };
        if (rollEliteBonusChance(livingEntity, random, chancePercent, lootingMultiplier)) {
            spawnItem(level, livingEntity, ASCENSION_STONE_ID, 1);
        }
    }

    private static void spawnCelestialFragmentBonusDrop(
            ServerLevel level,
            LivingEntity livingEntity,
            RandomSource random,
            int affixCount,
            double lootingMultiplier) {
        // Chances by affix count: 1%, 2%, 5%, and 15% for four or more; zero affixes give 0.
        double chancePercent = switch (Math.max(0, affixCount)) {
            case 1 -> 1.00D;
            case 2 -> 2.00D;
            case 3 -> 5.00D;
            default -> affixCount >= 4 ? 15.00D : 0.00D;
        };
        if (rollEliteBonusChance(livingEntity, random, chancePercent, lootingMultiplier)) {
            spawnItem(level, livingEntity, CELESTIAL_FRAGMENT_ID, 1);
        }
    }

    /**
     * Returns the elite's affix list in stored order; empty for non-elites. Unknown ids are skipped.
     */
    public static List<ArpgEliteAffix> getEliteAffixes(LivingEntity livingEntity) {
        if (!(livingEntity instanceof ArpgMonsterLevelAccess access) || !access.callavio$isEliteMonster()) {
            return List.of();
        }
        // Ids are stored joined by ';'; blank parts and surrounding spaces are ignored.
        String raw = access.callavio$getEliteAffixIds();
        if (raw == null || raw.isBlank()) {
            return List.of();
        }
        // Ids that match no affix map to null and are dropped, so they vanish from the result
        // while stored order is kept.
        return Arrays.stream(raw.split(";"))
                .map(String::trim)
                .filter(part -> !part.isEmpty())
                .map(ArpgEliteAffix::byId)
                .filter(Objects::nonNull)
                .toList();
    }

    /**
     * Safe to call on any entity: non-elites yield an empty list, so the answer is false.
     */
    public static boolean hasAffix(LivingEntity livingEntity, ArpgEliteAffix affix) {
        return affix != null && getEliteAffixes(livingEntity).contains(affix);
    }

    /**
     * Giant's flat 40 health counts as part of the base for healing and scaling.
     */
    public static double additionalBaseHealthForScaling(LivingEntity livingEntity) {
        return hasAffix(livingEntity, ArpgEliteAffix.GIANT) ? GIANT_BASE_HEALTH_BONUS : 0.0D;
    }

    /**
     * Color comes from the quality tier matching the affix count, except that CURSED uses
     * ALIEN_CURSED_COLOR.
     */
    public static int eliteColor(int affixCount) {
        ArpgItemQuality quality = ArpgItemQuality.fromEliteAffixCount(affixCount);
        return quality == ArpgItemQuality.CURSED ? ALIEN_CURSED_COLOR : quality.color();
    }

    /** Returns {@code true} if the given component is one we applied as an elite-name custom name. */
    public static boolean isEliteNameComponent(Component component) {
        if (component == null) {
            return false;
        }
        // Only the root style is checked, which is where buildEliteName places the marker.
        String insertion = component.getStyle().getInsertion();
        return ELITE_NAME_MARKER.equals(insertion) || LEGACY_ELITE_NAME_MARKER.equals(insertion);
    }

    /**
     * Player-given and other custom names are left alone; only names carrying an elite marker are
     * removed and hidden.
     */
    private static void clearGeneratedEliteCustomName(LivingEntity livingEntity) {
        if (livingEntity == null || !isEliteNameComponent(livingEntity.getCustomName())) {
            return;
        }
        livingEntity.setCustomName(null);
        livingEntity.setCustomNameVisible(false);
    }

    /**
     * Every rejection path calls clearEliteState, which marks the roll processed, so the roll
     * never repeats for this mob.
     */
    private static void rollEliteState(LivingEntity livingEntity, ServerLevel level, int baseLevel) {
        ArpgMonsterLevelAccess access = (ArpgMonsterLevelAccess) livingEntity;
        if (!canUseEliteState(livingEntity)) {
            clearEliteState(access);
            clearElitePresentationAndModifiers(livingEntity);
            return;
        }
        if (ArpgMonsterDropTuningService.preventsElite(livingEntity)) {
            clearEliteState(access);
            clearElitePresentationAndModifiers(livingEntity);
            return;
        }
        // Reinforcements summoned by a Vanguard elite carry a summoner id and are never elite
        // themselves.
        boolean summonedByElite = access.callavio$getEliteSummonerUuid() != null
                && !access.callavio$getEliteSummonerUuid().isBlank();
        boolean guaranteedElite = isGuaranteedElite(livingEntity);
        // Guaranteed elites ignore the randomElitesEnabled switch; all others need it on.
        if (summonedByElite
                || !(guaranteedElite || ArpgGeneralConfig.current().elite().randomElitesEnabled())) {
            clearEliteState(access);
            clearElitePresentationAndModifiers(livingEntity);
            return;
        }

        // Only random elites respect the per-chunk cap.
        if (!guaranteedElite && hasReachedRandomEliteChunkCap(level, livingEntity)) {
            clearEliteState(access);
            clearElitePresentationAndModifiers(livingEntity);
            return;
        }

        // Chance is the config base plus per-level chance times base level, plus 0.5 after the
        // dragon kill, capped at 100; with 1 base and 0.02 per level, level 50 gives 2%, or 2.5%
        // after the kill.
        double eliteChancePercent = Math.min(
                100.0D,
                ArpgGeneralConfig.current().elite().baseSpawnChancePercent()
                        + (Math.max(0, baseLevel) * ArpgGeneralConfig.current().elite().spawnChancePerLevelPercent())
                        + dragonKilledEliteChanceBonusPercent(level));
        // nextDouble returns values in [0, 1), so a 100% chance always passes.
        if (!guaranteedElite && livingEntity.getRandom().nextDouble() >= eliteChancePercent / 100.0D) {
            clearEliteState(access);
            clearElitePresentationAndModifiers(livingEntity);
            return;
        }

        // Guaranteed non-boss elites roll their affix count at a reduced level; bosses roll at
        // full level and then have the count replaced by 3.
        int affixRollLevel = guaranteedElite && !isBossTierElite(livingEntity)
                ? guaranteedEliteAffixRollLevel(baseLevel, level)
                : baseLevel;
        int affixCount = rollEliteAffixCount(affixRollLevel, level, livingEntity.getRandom());
        if (isBossTierElite(livingEntity)) {
            affixCount = BOSS_ELITE_FIXED_AFFIX_COUNT;
        }
        forceEliteState(livingEntity, level, affixCount);
    }

    /**
     * Wardens always, plus any type in the ELITE_GUARANTEED_MOBS tag.
     */
    private static boolean isGuaranteedElite(LivingEntity livingEntity) {
        return livingEntity != null
                && (livingEntity.getType() == EntityTypes.WARDEN
                || livingEntity.getType().builtInRegistryHolder().is(ArpgEntityTags.ELITE_GUARANTEED_MOBS));
    }

    /**
     * Counts other living random elites inside the entity's 16 by 16 chunk column over the full
     * world height; guaranteed elites never count toward it.
     */
    private static boolean hasReachedRandomEliteChunkCap(ServerLevel level, LivingEntity livingEntity) {
        if (level == null || livingEntity == null) {
            return false;
        }
        ArpgGeneralConfig.EliteConfig eliteConfig = ArpgGeneralConfig.current().elite();
        if (!eliteConfig.randomEliteChunkCapEnabled()) {
            return false;
        }
        ChunkPos chunkPos = livingEntity.chunkPosition();
        AABB chunkBounds = new AABB(
                chunkPos.getMinBlockX(),
                level.getMinY(),
                chunkPos.getMinBlockZ(),
                chunkPos.getMaxBlockX() + 1.0D,
                level.getMaxY(),
                chunkPos.getMaxBlockZ() + 1.0D
        );
        List<LivingEntity> randomEliteCapEntities = level.getEntitiesOfClass(
                LivingEntity.class,
                chunkBounds,
                candidate -> candidate.isAlive()
                        && candidate != livingEntity
                        && isElite(candidate)
                        && !isGuaranteedElite(candidate));
        long permanentEliteCount = randomEliteCapEntities.stream()
                .filter(ArpgEliteMonsterService::isPermanentElite)
                .count();
        int baseCap = Math.max(0, eliteConfig.maxRandomElitesPerChunk());
        int extraPersistentCap = Math.max(0, eliteConfig.maxExtraPersistentElitesPerChunk());
        // Permanent elites raise the cap, up to the extra limit; with a base of 2, extra of 1 and
        // three random elites including one permanent, the cap is 3 and is reached.
        int cap = baseCap + Math.min((int) permanentEliteCount, extraPersistentCap);
        return randomEliteCapEntities.size() >= cap;
    }

    /**
     * The Ender Dragon, Wither and Warden: fixed affix count, banned ally affixes, guaranteed
     * Elemental Resistance when pooled, no base regeneration and no reduced roll level.
     */
    private static boolean isBossTierElite(LivingEntity livingEntity) {
        return livingEntity != null
                && (livingEntity.getType() == EntityTypes.ENDER_DRAGON
                || livingEntity.getType() == EntityTypes.WITHER
                || livingEntity.getType() == EntityTypes.WARDEN);
    }

    /**
     * Level 35 in the Nether loses 10 + 10 = 20 levels and rolls at 15; the result never drops
     * below 0.
     */
    private static int guaranteedEliteAffixRollLevel(int baseLevel, ServerLevel level) {
        int penalty = GUARANTEED_ELITE_AFFIX_LEVEL_PENALTY + guaranteedEliteDimensionAffixLevelPenalty(level);
        return Math.max(0, baseLevel - penalty);
    }

    private static int guaranteedEliteDimensionAffixLevelPenalty(ServerLevel level) {
        if (level == null) {
            return 0;
        }

        return level.dimension() == Level.NETHER || level.dimension() == Level.END
                ? GUARANTEED_ELITE_AFFIX_LEVEL_PENALTY
                : 0;
    }

    /**
     * Affixes removed from the pool of the Ender Dragon, Wither and Warden.
     */
    private static boolean isBossTierBannedAffix(ArpgEliteAffix affix) {
        return affix == ArpgEliteAffix.DOMINATION
                || affix == ArpgEliteAffix.REVIVAL
                || affix == ArpgEliteAffix.VANGUARD
                || affix == ArpgEliteAffix.CLUSTER;
    }

    /**
     * Marks the roll processed, so a cleared entity is not rolled again by resolveEffectiveLevel.
     */
    private static void clearEliteState(ArpgMonsterLevelAccess access) {
        access.callavio$setEliteMonster(false);
        access.callavio$setEliteAffixIds("");
        access.callavio$setEliteBonusLevels(0);
        access.callavio$setElitePersistenceState("");
        resetEliteDespawnCounters(access);
        access.callavio$setProcessedEliteRoll(true);
    }

    /**
     * Makes the entity an elite with up to {@code affixCount} random affixes from its roll pool,
     * respecting affix conflicts and the space available for the scaled-up body.
     */
    public static void forceEliteState(LivingEntity livingEntity, ServerLevel level, int affixCount) {
        // Entities without the accessor, or not allowed elite state, are rejected before any roll.
        if (!(livingEntity instanceof ArpgMonsterLevelAccess access)) {
            return;
        }
        if (!canUseEliteState(livingEntity)) {
            clearEliteState(access);
            clearElitePresentationAndModifiers(livingEntity);
            return;
        }
        if (ArpgMonsterDropTuningService.preventsElite(livingEntity)) {
            clearEliteState(access);
            clearElitePresentationAndModifiers(livingEntity);
            return;
        }

        // At most one of these five may be kept, since any two of them conflict.
        EnumSet<ArpgEliteAffix> elementalReductionAffixes = EnumSet.of(
                ArpgEliteAffix.MOLTEN,
                ArpgEliteAffix.CRYSTALLIZED,
                ArpgEliteAffix.INSULATED,
                ArpgEliteAffix.CORRUPTED,
                ArpgEliteAffix.ELEMENTAL_RESISTANCE
        );
        boolean bossTierElite = isBossTierElite(livingEntity);
        // Bosses always aim for 3 affixes, whatever count was passed in.
        int targetAffixCount = bossTierElite ? BOSS_ELITE_FIXED_AFFIX_COUNT : affixCount;
        List<ArpgEliteAffix> pool = new ArrayList<>(ArpgEliteAffix.rollPoolFor(livingEntity));
        if (bossTierElite) {
            pool.removeIf(ArpgEliteMonsterService::isBossTierBannedAffix);
        }
        // Neutral candidates that are not Enemy mobs cannot roll Vanguard, Domination or Slowing.
        if (!(livingEntity instanceof Enemy)
                && livingEntity.getType().builtInRegistryHolder().is(ArpgEntityTags.ELITE_NEUTRAL_CANDIDATES)) {
            pool.removeIf(affix -> affix == ArpgEliteAffix.VANGUARD
                    || affix == ArpgEliteAffix.DOMINATION
                    || affix == ArpgEliteAffix.SLOWING);
        }
        List<ArpgEliteAffix> rolledAffixes = new ArrayList<>();
        if (bossTierElite) {
            addBossTierGuaranteedAffix(rolledAffixes, pool, elementalReductionAffixes);
        }
        // Draws without replacement until the target is met or the pool runs dry, so the result
        // can hold fewer affixes than asked.
        while (rolledAffixes.size() < targetAffixCount && !pool.isEmpty()) {
            ArpgEliteAffix candidate = pool.remove(livingEntity.getRandom().nextInt(pool.size()));
            boolean hasBerserk = rolledAffixes.contains(ArpgEliteAffix.BERSERK);
            boolean hasHaste = rolledAffixes.contains(ArpgEliteAffix.HASTE);
            boolean hasElementalReduction = rolledAffixes.stream().anyMatch(elementalReductionAffixes::contains);
            boolean hasBurning = rolledAffixes.contains(ArpgEliteAffix.BURNING);
            boolean hasConductive = rolledAffixes.contains(ArpgEliteAffix.CONDUCTIVE);
            // Haste excludes Berserk, Burning excludes Conductive, and elemental affixes exclude
            // each other; a conflicting candidate is discarded for good.
            boolean conflicts = (candidate == ArpgEliteAffix.HASTE && hasBerserk)
                    || (candidate == ArpgEliteAffix.BERSERK && hasHaste)
                    || (candidate == ArpgEliteAffix.BURNING && hasConductive)
                    || (candidate == ArpgEliteAffix.CONDUCTIVE && hasBurning)
                    || (elementalReductionAffixes.contains(candidate) && hasElementalReduction);
            if (conflicts) {
                continue;
            }
            // A candidate whose added size would push the body into blocks is skipped; Giant on a
            // mob under a low ceiling is a typical case.
            List<ArpgEliteAffix> hypotheticalAffixes = new ArrayList<>(rolledAffixes);
            hypotheticalAffixes.add(candidate);
            if (!wouldEliteAffixesFitCurrentSpace(livingEntity, hypotheticalAffixes)) {
                continue;
            }
            rolledAffixes.add(candidate);
            // Once a candidate is kept, its conflicting partners are pulled from the pool, so
            // later draws are not spent on them.
            if (candidate == ArpgEliteAffix.HASTE) pool.remove(ArpgEliteAffix.BERSERK);
            if (candidate == ArpgEliteAffix.BERSERK) pool.remove(ArpgEliteAffix.HASTE);
            if (candidate == ArpgEliteAffix.BURNING) pool.remove(ArpgEliteAffix.CONDUCTIVE);
            if (candidate == ArpgEliteAffix.CONDUCTIVE) pool.remove(ArpgEliteAffix.BURNING);
            if (elementalReductionAffixes.contains(candidate)) pool.removeIf(elementalReductionAffixes::contains);
        }

        // If nothing survived the rules, the entity stays non-elite.
        if (rolledAffixes.isEmpty()) {
            clearEliteState(access);
            clearElitePresentationAndModifiers(livingEntity);
            return;
        }

        // Elite fields are stored before equipment and modifiers, because those steps read isElite
        // and the affix list.
        access.callavio$setEliteMonster(true);
        access.callavio$setEliteAffixIds(rolledAffixes.stream().map(ArpgEliteAffix::id).collect(Collectors.joining(";")));
        access.callavio$setEliteBonusLevels(rolledAffixes.size() * currentEliteBonusLevelsPerAffix(livingEntity));
        access.callavio$setProcessedEliteRoll(true);
        if (livingEntity instanceof Mob mob) {
            ensureEliteEquipment(mob, level);
        }
        // Guaranteed elites keep an empty persistence state; shouldUseCustomEliteDespawn excludes
        // them anyway.
        if (!isGuaranteedElite(livingEntity)) {
            access.callavio$setElitePersistenceState(ELITE_PERSISTENCE_TEMPORARY);
            resetEliteDespawnCounters(access);
        }
        applyPresentationAndModifiers(livingEntity);
        // Full health comes last, after the modifiers have raised max health.
        syncEliteHealth(livingEntity, true);
    }

    /**
     * Gives a boss Elemental Resistance first when its pool holds it, and strips the other
     * elemental affixes from the pool.
     */
    private static void addBossTierGuaranteedAffix(
            List<ArpgEliteAffix> rolledAffixes,
            List<ArpgEliteAffix> pool,
            Set<ArpgEliteAffix> elementalReductionAffixes) {
        if (!rolledAffixes.contains(ArpgEliteAffix.ELEMENTAL_RESISTANCE)
                && pool.contains(ArpgEliteAffix.ELEMENTAL_RESISTANCE)) {
            rolledAffixes.add(ArpgEliteAffix.ELEMENTAL_RESISTANCE);
            pool.removeIf(elementalReductionAffixes::contains);
            return;
        }
    }

    /**
     * Shifts each base weight by a level-dependent percentage, clamped at zero, then rolls.
     * Without a dragon kill, level 10 gives 10, 3.4, 1.2, 0.05; level 40 gives 8.5, 4.6, 2, 0.5;
     * level 60 gives 6.5, 5.4, 2.2, 0.55; from level 150 the one-affix weight is 0.
     */
    private static int rollEliteAffixCount(int baseLevel, ServerLevel level, RandomSource random) {
        boolean dragonKilled = ArpgMonsterService.hasKilledEnderDragon(level);
        double oneAffixWeight = ONE_AFFIX_BASE_WEIGHT;
        double twoAffixWeight = TWO_AFFIX_BASE_WEIGHT + (dragonKilled ? TWO_AFFIX_DRAGON_KILLED_WEIGHT_BONUS : 0.0D);
        double threeAffixWeight = THREE_AFFIX_BASE_WEIGHT + (dragonKilled ? THREE_AFFIX_DRAGON_KILLED_WEIGHT_BONUS : 0.0D);
        double fourAffixWeight = FOUR_AFFIX_BASE_WEIGHT + (dragonKilled ? FOUR_AFFIX_DRAGON_KILLED_WEIGHT_BONUS : 0.0D);

        int effectiveBaseLevel = Math.max(0, baseLevel);
        if (effectiveBaseLevel < 25) {
            // Low levels shift strongly to 1 affix by pushing 2+ affix buckets negative before weighting.
            twoAffixWeight = applyAffixWeightModifier(twoAffixWeight, -25.0D + effectiveBaseLevel);
            threeAffixWeight = applyAffixWeightModifier(threeAffixWeight, -50.0D + effectiveBaseLevel);
            fourAffixWeight = applyAffixWeightModifier(fourAffixWeight, -100.0D + effectiveBaseLevel);
        } else if (effectiveBaseLevel <= 50) {
            // Between 25 and 50 the one-affix weight loses and the two-affix weight gains 1% per
            // level; three and four stay at base.
            int levelsOver25 = effectiveBaseLevel - 25;
            oneAffixWeight = applyAffixWeightModifier(oneAffixWeight, -levelsOver25);
            twoAffixWeight = applyAffixWeightModifier(twoAffixWeight, levelsOver25);
        } else {
            int levelsOver50 = effectiveBaseLevel - 50;
            // At 50, 1 affix sits at -25; reaching 75 pushes it to -50 through the same per-level drop.
            oneAffixWeight = applyAffixWeightModifier(oneAffixWeight, -25.0D - levelsOver50);
            twoAffixWeight = applyAffixWeightModifier(twoAffixWeight, 25.0D + levelsOver50);
            threeAffixWeight = applyAffixWeightModifier(threeAffixWeight, levelsOver50);
            fourAffixWeight = applyAffixWeightModifier(fourAffixWeight, levelsOver50);
        }

        return rollWeightedAffixCount(random, oneAffixWeight, twoAffixWeight, threeAffixWeight, fourAffixWeight);
    }

    /**
     * Any Enemy, plus neutral mobs listed in the ELITE_NEUTRAL_CANDIDATES tag.
     */
    private static boolean canUseEliteState(LivingEntity livingEntity) {
        return livingEntity != null
                && (livingEntity instanceof Enemy
                || livingEntity.getType().builtInRegistryHolder().is(ArpgEntityTags.ELITE_NEUTRAL_CANDIDATES));
    }

    /**
     * Only baby Mobs are excluded; entities that are not Mobs pass.
     */
    public static boolean canApplyGiantAffix(LivingEntity livingEntity) {
        return livingEntity != null && (!(livingEntity instanceof Mob mob) || !mob.isBaby());
    }

    /**
     * Tests the space an enlarged body would need: the box keeps its feet level and horizontal
     * center and grows in width, depth and height by the scale multiplier.
     */
    private static boolean wouldEliteAffixesFitCurrentSpace(LivingEntity livingEntity, List<ArpgEliteAffix> affixes) {
        if (livingEntity == null || affixes == null || affixes.isEmpty()) {
            return true;
        }
        double scaleMultiplier = eliteScaleMultiplier(affixes);
        // No growth means nothing to test.
        if (scaleMultiplier <= 1.000001D) {
            return true;
        }
        AABB currentBounds = livingEntity.getBoundingBox();
        Vec3 center = currentBounds.getCenter();
        double halfWidth = currentBounds.getXsize() * scaleMultiplier * 0.5D;
        double halfDepth = currentBounds.getZsize() * scaleMultiplier * 0.5D;
        // A 0.6 by 1.95 box at 1.95 times becomes about 1.17 wide and 3.8 tall.
        double scaledHeight = currentBounds.getYsize() * scaleMultiplier;
        AABB scaledBounds = new AABB(
                center.x - halfWidth,
                currentBounds.minY,
                center.z - halfDepth,
                center.x + halfWidth,
                currentBounds.minY + scaledHeight,
                center.z + halfDepth);
        return livingEntity.level().noCollision(livingEntity, scaledBounds);
    }

    /**
     * Same math as the two scale modifiers: 1 + 0.15 per survival affix, then times 1.5 for Giant,
     * never below 1.
     */
    private static double eliteScaleMultiplier(List<ArpgEliteAffix> affixes) {
        int defensiveCount = (int) affixes.stream().filter(ArpgEliteAffix::isSurvival).count();
        double multiplier = 1.0D + defensiveCount * DEFENSIVE_SCALE_PER_AFFIX;
        if (affixes.contains(ArpgEliteAffix.GIANT)) {
            multiplier *= 1.0D + GIANT_SCALE_MULTIPLIER;
        }
        return Math.max(1.0D, multiplier);
    }

    /**
     * Applies a percentage change and clamps at 0; 4 with -15 gives 3.4, and 10 with -125 gives 0.
     */
    private static double applyAffixWeightModifier(double weight, double modifierPercent) {
        return Math.max(0.0D, weight * (1.0D + (modifierPercent / 100.0D)));
    }

    private static int rollWeightedAffixCount(
            RandomSource random,
            double oneAffixWeight,
            double twoAffixWeight,
            double threeAffixWeight,
            double fourAffixWeight
    ) {
        // If every weight is zero the roll falls back to one affix.
        double totalWeight = oneAffixWeight + twoAffixWeight + threeAffixWeight + fourAffixWeight;
        if (totalWeight <= 0.0D) {
            return 1;
        }

        // Walks the cumulative buckets; weights 10, 4, 2, 0.5 with a roll of 12 leave 2 after the
        // first bucket and -2 after the second, so 2 is returned.
        double roll = random.nextDouble() * totalWeight;
        roll -= oneAffixWeight;
        if (roll < 0.0D) {
            return 1;
        }

        roll -= twoAffixWeight;
        if (roll < 0.0D) {
            return 2;
        }

        roll -= threeAffixWeight;
        if (roll < 0.0D) {
            return 3;
        }

        return 4;
    }

    private static double dragonKilledEliteChanceBonusPercent(ServerLevel level) {
        return ArpgMonsterService.hasKilledEnderDragon(level) ? DRAGON_KILLED_ELITE_CHANCE_BONUS_PERCENT : 0.0D;
    }

    /**
     * Zero for non-elites; otherwise affix count times bonus levels per affix.
     */
    private static int currentEliteBonusLevels(LivingEntity livingEntity, ServerLevel level, ArpgMonsterLevelAccess access) {
        if (!access.callavio$isEliteMonster()) {
            return 0;
        }
        return Math.max(0, eliteAffixCount(livingEntity) * currentEliteBonusLevelsPerAffix(livingEntity));
    }

    /**
     * Guaranteed elites get half by integer division, so 10 gives 5 and 7 gives 3.
     */
    private static int currentEliteBonusLevelsPerAffix(LivingEntity livingEntity) {
        int configuredBonusLevels = Math.max(0, ArpgGeneralConfig.current().elite().bonusLevelsPerAffix());
        if (configuredBonusLevels <= 0) {
            return 0;
        }
        return isGuaranteedElite(livingEntity)
                ? configuredBonusLevels / 2
                : configuredBonusLevels;
    }

    /**
     * Every AbstractSkeleton gets a bow, Pillagers a crossbow, Piglin Brutes a golden axe,
     * Vindicators an iron axe, Piglins and Zombified Piglins a golden sword, and all others an
     * iron sword.
     */
    private static ItemStack defaultWeaponFor(Mob mob) {
        if (mob instanceof AbstractSkeleton) {
            return new ItemStack(Items.BOW);
        }
        if (mob instanceof Pillager) {
            return new ItemStack(Items.CROSSBOW);
        }
        if (mob.getType() == EntityTypes.PIGLIN_BRUTE) {
            return new ItemStack(Items.GOLDEN_AXE);
        }
        if (mob.getType() == EntityTypes.VINDICATOR) {
            return new ItemStack(Items.IRON_AXE);
        }
        if (mob instanceof Piglin || mob instanceof ZombifiedPiglin) {
            return new ItemStack(Items.GOLDEN_SWORD);
        }
        return new ItemStack(Items.IRON_SWORD);
    }

    private static ItemStack defaultArmorFor(Mob mob, EquipmentSlot slot, int effectiveLevel, int affixCount) {
        return ArpgMonsterEquipmentService.rollEliteArmorPiece(mob, slot, effectiveLevel, affixCount);
    }

    /**
     * Reads the stored level, which resolveEffectiveLevel sets before the elite roll.
     */
    private static int currentEliteEquipmentLevel(Mob mob) {
        if (!(mob instanceof ArpgMonsterLevelAccess access)) {
            return 0;
        }

        return Math.max(0, access.callavio$getMonsterLevel());
    }

    /**
     * Sets random damage between 0 and half the max, so at least half the durability remains; max
     * damage 240 gives 0..120. Items without durability are left alone.
     */
    public static void initializeEliteArmorDurability(ItemStack stack, RandomSource random) {
        if (stack == null || stack.isEmpty() || random == null) {
            return;
        }

        int maxDamage = stack.getMaxDamage();
        if (maxDamage <= 0) {
            return;
        }

        int maxAllowedDamage = maxEliteArmorDamage(maxDamage);
        stack.setDamageValue(maxAllowedDamage <= 0 ? 0 : random.nextInt(maxAllowedDamage + 1));
    }

    /**
     * Repairs a dropped piece only as far as needed to leave half its durability; lighter damage
     * is kept.
     */
    public static void ensureEliteArmorDropDurability(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return;
        }

        int maxDamage = stack.getMaxDamage();
        if (maxDamage <= 0) {
            return;
        }
        stack.setDamageValue(Math.min(stack.getDamageValue(), maxEliteArmorDamage(maxDamage)));
    }

    private static int maxEliteArmorDamage(int maxDamage) {
        return Math.max(0, (int) Math.floor(maxDamage * ELITE_ARMOR_MIN_REMAINING_DURABILITY_RATIO));
    }

    /**
     * Removes each Domination modifier once the entity's tickCount passes the stored expiry.
     */
    private static void updateDominationBuffState(LivingEntity livingEntity, ArpgMonsterLevelAccess access) {
        removeExpiredModifier(livingEntity.getAttribute(Attributes.MOVEMENT_SPEED), DOMINATION_MOVE_ID, access.callavio$getDominationBuffExpireTick(), livingEntity.tickCount);
        removeExpiredModifier(livingEntity.getAttribute(Attributes.ATTACK_DAMAGE), DOMINATION_ATTACK_ID, access.callavio$getDominationBuffExpireTick(), livingEntity.tickCount);
        removeExpiredModifier(livingEntity.getAttribute(Attributes.KNOCKBACK_RESISTANCE), DOMINATION_KNOCKBACK_ID, access.callavio$getDominationBuffExpireTick(), livingEntity.tickCount);
    }

    /**
     * Heals a percentage of base max health plus Giant's 40, not of current max health; 0.5% of 20
     * is 0.1.
     */
    private static void healFromBaseHealth(LivingEntity livingEntity, float percent) {
        float baseHealth = baseHealthForEliteHealing(livingEntity);
        if (baseHealth <= 0.0F || percent <= 0.0F) {
            return;
        }
        livingEntity.heal(baseHealth * (percent / 100.0F));
    }

    /**
     * Scaling health is max health without the per-affix elite bonus but with Giant's.
     */
    private static void healFromRevivalScalingHealth(LivingEntity livingEntity, float percent) {
        float scalingHealth = revivalScalingHealth(livingEntity);
        if (scalingHealth <= 0.0F || percent <= 0.0F) {
            return;
        }
        livingEntity.heal(scalingHealth * (percent / 100.0F));
    }

    /**
     * The amount is clamped into minAmount..maxAmount, so small mobs heal at least 1 and large
     * ones at most 4 per call.
     */
    private static void healFromRevivalScalingHealth(
            LivingEntity livingEntity,
            float percent,
            float minAmount,
            float maxAmount
    ) {
        float scalingHealth = revivalScalingHealth(livingEntity);
        if (scalingHealth <= 0.0F || percent <= 0.0F || maxAmount < minAmount) {
            return;
        }

        float healAmount = scalingHealth * (percent / 100.0F);
        livingEntity.heal(Mth.clamp(healAmount, minAmount, maxAmount));
    }

    private static float revivalScalingHealth(LivingEntity livingEntity) {
        return (float) Math.max(0.0D, maxHealthValueWithoutEliteAffixHealthBonus(livingEntity));
    }

    private static float baseHealthForEliteHealing(LivingEntity livingEntity) {
        if (livingEntity == null) {
            return 0.0F;
        }
        AttributeInstance maxHealth = livingEntity.getAttribute(Attributes.MAX_HEALTH);
        double baseHealth = maxHealth != null ? maxHealth.getBaseValue() : livingEntity.getMaxHealth();
        baseHealth += additionalBaseHealthForScaling(livingEntity);
        return (float) Math.max(0.0D, baseHealth);
    }

    private static double baseMaxHealthForScaling(LivingEntity livingEntity) {
        if (livingEntity == null) {
            return 1.0D;
        }
        AttributeInstance maxHealth = livingEntity.getAttribute(Attributes.MAX_HEALTH);
        double baseHealth = maxHealth != null ? maxHealth.getBaseValue() : livingEntity.getMaxHealth();
        return Math.max(1.0D, baseHealth + additionalBaseHealthForScaling(livingEntity));
    }

    private static double maxHealthValueWithoutEliteHealthBonuses(LivingEntity livingEntity) {
        return maxHealthValueWithoutEliteHealthBonus(livingEntity, true);
    }

    private static double maxHealthValueWithoutEliteAffixHealthBonus(LivingEntity livingEntity) {
        return maxHealthValueWithoutEliteHealthBonus(livingEntity, false);
    }

    /**
     * Recomputes max health the way modifiers combine, flat additions, then base multipliers, then
     * each total multiplier, while leaving out the elite bonus and, when asked, Giant's. Base 20
     * with +4 flat and a 0.5 total multiplier gives 24 * 1.5 = 36.
     */
    private static double maxHealthValueWithoutEliteHealthBonus(
            LivingEntity livingEntity,
            boolean excludeGiantHealthBonus
    ) {
        if (livingEntity == null) {
            return 1.0D;
        }
        AttributeInstance maxHealth = livingEntity.getAttribute(Attributes.MAX_HEALTH);
        if (maxHealth == null) {
            return Math.max(1.0D, livingEntity.getMaxHealth());
        }

        double baseValue = maxHealth.getBaseValue();
        double addValue = 0.0D;
        double addMultipliedBase = 0.0D;
        double multipliedTotal = 1.0D;
        for (AttributeModifier modifier : maxHealth.getModifiers()) {
            if (modifier.id().equals(ELITE_MAX_HEALTH_ID)
                    || (excludeGiantHealthBonus && modifier.id().equals(ELITE_GIANT_MAX_HEALTH_ID))) {
                continue;
            }
            switch (modifier.operation()) {
                case ADD_VALUE -> addValue += modifier.amount();
                case ADD_MULTIPLIED_BASE -> addMultipliedBase += modifier.amount();
                case ADD_MULTIPLIED_TOTAL -> multipliedTotal *= 1.0D + modifier.amount();
                default -> {}
            }
        }

        double value = baseValue + addValue;
        value += value * addMultipliedBase;
        // Never below 1.
        return Math.max(1.0D, value * multipliedTotal);
    }

    /**
     * Domination sets expiry to now + 40, so a refresh 20 ticks later finds it at exactly now + 20
     * and heals; a second Domination elite refreshing in between finds now + 40 and skips, so
     * overlapping auras heal an ally about once a second.
     */
    private static boolean shouldApplyDominationHeal(LivingEntity livingEntity) {
        if (livingEntity instanceof ArpgMonsterLevelAccess access) {
            return access.callavio$getDominationBuffExpireTick() <= livingEntity.tickCount + 20;
        }
        return true;
    }

    /**
     * Pulse damage is 6 on Hard and 4 on every other difficulty.
     */
    private static float pulseDamageForDifficulty(ServerLevel level) {
        return level.getDifficulty() == Difficulty.HARD ? 6.0F : 4.0F;
    }

    /**
     * Queues the delayed strike near the target and plays the launch sound and sparks at the
     * elite; the damage itself waits for the telegraph to end.
     */
    private static void triggerConductivePulse(
            ServerLevel level,
            LivingEntity livingEntity,
            LivingEntity target
    ) {
        int baseColor = ArpgItemQuality.MAGIC.color();
        int highlightColor = tintColor(baseColor, 1.15F, 1.10F, 0.95F);
        float damage = pulseDamageForDifficulty(level);
        queuePendingElitePulse(
                level,
                livingEntity,
                target,
                ElitePulseType.CONDUCTIVE,
                damage,
                CONDUCTIVE_IMPACT_RADIUS
        );

        level.playSound(
                null,
                livingEntity.getX(),
                livingEntity.getY(),
                livingEntity.getZ(),
                SoundEvents.LIGHTNING_BOLT_IMPACT,
                SoundSource.HOSTILE,
                CONDUCTIVE_PULSE_SOUND_VOLUME,
                1.0F
        );
        level.sendParticles(
                ParticleTypes.ELECTRIC_SPARK,
                livingEntity.getX(),
                livingEntity.getY() + livingEntity.getBbHeight() * 0.5D,
                livingEntity.getZ(),
                16,
                1.1D,
                0.4D,
                1.1D,
                0.04D
        );
        // A particle count of zero makes the server treat the offsets as a direction and the last
        // value as speed, sending one moving particle.
        level.sendParticles(
                new DustColorTransitionOptions(baseColor, highlightColor, 0.9F),
                livingEntity.getX(),
                livingEntity.getY() + livingEntity.getBbHeight() * 0.45D,
                livingEntity.getZ(),
                0,
                0.0D,
                0.08D,
                0.0D,
                1.0D
        );
    }

    /**
     * Same flow as the conductive pulse, with fire sound and particles.
     */
    private static void triggerBurningPulse(
            ServerLevel level,
            LivingEntity livingEntity,
            LivingEntity target
    ) {
        int baseColor = 0xFFAA33;
        int highlightColor = tintColor(baseColor, 1.12F, 1.06F, 0.90F);
        float damage = pulseDamageForDifficulty(level);
        queuePendingElitePulse(
                level,
                livingEntity,
                target,
                ElitePulseType.BURNING,
                damage,
                BURNING_IMPACT_RADIUS
        );

        level.playSound(
                null,
                livingEntity.getX(),
                livingEntity.getY(),
                livingEntity.getZ(),
                SoundEvents.FIRECHARGE_USE,
                SoundSource.HOSTILE,
                BURNING_PULSE_SOUND_VOLUME,
                0.9F
        );
        level.sendParticles(
                new DustColorTransitionOptions(baseColor, highlightColor, 1.05F),
                livingEntity.getX(),
                livingEntity.getY() + 0.5D,
                livingEntity.getZ(),
                10,
                0.75D,
                0.20D,
                0.75D,
                0.015D
        );
        level.sendParticles(
                ParticleTypes.FLAME,
                livingEntity.getX(),
                livingEntity.getY() + 0.5D,
                livingEntity.getZ(),
                12,
                0.65D,
                0.16D,
                0.65D,
                0.02D
        );
        level.sendParticles(
                ParticleTypes.SMOKE,
                livingEntity.getX(),
                livingEntity.getY() + 0.45D,
                livingEntity.getZ(),
                6,
                0.45D,
                0.12D,
                0.45D,
                0.01D
        );
    }

    /**
     * Pattern and size follow affix count and body size: radius is 1.3 times width and the center
     * sits at 55% of height; counts below 1 use the one-affix pattern and 4 or more the cursed
     * one.
     */
    private static void spawnEliteAura(ServerLevel level, LivingEntity livingEntity, int affixCount) {
        int[] palette = eliteParticlePalette(affixCount);
        double radius = livingEntity.getBbWidth() * 1.30D;
        double height = livingEntity.getBbHeight();
        double centerY = livingEntity.getY() + height * 0.55D;

        switch (Math.max(1, affixCount)) {
            case 1 -> spawnMagicEliteAura(level, livingEntity, radius, height, centerY, palette);
            case 2 -> spawnRareEliteAura(level, livingEntity, radius, height, centerY, palette);
            case 3 -> spawnLegendaryEliteAura(level, livingEntity, radius, height, centerY, palette);
            default -> spawnCursedEliteAura(level, livingEntity, radius, height, centerY, palette);
        }
    }

    private static boolean shouldShowEliteName(LivingEntity livingEntity) {
        if (!(livingEntity.level() instanceof ServerLevel level)) {
            return false;
        }
        if (!(livingEntity instanceof ArpgMonsterLevelAccess access)) {
            return false;
        }
        return ticksSinceElitePlayerDamage(level, access) <= ELITE_NAME_TIMEOUT_TICKS;
    }

    private static boolean shouldPersistEliteBossBarWithoutRecentDamage(LivingEntity livingEntity) {
        return shouldSuppressVanillaBossBar(livingEntity);
    }

    /**
     * Long.MIN_VALUE means never hit by a player; returning Long.MAX_VALUE treats that as long ago
     * and avoids overflow from subtracting the sentinel.
     */
    private static long ticksSinceElitePlayerDamage(ServerLevel level, ArpgMonsterLevelAccess access) {
        return access.callavio$getEliteLastPlayerDamageTick() == Long.MIN_VALUE
                ? Long.MAX_VALUE
                : level.getGameTime() - access.callavio$getEliteLastPlayerDamageTick();
    }

    /**
     * Only refreshes bars that already exist; bars are created when a player damages the elite or
     * a tracking call adds a viewer.
     */
    private static void tickEliteBossBar(ServerLevel level, LivingEntity livingEntity, ArpgMonsterLevelAccess access) {
        EliteBossBarState state = ELITE_BOSS_BARS.get(livingEntity.getUUID());
        if (state == null) {
            return;
        }
        if (!livingEntity.isAlive() || livingEntity.isRemoved()) {
            state.bossEvent().removeAllPlayers();
            ELITE_BOSS_BARS.remove(livingEntity.getUUID());
            return;
        }
        long ticksSinceDamage = ticksSinceEliteDamage(level, access);
        // The timeout uses the last damage of any kind; elite Ender Dragons and Withers keep their
        // bar past it.
        if (!shouldPersistEliteBossBarWithoutRecentDamage(livingEntity) && ticksSinceDamage > ELITE_BOSS_BAR_TIMEOUT_TICKS) {
            state.bossEvent().removeAllPlayers();
            ELITE_BOSS_BARS.remove(livingEntity.getUUID());
            return;
        }

        ServerBossEvent bossEvent = state.bossEvent();
        bossEvent.setName(buildEliteBossBarName(livingEntity));
        // Progress is health over max health, with max health floored at 1, clamped into 0..1.
        bossEvent.setProgress(Mth.clamp(
                livingEntity.getHealth() / Math.max(1.0F, livingEntity.getMaxHealth()),
                0.0F,
                1.0F
        ));
        bossEvent.setColor(eliteBossBarColor(eliteAffixCount(livingEntity)));
        bossEvent.setVisible(true);
        // Iterates a copy because removePlayer changes the live player collection.
        for (ServerPlayer player : List.copyOf(bossEvent.getPlayers())) {
            if (!player.isAlive() || player.isSpectator() || player.level() != livingEntity.level()) {
                bossEvent.removePlayer(player);
            }
        }
        // A bar without viewers is dropped, so the map does not keep dead entries.
        if (bossEvent.getPlayers().isEmpty()) {
            ELITE_BOSS_BARS.remove(livingEntity.getUUID());
        }
    }

    private static void applySlowAura(ServerLevel level, LivingEntity livingEntity) {
        for (LivingEntity target : nearbyVictims(level, livingEntity, AURA_RADIUS)) {
            target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 40, 0, false, true, true), livingEntity);
        }
    }

    private static void applyTyrantAura(ServerLevel level, LivingEntity livingEntity) {
        for (LivingEntity target : nearbyTyrantVictims(level, livingEntity)) {
            target.addEffect(new MobEffectInstance(
                    ArpgMobEffects.HEALING_DENIAL,
                    TYRANT_EFFECT_DURATION_TICKS,
                    0,
                    false,
                    false,
                    true
            ), livingEntity);
        }
    }

    /**
     * Buffs every living Enemy within 8 blocks, the Domination elite included, and stamps each
     * ally's expiry at its own tickCount + 40.
     */
    private static void applyDominationAura(ServerLevel level, LivingEntity livingEntity) {
        List<LivingEntity> allies = level.getEntitiesOfClass(
                LivingEntity.class,
                livingEntity.getBoundingBox().inflate(DOMINATION_RADIUS),
                candidate -> candidate.isAlive() && candidate instanceof Enemy
        );
        for (LivingEntity ally : allies) {
            // Heal eligibility is read before the expiry is pushed forward.
            boolean shouldHeal = shouldApplyDominationHeal(ally);
            applyModifier(ally.getAttribute(Attributes.MOVEMENT_SPEED), DOMINATION_MOVE_ID, DOMINATION_MOVE_MULTIPLIER, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
            applyModifier(ally.getAttribute(Attributes.ATTACK_DAMAGE), DOMINATION_ATTACK_ID, DOMINATION_ATTACK_MULTIPLIER, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
            applyModifier(ally.getAttribute(Attributes.KNOCKBACK_RESISTANCE), DOMINATION_KNOCKBACK_ID, DOMINATION_KNOCKBACK_RESISTANCE_BONUS, AttributeModifier.Operation.ADD_VALUE);
            if (shouldHeal) {
                healFromBaseHealth(ally, DOMINATION_HEAL_PER_SECOND_PERCENT);
            }
            if (ally instanceof ArpgMonsterLevelAccess access) {
                access.callavio$setDominationBuffExpireTick(ally.tickCount + DOMINATION_BUFF_TICKS);
            }
        }
    }

    /**
     * Summons only while the elite's target is alive, and never while four of its own summons are
     * nearby.
     */
    private static void trySummonReinforcement(ServerLevel level, LivingEntity livingEntity) {
        if (!(livingEntity instanceof Mob mob) || !isInCombat(mob)) {
            return;
        }
        String ownerId = livingEntity.getStringUUID();
        // Summons are counted by the summoner UUID stored on each mob, not by the tag.
        long summonsNearby = level.getEntitiesOfClass(
                LivingEntity.class,
                livingEntity.getBoundingBox().inflate(VANGUARD_RADIUS),
                candidate -> candidate.isAlive()
                        && candidate instanceof Enemy
                        && candidate instanceof ArpgMonsterLevelAccess eliteAccess
                        && ownerId.equals(eliteAccess.callavio$getEliteSummonerUuid())
        ).size();
        if (summonsNearby >= VANGUARD_SUMMON_CAP) {
            return;
        }

        EntityType<?> reinforcementType = resolveEliteReinforcementType(mob);
        if (reinforcementType == null) {
            return;
        }

        Entity spawned = reinforcementType.create(level, EntitySpawnReason.REINFORCEMENT);
        if (!(spawned instanceof Mob summonedMob)) {
            return;
        }

        // The spawn spot is up to 2 blocks off on X and Z at the elite's own block height.
        BlockPos spawnPos = mob.blockPosition().offset(
                mob.getRandom().nextIntBetweenInclusive(-2, 2),
                0,
                mob.getRandom().nextIntBetweenInclusive(-2, 2)
        );
        summonedMob.snapTo(spawnPos, mob.getYRot(), mob.getXRot());
        // The summon is marked processed and non-elite, so resolveEffectiveLevel never rolls it,
        // and starts at the summoner's base level with no bonus levels.
        if (summonedMob instanceof ArpgMonsterLevelAccess access) {
            access.callavio$setEliteSummonerUuid(ownerId);
            access.callavio$setMonsterBaseLevel(Math.max(0, ((ArpgMonsterLevelAccess) mob).callavio$getMonsterBaseLevel()));
            access.callavio$setMonsterLevel(access.callavio$getMonsterBaseLevel());
            access.callavio$setProcessedEliteRoll(true);
            access.callavio$setEliteMonster(false);
            access.callavio$setEliteAffixIds("");
            access.callavio$setEliteBonusLevels(0);
        }
        summonedMob.addTag(ELITE_SUMMONER_TAG_PREFIX + ownerId);
        // The summon starts out attacking the elite's current target.
        summonedMob.setTarget(mob.getTarget());
        level.addFreshEntity(summonedMob);
        level.playSound(null, mob.getX(), mob.getY(), mob.getZ(), SoundEvents.RAID_HORN, SoundSource.HOSTILE, 0.5F, 1.2F);
    }

    private static boolean isInCombat(Mob mob) {
        return mob.getTarget() != null && mob.getTarget().isAlive();
    }

    /**
     * Returns the elite's live target when it is in the same level and within radius, else null.
     */
    private static LivingEntity resolvePulseTarget(LivingEntity livingEntity, double radius) {
        if (!(livingEntity instanceof Mob mob) || !isInCombat(mob)) {
            return null;
        }
        LivingEntity target = mob.getTarget();
        if (target == null || !target.isAlive() || target.level() != livingEntity.level()) {
            return null;
        }
        double maxDistanceSqr = radius * radius;
        return livingEntity.distanceToSqr(target) <= maxDistanceSqr ? target : null;
    }

    /**
     * The impact point is fixed now, so a target that moves away during the telegraph escapes the
     * strike.
     */
    private static void queuePendingElitePulse(
            ServerLevel level,
            LivingEntity owner,
            LivingEntity target,
            ElitePulseType type,
            float damage,
            double impactRadius
    ) {
        Vec3 impactPosition = randomTelegraphPosition(target);
        PendingElitePulse pendingPulse = new PendingElitePulse(
                type,
                impactPosition,
                damage,
                impactRadius,
                level.getGameTime() + TELEGRAPH_DELAY_TICKS
        );
        // An owner can hold several pending pulses at once, one of each type per interval.
        PENDING_ELITE_PULSES.computeIfAbsent(owner.getUUID(), ignored -> new ArrayList<>()).add(pendingPulse);
        spawnTelegraphParticles(level, owner, pendingPulse);
    }

    private static Vec3 randomTelegraphPosition(LivingEntity target) {
        RandomSource random = target.getRandom();
        // The square root spreads points uniformly over the disc instead of bunching them at the
        // center; y sits just above the target's feet.
        double angle = random.nextDouble() * Math.PI * 2.0D;
        double distance = Math.sqrt(random.nextDouble()) * TELEGRAPH_TARGET_OFFSET_RADIUS;
        double x = target.getX() + Math.cos(angle) * distance;
        double z = target.getZ() + Math.sin(angle) * distance;
        double y = target.getBoundingBox().minY + 0.05D;
        return new Vec3(x, y, z);
    }

    /**
     * Fires due pulses and removes them through the iterator, redraws markers for the rest, and
     * drops the map entry once none remain.
     */
    private static void tickPendingElitePulses(ServerLevel level, LivingEntity owner) {
        List<PendingElitePulse> pendingPulses = PENDING_ELITE_PULSES.get(owner.getUUID());
        if (pendingPulses == null || pendingPulses.isEmpty()) {
            return;
        }

        long gameTime = level.getGameTime();
        Iterator<PendingElitePulse> iterator = pendingPulses.iterator();
        while (iterator.hasNext()) {
            PendingElitePulse pendingPulse = iterator.next();
            if (gameTime >= pendingPulse.triggerTick()) {
                triggerPendingElitePulse(level, owner, pendingPulse);
                iterator.remove();
                continue;
            }
            // Marker refresh keys on game time rather than entity tickCount, so all pending
            // markers redraw on the same ticks.
            if (gameTime % TELEGRAPH_PARTICLE_INTERVAL_TICKS == 0L) {
                spawnTelegraphParticles(level, owner, pendingPulse);
            }
        }

        if (pendingPulses.isEmpty()) {
            PENDING_ELITE_PULSES.remove(owner.getUUID());
        }
    }

    private static void triggerPendingElitePulse(
            ServerLevel level,
            LivingEntity owner,
            PendingElitePulse pendingPulse
    ) {
        switch (pendingPulse.type()) {
            case CONDUCTIVE -> triggerConductiveImpact(level, owner, pendingPulse);
            case BURNING -> triggerBurningImpact(level, owner, pendingPulse);
        }
    }

    /**
     * Lightning visual at the impact point, then LIGHTNING secondary damage to each hostile aura
     * victim within the stored radius.
     */
    private static void triggerConductiveImpact(
            ServerLevel level,
            LivingEntity owner,
            PendingElitePulse pendingPulse
    ) {
        Vec3 position = pendingPulse.position();
        ArpgDamageService.spawnVanillaLightningStrikeEffect(
                level,
                position.x(),
                position.y(),
                position.z(),
                true
        );
        // Victims are searched around the stored point, not around the owner.
        for (LivingEntity victim : nearbyVictims(level, owner, position, pendingPulse.impactRadius())) {
            ArpgDamageService.applySecondary(
                    victim,
                    owner,
                    owner,
                    pendingPulse.damage(),
                    ArpgDamageElement.LIGHTNING
            );
        }
        int baseColor = ArpgItemQuality.MAGIC.color();
        int highlightColor = tintColor(baseColor, 1.15F, 1.10F, 0.95F);
        level.sendParticles(
                ParticleTypes.ELECTRIC_SPARK,
                position.x(),
                position.y() + 0.1D,
                position.z(),
                16,
                0.45D,
                0.10D,
                0.45D,
                0.04D
        );
        level.sendParticles(
                new DustColorTransitionOptions(baseColor, highlightColor, 0.92F),
                position.x(),
                position.y() + 0.15D,
                position.z(),
                10,
                0.32D,
                0.08D,
                0.32D,
                0.01D
        );
    }

    /**
     * Fire damage plus 4 seconds of burning for each victim within 1.75 blocks of the point.
     */
    private static void triggerBurningImpact(
            ServerLevel level,
            LivingEntity owner,
            PendingElitePulse pendingPulse
    ) {
        Vec3 position = pendingPulse.position();
        level.playSound(
                null,
                position.x(),
                position.y(),
                position.z(),
                SoundEvents.FIRECHARGE_USE,
                SoundSource.HOSTILE,
                0.3F,
                0.85F
        );
        for (LivingEntity victim : nearbyVictims(level, owner, position, pendingPulse.impactRadius())) {
            ArpgDamageService.applySecondary(
                    victim,
                    owner,
                    owner,
                    pendingPulse.damage(),
                    ArpgDamageElement.FIRE
            );
            victim.igniteForSeconds(BURNING_IGNITE_SECONDS);
        }
        int baseColor = 0xFFAA33;
        int highlightColor = tintColor(baseColor, 1.12F, 1.06F, 0.90F);
        level.sendParticles(
                new DustColorTransitionOptions(baseColor, highlightColor, 1.05F),
                position.x(),
                position.y() + 0.08D,
                position.z(),
                14,
                pendingPulse.impactRadius() * 0.35D,
                0.06D,
                pendingPulse.impactRadius() * 0.35D,
                0.015D
        );
        level.sendParticles(
                ParticleTypes.FLAME,
                position.x(),
                position.y() + 0.08D,
                position.z(),
                20,
                pendingPulse.impactRadius() * 0.40D,
                0.10D,
                pendingPulse.impactRadius() * 0.40D,
                0.02D
        );
        level.sendParticles(
                ParticleTypes.SMOKE,
                position.x(),
                position.y() + 0.08D,
                position.z(),
                10,
                pendingPulse.impactRadius() * 0.30D,
                0.08D,
                pendingPulse.impactRadius() * 0.30D,
                0.01D
        );
        level.sendParticles(
                ParticleTypes.LAVA,
                position.x(),
                position.y() + 0.02D,
                position.z(),
                4,
                pendingPulse.impactRadius() * 0.18D,
                0.02D,
                pendingPulse.impactRadius() * 0.18D,
                0.0D
        );
    }

    private static void spawnTelegraphParticles(
            ServerLevel level,
            LivingEntity owner,
            PendingElitePulse pendingPulse
    ) {
        Vec3 position = pendingPulse.position();
        switch (pendingPulse.type()) {
            case CONDUCTIVE -> spawnConductiveTelegraphParticles(level, owner, pendingPulse, position);
            case BURNING -> spawnBurningTelegraphParticles(level, owner, pendingPulse, position);
        }
    }

    private static void spawnConductiveTelegraphParticles(
            ServerLevel level,
            LivingEntity owner,
            PendingElitePulse pendingPulse,
            Vec3 position
    ) {
        int baseColor = ArpgItemQuality.MAGIC.color();
        int highlightColor = tintColor(baseColor, 1.15F, 1.10F, 0.95F);
        level.sendParticles(
                ParticleTypes.ELECTRIC_SPARK,
                position.x(),
                position.y() + 0.05D,
                position.z(),
                5,
                0.22D,
                0.02D,
                0.22D,
                0.015D
        );
        level.sendParticles(
                new DustColorTransitionOptions(baseColor, highlightColor, 0.72F),
                position.x(),
                position.y() + 0.08D,
                position.z(),
                4,
                0.18D,
                0.02D,
                0.18D,
                0.01D
        );
        // The trail back to the owner is drawn only on game ticks divisible by 10.
        if (level.getGameTime() % TELEGRAPH_TRAIL_INTERVAL_TICKS == 0L) {
            spawnPulseTrail(
                    level,
                    owner.getX(),
                    owner.getY() + owner.getBbHeight() * 0.72D,
                    owner.getZ(),
                    position.x(),
                    position.y() + 0.08D,
                    position.z(),
                    baseColor,
                    highlightColor,
                    0.46F,
                    4
            );
        }
    }

    private static void spawnBurningTelegraphParticles(
            ServerLevel level,
            LivingEntity owner,
            PendingElitePulse pendingPulse,
            Vec3 position
    ) {
        int baseColor = 0xFFAA33;
        int highlightColor = tintColor(baseColor, 1.12F, 1.06F, 0.90F);
        level.sendParticles(
                new DustColorTransitionOptions(baseColor, highlightColor, 0.88F),
                position.x(),
                position.y() + 0.05D,
                position.z(),
                6,
                0.22D,
                0.02D,
                0.22D,
                0.01D
        );
        level.sendParticles(
                ParticleTypes.FLAME,
                position.x(),
                position.y() + 0.04D,
                position.z(),
                6,
                0.20D,
                0.03D,
                0.20D,
                0.01D
        );
        level.sendParticles(
                ParticleTypes.SMOKE,
                position.x(),
                position.y() + 0.04D,
                position.z(),
                3,
                0.16D,
                0.02D,
                0.16D,
                0.01D
        );
        if (level.getGameTime() % TELEGRAPH_TRAIL_INTERVAL_TICKS == 0L) {
            spawnPulseTrail(
                    level,
                    owner.getX(),
                    owner.getY() + owner.getBbHeight() * 0.55D,
                    owner.getZ(),
                    position.x(),
                    position.y() + 0.05D,
                    position.z(),
                    baseColor,
                    highlightColor,
                    0.50F,
                    4
            );
        }
    }

    private static long ticksSinceEliteDamage(ServerLevel level, ArpgMonsterLevelAccess access) {
        return access.callavio$getEliteLastDamageTick() == Long.MIN_VALUE
                ? Long.MAX_VALUE
                : level.getGameTime() - access.callavio$getEliteLastDamageTick();
    }

    /**
     * No regeneration at full health or within delayTicks of the last damage of any kind.
     */
    private static boolean canEliteRegenerate(LivingEntity livingEntity, ArpgMonsterLevelAccess access, ServerLevel level, int delayTicks) {
        if (livingEntity.getHealth() >= livingEntity.getMaxHealth()) {
            return false;
        }
        return ticksSinceEliteDamage(level, access) >= delayTicks;
    }

    /**
     * Looks for any living Enemy with Tyrant within 8 blocks; excludeSelf removes the checked
     * entity from that search.
     */
    private static boolean hasNearbyTyrant(ServerLevel level, LivingEntity livingEntity, boolean excludeSelf) {
        return !level.getEntitiesOfClass(
                LivingEntity.class,
                livingEntity.getBoundingBox().inflate(AURA_RADIUS),
                candidate -> candidate.isAlive()
                        && candidate instanceof Enemy
                        && hasAffix(candidate, ArpgEliteAffix.TYRANT)
                        && (!excludeSelf || candidate != livingEntity)
        ).isEmpty();
    }

    /**
     * Tyrant victims are every hostile aura victim within 8 blocks except the source.
     */
    private static List<LivingEntity> nearbyTyrantVictims(ServerLevel level, LivingEntity source) {
        return level.getEntitiesOfClass(
                LivingEntity.class,
                source.getBoundingBox().inflate(AURA_RADIUS),
                candidate -> candidate.isAlive()
                        && candidate != source
                        && isHostileAuraVictim(candidate)
        );
    }

    /**
     * Hostile aura victims in a box grown by radius around the source.
     */
    private static List<LivingEntity> nearbyVictims(ServerLevel level, LivingEntity source, double radius) {
        return level.getEntitiesOfClass(
                LivingEntity.class,
                source.getBoundingBox().inflate(radius),
                candidate -> candidate.isAlive()
                        && candidate != source
                        && isHostileAuraVictim(candidate)
        );
    }

    /**
     * A box from 1 below to 2 above the point narrows the search, then a spherical distance check
     * from the point decides.
     */
    private static List<LivingEntity> nearbyVictims(ServerLevel level, LivingEntity source, Vec3 position, double radius) {
        AABB bounds = new AABB(
                position.x() - radius,
                position.y() - 1.0D,
                position.z() - radius,
                position.x() + radius,
                position.y() + 2.0D,
                position.z() + radius
        );
        return level.getEntitiesOfClass(
                LivingEntity.class,
                bounds,
                candidate -> candidate.isAlive()
                        && candidate != source
                        && candidate.distanceToSqr(position) <= radius * radius
                        && isHostileAuraVictim(candidate)
        );
    }

    /**
     * Victims are everything that is not an Enemy, plus players, so elite auras never hit other
     * monsters.
     */
    private static boolean isHostileAuraVictim(LivingEntity candidate) {
        return !(candidate instanceof Enemy) || candidate instanceof Player;
    }

    /**
     * Spawns the scaled count of one item, skipping a count of zero.
     */
    private static void spawnFixedReward(
            ServerLevel level,
            LivingEntity livingEntity,
            RandomSource random,
            String itemId,
            int minCount,
            int maxCount
    ) {
        int count = scaledEliteBonusRewardCount(random, minCount, maxCount);
        if (count > 0) {
            spawnItem(level, livingEntity, itemId, count);
        }
    }

    /**
     * Each of the scaled number of picks chooses a random entry independently.
     */
    private static void spawnDistributedReward(
            ServerLevel level,
            LivingEntity livingEntity,
            RandomSource random,
            int minCount,
            int maxCount,
            List<EliteRewardEntry> entries
    ) {
        int total = scaledEliteBonusRewardCount(random, minCount, maxCount);
        for (int i = 0; i < total; i++) {
            spawnRandomRewardEntry(level, livingEntity, random, entries);
        }
    }

    /**
     * Each attempt rolls its chance separately; two attempts at 50% give nothing a quarter of the
     * time.
     */
    private static void spawnChanceRewardAttempts(
            ServerLevel level,
            LivingEntity livingEntity,
            RandomSource random,
            int minCount,
            int maxCount,
            double chancePercent,
            double lootingMultiplier,
            List<EliteRewardEntry> entries
    ) {
        int attempts = scaledEliteBonusRewardCount(random, minCount, maxCount);
        for (int i = 0; i < attempts; i++) {
            if (rollEliteBonusChance(livingEntity, random, chancePercent, lootingMultiplier)) {
                spawnRandomRewardEntry(level, livingEntity, random, entries);
            }
        }
    }

    /**
     * Permanent elites are never downgraded to interacted.
     */
    public static void markEliteInteracted(LivingEntity livingEntity) {
        if (!(livingEntity instanceof ArpgMonsterLevelAccess access)
                || !access.callavio$isEliteMonster()
                || isPermanentElite(livingEntity)) {
            return;
        }
        access.callavio$setElitePersistenceState(ELITE_PERSISTENCE_INTERACTED);
    }

    /**
     * Clears the despawn counters and sets vanilla persistence, so the mob is no longer despawned
     * by distance.
     */
    public static void markElitePermanent(LivingEntity livingEntity) {
        if (!(livingEntity instanceof ArpgMonsterLevelAccess access) || !access.callavio$isEliteMonster()) {
            return;
        }
        access.callavio$setElitePersistenceState(ELITE_PERSISTENCE_PERMANENT);
        resetEliteDespawnCounters(access);
        if (livingEntity instanceof Mob mob) {
            mob.setPersistenceRequired();
        }
    }

    /**
     * Permanent needs both the elite flag and the stored permanent state.
     */
    public static boolean isPermanentElite(LivingEntity livingEntity) {
        return livingEntity instanceof ArpgMonsterLevelAccess access
                && access.callavio$isEliteMonster()
                && ELITE_PERSISTENCE_PERMANENT.equals(access.callavio$getElitePersistenceState());
    }

    /**
     * True when the item entity's owner is a player.
     */
    public static boolean isPlayerOwnedPickup(ItemEntity itemEntity) {
        return itemEntity != null && itemEntity.getOwner() instanceof Player;
    }

    /**
     * Any pickup marks the elite interacted; picking up an item owned by a player makes it
     * permanent.
     */
    public static void onElitePickedUpItem(Mob mob, ItemEntity itemEntity, ItemStack equippedStack) {
        if (mob == null || itemEntity == null || equippedStack == null || equippedStack.isEmpty() || !isElite(mob)) {
            return;
        }
        markEliteInteracted(mob);
        if (isPlayerOwnedPickup(itemEntity)) {
            markElitePermanent(mob);
        }
    }

    /**
     * Custom despawn applies only to random, non-permanent elites that are neither
     * persistence-required nor custom-named.
     */
    public static boolean shouldUseCustomEliteDespawn(Mob mob) {
        return mob != null
                && isElite(mob)
                && !isPermanentElite(mob)
                && !isGuaranteedElite(mob)
                && !mob.requiresCustomPersistence()
                && !mob.hasCustomName();
    }

    /**
     * On Peaceful, types not allowed there are discarded at once. Otherwise returns true whenever
     * the custom rules handled the mob this call, and false when they do not apply, the accessor
     * is missing or no player exists.
     */
    public static boolean tickCustomEliteDespawn(Mob mob) {
        if (mob != null && mob.level().getDifficulty() == Difficulty.PEACEFUL && !mob.getType().isAllowedInPeaceful()) {
            mob.discard();
            return true;
        }
        if (!shouldUseCustomEliteDespawn(mob)) {
            if (mob instanceof ArpgMonsterLevelAccess access) {
                resetEliteDespawnCounters(access);
            }
            return false;
        }
        if (!(mob instanceof ArpgMonsterLevelAccess access)) {
            return false;
        }
        // A negative range finds the nearest player at any distance.
        var player = mob.level().getNearestPlayer(mob, -1.0D);
        if (player == null) {
            return false;
        }
        double distanceSqr = player.distanceToSqr(mob);
        int noDespawnDistanceSqr = ELITE_NO_DESPAWN_DISTANCE * ELITE_NO_DESPAWN_DISTANCE;
        if (distanceSqr < noDespawnDistanceSqr) {
            resetEliteDespawnCounters(access);
            return true;
        }

        // The mid range counter grows on every call outside 32 blocks, including while beyond 128.
        int midRangeTicks = access.callavio$getEliteMidRangeDespawnTicks() + 1;
        access.callavio$setEliteMidRangeDespawnTicks(midRangeTicks);
        int midRangeDelay = eliteMidRangeDelayTicks(access);
        int instantDespawnDistanceSqr = ELITE_INSTANT_DESPAWN_DISTANCE * ELITE_INSTANT_DESPAWN_DISTANCE;
        if (distanceSqr > instantDespawnDistanceSqr) {
            // After the mid range delay the far counter jumps straight to its limit, so a
            // temporary elite beyond 128 blocks after 900 calls can vanish at once; before that it
            // needs 100 calls out there.
            int farRangeTicks = midRangeTicks >= midRangeDelay
                    ? eliteFarRangeDelayTicks(access)
                    : access.callavio$getEliteFarRangeDespawnTicks() + 1;
            access.callavio$setEliteFarRangeDespawnTicks(farRangeTicks);
            // Still defers to the mob's own removeWhenFarAway before discarding.
            if (farRangeTicks >= eliteFarRangeDelayTicks(access) && mob.removeWhenFarAway(distanceSqr)) {
                mob.discard();
            }
            return true;
        }
        // Coming back within 128 blocks restarts the far counter.
        access.callavio$setEliteFarRangeDespawnTicks(0);
        if (midRangeTicks >= midRangeDelay
                && mob.getRandom().nextInt(ELITE_MID_RANGE_RANDOM_DESPAWN_CHANCE) == 0
                && mob.removeWhenFarAway(distanceSqr)) {
            mob.discard();
        }
        return true;
    }

    /**
     * Temporary or empty state uses the short delays; only the interacted state uses the long
     * ones.
     */
    private static int eliteMidRangeDelayTicks(ArpgMonsterLevelAccess access) {
        return ELITE_PERSISTENCE_INTERACTED.equals(access.callavio$getElitePersistenceState())
                ? INTERACTED_ELITE_MID_RANGE_DELAY_TICKS
                : TEMPORARY_ELITE_MID_RANGE_DELAY_TICKS;
    }

    private static int eliteFarRangeDelayTicks(ArpgMonsterLevelAccess access) {
        return ELITE_PERSISTENCE_INTERACTED.equals(access.callavio$getElitePersistenceState())
                ? INTERACTED_ELITE_FAR_RANGE_DELAY_TICKS
                : TEMPORARY_ELITE_FAR_RANGE_DELAY_TICKS;
    }

    private static void resetEliteDespawnCounters(ArpgMonsterLevelAccess access) {
        if (access == null) {
            return;
        }
        access.callavio$setEliteMidRangeDespawnTicks(0);
        access.callavio$setEliteFarRangeDespawnTicks(0);
    }

    /**
     * Uniform pick by index; an empty table drops nothing.
     */
    private static void spawnRandomRewardEntry(
            ServerLevel level,
            LivingEntity livingEntity,
            RandomSource random,
            List<EliteRewardEntry> entries
    ) {
        if (entries.isEmpty()) {
            return;
        }
        EliteRewardEntry entry = entries.get(random.nextInt(entries.size()));
        spawnItem(level, livingEntity, entry.itemId(), entry.count());
    }

    /**
     * Scales the range by the config multiplier, flooring the minimum and ceiling the maximum;
     * 1..2 at 1.5 becomes 1..3, and a multiplier of 0 yields 0.
     */
    private static int scaledEliteBonusRewardCount(RandomSource random, int minCount, int maxCount) {
        double multiplier = Math.max(0.0D, ArpgGeneralConfig.current().loot().eliteBonus().countMultiplier());
        int clampedMin = Math.max(0, minCount);
        int clampedMax = Math.max(clampedMin, maxCount);
        int scaledMin = Math.max(0, (int) Math.floor(clampedMin * multiplier));
        int scaledMax = Math.max(scaledMin, (int) Math.ceil(clampedMax * multiplier));
        if (scaledMax <= 0) {
            return 0;
        }
        return random.nextIntBetweenInclusive(scaledMin, scaledMax);
    }

    @SuppressWarnings("unused")
    private static boolean rollEliteBonusChance(
            LivingEntity livingEntity,
            RandomSource random,
            double baseChancePercent,
            double lootingMultiplier
    ) {
        return rollEliteBonusChance(random, baseChancePercent, lootingMultiplier);
    }

    /**
     * Base percent times the config multiplier times looting, each factor floored at 0, clamped to
     * 0..100; 25% at 1 and 1.2 becomes 30%.
     */
    private static boolean rollEliteBonusChance(
            RandomSource random,
            double baseChancePercent,
            double lootingMultiplier
    ) {
        double adjustedChance = clampPercent(
                baseChancePercent
                        * Math.max(0.0D, ArpgGeneralConfig.current().loot().eliteBonus().chanceMultiplier())
                        * Math.max(0.0D, lootingMultiplier)
        );
        return adjustedChance > 0.0D && random.nextDouble() < adjustedChance / 100.0D;
    }

    private static double clampPercent(double value) {
        return Math.max(0.0D, Math.min(100.0D, value));
    }

    /**
     * Ids go through normalizeItemId before the registry lookup; an id resolving to air is logged
     * and skipped.
     */
    private static void spawnItem(ServerLevel level, LivingEntity livingEntity, String itemId, int count) {
        if (count <= 0) {
            return;
        }
        Item item = BuiltInRegistries.ITEM.getValue(ArpgMonsterConfig.normalizeItemId(itemId));
        if (item == null || item == Items.AIR) {
            Runeforged.LOGGER.warn("Skipped elite bonus reward for unknown item {}", itemId);
            return;
        }
        ItemStack rewardStack = new ItemStack(item, count);
        // Each reward stack passes through the currency service before dropping at the mob's
        // position.
        ArpgCurrencyService.refreshToSpecialEnchantCurrencyOnNonCraftAcquire(rewardStack, level.getRandom());
        livingEntity.spawnAtLocation(level, rewardStack);
    }

    /**
     * One reward table row: item id and fixed stack size.
     */
    private record EliteRewardEntry(String itemId, int count) {
        private static EliteRewardEntry single(String itemId) {
            return new EliteRewardEntry(itemId, 1);
        }
    }

    /**
     * Builds two lines, "<lv.12 | Zombie>" and then "<A | B>" with the affix names; level 0 hides
     * the level part. Only the root component carries the marker insertion.
     */
    private static MutableComponent buildEliteName(LivingEntity livingEntity) {
        List<ArpgEliteAffix> affixes = getEliteAffixes(livingEntity);
        int color = eliteColor(affixes.size());
        int level = eliteDisplayLevel(livingEntity);
        boolean showLevel = level > 0;
        MutableComponent component = Component.literal(showLevel ? "<lv." + level : "<")
                .withStyle(style -> style.withColor(color).withItalic(false).withInsertion(ELITE_NAME_MARKER));
        if (showLevel) {
            component.append(Component.literal(" | ").withStyle(style -> style.withColor(color).withItalic(false)));
        }
        component.append(livingEntity.getType().getDescription().copy().withStyle(style -> style.withColor(color).withItalic(false)));
        component.append(Component.literal(">").withStyle(style -> style.withColor(color).withItalic(false)));
        if (!affixes.isEmpty()) {
            component.append(Component.literal("\n").withStyle(style -> style.withColor(color).withItalic(false)));
            component.append(Component.literal("<").withStyle(style -> style.withColor(color).withItalic(false)));
            for (int i = 0; i < affixes.size(); i++) {
                if (i > 0) {
                    component.append(Component.literal(" | ").withStyle(style -> style.withColor(color).withItalic(false)));
                }
                ArpgEliteAffix affix = affixes.get(i);
                component.append(Component.translatableWithFallback(affix.translationKey(), fallbackName(affix))
                        .withStyle(style -> style.withColor(color).withItalic(false)));
            }
            component.append(Component.literal(">").withStyle(style -> style.withColor(color).withItalic(false)));
        }
        return component;
    }

    /**
     * Non-elites keep their ordinary name.
     */
    public static Component buildEliteNameplateComponent(LivingEntity livingEntity) {
        if (livingEntity == null) {
            return Component.empty();
        }
        if (!isElite(livingEntity)) {
            return livingEntity.getName();
        }
        return buildEliteName(livingEntity);
    }

    /**
     * Single line used for boss bars and death messages, "<lv.12 | Zombie | A | B>", without the
     * marker insertion.
     */
    private static Component buildEliteBossBarName(LivingEntity livingEntity) {
        List<ArpgEliteAffix> affixes = getEliteAffixes(livingEntity);
        int color = eliteColor(affixes.size());
        int level = eliteDisplayLevel(livingEntity);
        boolean showLevel = level > 0;
        MutableComponent component = Component.literal(showLevel ? "<lv." + level : "<")
                .withStyle(style -> style.withColor(color).withItalic(false));
        if (showLevel) {
            component.append(Component.literal(" | ").withStyle(style -> style.withColor(color).withItalic(false)));
        }
        component.append(livingEntity.getType().getDescription().copy().withStyle(style -> style.withColor(color).withItalic(false)));
        for (ArpgEliteAffix affix : affixes) {
            component.append(Component.literal(" | ").withStyle(style -> style.withColor(color).withItalic(false)));
            component.append(Component.translatableWithFallback(affix.translationKey(), fallbackName(affix))
                    .withStyle(style -> style.withColor(color).withItalic(false)));
        }
        component.append(Component.literal(">").withStyle(style -> style.withColor(color).withItalic(false)));
        return component;
    }

    /**
     * Elites reuse the boss bar text; others use their display name.
     */
    public static Component buildEliteDeathMessageComponent(LivingEntity livingEntity) {
        if (livingEntity == null) {
            return Component.empty();
        }
        if (!isElite(livingEntity)) {
            return livingEntity.getDisplayName();
        }
        return buildEliteBossBarName(livingEntity);
    }

    /**
     * English names used when a translation key has no entry.
     */
    private static String fallbackName(ArpgEliteAffix affix) {
        return switch (affix) {
            case HEAVY -> "Physical Resistance";
            case HEAVY_ARMOR -> "Heavy Armor";
            case MOLTEN -> "Fire Reduction";
            case CRYSTALLIZED -> "Frost Reduction";
            case INSULATED -> "Lightning Reduction";
            case CORRUPTED -> "Holy Reduction";
            case ELEMENTAL_RESISTANCE -> "Elemental Resistance";
            case GIANT -> "Giant";
            case REVIVAL -> "Revival";
            case LEECH -> "Leech";
            case HASTE -> "Haste";
            case BERSERK -> "Berserk";
            case SHATTER -> "Shatter";
            case CONDUCTIVE -> "Lightning Pulse";
            case BURNING -> "Fire Pulse";
            case SLOWING -> "Slowing Aura";
            case TYRANT -> "Healing Denial Aura";
            case DOMINATION -> "Command Aura";
            case VANGUARD -> "Summoning Aura";
            case CLUSTER -> "Damage Transfer";
        };
    }

    /**
     * Prefers the stored effective level, then base plus bonus levels, else 0, which hides the
     * level in names.
     */
    private static int eliteDisplayLevel(LivingEntity livingEntity) {
        if (livingEntity instanceof ArpgMonsterLevelAccess access) {
            int effectiveLevel = access.callavio$getMonsterLevel();
            if (effectiveLevel > 0) {
                return effectiveLevel;
            }
            int baseLevel = access.callavio$getMonsterBaseLevel();
            if (baseLevel > 0) {
                return baseLevel + Math.max(0, access.callavio$getEliteBonusLevels());
            }
        }
        return 0;
    }

    /**
     * Three colors per tier, main, light and dark, used as the from and to colors of dust
     * transitions.
     */
    private static int[] eliteParticlePalette(int affixCount) {
        return switch (ArpgItemQuality.fromEliteAffixCount(affixCount)) {
            case MAGIC -> new int[]{ArpgItemQuality.MAGIC.color(), 0xBFE7FF, 0x2B78E4};
            case RARE -> new int[]{ArpgItemQuality.RARE.color(), 0xFFD9FF, 0xA35CEB};
            case LEGENDARY -> new int[]{ArpgItemQuality.LEGENDARY.color(), 0xFFD39A, 0xC86A1A};
            case CURSED -> new int[]{ALIEN_CURSED_COLOR, 0xFF94A4, 0x8F0D2A};
            default -> new int[]{ArpgItemQuality.COMMON.color(), 0xFFFFFF, 0xCFCFCF};
        };
    }

    /**
     * Scales each channel and clamps it to 0..255; a channel of 200 at 1.15 becomes 230, and one
     * of 240 becomes 276, clamped to 255.
     */
    private static int tintColor(int rgb, float redScale, float greenScale, float blueScale) {
        int red = clampColor((int) ((rgb >> 16 & 255) * redScale));
        int green = clampColor((int) ((rgb >> 8 & 255) * greenScale));
        int blue = clampColor((int) ((rgb & 255) * blueScale));
        return (red << 16) | (green << 8) | blue;
    }

    /**
     * Moves each channel toward 255 by mix; 100 at 0.5 gives floor(177.5) = 177.
     */
    private static int brightenColor(int rgb, float mix) {
        float clampedMix = Mth.clamp(mix, 0.0F, 1.0F);
        int red = Mth.floor(Mth.lerp(clampedMix, rgb >> 16 & 255, 255.0F));
        int green = Mth.floor(Mth.lerp(clampedMix, rgb >> 8 & 255, 255.0F));
        int blue = Mth.floor(Mth.lerp(clampedMix, rgb & 255, 255.0F));
        return (red << 16) | (green << 8) | blue;
    }

    private static int clampColor(int value) {
        return Math.max(0, Math.min(255, value));
    }

    /**
     * Boss bar color follows the quality tier for the affix count, white otherwise.
     */
    private static BossEvent.BossBarColor eliteBossBarColor(int affixCount) {
        return switch (ArpgItemQuality.fromEliteAffixCount(affixCount)) {
            case MAGIC -> BossEvent.BossBarColor.BLUE;
            case RARE -> BossEvent.BossBarColor.PURPLE;
            case LEGENDARY -> BossEvent.BossBarColor.YELLOW;
            case CURSED -> BossEvent.BossBarColor.RED;
            default -> BossEvent.BossBarColor.WHITE;
        };
    }

    /**
     * Six dust points orbit at 72% of the aura radius with a slight vertical wave, plus a small
     * bright cluster at the center.
     */
    private static void spawnMagicEliteAura(ServerLevel level, LivingEntity livingEntity, double radius, double height, double centerY, int[] palette) {
        double spin = livingEntity.tickCount * 0.18D;
        for (int i = 0; i < 6; i++) {
            double angle = spin + (Math.PI * 2.0D * i) / 6.0D;
            double orbitRadius = radius * 0.72D;
            double x = livingEntity.getX() + Math.cos(angle) * orbitRadius;
            double y = centerY + Math.sin(angle * 2.0D) * height * 0.08D;
            double z = livingEntity.getZ() + Math.sin(angle) * orbitRadius;
            spawnAuraDust(level, palette[0], palette[1], x, y, z, 0.0D, 0.02D, 0.0D, 0.62F);
        }

        level.sendParticles(
                new DustColorTransitionOptions(brightenColor(palette[0], 0.20F), brightenColor(palette[1], 0.34F), 0.84F),
                livingEntity.getX(),
                centerY,
                livingEntity.getZ(),
                3,
                radius * 0.16D,
                height * 0.14D,
                radius * 0.16D,
                0.01D
        );
    }

    /**
     * Two counter-rotating rings, a lower outer one and an upper inner one, plus four slower
     * points drifting upward.
     */
    private static void spawnRareEliteAura(ServerLevel level, LivingEntity livingEntity, double radius, double height, double centerY, int[] palette) {
        double spin = livingEntity.tickCount * 0.11D;
        double lowerY = livingEntity.getY() + height * 0.28D;
        double upperY = livingEntity.getY() + height * 0.68D;
        for (int i = 0; i < 8; i++) {
            double lowerAngle = spin + (Math.PI * 2.0D * i) / 8.0D;
            double upperAngle = -spin * 1.35D + (Math.PI * 2.0D * (i + 0.5D)) / 8.0D;
            double outerX = livingEntity.getX() + Math.cos(lowerAngle) * radius * 0.88D;
            double outerZ = livingEntity.getZ() + Math.sin(lowerAngle) * radius * 0.88D;
            double innerX = livingEntity.getX() + Math.cos(upperAngle) * radius * 0.56D;
            double innerZ = livingEntity.getZ() + Math.sin(upperAngle) * radius * 0.56D;

            spawnAuraDust(level, palette[0], palette[1], outerX, lowerY, outerZ, -Math.sin(lowerAngle) * 0.03D, 0.01D, Math.cos(lowerAngle) * 0.03D, 0.84F);
            spawnAuraDust(level, palette[1], palette[2], innerX, upperY, innerZ, Math.sin(upperAngle) * 0.02D, 0.015D, -Math.cos(upperAngle) * 0.02D, 0.70F);
        }

        for (int i = 0; i < 4; i++) {
            double angle = spin * 0.5D + (Math.PI * 2.0D * i) / 4.0D;
            double x = livingEntity.getX() + Math.cos(angle) * radius * 0.40D;
            double z = livingEntity.getZ() + Math.sin(angle) * radius * 0.40D;
            spawnAuraDust(level, palette[1], palette[0], x, centerY, z, 0.0D, 0.05D, 0.0D, 0.66F);
        }
    }

    /**
     * Four rising columns whose points loop on an 18 tick cycle, an inner ring spinning the other
     * way and a central cluster.
     */
    private static void spawnLegendaryEliteAura(ServerLevel level, LivingEntity livingEntity, double radius, double height, double centerY, int[] palette) {
        double spin = livingEntity.tickCount * 0.09D;
        double pulse = (livingEntity.tickCount % 18) / 18.0D;
        for (int i = 0; i < 4; i++) {
            double angle = spin + (Math.PI * 2.0D * i) / 4.0D;
            double columnX = livingEntity.getX() + Math.cos(angle) * radius * 0.60D;
            double columnZ = livingEntity.getZ() + Math.sin(angle) * radius * 0.60D;
            for (int step = 0; step < 4; step++) {
                // Each column's four points are offset by 0.22 of the cycle and wrap at 1, so they
                // climb continuously.
                double progress = (pulse + step * 0.22D) % 1.0D;
                double y = livingEntity.getY() + height * (0.10D + progress * 0.78D);
                spawnAuraDust(level, palette[0], palette[1], columnX, y, columnZ, 0.0D, 0.04D, 0.0D, 0.88F);
            }
        }

        for (int i = 0; i < 6; i++) {
            double angle = -spin * 1.45D + (Math.PI * 2.0D * i) / 6.0D;
            double x = livingEntity.getX() + Math.cos(angle) * radius * 0.32D;
            double z = livingEntity.getZ() + Math.sin(angle) * radius * 0.32D;
            double y = centerY + Math.sin(angle * 2.0D) * height * 0.08D;
            spawnAuraDust(level, palette[1], palette[2], x, y, z, 0.0D, 0.06D, 0.0D, 0.74F);
        }

        level.sendParticles(
                new DustColorTransitionOptions(brightenColor(palette[0], 0.22F), brightenColor(palette[1], 0.36F), 1.12F),
                livingEntity.getX(),
                centerY,
                livingEntity.getZ(),
                4,
                radius * 0.14D,
                height * 0.22D,
                radius * 0.14D,
                0.012D
        );
    }

    /**
     * Twelve jittered points around shoulder height drift outward, plus five inner points spinning
     * the other way.
     */
    private static void spawnCursedEliteAura(ServerLevel level, LivingEntity livingEntity, double radius, double height, double centerY, int[] palette) {
        RandomSource random = livingEntity.getRandom();
        double spin = livingEntity.tickCount * 0.16D;
        double shoulderY = livingEntity.getY() + height * 0.72D;
        for (int i = 0; i < 12; i++) {
            double angle = spin + (Math.PI * 2.0D * i) / 12.0D;
            double jitter = random.nextDouble() * 0.10D;
            double x = livingEntity.getX() + Math.cos(angle) * (radius + jitter);
            double y = shoulderY + (i % 2 == 0 ? height * 0.08D : -height * 0.06D);
            double z = livingEntity.getZ() + Math.sin(angle) * (radius + jitter);
            double velocityX = Math.cos(angle) * 0.05D;
            double velocityZ = Math.sin(angle) * 0.05D;
            spawnAuraDust(level, palette[0], palette[2], x, y, z, velocityX, 0.03D, velocityZ, 0.92F);
        }

        for (int i = 0; i < 5; i++) {
            double angle = -spin * 1.40D + (Math.PI * 2.0D * i) / 5.0D;
            double x = livingEntity.getX() + Math.cos(angle) * radius * 0.42D;
            double y = centerY - height * 0.12D;
            double z = livingEntity.getZ() + Math.sin(angle) * radius * 0.42D;
            spawnAuraDust(level, palette[2], palette[0], x, y, z, 0.0D, 0.018D, 0.0D, 0.70F);
        }
    }

    /**
     * Randomly brightens both colors and enlarges the particle; about 42% of calls get an extra
     * glow step.
     */
    private static void spawnAuraDust(
            ServerLevel level,
            int fromColor,
            int toColor,
            double x,
            double y,
            double z,
            double velocityX,
            double velocityY,
            double velocityZ,
            float scale
    ) {
        RandomSource random = level.getRandom();
        float glowMix = 0.18F + random.nextFloat() * 0.14F;
        float glowScale = 1.04F + random.nextFloat() * 0.16F;
        if (random.nextFloat() < 0.42F) {
            glowMix += 0.22F;
            glowScale += 0.18F;
        }

        int brightFromColor = brightenColor(fromColor, glowMix);
        int brightToColor = brightenColor(toColor, Math.min(0.9F, glowMix + 0.12F));
        level.sendParticles(
                new DustColorTransitionOptions(brightFromColor, brightToColor, scale * glowScale),
                x,
                y,
                z,
                0,
                velocityX,
                velocityY,
                velocityZ,
                1.0D
        );
    }

    /**
     * Draws segments + 1 points from start to end inclusive; 4 segments give points at 0, 0.25,
     * 0.5, 0.75 and 1, with points 0 and 3 brighter.
     */
    private static void spawnPulseTrail(
            ServerLevel level,
            double startX,
            double startY,
            double startZ,
            double endX,
            double endY,
            double endZ,
            int fromColor,
            int toColor,
            float scale,
            int segments
    ) {
        for (int i = 0; i <= segments; i++) {
            double progress = i / (double) segments;
            double x = Mth.lerp(progress, startX, endX);
            double y = Mth.lerp(progress, startY, endY);
            double z = Mth.lerp(progress, startZ, endZ);
            float glowMix = i % 3 == 0 ? 0.40F : 0.24F;
            float glowScale = scale * (i % 3 == 0 ? 1.22F : 1.08F);
            int brightFromColor = brightenColor(fromColor, glowMix);
            int brightToColor = brightenColor(toColor, Math.min(0.92F, glowMix + 0.10F));
            level.sendParticles(
                    new DustColorTransitionOptions(brightFromColor, brightToColor, glowScale),
                    x,
                    y,
                    z,
                    0,
                    0.0D,
                    0.02D,
                    0.0D,
                    1.0D
            );
        }
    }

    /**
     * True when the elite itself caused or directly delivered the damage.
     */
    private static boolean isSelfEmittedElementalDamage(LivingEntity target, DamageSource damageSource) {
        return damageSource != null && (damageSource.getEntity() == target || damageSource.getDirectEntity() == target);
    }

    /**
     * The causing player is preferred over the direct entity.
     */
    private static ServerPlayer resolveDirectDamagePlayer(DamageSource damageSource) {
        if (damageSource == null) {
            return null;
        }
        if (damageSource.getEntity() instanceof ServerPlayer serverPlayer) {
            return serverPlayer;
        }
        if (damageSource.getDirectEntity() instanceof ServerPlayer directPlayer) {
            return directPlayer;
        }
        return null;
    }

    /**
     * Creates the bar on first use, refreshes its text, progress and color, and adds the player as
     * a viewer.
     */
    private static void showEliteBossBarToPlayer(LivingEntity livingEntity, ServerPlayer player, long gameTime) {
        EliteBossBarState state = ELITE_BOSS_BARS.computeIfAbsent(livingEntity.getUUID(), uuid -> createEliteBossBarState(livingEntity));
        state.lastShownTickByPlayer().put(player.getUUID(), gameTime);
        state.bossEvent().setName(buildEliteBossBarName(livingEntity));
        state.bossEvent().setProgress(Mth.clamp(
                livingEntity.getHealth() / Math.max(1.0F, livingEntity.getMaxHealth()),
                0.0F,
                1.0F
        ));
        state.bossEvent().setColor(eliteBossBarColor(eliteAffixCount(livingEntity)));
        state.bossEvent().setVisible(true);
        state.bossEvent().addPlayer(player);
    }

    /**
     * Makes the bar's viewers exactly the given players: each is shown the bar and anyone else is
     * removed; an empty list removes the bar entirely.
     */
    public static void syncTrackedEliteBossBarPlayers(LivingEntity livingEntity, List<ServerPlayer> players) {
        if (!(livingEntity.level() instanceof ServerLevel level)) {
            return;
        }
        if (players == null || players.isEmpty()) {
            clearEliteBossBar(livingEntity);
            return;
        }

        EliteBossBarState state = ELITE_BOSS_BARS.computeIfAbsent(livingEntity.getUUID(), uuid -> createEliteBossBarState(livingEntity));
        Set<UUID> desiredPlayers = players.stream()
                .map(Entity::getUUID)
                .collect(Collectors.toSet());
        for (ServerPlayer player : players) {
            showEliteBossBarToPlayer(livingEntity, player, level.getGameTime());
        }
        for (ServerPlayer player : List.copyOf(state.bossEvent().getPlayers())) {
            if (!desiredPlayers.contains(player.getUUID())) {
                state.bossEvent().removePlayer(player);
                state.lastShownTickByPlayer().remove(player.getUUID());
            }
        }
        if (state.bossEvent().getPlayers().isEmpty()) {
            ELITE_BOSS_BARS.remove(livingEntity.getUUID());
        }
    }

    /**
     * Adds one viewer without touching the others.
     */
    public static void addTrackedEliteBossBarPlayer(LivingEntity livingEntity, ServerPlayer player) {
        if (livingEntity == null || player == null || !(livingEntity.level() instanceof ServerLevel level)) {
            return;
        }

        showEliteBossBarToPlayer(livingEntity, player, level.getGameTime());
    }

    /**
     * Removes one viewer and drops the bar once none remain.
     */
    public static void removeTrackedEliteBossBarPlayer(LivingEntity livingEntity, ServerPlayer player) {
        if (livingEntity == null || player == null) {
            return;
        }

        EliteBossBarState state = ELITE_BOSS_BARS.get(livingEntity.getUUID());
        if (state == null) {
            return;
        }

        state.bossEvent().removePlayer(player);
        state.lastShownTickByPlayer().remove(player.getUUID());
        if (state.bossEvent().getPlayers().isEmpty()) {
            ELITE_BOSS_BARS.remove(livingEntity.getUUID());
        }
    }

    /**
     * Uses the entity's UUID as the boss event id and a single progress overlay.
     */
    private static EliteBossBarState createEliteBossBarState(LivingEntity livingEntity) {
        ServerBossEvent bossEvent = new ServerBossEvent(
                livingEntity.getUUID(),
                buildEliteBossBarName(livingEntity),
                eliteBossBarColor(eliteAffixCount(livingEntity)),
                BossEvent.BossBarOverlay.PROGRESS
        );
        bossEvent.setProgress(Mth.clamp(
                livingEntity.getHealth() / Math.max(1.0F, livingEntity.getMaxHealth()),
                0.0F,
                1.0F
        ));
        bossEvent.setVisible(true);
        return new EliteBossBarState(bossEvent, new HashMap<>());
    }

    /**
     * The bar together with the last game time it was shown to each viewer.
     */
    private record EliteBossBarState(ServerBossEvent bossEvent, Map<UUID, Long> lastShownTickByPlayer) {
    }

    /**
     * Moves the same boss event under the converted entity's UUID, so current viewers keep seeing
     * it with refreshed text.
     */
    private static void transferEliteBossBar(LivingEntity source, LivingEntity target) {
        EliteBossBarState state = ELITE_BOSS_BARS.remove(source.getUUID());
        if (state == null) {
            return;
        }
        state.bossEvent().setName(buildEliteBossBarName(target));
        state.bossEvent().setProgress(Mth.clamp(
                target.getHealth() / Math.max(1.0F, target.getMaxHealth()),
                0.0F,
                1.0F
        ));
        state.bossEvent().setColor(eliteBossBarColor(eliteAffixCount(target)));
        ELITE_BOSS_BARS.put(target.getUUID(), state);
    }

    /**
     * Pending pulses keep their positions and trigger times under the new owner.
     */
    private static void transferPendingElitePulses(LivingEntity source, LivingEntity target) {
        List<PendingElitePulse> pendingPulses = PENDING_ELITE_PULSES.remove(source.getUUID());
        if (pendingPulses == null || pendingPulses.isEmpty()) {
            return;
        }
        PENDING_ELITE_PULSES.put(target.getUUID(), pendingPulses);
    }

    /**
     * Health ratio out of 10000, at least 1 for any positive health, so a nearly dead mob is not
     * stored as 0; zero health or max gives 0 and null gives -1.
     */
    private static int currentHealthRatio(LivingEntity livingEntity) {
        if (livingEntity == null) {
            return -1;
        }
        float maxHealth = livingEntity.getMaxHealth();
        float currentHealth = livingEntity.getHealth();
        if (maxHealth <= 0.0F || currentHealth <= 0.0F) {
            return 0;
        }
        return Math.max(1, Math.min(10_000, Math.round((currentHealth / maxHealth) * 10_000.0F)));
    }

    /**
     * Zero amounts remove every elite modifier whatever operation is passed; health is then
     * clamped to the reduced max.
     */
    private static void clearElitePresentationAndModifiers(LivingEntity livingEntity) {
        if (livingEntity == null) {
            return;
        }
        ArpgNameplateDisplayService.hide(livingEntity);
        clearEliteBossBar(livingEntity);
        clearPendingElitePulses(livingEntity);

        applyModifier(livingEntity.getAttribute(Attributes.SCALE), ELITE_SCALE_ID, 0.0D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        applyModifier(livingEntity.getAttribute(Attributes.SCALE), ELITE_GIANT_SCALE_ID, 0.0D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        applyModifier(livingEntity.getAttribute(Attributes.MAX_HEALTH), ELITE_MAX_HEALTH_ID, 0.0D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        applyModifier(livingEntity.getAttribute(Attributes.MAX_HEALTH), ELITE_GIANT_MAX_HEALTH_ID, 0.0D, AttributeModifier.Operation.ADD_VALUE);
        applyModifier(livingEntity.getAttribute(Attributes.ARMOR), ELITE_ARMOR_ID, 0.0D, AttributeModifier.Operation.ADD_VALUE);
        applyModifier(livingEntity.getAttribute(Attributes.ARMOR_TOUGHNESS), ELITE_ARMOR_TOUGHNESS_ID, 0.0D, AttributeModifier.Operation.ADD_VALUE);
        applyModifier(livingEntity.getAttribute(Attributes.MOVEMENT_SPEED), ELITE_MOVE_ID, 0.0D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        applyModifier(livingEntity.getAttribute(Attributes.KNOCKBACK_RESISTANCE), ELITE_KNOCKBACK_RESIST_ID, 0.0D, AttributeModifier.Operation.ADD_VALUE);
        applyModifier(livingEntity.getAttribute(Attributes.ATTACK_SPEED), ELITE_ATTACK_SPEED_ID, 0.0D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);

        livingEntity.setHealth(Math.min(livingEntity.getHealth(), livingEntity.getMaxHealth()));
    }

    /**
     * Near-zero amounts remove the modifier, and an identical existing one is left alone;
     * otherwise a transient modifier is added or replaced, and transient modifiers are not saved
     * with the entity.
     */
    private static void applyModifier(AttributeInstance attribute, Identifier id, double amount, AttributeModifier.Operation operation) {
        if (attribute == null) {
            return;
        }
        AttributeModifier existing = attribute.getModifier(id);
        if (Math.abs(amount) < 1.0E-6D) {
            if (existing != null) {
                attribute.removeModifier(id);
            }
            return;
        }
        if (existing != null && Math.abs(existing.amount() - amount) < 1.0E-6D && existing.operation() == operation) {
            return;
        }
        attribute.addOrUpdateTransientModifier(new AttributeModifier(id, amount, operation));
    }

    /**
     * Integer.MIN_VALUE means no expiry was set; removal happens only once currentTick is past
     * expireTick.
     */
    private static void removeExpiredModifier(AttributeInstance attribute, Identifier id, int expireTick, int currentTick) {
        if (attribute == null || expireTick == Integer.MIN_VALUE || currentTick <= expireTick) {
            return;
        }
        if (attribute.getModifier(id) != null) {
            attribute.removeModifier(id);
        }
    }

    /**
     * Physical means none of the elemental types and none of the listed special types.
     */
    private static boolean isPhysicalDamage(DamageSource damageSource) {
        return !isFireDamage(damageSource)
                && !isIceDamage(damageSource)
                && !isLightningDamage(damageSource)
                && !isHolyDamage(damageSource)
                && !damageSource.is(DamageTypes.MAGIC)
                && !damageSource.is(DamageTypes.INDIRECT_MAGIC)
                && !damageSource.is(DamageTypes.WITHER)
                && !damageSource.is(DamageTypes.DROWN)
                && !damageSource.is(DamageTypes.STARVE);
    }

    /**
     * Vanilla fire-tagged types and the mod's own fire type both count.
     */
    private static boolean isFireDamage(DamageSource damageSource) {
        return damageSource.is(DamageTypeTags.IS_FIRE)
                || damageSource.is(ArpgDamageTypes.FIRE);
    }

    private static boolean isIceDamage(DamageSource damageSource) {
        return damageSource.is(DamageTypeTags.IS_FREEZING)
                || damageSource.is(ArpgDamageTypes.ICE);
    }

    private static boolean isLightningDamage(DamageSource damageSource) {
        return damageSource.is(DamageTypeTags.IS_LIGHTNING)
                || damageSource.is(ArpgDamageTypes.LIGHTNING);
    }

    private static boolean isHolyDamage(DamageSource damageSource) {
        return damageSource.is(ArpgDamageTypes.HOLY);
    }

    /**
     * All modifier ids share the runeforged namespace.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("runeforged", path);
    }

    /**
     * A queued strike: its type, fixed impact point, damage, radius and the game tick at which it
     * lands.
     */
    private record PendingElitePulse(
            ElitePulseType type,
            Vec3 position,
            float damage,
            double impactRadius,
            long triggerTick
    ) {
    }

    /**
     * Kinds of delayed strike; each switch over them handles both.
     */
    private enum ElitePulseType {
        CONDUCTIVE,
        BURNING
    }
}
