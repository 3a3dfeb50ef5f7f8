/*
 * Gives every hostile monster, and every neutral mob in the elite-candidate tag, a level when it
 * loads, then uses that level to scale its attributes, roll its gear, set its weapon drop chance
 * and, on death, decide currency drops, infusion and extra weapon rewards. The level adds up area
 * terms (local difficulty, horizontal distance from the overworld spawn, depth or height, a
 * per-dimension bonus), world progress (elapsed days, a killed ender dragon), an optional manual
 * override and a per-player death level-down adjustment, all kept in world progress data. The
 * level is stored on the entity through ArpgMonsterLevelAccess, so later reads reuse it. Two
 * UUID-keyed static maps carry state between calls: one from rememberPreDeathWeaponState to the
 * after-death handler, and one from onSuccessfulDamageTaken to the player-death handler.
 */
package com.callavio.monster;

import com.callavio.Runeforged;
import com.callavio.advancement.ArpgAdvancementService;
import com.callavio.combat.ArpgAttributeCaps;
import com.callavio.combat.ArpgEntityTags;
import com.callavio.combat.ArpgUniqueAffixService;
import com.callavio.config.ArpgGeneralConfig;
import com.callavio.item.ArpgAffixes;
import com.callavio.item.ArpgCurrencyService;
import com.callavio.item.ArpgCursedVariant;
import com.callavio.item.ArpgEliteSpawnEggItem;
import com.callavio.item.ArpgInfusionService;
import com.callavio.item.ArpgItemQuality;
import com.callavio.item.ArpgRuneCursedService;
import com.callavio.item.ArpgSealedFixedAffixService;
import com.callavio.item.ArpgSpecialWeaponVariantService;
import com.callavio.item.ArpgWeaponData;
import com.callavio.item.ArpgWeaponHelper;
import com.callavio.item.ArpgWeaponTransmutationService;
import com.callavio.mixin.LivingEntityLootInvoker;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.illager.Pillager;
import net.minecraft.world.entity.monster.piglin.Piglin;
import net.minecraft.world.entity.monster.skeleton.AbstractSkeleton;
import net.minecraft.world.entity.monster.zombie.ZombifiedPiglin;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.end.EnderDragonFight;
import net.minecraft.world.level.gamerules.GameRules;

public final class ArpgMonsterService {
	/**
	 * Fixed modifier ids let updateModifier find and replace the same modifier each time scaling
	 * is reapplied, so repeated loads do not stack bonuses.
	 */
	private static final Identifier MAX_HEALTH_ID = id("monster_level_health");
	private static final Identifier MAX_HEALTH_STEP_ID = id("monster_level_health_step");
	private static final Identifier ATTACK_DAMAGE_ID = id("monster_level_attack_damage");
	private static final Identifier ATTACK_DAMAGE_STEP_ID = id("monster_level_attack_damage_step");
	private static final Identifier ARMOR_ID = id("monster_level_armor");
	private static final Identifier ARMOR_TOUGHNESS_ID = id("monster_level_armor_toughness");
	/**
	 * Filled by rememberPreDeathWeaponState and removed by onAfterDeath or on unload. A missing
	 * entry reads as null, and null blocks the extra weapon reward.
	 */
	private static final Map<UUID, Boolean> PRE_DEATH_AFFIXABLE_MAINHAND = new HashMap<>();
	/**
	 * Overworld tick of each player's last monster hit. It is written only while death level-down
	 * is enabled, compared against the trigger window when the player dies, and removed on every
	 * player-death path and on unload.
	 */
	private static final Map<UUID, Long> RECENT_MONSTER_DAMAGE_TICKS = new HashMap<>();
	/**
	 * Every full 25 levels is one bonus step: level 60 gives 2 steps. Steps add flat health,
	 * attack, armor and toughness, and they bound the random spawn bonus to the current 25-level
	 * tier.
	 */
	private static final int LEVEL_BONUS_STEP = 25;
	private static final double STEP_HEALTH_MULTIPLIER = 0.25D;
	private static final double STEP_ATTACK_DAMAGE_BONUS = 1.0D;
	private static final double STEP_ARMOR_BONUS = 2.0D;
	private static final double STEP_ARMOR_TOUGHNESS_BONUS = 2.0D;
	/**
	 * Armor and toughness stop growing past level 100, even when the monster level is higher.
	 */
	private static final int MAX_ARMOR_SCALING_LEVEL = 100;
	/**
	 * Below y 50 depth adds one level per 10 blocks down to y 0, then one more per 5 blocks below
	 * 0. Above y 100 height adds one level per 20 blocks. Each side is capped at
	 * VERTICAL_LEVEL_CAP.
	 */
	private static final int DEPTH_LEVEL_START_Y = 50;
	private static final int DEEP_UNDERGROUND_START_Y = 0;
	private static final int SHALLOW_DEPTH_LEVEL_STEP = 10;
	private static final int DEEP_UNDERGROUND_LEVEL_STEP = 5;
	private static final int HEIGHT_LEVEL_START_Y = 100;
	private static final int HEIGHT_LEVEL_STEP = 20;
	private static final int VERTICAL_LEVEL_CAP = 15;
	private static final long TICKS_PER_GAME_DAY = 24_000L;
	/**
	 * Half a game day (12000 ticks); it is passed to the world progress data as the recovery
	 * period for death level-down adjustments.
	 */
	private static final long DEATH_LEVEL_DOWN_RECOVERY_TICKS = TICKS_PER_GAME_DAY / 2L;
	/**
	 * Applies only until the ender dragon has been killed; after that the configured global cap is
	 * used alone.
	 */
	private static final int DEFAULT_GLOBAL_LEVEL_CAP = 50;
	private static final int MINIMUM_ACTIVE_BASE_LEVEL = 1;
	/**
	 * Used throughout as a plain zero floor, not only for manual levels.
	 */
	private static final int MINIMUM_MANUAL_EXTRA_LEVEL = 0;
	/**
	 * Once the dragon is dead, the distance cap is doubled, depth levels are doubled and the
	 * random spawn bonus can reach 10.
	 */
	private static final double DRAGON_KILLED_DISTANCE_LEVEL_CAP_MULTIPLIER = 2.0D;
	private static final int DRAGON_KILLED_DEPTH_LEVEL_MULTIPLIER = 2;
	private static final int DRAGON_KILLED_RANDOM_BONUS_LEVELS_MAX = 10;
	/**
	 * Currency drops above their cap level scale linearly up to 1.2 times the cap chance as the
	 * level nears the configured global cap.
	 */
	private static final double HIGH_LEVEL_DROP_CHANCE_MAX_MULTIPLIER = 1.20D;
	private static final double DEFAULT_MONSTER_MAINHAND_DROP_CHANCE_PERCENT = 8.5D;
	/**
	 * Base extra weapon chance is 0.5% plus 0.02% per level, so 0.9% at level 20. A held weapon
	 * multiplies this by 4, and an elite by 5 plus 5 per affix.
	 */
	private static final double EXTRA_WEAPON_DROP_BASE_PERCENT = 0.50D;
	private static final double EXTRA_WEAPON_DROP_PER_LEVEL_PERCENT = 0.02D;
	private static final double HELD_WEAPON_EXTRA_DROP_MULTIPLIER = 4.0D;
	private static final double ELITE_EXTRA_DROP_MULTIPLIER_BASE = 5.0D;
	private static final double ELITE_EXTRA_DROP_MULTIPLIER_PER_AFFIX = 5.0D;
	private static final float VARIANT_DROP_CHANCE_MULTIPLIER = 2.0f;
	private static final double LOOTING_DROP_CHANCE_BONUS_PER_LEVEL = 0.10D;

	private ArpgMonsterService() {
	}

	/**
	 * Hooks this service into the server lifecycle. Load assigns levels and scaling, unload drops
	 * per-entity transient state, after-death handles rewards and penalties, and player copy
	 * restores kept-on-death items onto the respawned player.
	 */
	public static void register() {
		ServerEntityEvents.ENTITY_LOAD.register(ArpgMonsterService::onEntityLoad);
		// Unload clears the UUID-keyed maps and the nameplate and elite boss bar state, so nothing
		// lingers for entities that leave the level.
		ServerEntityEvents.ENTITY_UNLOAD.register((entity, level) -> {
			clearRememberedPreDeathWeaponState(entity);
			if (entity instanceof ServerPlayer player) {
				RECENT_MONSTER_DAMAGE_TICKS.remove(player.getUUID());
			}
			if (entity instanceof LivingEntity livingEntity) {
				ArpgMonsterNameplateService.clear(livingEntity);
				ArpgEliteMonsterService.clearEliteBossBar(livingEntity);
				ArpgEliteMonsterService.clearPendingElitePulses(livingEntity);
			}
		});
		ServerLivingEntityEvents.AFTER_DEATH.register(ArpgMonsterService::onAfterDeath);
		ServerPlayerEvents.COPY_FROM.register((oldPlayer, newPlayer, alive) -> ArpgUniqueAffixService.restoreKeptOnDeathItems(newPlayer, oldPlayer));
	}

	/**
	 * Returns 0 for null arguments or entities that are neither hostile nor neutral elite
	 * candidates. When resolving recomputes a level that differs from an earlier non-negative one,
	 * scaling is reapplied without refilling health, elite modifiers and health are resynced, and
	 * the weapon drop chance is refreshed, so callers always see stats that match the returned
	 * level.
	 */
	public static int getMonsterLevel(LivingEntity livingEntity, ServerLevel level) {
		if (livingEntity == null || level == null || !isMonsterProgressionTarget(livingEntity)) {
			return 0;
		}

		ResolvedMonsterLevel resolvedLevel = resolveMonsterLevel(livingEntity, level);
		if (resolvedLevel.changedExisting()) {
			applyLevelScaling(livingEntity, resolvedLevel.level(), false);
			ArpgEliteMonsterService.applyPresentationAndModifiers(livingEntity);
			ArpgEliteMonsterService.syncEliteHealth(livingEntity, false);
			if (livingEntity instanceof Mob mob) {
				refreshMainhandWeaponDropChance(mob);
			}
		}
		return resolvedLevel.level();
	}

	/**
	 * Multiplies damage by 1 + level × attackPerLevelPercent / 100: level 20 at 2% gives 1.4, so
	 * 10 damage becomes 14. Zero or negative damage, non-targets, client levels, a non-positive
	 * percent or a level of 0 all return the damage unchanged.
	 */
	public static float scaleOutgoingDamageByMonsterLevel(LivingEntity livingEntity, float damage) {
		if (livingEntity == null || damage <= 0.0F || !isMonsterProgressionTarget(livingEntity)) {
			return damage;
		}
		if (!(livingEntity.level() instanceof ServerLevel serverLevel)) {
			return damage;
		}

		double attackPerLevelPercent = Math.max(0.0D, ArpgMonsterConfig.current().statScaling().attackPerLevelPercent());
		if (attackPerLevelPercent <= 0.0D) {
			return damage;
		}

		int monsterLevel = getMonsterLevel(livingEntity, serverLevel);
		if (monsterLevel <= 0) {
			return damage;
		}

		double multiplier = 1.0D + (monsterLevel * attackPerLevelPercent / 100.0D);
		return (float) Math.max(0.0D, damage * multiplier);
	}

	/**
	 * Area-only level with no world progress or death adjustment. Example: effective difficulty
	 * 2.0 with multiplier 1.5 gives 3, a distance of 1000 with divisor 200 gives 5 if the cap
	 * allows, y 20 gives (50−20)/10 = 3, and no dimension bonus gives 0, for a level of 11.
	 */
	public static int computeAreaLevel(ServerLevel level, BlockPos blockPos) {
		ArpgMonsterConfig.LevelFormula formula = ArpgMonsterConfig.current().levelFormula();
		double effectiveDifficulty = level.getCurrentDifficultyAt(blockPos).getEffectiveDifficulty();
		double distance = computeHorizontalDistanceFromSpawn(level, blockPos.getX(), blockPos.getZ());

		double distanceContribution = computeDistanceLevelContribution(distance, formula);
		int heightContribution = computeVerticalLevelContribution(level, blockPos.getY());
		// Looked up by the dimension id string; dimensions without an entry add 0.
		double dimensionBonus = formula.dimensionBonuses().getOrDefault(level.dimension().identifier().toString(), 0.0D);

		double rawLevel = (effectiveDifficulty * formula.localDifficultyMultiplier())
			+ distanceContribution
			+ heightContribution
			+ dimensionBonus;

		// The sum is floored to an int and then raised to the configured minimum level.
		return Math.max(formula.minimumLevel(), (int) Math.floor(rawLevel));
	}

	public static int computeWorldProgressLevelBonus(ServerLevel level) {
		return computeWorldProgressLevelBonus(level, null);
	}

	/**
	 * Before the dragon dies only the day bonus counts. After that, the flat overworld dragon
	 * bonus and the extra distance and depth levels at blockPos are added. A null blockPos adds no
	 * area bonus.
	 */
	public static int computeWorldProgressLevelBonus(ServerLevel level, BlockPos blockPos) {
		if (level == null) {
			return 0;
		}
		if (!hasKilledEnderDragon(level)) {
			return computeDayProgressLevelBonus(level);
		}
		return computeDayProgressLevelBonus(level)
			+ computeDragonKilledLevelBonus(level)
			+ computeDragonKilledAreaLevelBonus(level, blockPos);
	}

	/**
	 * Resolves the death level-down adjustment against the player nearest to blockPos; with no
	 * such player a null UUID is passed.
	 */
	public static int computeCurrentBaseLevel(ServerLevel level, BlockPos blockPos, int storedBaseLevel) {
		return computeCurrentBaseLevel(level, blockPos, storedBaseLevel, nearestPlayerUuid(level, blockPos));
	}

	/**
	 * Disabled levels give 0. An active override returns the clamped override and ignores area,
	 * progress and death adjustment. Otherwise stored + world progress is clamped to [0, cap], the
	 * death adjustment is added, and the result is floored at 1. Example: 12 + 5 = 17 under cap
	 * 50, then −3 gives 14. The manual term here is always 0, because any non-negative override
	 * has already returned.
	 */
	private static int computeCurrentBaseLevel(ServerLevel level, BlockPos blockPos, int storedBaseLevel, UUID playerUuid) {
		if (!ArpgGeneralConfig.current().monsterProgression().levelsEnabled()) {
			return MINIMUM_MANUAL_EXTRA_LEVEL;
		}
		int manualLevelOverride = manualExtraLevel(level);
		if (manualLevelOverride >= 0) {
			return clampManualLevelOverride(level, manualLevelOverride);
		}
		int uncappedBaseLevel = Math.max(0, storedBaseLevel)
			+ computeManualExtraLevel(level)
			+ computeWorldProgressLevelBonus(level, blockPos);
		int cappedBaseLevel = clampBaseLevel(level, uncappedBaseLevel);
		return clampActiveBaseLevel(cappedBaseLevel + computeDeathLevelDownAdjustment(level, playerUuid));
	}

	/**
	 * Same breakdown without a specific player, so the death adjustment uses the nearest player.
	 */
	public static CurrentBaseLevelBreakdown describeCurrentBaseLevel(ServerLevel level, BlockPos blockPos) {
		return describeCurrentBaseLevel(level, blockPos, null);
	}

	/**
	 * Recomputes each term separately so it can be displayed; the final baseLevel follows the same
	 * steps as computeCurrentBaseLevel. Null arguments or disabled levels give the all-zero
	 * disabled breakdown.
	 */
	public static CurrentBaseLevelBreakdown describeCurrentBaseLevel(ServerLevel level, BlockPos blockPos, ServerPlayer player) {
		if (level == null || blockPos == null) {
			return CurrentBaseLevelBreakdown.disabled();
		}
		if (!ArpgGeneralConfig.current().monsterProgression().levelsEnabled()) {
			return CurrentBaseLevelBreakdown.disabled();
		}

		ArpgMonsterConfig.LevelFormula formula = ArpgMonsterConfig.current().levelFormula();
		double difficultyContribution = level.getCurrentDifficultyAt(blockPos).getEffectiveDifficulty() * formula.localDifficultyMultiplier();
		double distance = computeHorizontalDistanceFromSpawn(level, blockPos.getX(), blockPos.getZ());
		double distanceContribution = computeDistanceLevelContribution(distance, formula);
		// Depth and height are split here, but they use the same rules as
		// computeVerticalLevelContribution, including ignoring depth in the Nether and End.
		int depthContribution = ignoresDepthLevelContribution(level) ? 0 : computeDepthLevelContribution(blockPos.getY());
		int heightContribution = blockPos.getY() > HEIGHT_LEVEL_START_Y
			? Math.min((blockPos.getY() - HEIGHT_LEVEL_START_Y) / HEIGHT_LEVEL_STEP, VERTICAL_LEVEL_CAP)
			: 0;
		double dimensionContribution = formula.dimensionBonuses().getOrDefault(level.dimension().identifier().toString(), 0.0D);
		double rawAreaLevel = difficultyContribution + distanceContribution + depthContribution + heightContribution + dimensionContribution;
		// Unlike computeAreaLevel, the floored sum is first raised to 0, so minimumContribution
		// measures only how much the configured minimum lifted it.
		int flooredAreaLevel = Math.max(0, (int) Math.floor(rawAreaLevel));
		int minimumContribution = Math.max(0, formula.minimumLevel() - flooredAreaLevel);
		int areaLevel = Math.max(formula.minimumLevel(), flooredAreaLevel);
		int timeContribution = computeDayProgressLevelBonus(level);
		// The wither term is always reported as 0; wither kills are counted elsewhere but add
		// nothing to this level.
		int witherContribution = MINIMUM_MANUAL_EXTRA_LEVEL;
		int dragonContribution = hasKilledEnderDragon(level)
			? computeDragonKilledLevelBonus(level) + computeDragonKilledAreaLevelBonus(level, blockPos)
			: MINIMUM_MANUAL_EXTRA_LEVEL;
		int manualExtraLevel = computeManualExtraLevel(level);
		int manualLevelOverride = manualExtraLevel(level);
		// With an override active, the locked level is reported as the base level, the manual
		// contribution, the unclamped level and the cap, with no death adjustment.
		if (manualLevelOverride >= 0) {
			int lockedLevel = clampManualLevelOverride(level, manualLevelOverride);
			return new CurrentBaseLevelBreakdown(true, lockedLevel, rawAreaLevel, areaLevel, difficultyContribution, distanceContribution,
				depthContribution, heightContribution, dimensionContribution, minimumContribution, timeContribution, witherContribution,
				dragonContribution, lockedLevel, MINIMUM_MANUAL_EXTRA_LEVEL, lockedLevel, lockedLevel, true);
		}
		int unclampedBaseLevel = Math.max(0, areaLevel)
			+ manualExtraLevel
			+ timeContribution
			+ witherContribution
			+ dragonContribution;
		int levelCap = currentBaseLevelCap(level);
		// An explicit player gives their own death adjustment; otherwise the nearest player at
		// blockPos is used.
		UUID playerUuid = player != null ? player.getUUID() : nearestPlayerUuid(level, blockPos);
		int deathLevelDownContribution = computeDeathLevelDownAdjustment(level, playerUuid);
		int baseLevel = clampActiveBaseLevel(clampBaseLevel(level, unclampedBaseLevel) + deathLevelDownContribution);
		return new CurrentBaseLevelBreakdown(true, baseLevel, rawAreaLevel, areaLevel, difficultyContribution, distanceContribution,
			depthContribution, heightContribution, dimensionContribution, minimumContribution, timeContribution, witherContribution,
			dragonContribution, manualExtraLevel, deathLevelDownContribution, unclampedBaseLevel, levelCap, false);
	}

	/**
	 * Returns 0 for null players or client levels. Otherwise it clears the player's stored
	 * adjustment in world progress data and returns that data's result, passing the same recovery
	 * period, rate and floor used when reading adjustments.
	 */
	public static int clearDeathLevelDownAdjustment(ServerPlayer player) {
		if (player == null || !(player.level() instanceof ServerLevel level)) {
			return MINIMUM_MANUAL_EXTRA_LEVEL;
		}
		long currentTick = currentOverworldTick(level);
		ArpgWorldProgressData data = worldProgressData(level);
		ArpgGeneralConfig.DeathLevelDownConfig deathLevelDown = deathLevelDownConfig();
		return data.clearDeathLevelDownAdjustment(player.getUUID(), currentTick, DEATH_LEVEL_DOWN_RECOVERY_TICKS,
			deathLevelDownRecoveryLevelsPerHalfDay(deathLevelDown),
			deathLevelDownMinAdjustment(deathLevelDown));
	}

	/**
	 * Setting an override first wipes every player's death level-down adjustment, then stores the
	 * level with the bounds 1 and the configured global cap.
	 */
	public static void setManualExtraLevel(ServerLevel level, int extraLevel) {
		if (level == null) {
			return;
		}
		ArpgWorldProgressData data = worldProgressData(level);
		data.clearAllDeathLevelDownAdjustments();
		data.setManualExtraLevel(extraLevel, MINIMUM_ACTIVE_BASE_LEVEL, currentConfiguredGlobalLevelCap());
	}

	public static int clearManualExtraLevel(ServerLevel level) {
		return level == null ? -1 : worldProgressData(level).clearManualExtraLevel();
	}

	/**
	 * Returns -1 when no override is stored or the level is null; any value of 0 or more means the
	 * override is active.
	 */
	public static int manualExtraLevel(ServerLevel level) {
		if (level == null) {
			return -1;
		}
		ArpgWorldProgressData data = worldProgressData(level);
		return data.hasManualExtraLevel() ? data.manualExtraLevel() : -1;
	}

	/**
	 * Before the dragon dies the cap is the smaller of 50 and the configured cap; after that it is
	 * the configured cap, which is at least 1.
	 */
	public static int currentGlobalLevelCap(ServerLevel level) {
		int configuredGlobalLevelCap = currentConfiguredGlobalLevelCap();
		if (hasKilledEnderDragon(level)) {
			return configuredGlobalLevelCap;
		}
		return Math.min(DEFAULT_GLOBAL_LEVEL_CAP, configuredGlobalLevelCap);
	}

	/**
	 * Clamps a drop level to [0, base cap]. While an override is active, the cap is the override
	 * level itself.
	 */
	public static int clampDropLevel(ServerLevel level, int effectiveLevel) {
		return Math.min(currentBaseLevelCap(level), Math.max(MINIMUM_MANUAL_EXTRA_LEVEL, effectiveLevel));
	}

	/**
	 * Records whether the entity currently holds an affixable weapon, for onAfterDeath to read.
	 * Without this call for an entity, its entry stays absent and no extra weapon reward is ever
	 * rolled for it.
	 */
	public static void rememberPreDeathWeaponState(LivingEntity livingEntity) {
		if (livingEntity == null) {
			return;
		}
		ItemStack mainHandItem = livingEntity.getMainHandItem();
		boolean hadAffixableMainhand = !mainHandItem.isEmpty() && ArpgWeaponHelper.isAffixableWeapon(mainHandItem);
		PRE_DEATH_AFFIXABLE_MAINHAND.put(livingEntity.getUUID(), hadAffixableMainhand);
	}

	/**
	 * For hostile monsters, the order is: clear the generated name, apply a forced elite from a
	 * spawn egg, resolve the level, ensure elite gear, scale stats, apply elite presentation and
	 * health, restore saved health, roll gear quality, then set the drop chance. Saved health is
	 * restored after scaling so the ratio applies to the final max health.
	 */
	private static void onEntityLoad(Entity entity, ServerLevel level) {
		if (!(entity instanceof LivingEntity livingEntity)) {
			return;
		}

		// Read once before branching so the same count serves both the hostile and the neutral
		// path.
		int forcedEliteAffixCount = ArpgEliteSpawnEggItem.consumeForcedEliteAffixCount(entity);
		if (isHostileMonster(livingEntity)) {
			ArpgMonsterNameplateService.clearGeneratedCustomName(livingEntity);
			if (forcedEliteAffixCount > 0) {
				ArpgEliteMonsterService.forceEliteState(livingEntity, level, forcedEliteAffixCount);
				ArpgEliteMonsterService.markElitePermanent(livingEntity);
			}
			ResolvedMonsterLevel resolvedLevel = resolveMonsterLevel(livingEntity, level);
			if (livingEntity instanceof Mob mob) {
				ArpgEliteMonsterService.ensureEliteEquipment(mob, level);
			}
			applyLevelScaling(livingEntity, resolvedLevel.level(), resolvedLevel.newlyAssigned());
			ArpgEliteMonsterService.applyPresentationAndModifiers(livingEntity);
			ArpgEliteMonsterService.syncEliteHealth(livingEntity, resolvedLevel.newlyAssigned());
			restoreStoredHealth(livingEntity, resolvedLevel.newlyAssigned());
			if (livingEntity instanceof Mob mob) {
				assignWeaponQualityIfNeeded(mob, resolvedLevel.level());
				assignArmorQualityIfNeeded(mob, resolvedLevel.level());
				refreshMainhandWeaponDropChance(mob);
			}
			return;
		}

		// Neutral candidates still get a level, but their stats scale only if they are elite, and
		// their gear quality is never rolled.
		if (!isNeutralEliteCandidate(livingEntity)) {
			return;
		}
		if (forcedEliteAffixCount > 0) {
			ArpgEliteMonsterService.forceEliteState(livingEntity, level, forcedEliteAffixCount);
			ArpgEliteMonsterService.markElitePermanent(livingEntity);
		}
		ResolvedMonsterLevel resolvedLevel = resolveMonsterLevel(livingEntity, level);
		if (livingEntity instanceof Mob mob) {
			ArpgEliteMonsterService.ensureEliteEquipment(mob, level);
		}
		if (ArpgEliteMonsterService.isElite(livingEntity)) {
			applyLevelScaling(livingEntity, resolvedLevel.level(), resolvedLevel.newlyAssigned());
		}
		ArpgEliteMonsterService.applyPresentationAndModifiers(livingEntity);
		ArpgEliteMonsterService.syncEliteHealth(livingEntity, resolvedLevel.newlyAssigned());
		restoreStoredHealth(livingEntity, resolvedLevel.newlyAssigned());
		if (livingEntity instanceof Mob mob) {
			refreshMainhandWeaponDropChance(mob);
		}
	}

	/**
	 * Consumes the remembered weapon state first, so the entry is removed on every path, including
	 * player deaths and client-side levels.
	 */
	private static void onAfterDeath(LivingEntity livingEntity, DamageSource damageSource) {
		Boolean hadAffixableMainhandBeforeDeath = consumeRememberedPreDeathWeaponState(livingEntity);
		ArpgMonsterNameplateService.clear(livingEntity);
		ArpgEliteMonsterService.clearEliteBossBar(livingEntity);
		ArpgEliteMonsterService.clearPendingElitePulses(livingEntity);
		// An elite that kills a player is marked permanent.
		if (livingEntity instanceof Player && damageSource.getEntity() instanceof LivingEntity killer && ArpgEliteMonsterService.isElite(killer)) {
			ArpgEliteMonsterService.markElitePermanent(killer);
		}
		if (!(livingEntity.level() instanceof ServerLevel serverLevel)) {
			return;
		}
		ArpgAdvancementService.onLivingEntityKilled(livingEntity, damageSource);
		if (livingEntity instanceof ServerPlayer player) {
			onPlayerDeath(player, damageSource);
			return;
		}
		recordBossProgressKill(livingEntity, serverLevel);

		// A kill-heal affix on the weapon heals the attacking player. For arrows, the weapon is
		// the one the arrow was fired from; elites can block this healing.
		if (!(livingEntity instanceof Player) && damageSource.getEntity() instanceof Player attackingPlayer) {
			ItemStack weaponStack = damageSource.getDirectEntity() instanceof AbstractArrow arrow ? arrow.getWeaponItem() : attackingPlayer.getWeaponItem();
			if (weaponStack != null && !weaponStack.isEmpty()) {
				ArpgWeaponData weaponData = ArpgWeaponHelper.getWeaponData(weaponStack);
				if (weaponData != null) {
					double healAmount = ArpgAffixes.sumValues("rune_purification_on_kill_heal", ArpgWeaponHelper.collectAllAffixes(weaponData));
					if (healAmount > 0.0D && !ArpgEliteMonsterService.shouldBlockTriggeredHealing(livingEntity)) {
						attackingPlayer.heal((float) healAmount);
					}
				}
			}
		}

		// Everything below applies only to hostile monsters, so neutral elite candidates give no
		// infusion, currency or extra weapon.
		if (!isHostileMonster(livingEntity)) {
			return;
		}

		// The drop level comes from the elite service, based on the monster's current level.
		int monsterLevel = ArpgEliteMonsterService.dropLevel(livingEntity, getMonsterLevel(livingEntity, serverLevel), serverLevel);
		// Infusion is awarded before the mobDrops game rule is checked, so it still applies when
		// drops are off.
		awardInfusionForKill(damageSource, livingEntity, monsterLevel, ArpgEliteMonsterService.eliteAffixCount(livingEntity), serverLevel);
		if (!serverLevel.getGameRules().get(GameRules.MOB_DROPS)) {
			return;
		}
		ArpgGeneralConfig.MonsterCurrencyLootConfig monsterCurrencyConfig = ArpgGeneralConfig.current().loot().monsterCurrency();
		if (monsterCurrencyConfig.enabled()) {
			// Each configured drop is rolled currencyRolls times with independent chances, and
			// every success spawns one item.
			int currencyRolls = ArpgEliteMonsterService.currencyRolls(livingEntity);
			double lootingMultiplier = lootingDropChanceMultiplier(damageSource);
			for (ArpgMonsterConfig.CurrencyDrop drop : ArpgMonsterConfig.current().currencyDrops()) {
				// The level-based chance is multiplied by looting and then passed through drop
				// tuning. Example: 3% with Looting III gives 3.9% before tuning.
				double chancePercent = ArpgMonsterDropTuningService.scaleArpgDropChancePercent(livingEntity, computeDropChance(monsterLevel, drop) * lootingMultiplier);
				if (chancePercent <= 0.0D) {
					continue;
				}

				// Unknown or air item ids are skipped with a warning instead of failing the whole
				// drop loop.
				Item item = BuiltInRegistries.ITEM.getValue(ArpgMonsterConfig.normalizeItemId(drop.itemId()));
				if (item == null || item == Items.AIR) {
					Runeforged.LOGGER.warn("Skipped monster currency drop for unknown item id {}", drop.itemId());
					continue;
				}

				for (int i = 0; i < currencyRolls; i++) {
					if (serverLevel.getRandom().nextDouble() < chancePercent / 100.0D) {
						ItemStack dropStack = new ItemStack(item);
						ArpgCurrencyService.refreshToSpecialEnchantCurrencyOnNonCraftAcquire(dropStack, serverLevel.getRandom());
						livingEntity.spawnAtLocation(serverLevel, dropStack);
						ArpgAdvancementService.onMonsterCurrencyDrop(damageSource, dropStack);
					}
				}
			}
		}

		// Elites can roll the mob's own loot table extra times through the mixin invoker, passing
		// whether a player caused the kill.
		if (ArpgEliteMonsterService.extraBaseLootRolls(livingEntity) > 0) {
			boolean causedByPlayer = damageSource.getEntity() instanceof Player;
			for (int i = 0; i < ArpgEliteMonsterService.extraBaseLootRolls(livingEntity); i++) {
				((LivingEntityLootInvoker) livingEntity).callavio$dropFromLootTable(serverLevel, damageSource, causedByPlayer);
			}
		}

		if (livingEntity instanceof Mob mob) {
			// Extra weapon rewards are tried only for Mobs, and only when the remembered pre-death
			// state says the hand was not affixable.
			spawnExtraWeaponRewardIfNeeded(mob, serverLevel, hadAffixableMainhandBeforeDeath);
		}
		ArpgEliteMonsterService.spawnEliteBonusDrops(livingEntity, damageSource);
	}

	/**
	 * Records the overworld tick of a monster hit on a player. Nothing is recorded while death
	 * level-down is disabled.
	 */
	public static void onSuccessfulDamageTaken(LivingEntity livingEntity, DamageSource damageSource) {
		if (!(livingEntity instanceof ServerPlayer player) || !(player.level() instanceof ServerLevel level) || !deathLevelDownEnabled()) {
			return;
		}
		if (isMonsterDamageSource(damageSource)) {
			RECENT_MONSTER_DAMAGE_TICKS.put(player.getUUID(), currentOverworldTick(level));
		}
	}

	/**
	 * A player death counts toward level-down only when levels and level-down are on, no manual
	 * override is active, and either the killing blow or a hit within the trigger window came from
	 * a monster. Every path removes the player's damage tick.
	 */
	private static void onPlayerDeath(ServerPlayer player, DamageSource damageSource) {
		if (player == null) {
			return;
		}
		if (!(player.level() instanceof ServerLevel level) || !deathLevelDownEnabled()) {
			RECENT_MONSTER_DAMAGE_TICKS.remove(player.getUUID());
			return;
		}

		long currentTick = currentOverworldTick(level);
		if (manualExtraLevel(level) >= 0) {
			RECENT_MONSTER_DAMAGE_TICKS.remove(player.getUUID());
			return;
		}
		// Deaths from falls or other non-monster sources still count if a monster hit the player
		// within the window.
		if (!isMonsterDamageSource(damageSource) && !hasRecentMonsterDamage(player, currentTick)) {
			RECENT_MONSTER_DAMAGE_TICKS.remove(player.getUUID());
			return;
		}
		ArpgGeneralConfig.DeathLevelDownConfig deathLevelDown = deathLevelDownConfig();
		worldProgressData(level).applyDeathLevelDown(player.getUUID(), currentTick, DEATH_LEVEL_DOWN_RECOVERY_TICKS,
			deathLevelDownRecoveryLevelsPerHalfDay(deathLevelDown), deathLevelDownFirstStep(deathLevelDown),
			deathLevelDownLowRepeatTarget(deathLevelDown), deathLevelDownHighRepeatTarget(deathLevelDown),
			deathLevelDownMinAdjustment(deathLevelDown));
		RECENT_MONSTER_DAMAGE_TICKS.remove(player.getUUID());
	}

	/**
	 * Example: a 10-second window is 200 ticks, so a hit at tick 1000 still counts for a death at
	 * tick 1200. Negative stored ticks are treated as 0.
	 */
	private static boolean hasRecentMonsterDamage(ServerPlayer player, long currentTick) {
		Long lastDamageTick = player == null ? null : RECENT_MONSTER_DAMAGE_TICKS.get(player.getUUID());
		if (lastDamageTick == null) {
			return false;
		}
		long elapsedTicks = Math.max(0L, currentTick - Math.max(0L, lastDamageTick));
		return elapsedTicks <= deathLevelDownTriggerWindowTicks(deathLevelDownConfig());
	}

	/**
	 * Only player kills award infusion, and only when the drop tuning multiplier is positive and a
	 * weapon can be resolved. The weapon and the four worn armor pieces are passed together.
	 */
	private static void awardInfusionForKill(DamageSource damageSource, LivingEntity killedEntity, int monsterLevel, int eliteAffixCount, ServerLevel serverLevel) {
		if (!(damageSource.getEntity() instanceof Player player)) {
			return;
		}
		double infusionMultiplier = ArpgMonsterDropTuningService.arpgInfusionGainMultiplier(killedEntity);
		if (infusionMultiplier <= 0.0D) {
			return;
		}

		ItemStack weaponStack = resolvePlayerKillWeapon(damageSource, player);
		if (weaponStack.isEmpty()) {
			return;
		}
		// Data is peeked before and after the award, so the first-infusion advancement fires only
		// when an infusion affix appears for the first time.
		ArpgWeaponData beforeData = ArpgWeaponHelper.peekWeaponData(weaponStack);
		boolean hadInfusionAffix = beforeData != null && beforeData.infusionAffix() != null;
		ArpgInfusionService.awardKillInfusion(
			weaponStack,
			List.of(
				player.getItemBySlot(EquipmentSlot.HEAD),
				player.getItemBySlot(EquipmentSlot.CHEST),
				player.getItemBySlot(EquipmentSlot.LEGS),
				player.getItemBySlot(EquipmentSlot.FEET)
			),
			monsterLevel,
			eliteAffixCount,
			infusionMultiplier,
			serverLevel.getRandom()
		);
		ArpgWeaponData afterData = ArpgWeaponHelper.peekWeaponData(weaponStack);
		if (!hadInfusionAffix && afterData != null && afterData.infusionAffix() != null) {
			ArpgAdvancementService.onFirstWeaponInfusion(player);
		}
	}

	/**
	 * For arrow kills, the arrow's weapon is matched back to a stack the player holds, so infusion
	 * lands on that stack. If no stack matches, EMPTY is returned and no infusion is given.
	 */
	private static ItemStack resolvePlayerKillWeapon(DamageSource damageSource, Player player) {
		if (damageSource.getDirectEntity() instanceof AbstractArrow arrow) {
			ItemStack projectileWeapon = arrow.getWeaponItem();
			ItemStack inventoryWeapon = findMatchingInventoryWeapon(player, projectileWeapon);
			return inventoryWeapon.isEmpty() ? ItemStack.EMPTY : inventoryWeapon;
		}
		return player.getWeaponItem();
	}

	/**
	 * First looks for an exact item-and-components match across every inventory slot. It then
	 * falls back to an item-only match on the main hand, then the offhand, for a held weapon whose
	 * components no longer match exactly.
	 */
	private static ItemStack findMatchingInventoryWeapon(Player player, ItemStack reference) {
		if (player == null || reference == null || reference.isEmpty()) {
			return ItemStack.EMPTY;
		}
		for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
			ItemStack candidate = player.getInventory().getItem(slot);
			if (!candidate.isEmpty() && ItemStack.isSameItemSameComponents(candidate, reference)) {
				return candidate;
			}
		}
		ItemStack mainHand = player.getMainHandItem();
		if (!mainHand.isEmpty() && ItemStack.isSameItem(mainHand, reference)) {
			return mainHand;
		}
		ItemStack offHand = player.getOffhandItem();
		if (!offHand.isEmpty() && ItemStack.isSameItem(offHand, reference)) {
			return offHand;
		}
		return ItemStack.EMPTY;
	}

	/**
	 * Returns the Looting level on the resolved kill weapon, or 0 when no player or weapon can be
	 * found.
	 */
	public static int lootingLevel(DamageSource damageSource) {
		Player player = resolveLootingPlayer(damageSource);
		if (player == null) {
			return 0;
		}
		ItemStack weaponStack = resolvePlayerKillWeapon(damageSource, player);
		if (weaponStack.isEmpty()) {
			return 0;
		}
		for (Object2IntMap.Entry<Holder<Enchantment>> entry : weaponStack.getEnchantments().entrySet()) {
			if (entry.getKey().is(Enchantments.LOOTING)) {
				return entry.getIntValue();
			}
		}
		return 0;
	}

	/**
	 * Adds 10% per Looting level: Looting III gives a multiplier of 1.3.
	 */
	public static double lootingDropChanceMultiplier(DamageSource damageSource) {
		return 1.0D + Math.max(0, lootingLevel(damageSource)) * LOOTING_DROP_CHANCE_BONUS_PER_LEVEL;
	}

	/**
	 * Checks the attributed entity, then the direct entity, then the owner of a projectile, and
	 * returns the first player found.
	 */
	private static Player resolveLootingPlayer(DamageSource damageSource) {
		if (damageSource == null) {
			return null;
		}
		if (damageSource.getEntity() instanceof Player player) {
			return player;
		}
		if (damageSource.getDirectEntity() instanceof Player directPlayer) {
			return directPlayer;
		}
		if (damageSource.getDirectEntity() instanceof Projectile projectile && projectile.getOwner() instanceof Player ownerPlayer) {
			return ownerPlayer;
		}
		return null;
	}

	/**
	 * A stored level is reused as is, after back-filling a missing base level. Otherwise the base
	 * (area plus random bonus) is stored, the effective base is computed from it, and the elite
	 * service turns that into the stored level. newlyAssigned is true when the previous level was
	 * negative; changedExisting is true when it was non-negative and has changed.
	 */
	private static ResolvedMonsterLevel resolveMonsterLevel(LivingEntity livingEntity, ServerLevel level) {
		if (!(livingEntity instanceof ArpgMonsterLevelAccess access)) {
			return new ResolvedMonsterLevel(0, false, false);
		}

		int previousLevel = access.callavio$getMonsterLevel();
		if (access.callavio$hasMonsterLevel()) {
			if (!access.callavio$hasMonsterBaseLevel()) {
				access.callavio$setMonsterBaseLevel(Math.max(0, previousLevel));
			}
			return new ResolvedMonsterLevel(Math.max(0, previousLevel), false, false);
		}

		boolean levelsEnabled = ArpgGeneralConfig.current().monsterProgression().levelsEnabled();
		int computedBaseLevel = !levelsEnabled
			? 0
			: computeMonsterLevel(level, livingEntity);
		access.callavio$setMonsterBaseLevel(computedBaseLevel);
		int effectiveBaseLevel = levelsEnabled
			? computeCurrentBaseLevel(level, livingEntity.blockPosition(), computedBaseLevel)
			: 0;
		int monsterLevel = ArpgEliteMonsterService.resolveEffectiveLevel(livingEntity, level, computedBaseLevel, effectiveBaseLevel);
		access.callavio$setMonsterLevel(monsterLevel);
		return new ResolvedMonsterLevel(monsterLevel, previousLevel < 0, previousLevel >= 0 && previousLevel != monsterLevel);
	}

	/**
	 * Returns the area level plus a random bonus, without world progress. The current base is used
	 * only to keep the bonus inside its 25-level tier. Example: area 20, current base 22, roll 5:
	 * the tier ends at 24, 2 levels remain, so 22 is stored.
	 */
	private static int computeMonsterLevel(ServerLevel level, LivingEntity livingEntity) {
		if (!ArpgGeneralConfig.current().monsterProgression().levelsEnabled()) {
			return MINIMUM_MANUAL_EXTRA_LEVEL;
		}
		int storedBaseLevel = computeAreaLevel(level, livingEntity.blockPosition());
		int baseLevel = computeCurrentBaseLevel(level, livingEntity.blockPosition(), storedBaseLevel);
		int randomBonusMax = currentRandomBonusLevelsMax(level);
		if (randomBonusMax <= 0) {
			return storedBaseLevel;
		}
		int randomBonus = livingEntity.getRandom().nextInt(randomBonusMax + 1);
		randomBonus = cappedSpawnRandomBonusLevels(baseLevel, randomBonus);
		return storedBaseLevel + Math.max(0, randomBonus);
	}

	/**
	 * Example: 30 elapsed days at 5 days per level give 6, capped by dayLevelCap. The divisor is
	 * raised to 1 so a zero setting cannot divide by zero.
	 */
	private static int computeDayProgressLevelBonus(ServerLevel level) {
		long elapsedDays = currentOverworldDay(level);
		ArpgGeneralConfig.WorldProgressionConfig config = worldProgressionConfig();
		return (int) Math.min(config.dayLevelCap(), elapsedDays / Math.max(1, config.daysPerLevel()));
	}

	/**
	 * The flat dragon bonus applies only in the overworld; other dimensions get only the extra
	 * area levels.
	 */
	private static int computeDragonKilledLevelBonus(ServerLevel level) {
		if (level == null || level.dimension() != Level.OVERWORLD) {
			return MINIMUM_MANUAL_EXTRA_LEVEL;
		}
		return worldProgressionConfig().dragonKilledLevelBonus();
	}

	/**
	 * Stores the overworld day of the dragon kill in world progress data.
	 */
	public static void recordEnderDragonKilled(ServerLevel level) {
		if (level == null) {
			return;
		}
		worldProgressData(level).ensureDragonKilledDay(currentOverworldDay(level));
	}

	public static int recordWitherKilled(ServerLevel level) {
		if (level == null) {
			return MINIMUM_MANUAL_EXTRA_LEVEL;
		}
		return worldProgressData(level).recordWitherKill();
	}

	private static ArpgWorldProgressData worldProgressData(ServerLevel level) {
		return ArpgWorldProgressData.get(level);
	}

	private static long currentOverworldDay(ServerLevel level) {
		return currentOverworldTick(level) / TICKS_PER_GAME_DAY;
	}

	/**
	 * Every dimension uses the overworld clock, so day counts and death timers share one timeline.
	 * Negative values are clamped to 0.
	 */
	private static long currentOverworldTick(ServerLevel level) {
		ServerLevel overworld = level.getServer() != null ? level.getServer().overworld() : null;
		long overworldTicks = overworld != null ? overworld.getOverworldClockTime() : level.getOverworldClockTime();
		return Math.max(0L, overworldTicks);
	}

	private static UUID nearestPlayerUuid(ServerLevel level, BlockPos blockPos) {
		ServerPlayer nearestPlayer = nearestPlayer(level, blockPos);
		return nearestPlayer == null ? null : nearestPlayer.getUUID();
	}

	/**
	 * Picks the closest non-spectator player in this same level, measured from the block centre.
	 * Returns null when there is none or when the server is missing.
	 */
	private static ServerPlayer nearestPlayer(ServerLevel level, BlockPos blockPos) {
		if (level == null || blockPos == null || level.getServer() == null) {
			return null;
		}

		ServerPlayer nearestPlayer = null;
		double nearestDistanceSqr = Double.MAX_VALUE;
		double x = blockPos.getX() + 0.5D;
		double y = blockPos.getY() + 0.5D;
		double z = blockPos.getZ() + 0.5D;
		for (ServerPlayer player : level.getServer().getPlayerList().getPlayers()) {
			if (player.level() != level || player.isSpectator()) {
				continue;
			}
			double dx = player.getX() - x;
			double dy = player.getY() - y;
			double dz = player.getZ() - z;
			double distanceSqr = dx * dx + dy * dy + dz * dz;
			if (distanceSqr < nearestDistanceSqr) {
				nearestDistanceSqr = distanceSqr;
				nearestPlayer = player;
			}
		}
		return nearestPlayer;
	}

	/**
	 * Returns 0 when the level is null or level-down is off. Otherwise the adjustment is read from
	 * world progress data with the recovery period, rate and floor taken from config.
	 */
	private static int computeDeathLevelDownAdjustment(ServerLevel level, UUID playerUuid) {
		if (level == null || !deathLevelDownEnabled()) {
			return 0;
		}
		ArpgGeneralConfig.DeathLevelDownConfig deathLevelDown = deathLevelDownConfig();
		return worldProgressData(level).deathLevelDownAdjustment(playerUuid, currentOverworldTick(level), DEATH_LEVEL_DOWN_RECOVERY_TICKS,
			deathLevelDownRecoveryLevelsPerHalfDay(deathLevelDown),
			deathLevelDownMinAdjustment(deathLevelDown));
	}

	private static boolean deathLevelDownEnabled() {
		ArpgGeneralConfig.MonsterProgressionConfig config = ArpgGeneralConfig.current().monsterProgression();
		return config.levelsEnabled() && config.deathLevelDownEnabled();
	}

	private static ArpgGeneralConfig.DeathLevelDownConfig deathLevelDownConfig() {
		return ArpgGeneralConfig.current().monsterProgression().deathLevelDown();
	}

	/**
	 * Converts seconds to ticks at 20 per second, with at least 1 tick.
	 */
	private static long deathLevelDownTriggerWindowTicks(ArpgGeneralConfig.DeathLevelDownConfig config) {
		return Math.max(1L, deathLevelDownTriggerWindowSeconds(config) * 20L);
	}

	private static int deathLevelDownTriggerWindowSeconds(ArpgGeneralConfig.DeathLevelDownConfig config) {
		return Math.max(1, config.triggerWindowSeconds());
	}

	private static int deathLevelDownFirstStep(ArpgGeneralConfig.DeathLevelDownConfig config) {
		return Math.max(1, config.firstStep());
	}

	private static int deathLevelDownLowRepeatTarget(ArpgGeneralConfig.DeathLevelDownConfig config) {
		return Math.max(1, config.lowRepeatTarget());
	}

	private static int deathLevelDownHighRepeatTarget(ArpgGeneralConfig.DeathLevelDownConfig config) {
		return Math.max(1, config.highRepeatTarget());
	}

	/**
	 * Forces the floor to 0 or below, so a misconfigured positive value cannot become a level
	 * boost.
	 */
	private static int deathLevelDownMinAdjustment(ArpgGeneralConfig.DeathLevelDownConfig config) {
		return Math.min(MINIMUM_MANUAL_EXTRA_LEVEL, config.minAdjustment());
	}

	private static int deathLevelDownRecoveryLevelsPerHalfDay(ArpgGeneralConfig.DeathLevelDownConfig config) {
		return Math.max(1, config.recoveryLevelsPerHalfDay());
	}

	private static ArpgGeneralConfig.WorldProgressionConfig worldProgressionConfig() {
		return ArpgGeneralConfig.current().monsterProgression().worldProgression();
	}

	private static int currentConfiguredGlobalLevelCap() {
		return Math.max(1, worldProgressionConfig().globalLevelCap());
	}

	/**
	 * Returns only the extra that the dragon rules add over the normal terms. Example: distance
	 * 3000, divisor 100, cap 20: normal 20, doubled cap 40 gives 30, so +10. At y −20 the raw
	 * depth is 5 + 4 = 9: normal 9, doubled 18, so +9. The total is 19.
	 */
	private static int computeDragonKilledAreaLevelBonus(ServerLevel level, BlockPos blockPos) {
		if (blockPos == null) {
			return MINIMUM_MANUAL_EXTRA_LEVEL;
		}

		ArpgMonsterConfig.LevelFormula formula = ArpgMonsterConfig.current().levelFormula();
		double distance = computeHorizontalDistanceFromSpawn(level, blockPos.getX(), blockPos.getZ());
		double normalDistanceContribution = computeDistanceLevelContribution(distance, formula);
		double dragonDistanceContribution = computeDistanceLevelContribution(distance, formula, DRAGON_KILLED_DISTANCE_LEVEL_CAP_MULTIPLIER);
		int normalDepthContribution = ignoresDepthLevelContribution(level) ? 0 : computeDepthLevelContribution(blockPos.getY());
		int dragonDepthContribution = ignoresDepthLevelContribution(level) ? 0 : computeDragonKilledDepthLevelContribution(blockPos.getY());
		return (int) Math.floor(Math.max(0.0D, dragonDistanceContribution - normalDistanceContribution)
			+ Math.max(0, dragonDepthContribution - normalDepthContribution));
	}

	/**
	 * The kill is read from the End's dragon fight state; a missing End or fight counts as not
	 * killed.
	 */
	public static boolean hasKilledEnderDragon(ServerLevel level) {
		if (level == null) {
			return false;
		}

		MinecraftServer server = level.getServer();
		if (server == null) {
			return false;
		}

		ServerLevel endLevel = server.getLevel(Level.END);
		EnderDragonFight dragonFight = endLevel != null ? endLevel.getDragonFight() : null;
		return dragonFight != null && dragonFight.hasPreviouslyKilledDragon();
	}

	public static boolean hasKilledWither(ServerLevel level) {
		return witherKillCount(level) > 0;
	}

	/**
	 * Negative stored counts are reported as 0, and a null level gives 0.
	 */
	public static int witherKillCount(ServerLevel level) {
		return level == null ? MINIMUM_MANUAL_EXTRA_LEVEL : Math.max(MINIMUM_MANUAL_EXTRA_LEVEL, worldProgressData(level).witherKillCount());
	}

	private static int clampBaseLevel(ServerLevel level, int baseLevel) {
		return Math.min(currentBaseLevelCap(level), Math.max(MINIMUM_MANUAL_EXTRA_LEVEL, baseLevel));
	}

	/**
	 * An active override replaces the global cap with the clamped override level.
	 */
	private static int currentBaseLevelCap(ServerLevel level) {
		int manualLevelOverride = manualExtraLevel(level);
		return manualLevelOverride >= 0 ? clampManualLevelOverride(level, manualLevelOverride) : currentGlobalLevelCap(level);
	}

	private static int computeManualExtraLevel(ServerLevel level) {
		int manualExtraLevel = manualExtraLevel(level);
		return manualExtraLevel >= 0 ? manualExtraLevel : MINIMUM_MANUAL_EXTRA_LEVEL;
	}

	/**
	 * Overrides are clamped to [1, configured cap]; the pre-dragon cap of 50 does not limit them.
	 */
	private static int clampManualLevelOverride(ServerLevel level, int overrideLevel) {
		return Math.max(MINIMUM_ACTIVE_BASE_LEVEL, Math.min(currentConfiguredGlobalLevelCap(), Math.max(MINIMUM_MANUAL_EXTRA_LEVEL, overrideLevel)));
	}

	private static int clampActiveBaseLevel(int level) {
		return Math.max(MINIMUM_ACTIVE_BASE_LEVEL, level);
	}

	/**
	 * Only wither deaths are recorded here. The dragon is recorded separately through
	 * recordEnderDragonKilled.
	 */
	private static void recordBossProgressKill(LivingEntity livingEntity, ServerLevel level) {
		if (livingEntity.getType() == EntityTypes.WITHER) {
			recordWitherKilled(level);
		}
	}

	private static double computeHorizontalDistanceFromSpawn(ServerLevel level, LivingEntity livingEntity) {
		return computeHorizontalDistanceFromSpawn(level, livingEntity.getX(), livingEntity.getZ());
	}

	/**
	 * Measured to the overworld respawn position in raw block coordinates, even from other
	 * dimensions, with no scaling between dimensions.
	 */
	private static double computeHorizontalDistanceFromSpawn(ServerLevel level, double x, double z) {
		ServerLevel overworld = level.getServer() != null ? level.getServer().overworld() : null;
		BlockPos spawnPos = overworld != null ? overworld.getRespawnData().pos() : level.getRespawnData().pos();
		double deltaX = x - spawnPos.getX();
		double deltaZ = z - spawnPos.getZ();
		return Math.hypot(deltaX, deltaZ);
	}

	private static double computeDistanceLevelContribution(double distance, ArpgMonsterConfig.LevelFormula formula) {
		return computeDistanceLevelContribution(distance, formula, 1.0D);
	}

	/**
	 * A divisor of 0 or less turns this term off. Example: 1250 blocks with divisor 200 gives 6
	 * levels, then the cap (times capMultiplier, at least 0) applies.
	 */
	private static double computeDistanceLevelContribution(double distance, ArpgMonsterConfig.LevelFormula formula, double capMultiplier) {
		if (formula.distanceDivisor() <= 0.0D) {
			return 0.0D;
		}

		double steppedLevels = Math.floor(distance / formula.distanceDivisor());
		double distanceLevelCap = Math.max(0.0D, formula.distanceLevelCap() * Math.max(0.0D, capMultiplier));
		return Math.min(steppedLevels, distanceLevelCap);
	}

	/**
	 * Depth below y 50 is skipped in the Nether and End; height above y 100 counts in every
	 * dimension. Between the two it adds 0.
	 */
	private static int computeVerticalLevelContribution(ServerLevel level, int y) {
		if (y < DEPTH_LEVEL_START_Y) {
			if (ignoresDepthLevelContribution(level)) {
				return 0;
			}
			return computeDepthLevelContribution(y);
		}
		if (y > HEIGHT_LEVEL_START_Y) {
			return Math.min((y - HEIGHT_LEVEL_START_Y) / HEIGHT_LEVEL_STEP, VERTICAL_LEVEL_CAP);
		}
		return 0;
	}

	/**
	 * A null level counts as a dimension where depth applies.
	 */
	private static boolean ignoresDepthLevelContribution(ServerLevel level) {
		return level != null && (level.dimension() == Level.NETHER || level.dimension() == Level.END);
	}

	private static int computeDepthLevelContribution(int y) {
		if (y >= DEPTH_LEVEL_START_Y) {
			return 0;
		}
		return Math.min(computeRawDepthLevelContribution(y), VERTICAL_LEVEL_CAP);
	}

	private static int computeDragonKilledDepthLevelContribution(int y) {
		if (y >= DEPTH_LEVEL_START_Y) {
			return 0;
		}
		int rawDepthContribution = computeRawDepthLevelContribution(y) * DRAGON_KILLED_DEPTH_LEVEL_MULTIPLIER;
		return Math.min(rawDepthContribution, VERTICAL_LEVEL_CAP * DRAGON_KILLED_DEPTH_LEVEL_MULTIPLIER);
	}

	/**
	 * Example: y −20 gives (50−0)/10 = 5, plus (0+20)/5 = 4, so 9. Integer division drops partial
	 * steps: y 41 gives 0.
	 */
	private static int computeRawDepthLevelContribution(int y) {
		int depthContribution = (DEPTH_LEVEL_START_Y - Math.max(y, DEEP_UNDERGROUND_START_Y)) / SHALLOW_DEPTH_LEVEL_STEP;
		if (y < DEEP_UNDERGROUND_START_Y) {
			depthContribution += (DEEP_UNDERGROUND_START_Y - y) / DEEP_UNDERGROUND_LEVEL_STEP;
		}
		return Math.max(0, depthContribution);
	}

	/**
	 * Example: level 50 at 2% health and attack, base health 20: the requested health bonus is
	 * 100% of base, then limited by ArpgAttributeCaps, and 2 steps ask for 50% more. Attack is
	 * +100% of base plus a flat 2×1×2 = 4. With 0.2 armor per level, armor is 10 + 4 = 14 and
	 * toughness is 4. Non-Enemy mobs get 0 armor, which removes those modifiers.
	 */
	private static void applyLevelScaling(LivingEntity livingEntity, int monsterLevel, boolean newlyAssigned) {
		ArpgMonsterConfig.StatScaling scaling = ArpgMonsterConfig.current().statScaling();
		// Health is read before max health changes, so an existing mob keeps its current value and
		// is not rescaled.
		double currentHealth = livingEntity.getHealth();
		int levelBonusSteps = levelBonusSteps(monsterLevel);
		double attackPerLevelMultiplier = monsterLevel * scaling.attackPerLevelPercent() / 100.0D;
		double requestedHealthMultiplier = monsterLevel * scaling.healthPerLevelPercent() / 100.0D;
		double healthScalingBase = maxHealthScalingBase(livingEntity);
		double levelHealthBonus = ArpgAttributeCaps.cappedLevelBonusHealthAmount(healthScalingBase, requestedHealthMultiplier);
		double steppedHealthBonus = ArpgAttributeCaps.cappedLevelBonusHealthAmount(healthScalingBase, levelBonusSteps * STEP_HEALTH_MULTIPLIER);
		updateModifier(livingEntity.getAttribute(Attributes.MAX_HEALTH), MAX_HEALTH_ID, levelHealthBonus, AttributeModifier.Operation.ADD_VALUE);
		updateModifier(livingEntity.getAttribute(Attributes.MAX_HEALTH), MAX_HEALTH_STEP_ID, steppedHealthBonus, AttributeModifier.Operation.ADD_VALUE);
		updateModifier(livingEntity.getAttribute(Attributes.ATTACK_DAMAGE), ATTACK_DAMAGE_ID, attackPerLevelMultiplier, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
		updateModifier(livingEntity.getAttribute(Attributes.ATTACK_DAMAGE), ATTACK_DAMAGE_STEP_ID, levelBonusSteps * STEP_ATTACK_DAMAGE_BONUS * (1.0D + attackPerLevelMultiplier), AttributeModifier.Operation.ADD_VALUE);
		double armorPerLevel = scaling.armorPerLevel() != null ? scaling.armorPerLevel() : 0.0D;
		int armorScalingLevel = Math.min(Math.max(MINIMUM_MANUAL_EXTRA_LEVEL, monsterLevel), MAX_ARMOR_SCALING_LEVEL);
		int armorLevelBonusSteps = levelBonusSteps(armorScalingLevel);
		double armorAmount = livingEntity instanceof Enemy
			? armorScalingLevel * armorPerLevel + armorLevelBonusSteps * STEP_ARMOR_BONUS
			: 0.0D;
		double armorToughnessAmount = livingEntity instanceof Enemy
			? armorLevelBonusSteps * STEP_ARMOR_TOUGHNESS_BONUS
			: 0.0D;
		updateModifier(livingEntity.getAttribute(Attributes.ARMOR), ARMOR_ID, armorAmount, AttributeModifier.Operation.ADD_VALUE);
		updateModifier(livingEntity.getAttribute(Attributes.ARMOR_TOUGHNESS), ARMOR_TOUGHNESS_ID, armorToughnessAmount, AttributeModifier.Operation.ADD_VALUE);

		// A newly levelled mob starts at full health; otherwise health is only clamped down to the
		// new maximum.
		if (newlyAssigned) {
			livingEntity.setHealth(livingEntity.getMaxHealth());
		} else {
			livingEntity.setHealth(Math.min((float) currentHealth, livingEntity.getMaxHealth()));
		}
	}

	/**
	 * Uses the attribute's base value, without modifiers, plus any extra health from the elite
	 * service, and never less than 1.
	 */
	private static double maxHealthScalingBase(LivingEntity livingEntity) {
		if (livingEntity == null) {
			return 1.0D;
		}
		AttributeInstance maxHealth = livingEntity.getAttribute(Attributes.MAX_HEALTH);
		double baseHealth = maxHealth != null
			? maxHealth.getBaseValue()
			: livingEntity.getMaxHealth();
		return Math.max(1.0D, baseHealth + ArpgEliteMonsterService.additionalBaseHealthForScaling(livingEntity));
	}

	private static int levelBonusSteps(int monsterLevel) {
		return Math.max(0, monsterLevel) / LEVEL_BONUS_STEP;
	}

	/**
	 * Keeps base + bonus within the tier: base 22 allows at most 2 (up to 24), and base 25 allows
	 * up to 24 (up to 49). A zero or negative roll gives 0.
	 */
	private static int cappedSpawnRandomBonusLevels(int baseLevel, int randomBonusLevels) {
		if (baseLevel < MINIMUM_MANUAL_EXTRA_LEVEL || randomBonusLevels <= 0) {
			return 0;
		}

		int tierEnd = ((Math.max(MINIMUM_MANUAL_EXTRA_LEVEL, baseLevel) / LEVEL_BONUS_STEP) + 1) * LEVEL_BONUS_STEP - 1;
		int remainingInsideTier = tierEnd - Math.max(MINIMUM_MANUAL_EXTRA_LEVEL, baseLevel);
		return Math.max(MINIMUM_MANUAL_EXTRA_LEVEL, Math.min(Math.max(MINIMUM_MANUAL_EXTRA_LEVEL, randomBonusLevels), remainingInsideTier));
	}

	/**
	 * After the dragon the maximum is fixed at 10 and the configured maximum is ignored. Otherwise
	 * the config value is used, raised to 0.
	 */
	private static int currentRandomBonusLevelsMax(ServerLevel level) {
		if (level != null && hasKilledEnderDragon(level)) {
			return DRAGON_KILLED_RANDOM_BONUS_LEVELS_MAX;
		}
		return Math.max(MINIMUM_MANUAL_EXTRA_LEVEL, ArpgGeneralConfig.current().monsterProgression().randomBonusLevelsMax());
	}

	/**
	 * An amount near 0 removes the modifier; an identical amount and operation leave it alone.
	 * Transient modifiers are not saved with the entity, so load handling reapplies them.
	 */
	private static void updateModifier(AttributeInstance attribute, Identifier modifierId, double amount, AttributeModifier.Operation operation) {
		if (attribute == null) {
			return;
		}

		AttributeModifier existing = attribute.getModifier(modifierId);
		if (Math.abs(amount) < 1.0E-6D) {
			if (existing != null) {
				attribute.removeModifier(modifierId);
			}
			return;
		}

		if (existing != null && Math.abs(existing.amount() - amount) < 1.0E-6D && existing.operation() == operation) {
			return;
		}

		attribute.addOrUpdateTransientModifier(new AttributeModifier(modifierId, amount, operation));
	}

	/**
	 * Applies a saved health fraction once, then clears it to -1 on every path. New levels discard
	 * it, because they already start at full health.
	 */
	private static void restoreStoredHealth(LivingEntity livingEntity, boolean newlyAssigned) {
		if (!(livingEntity instanceof ArpgMonsterLevelAccess access)) {
			return;
		}

		if (newlyAssigned || !access.callavio$hasStoredHealthRatio()) {
			access.callavio$setStoredHealthRatio(-1);
			return;
		}

		int storedHealthRatio = access.callavio$getStoredHealthRatio();
		access.callavio$setStoredHealthRatio(-1);

		float maxHealth = livingEntity.getMaxHealth();
		if (maxHealth <= 0.0F || storedHealthRatio < 0) {
			return;
		}

		// The stored ratio is kept in hundredths of a percent.
		float restoredHealth = Math.max(0.001F, Math.min(maxHealth, maxHealth * storedHealthRatio / 10000.0F));
		livingEntity.setHealth(restoredHealth);
	}

	/**
	 * Example: start level 10 at 1% and cap level 40 at 5%; level 25 is halfway, giving 3%. Above
	 * the cap, the cap chance times the high-level multiplier is used. The config multiplier is
	 * then applied and the result clamped to 0–100.
	 */
	private static double computeDropChance(int monsterLevel, ArpgMonsterConfig.CurrencyDrop drop) {
		ArpgGeneralConfig.MonsterCurrencyLootConfig monsterCurrencyConfig = ArpgGeneralConfig.current().loot().monsterCurrency();
		if (!monsterCurrencyConfig.enabled()) {
			return 0.0D;
		}
		if (monsterLevel < drop.startLevel()) {
			return 0.0D;
		}

		double baseChance;
		// When the cap level is not above the start level, every level from the start up gets the
		// cap chance flat, with no division by a zero range.
		if (drop.capLevel() <= drop.startLevel()) {
			baseChance = drop.capChancePercent();
		} else {
			double progress = Math.min(1.0D, (double) (monsterLevel - drop.startLevel()) / (double) (drop.capLevel() - drop.startLevel()));
			baseChance = drop.startChancePercent() + (drop.capChancePercent() - drop.startChancePercent()) * progress;
		}

		if (monsterLevel > drop.capLevel()) {
			baseChance = drop.capChancePercent() * computeHighLevelDropChanceMultiplier(monsterLevel, drop.capLevel());
		}
		return Math.max(0.0D, Math.min(100.0D, baseChance * monsterCurrencyConfig.chanceMultiplier()));
	}

	/**
	 * Example: cap 40, global cap 100, level 60: progress 20/60 gives about 1.067. If the cap is
	 * already at or above the global cap, the multiplier stays 1.
	 */
	private static double computeHighLevelDropChanceMultiplier(int monsterLevel, int capLevel) {
		int globalLevelCap = currentConfiguredGlobalLevelCap();
		if (capLevel >= globalLevelCap) {
			return 1.0D;
		}
		double progress = (double) (monsterLevel - capLevel) / (double) (globalLevelCap - capLevel);
		double clampedProgress = Math.max(0.0D, Math.min(1.0D, progress));
		return 1.0D + ((HIGH_LEVEL_DROP_CHANCE_MAX_MULTIPLIER - 1.0D) * clampedProgress);
	}

	/**
	 * Runs once per mob, guarded by the processed flag, which is set on every exit path. The held
	 * weapon is randomized first; non-affixable weapons and weapons that already carry data are
	 * left alone; otherwise the monster rolls are finalized.
	 */
	private static void assignWeaponQualityIfNeeded(Mob mob, int monsterLevel) {
		if (!(mob instanceof ArpgMonsterLevelAccess access) || access.callavio$hasProcessedWeaponQuality()) {
			return;
		}

		if (!ArpgGeneralConfig.current().monsterEquipment().weaponUpgradesEnabled()) {
			access.callavio$setProcessedWeaponQuality(true);
			return;
		}

		ItemStack mainHandItem = mob.getMainHandItem();
		ItemStack randomizedMainHandItem = ArpgMonsterEquipmentService.randomizeMonsterWeapon(mainHandItem, mob.getRandom(), monsterLevel);
		if (!ItemStack.matches(mainHandItem, randomizedMainHandItem)) {
			mob.setItemSlot(EquipmentSlot.MAINHAND, randomizedMainHandItem);
			mainHandItem = mob.getMainHandItem();
		}
		if (mainHandItem.isEmpty() || !ArpgWeaponHelper.isAffixableWeapon(mainHandItem)) {
			access.callavio$setProcessedWeaponQuality(true);
			return;
		}
		if (ArpgWeaponHelper.peekWeaponData(mainHandItem) != null) {
			access.callavio$setProcessedWeaponQuality(true);
			return;
		}

		ItemStack finalizedMainHandItem = finalizeMonsterWeaponRolls(mainHandItem, mob.getRandom(), monsterLevel, ArpgEliteMonsterService.eliteAffixCount(mob));
		if (!ItemStack.matches(mainHandItem, finalizedMainHandItem)) {
			mob.setItemSlot(EquipmentSlot.MAINHAND, finalizedMainHandItem);
		}
		access.callavio$setProcessedWeaponQuality(true);
	}

	/**
	 * Also runs once per mob. Non-elites get armor scaling from the equipment service. Each
	 * affixable armor piece without data gets a quality roll, and common results stay unchanged.
	 */
	private static void assignArmorQualityIfNeeded(Mob mob, int monsterLevel) {
		if (!(mob instanceof ArpgMonsterLevelAccess access) || access.callavio$hasProcessedArmorQuality()) {
			return;
		}

		if (!ArpgGeneralConfig.current().monsterEquipment().armorUpgradesEnabled()) {
			access.callavio$setProcessedArmorQuality(true);
			return;
		}

		boolean elite = ArpgEliteMonsterService.isElite(mob);
		if (!elite && mob.level() instanceof ServerLevel serverLevel) {
			ArpgMonsterEquipmentService.applyNonEliteArmorScaling(mob, serverLevel, monsterLevel);
		}
		for (EquipmentSlot slot : new EquipmentSlot[]{EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
			ItemStack armorItem = mob.getItemBySlot(slot);
			if (elite) {
				// Elite durability is set up before the affixable check, so it also reaches armor
				// that gets no affixes.
				ArpgEliteMonsterService.initializeEliteArmorDurability(armorItem, mob.getRandom());
			}
			if (armorItem.isEmpty() || !ArpgWeaponHelper.isAffixableArmor(armorItem)) {
				continue;
			}
			if (ArpgWeaponHelper.peekWeaponData(armorItem) != null) {
				continue;
			}
			ArpgItemQuality quality = ArpgGeneratedWeaponService.rollMonsterWeaponQuality(monsterLevel, mob.getRandom());
			if (quality.isCommon()) {
				continue;
			}
			ArpgGeneratedWeaponService.applyQualityAndRollAffixes(armorItem, quality, mob.getRandom());
		}
		access.callavio$setProcessedArmorQuality(true);
	}

	/**
	 * Elites always drop a usable held weapon, or never drop one. Non-affixable weapons keep their
	 * existing chance. Guaranteed weapons drop at the tuned 100%. Otherwise, example at level 20:
	 * 8.5 + 0.9×4 = 12.1%, doubled for a special variant to 24.2%, then tuned.
	 */
	public static void refreshMainhandWeaponDropChance(Mob mob) {
		if (mob == null || (!isHostileMonster(mob) && !isNeutralEliteCandidate(mob))) {
			return;
		}

		ItemStack mainHandItem = mob.getMainHandItem();
		if (ArpgEliteMonsterService.isElite(mob)) {
			if (ArpgEliteMonsterService.canEliteUseWeapons(mob) && !mainHandItem.isEmpty()) {
				mob.setGuaranteedDrop(EquipmentSlot.MAINHAND);
			} else {
				mob.setDropChance(EquipmentSlot.MAINHAND, 0.0F);
			}
			return;
		}
		if (mainHandItem.isEmpty() || !ArpgWeaponHelper.isAffixableWeapon(mainHandItem)) {
			return;
		}
		if (hasGuaranteedWeaponDrop(mainHandItem)) {
			double guaranteedDropChancePercent = ArpgMonsterDropTuningService.scaleArpgDropChancePercent(mob, 100.0D);
			if (guaranteedDropChancePercent >= 100.0D) {
				mob.setGuaranteedDrop(EquipmentSlot.MAINHAND);
			} else {
				mob.setDropChance(EquipmentSlot.MAINHAND, percentToDropChance(guaranteedDropChancePercent));
			}
			return;
		}
		double dropChancePercent = DEFAULT_MONSTER_MAINHAND_DROP_CHANCE_PERCENT + computeHeldWeaponExtraDropChancePercent(mob, currentDropLevel(mob));
		dropChancePercent = applyVariantDropChanceMultiplier(dropChancePercent, mainHandItem);
		dropChancePercent = ArpgMonsterDropTuningService.scaleArpgDropChancePercent(mob, dropChancePercent);
		mob.setDropChance(EquipmentSlot.MAINHAND, percentToDropChance(dropChancePercent));
	}

	/**
	 * Rolls only when the remembered state is false, meaning the monster was not holding an
	 * affixable weapon. A null (never remembered) or true state skips the roll, so armed mobs rely
	 * on their held-weapon drop.
	 */
	private static void spawnExtraWeaponRewardIfNeeded(Mob mob, ServerLevel level, Boolean hadAffixableMainhandBeforeDeath) {
		if (mob == null || level == null || hadAffixableMainhandBeforeDeath == null || hadAffixableMainhandBeforeDeath) {
			return;
		}

		int monsterLevel = currentDropLevel(mob);
		ItemStack rewardWeapon = rollExtraWeaponReward(mob, monsterLevel);
		if (rewardWeapon.isEmpty()) {
			return;
		}

		// Example: an elite with 2 affixes at level 20 gets 0.9 × (5 + 10) = 13.5% before the
		// variant multiplier and tuning.
		double dropChancePercent = computeUnarmedExtraDropChancePercent(mob, monsterLevel);
		dropChancePercent = applyVariantDropChanceMultiplier(dropChancePercent, rewardWeapon);
		dropChancePercent = ArpgMonsterDropTuningService.scaleArpgDropChancePercent(mob, dropChancePercent);
		if (!rollPercent(mob, dropChancePercent)) {
			return;
		}

		mob.spawnAtLocation(level, rewardWeapon);
	}

	/**
	 * The monster level is clamped to the drop range, and client-side or null mobs give 0.
	 */
	private static int currentDropLevel(Mob mob) {
		if (mob == null || !(mob.level() instanceof ServerLevel serverLevel)) {
			return MINIMUM_MANUAL_EXTRA_LEVEL;
		}
		return clampDropLevel(serverLevel, getMonsterLevel(mob, serverLevel));
	}

	private static double computeHeldWeaponExtraDropChancePercent(Mob mob, int monsterLevel) {
		return baseExtraWeaponDropChancePercent(monsterLevel) * HELD_WEAPON_EXTRA_DROP_MULTIPLIER;
	}

	private static double computeUnarmedExtraDropChancePercent(Mob mob, int monsterLevel) {
		double chancePercent = baseExtraWeaponDropChancePercent(monsterLevel);
		if (!ArpgEliteMonsterService.isElite(mob)) {
			return chancePercent;
		}
		return chancePercent * (ELITE_EXTRA_DROP_MULTIPLIER_BASE
			+ ELITE_EXTRA_DROP_MULTIPLIER_PER_AFFIX * ArpgEliteMonsterService.eliteAffixCount(mob));
	}

	private static double baseExtraWeaponDropChancePercent(int monsterLevel) {
		return EXTRA_WEAPON_DROP_BASE_PERCENT + Math.max(0, monsterLevel) * EXTRA_WEAPON_DROP_PER_LEVEL_PERCENT;
	}

	/**
	 * Negative chances become 0; special variants double the chance, and the result is capped at
	 * 100.
	 */
	private static double applyVariantDropChanceMultiplier(double chancePercent, ItemStack weaponStack) {
		double adjustedChance = Math.max(0.0D, chancePercent);
		if (ArpgSpecialWeaponVariantService.hasVariant(weaponStack)) {
			adjustedChance *= VARIANT_DROP_CHANCE_MULTIPLIER;
		}
		return Math.min(100.0D, adjustedChance);
	}

	private static float percentToDropChance(double chancePercent) {
		return (float) (Math.max(0.0D, Math.min(100.0D, chancePercent)) / 100.0D);
	}

	private static boolean rollPercent(Mob mob, double chancePercent) {
		// A chance of 0 or less never succeeds; anything from 100 up always succeeds.
		return mob != null && chancePercent > 0.0D && mob.getRandom().nextDouble() < Math.max(0.0D, Math.min(100.0D, chancePercent)) / 100.0D;
	}

	/**
	 * A single-item template is randomized and then finalized like a held weapon. If randomizing
	 * gives nothing affixable, the result is EMPTY and no reward spawns.
	 */
	private static ItemStack rollExtraWeaponReward(Mob mob, int monsterLevel) {
		ItemStack templateStack = extraWeaponRewardTemplate(mob);
		if (templateStack.isEmpty()) {
			return ItemStack.EMPTY;
		}
		ItemStack rewardStack = ArpgMonsterEquipmentService.randomizeMonsterWeapon(templateStack.copyWithCount(1), mob.getRandom(), monsterLevel);
		if (rewardStack.isEmpty() || !ArpgWeaponHelper.isAffixableWeapon(rewardStack)) {
			return ItemStack.EMPTY;
		}
		return finalizeMonsterWeaponRolls(rewardStack, mob.getRandom(), monsterLevel, ArpgEliteMonsterService.eliteAffixCount(mob));
	}

	/**
	 * Tries a special variant first. A rune weapon roll returns its own stack, which can get a
	 * sealed fixed affix. Otherwise quality is rolled: common results can get a transmutation and
	 * a sealed fixed affix, while better results get quality and affixes, then a possible
	 * transmutation, with no sealed affix step.
	 */
	private static ItemStack finalizeMonsterWeaponRolls(ItemStack weaponStack, RandomSource random, int monsterLevel, int eliteAffixCount) {
		if (weaponStack.isEmpty()) {
			return ItemStack.EMPTY;
		}
		ArpgSpecialWeaponVariantService.maybeApplyMonsterVariant(weaponStack, random, eliteAffixCount);
		Optional<ItemStack> runeWeapon = ArpgRuneCursedService.maybeRollNonCraftRuneWeapon(weaponStack, random);
		if (runeWeapon.isPresent()) {
			ItemStack runeStack = runeWeapon.get();
			ArpgSealedFixedAffixService.maybeApplyNonCraftSealedFixedAffix(runeStack, random);
			return runeStack;
		}
		ArpgItemQuality quality = ArpgGeneratedWeaponService.rollMonsterWeaponQuality(monsterLevel, random);
		if (quality.isCommon()) {
			ArpgWeaponTransmutationService.maybeApplyGeneratedTransmutation(weaponStack, random);
			ArpgSealedFixedAffixService.maybeApplyNonCraftSealedFixedAffix(weaponStack, random);
			return weaponStack;
		}
		ArpgGeneratedWeaponService.applyQualityAndRollAffixes(weaponStack, quality, random);
		ArpgWeaponTransmutationService.maybeApplyGeneratedTransmutation(weaponStack, random);
		return weaponStack;
	}

	/**
	 * Prefers a copy of the held affixable weapon. Otherwise the checks run in order, the first
	 * match wins, and an iron sword is the default.
	 */
	private static ItemStack extraWeaponRewardTemplate(Mob mob) {
		ItemStack mainHandItem = mob.getMainHandItem();
		if (!mainHandItem.isEmpty() && ArpgWeaponHelper.isAffixableWeapon(mainHandItem)) {
			return mainHandItem.copyWithCount(1);
		}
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

	/**
	 * Weapons with sealed fixed affixes, the rune cursed variant or legendary quality count as
	 * guaranteed drops; weapons with no data never do.
	 */
	private static boolean hasGuaranteedWeaponDrop(ItemStack stack) {
		ArpgWeaponData weaponData = ArpgWeaponHelper.peekWeaponData(stack);
		if (weaponData == null) {
			return false;
		}
		return !weaponData.sealedFixedAffixes().isEmpty()
			|| weaponData.cursedVariant() == ArpgCursedVariant.RUNE
			|| weaponData.quality() == ArpgItemQuality.LEGENDARY;
	}

	/**
	 * A hit counts as monster damage when the attacker, the direct entity or the projectile owner
	 * is a hostile monster or a neutral elite candidate.
	 */
	private static boolean isMonsterDamageSource(DamageSource damageSource) {
		if (damageSource == null) {
			return false;
		}
		if (isMonsterDamageEntity(damageSource.getEntity()) || isMonsterDamageEntity(damageSource.getDirectEntity())) {
			return true;
		}
		if (damageSource.getDirectEntity() instanceof Projectile projectile) {
			return isMonsterDamageEntity(projectile.getOwner());
		}
		return false;
	}

	private static boolean isMonsterDamageEntity(Entity entity) {
		return entity instanceof LivingEntity livingEntity && isMonsterProgressionTarget(livingEntity);
	}

	private static boolean isHostileMonster(LivingEntity livingEntity) {
		return livingEntity instanceof Enemy;
	}

	private static boolean isNeutralEliteCandidate(LivingEntity livingEntity) {
		return livingEntity != null && livingEntity.getType().builtInRegistryHolder().is(ArpgEntityTags.ELITE_NEUTRAL_CANDIDATES);
	}

	private static boolean isMonsterProgressionTarget(LivingEntity livingEntity) {
		return isHostileMonster(livingEntity) || isNeutralEliteCandidate(livingEntity);
	}

	private static void clearRememberedPreDeathWeaponState(Entity entity) {
		if (entity != null) {
			PRE_DEATH_AFFIXABLE_MAINHAND.remove(entity.getUUID());
		}
	}

	/**
	 * Removing the entry while reading it keeps the map from growing; null means no state was
	 * remembered.
	 */
	private static Boolean consumeRememberedPreDeathWeaponState(LivingEntity livingEntity) {
		return livingEntity == null ? null : PRE_DEATH_AFFIXABLE_MAINHAND.remove(livingEntity.getUUID());
	}

	/**
	 * All modifier ids share the runeforged namespace.
	 */
	private static Identifier id(String path) {
		return Identifier.fromNamespaceAndPath("runeforged", path);
	}

	/**
	 * newlyAssigned triggers full health and discards saved health; changedExisting triggers
	 * rescaling in getMonsterLevel.
	 */
	private record ResolvedMonsterLevel(int level, boolean newlyAssigned, boolean changedExisting) {
	}

	/**
	 * Display-only snapshot of how the current base level was built, including the cap and whether
	 * an override is active.
	 */
	public record CurrentBaseLevelBreakdown(
		boolean levelsEnabled,
		int baseLevel,
		double rawAreaLevel,
		int areaLevel,
		double difficultyContribution,
		double distanceContribution,
		int depthContribution,
		int heightContribution,
		double dimensionContribution,
		int minimumContribution,
		int timeContribution,
		int witherContribution,
		int dragonContribution,
		int manualExtraLevelContribution,
		int deathLevelDownContribution,
		int unclampedBaseLevel,
		int levelCap,
		boolean manualLevelOverrideActive
	) {
		/**
		 * Used when there is no level or position, or levels are off; every number is 0.
		 */
		private static CurrentBaseLevelBreakdown disabled() {
			return new CurrentBaseLevelBreakdown(false, 0, 0.0D, 0, 0.0D, 0.0D, 0, 0, 0.0D, 0, 0, 0, 0, 0, 0, 0, 0, false);
		}

		/**
		 * True only when levels are enabled and the sum before clamping exceeds the cap; with an
		 * override active the two are equal, so this is false.
		 */
		public boolean capped() {
			return levelsEnabled && unclampedBaseLevel > levelCap;
		}
	}
}
