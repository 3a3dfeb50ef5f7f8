/*
 * Handles right-click weapon skills: it works out which of six skills a held stack grants, checks
 * readiness, hunger, hand and cooldown rules, and then, on the server, picks targets and deals
 * scaled damage with debuffs, movement, durability wear and cooldowns. Item use and entity use
 * share one sequence: skill resolution, gating checks, a swing, then a split by side. The client
 * applies Lion's Slash motion and a predicted cooldown. The server runs activateSkill, then
 * charges food, durability and a 1.5x cooldown on success, or only a normal cooldown on failure.
 * Lion's Slash is kept in a static pending list that the end-of-server-tick hook advances until
 * the player lands or 12 ticks pass. The tooltip builders reuse the same skill resolution, so the
 * text matches the main-hand skill.
 */
package com.callavio.combat;

import com.callavio.advancement.ArpgAdvancementService;
import com.callavio.config.ArpgGeneralConfig;
import com.callavio.item.ArpgCustomWeapons;
import com.callavio.item.ArpgItemTags;
import com.callavio.item.ArpgSpecialWeaponVariantService;
import com.callavio.mixin.LivingEntityLastHurtAccessor;
import com.callavio.mixin.PlayerCriticalAttackInvoker;
import com.callavio.monster.ArpgEliteMonsterService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Static-only service with a private constructor. Its only mutable state is PENDING_LION_SLASHES,
 * and every method that touches that list synchronizes on the class.
 */
public final class ArpgWeaponSkillService {
    private static final float FULLY_CHARGED_THRESHOLD = 1.0f;
    /**
     * Hunger units taken per activated skill. They come out of saturation while any is left, and
     * otherwise out of the food level.
     */
    private static final int FOOD_COST = 1;
    /**
     * Cooldown scale after a skill fires. At attack speed 1.6 the main-hand cooldown is 20 / 1.6 *
     * 1.5 = 18.75 ticks, which applyUseCooldown rounds up to 19 for the item cooldown.
     */
    private static final float COOLDOWN_MULTIPLIER = 1.5f;
    /**
     * Used when the swing happens but the skill finds nothing to act on. The weapon still waits
     * one ordinary attack interval, for example 12.5 ticks at attack speed 1.6.
     */
    private static final float NORMAL_COOLDOWN_MULTIPLIER = 1.0f;
    /**
     * Gray used for the condition line, which only the detailed tooltip shows.
     */
    private static final int DETAIL_GRAY_COLOR = 0x7F7F7F;
    private static final int SKILL_NAME_COLOR = 0xFFFFFF;
    /**
     * Shared by the Slice slowness duration and the armor break expiry: 80 ticks, or four seconds
     * at 20 ticks per second.
     */
    private static final int DAGGER_SLICE_DURATION_TICKS = 20 * 4;
    /**
     * Amplifier 1 gives Slowness II.
     */
    private static final int DAGGER_SLICE_SLOWNESS_AMPLIFIER = 1;
    /**
     * Slice armor break is 20% of the target's armor with a floor of 4 points, before elite
     * scaling. A target with 30 armor loses 6; one with 10 armor loses 4, because the floor wins.
     */
    private static final double DAGGER_SLICE_ARMOR_BREAK_PERCENT = 0.20D;
    private static final double DAGGER_SLICE_ARMOR_BREAK_MIN = 4.0D;
    /**
     * Line picks grow each candidate box by this much before clipping the look ray, so near misses
     * count. A mob whose box sits 0.4 blocks off the ray still qualifies.
     */
    private static final double LINE_HITBOX_INFLATE = 0.45D;
    /**
     * Wider growth used only by the per-tick Lion's Slash sweep. Targets whose boxes come within
     * 0.95 blocks of the look ray are caught.
     */
    private static final double LION_SLASH_HITBOX_INFLATE = 0.95D;

    /**
     * Pierce reaches 25% beyond the normal interaction range; for example, 3 blocks becomes 3.75.
     */
    private static final double RAPIER_RANGE_MULTIPLIER = 1.25D;
    /**
     * The reposition distance is the weapon's retreat stat doubled. When the stat is zero or
     * negative, 0.5 is used instead, so the push becomes 1.0.
     */
    private static final double RAPIER_RETREAT_MULTIPLIER = 2.0D;
    private static final double PIERCE_DEFAULT_RETREAT_DISTANCE = 0.5D;
    /**
     * Minimum horizontal speed, in blocks per tick, at which known speed or velocity decides the
     * reposition direction. It is compared squared, against 0.0064.
     */
    private static final double RAPIER_MOVEMENT_DIRECTION_MIN_SPEED = 0.08D;
    /**
     * Halves the reposition push while the player is off the ground and not riding.
     */
    private static final double AIRBORNE_RAPIER_MOVEMENT_MULTIPLIER = 0.5D;
    /**
     * Sweep reaches 1.25x the normal range and covers a 135-degree arc, 67.5 degrees to each side
     * of the horizontal look. cos(67.5°) ≈ 0.383 is the dot-product floor.
     */
    private static final double SCYTHE_RANGE_MULTIPLIER = 1.25D;
    private static final double SCYTHE_HALF_ANGLE_DEGREES = 67.5D;
    /**
     * Sweep starts at 75% damage. Sweeping bonuses are added on top only during a ground sweep.
     */
    private static final double SCYTHE_BASE_DAMAGE_MULTIPLIER = 0.75D;
    /**
     * Vertical speed Lion's Slash forces every tick. applyLionSlashMotion uses Math.min, so a
     * faster existing fall is kept.
     */
    private static final double GREATSWORD_DESCENT_SPEED = -1.25D;
    /**
     * Axe Slash ignores half the target's armor with a floor of 10 points. 30 armor gives 15; 8
     * armor gives 10.
     */
    private static final double AXE_SLASH_ARMOR_IGNORE_PERCENT = 0.50D;
    private static final double AXE_SLASH_ARMOR_IGNORE_MIN = 10.0D;
    /**
     * Heavy Strike scales its resolved breakdown by 1.35, splashes nearby targets at 0.35 plus the
     * weapon's sweeping percent, and knocks back at 1.5x the base strength.
     */
    private static final double HEAVY_STRIKE_DAMAGE_MULTIPLIER = 1.35D;
    private static final double HEAVY_STRIKE_SWEEP_DAMAGE_MULTIPLIER = 0.35D;
    private static final double HEAVY_STRIKE_KNOCKBACK_MULTIPLIER = 1.5D;

    /**
     * Durability spent by the activation itself, on top of the hurtEnemy wear that
     * damageWeaponOnce applies.
     */
    private static final int SKILL_EXTRA_DURABILITY_COST = 1;
    /**
     * Added to the 10-tick hurt immunity a Slice target gets, for 14 ticks in total.
     */
    private static final int DAGGER_EXTRA_INVULNERABLE_TICKS = 4;
    /**
     * Upper bound on the life of one Lion's Slash, counted on the player's own tickCount rather
     * than the server clock.
     */
    private static final int LION_SLASH_MAX_DURATION_TICKS = 12;

    /**
     * Active Lion's Slash runs. They are added, iterated and scanned only inside static
     * synchronized methods, so all access shares the class lock.
     */
    private static final List<PendingLionSlash> PENDING_LION_SLASHES = new ArrayList<>();

    private ArpgWeaponSkillService() {
    }

    /**
     * Must run once during init. Registering twice would attach both listeners twice, so each
     * pending slash would advance twice per server tick.
     */
    public static void register() {
        UseItemCallback.EVENT.register(ArpgWeaponSkillService::tryUseItemSkill);
        ServerTickEvents.END_SERVER_TICK.register(server -> tickPendingLionSlashes());
    }

    /**
     * Entry point for right-clicks without an entity. The gates run in order and each returns PASS
     * so normal use continues: config, skill resolution, dagger deferral, item cooldown, the
     * axe-on-block check, then canUseSkill's readiness, food and hand rules. The swing happens
     * only after every gate passes.
     */
    public static InteractionResult tryUseItemSkill(Player player, Level level, InteractionHand hand) {
        if (!weaponSkillsEnabled()) {
            return InteractionResult.PASS;
        }
        ItemStack weapon = player.getItemInHand(hand);
        WeaponSkill skill = resolveSkill(weapon, hand);
        if (skill == null) {
            return InteractionResult.PASS;
        }
        if (shouldDeferMainhandDaggerSkillToOffhand(player, hand, weapon, skill)) {
            return InteractionResult.PASS;
        }
        if (isSkillUseOnCooldown(player, weapon)) {
            return InteractionResult.PASS;
        }
        // An axe aimed at a block in pick range skips its skill, so vanilla block interactions
        // such as log stripping still happen.
        if (skill == WeaponSkill.AXE_SLASH && shouldPreserveVanillaAxeUse(player, weapon)) {
            return InteractionResult.PASS;
        }
        if (!canUseSkill(player, hand, weapon, skill)) {
            return InteractionResult.PASS;
        }

        // The swing is sent before the client/server split, so the animation plays whether or not
        // the skill finds a target.
        player.swing(hand, true);
        // The client cannot run the hit logic. It only mirrors the Lion's Slash motion and
        // predicts the cooldown from its own target search; the server's result decides food,
        // durability and the real cooldown.
        if (level.isClientSide()) {
            applyClientSideSkillMotion(player, skill);
            applyPredictedCooldown(player, hand, weapon, skill, null);
        } else if (level instanceof ServerLevel serverLevel) {
            boolean skillActivated = activateSkill(serverLevel, player, hand, weapon, skill, null);
            // A failed activation still costs one ordinary attack cooldown, but no food and no
            // extra durability.
            if (skillActivated) {
                consumeFood(player);
                damageWeaponForSkillActivation(player, hand, weapon);
                applySkillCooldown(player, hand, weapon);
            } else {
                applyNormalCooldown(player, hand, weapon);
            }
        }
        // Returns SUCCESS on the client and CONSUME on the server.
        return handledItemUseResult(level);
    }

    /**
     * Entry point for right-clicking an entity. The main-hand skill gets the first chance; if it
     * cannot run, the off-hand skill is tried. The clicked entity is passed as the preferred
     * target, so it is hit first when it is within reach, even off the exact look ray.
     */
    public static InteractionResult tryUseEntitySkill(Player player, Level level, InteractionHand hand, Entity entity) {
        if (!weaponSkillsEnabled()) {
            return InteractionResult.PASS;
        }
        if (!ArpgOffhandAttackService.isRightClickAttackTarget(entity)) {
            return InteractionResult.PASS;
        }
        if (!(entity instanceof LivingEntity livingTarget) || !livingTarget.isAlive()) {
            return InteractionResult.PASS;
        }
        ItemStack mainhandWeapon = player.getMainHandItem();
        // A click arriving for the off hand resolves no skill for either hand, so it always ends
        // in PASS.
        WeaponSkill mainhandSkill = hand == InteractionHand.MAIN_HAND ? resolveSkill(mainhandWeapon, InteractionHand.MAIN_HAND) : null;
        // This path has no axe-on-block check. A main-hand dagger with a non-dagger off-hand item
        // skips this branch and falls through to the off-hand attempt.
        if (mainhandSkill != null
            && !shouldDeferMainhandDaggerSkillToOffhand(player, InteractionHand.MAIN_HAND, mainhandWeapon, mainhandSkill)
            && !isSkillUseOnCooldown(player, mainhandWeapon)
            && canUseSkill(player, InteractionHand.MAIN_HAND, mainhandWeapon, mainhandSkill)) {
            player.swing(InteractionHand.MAIN_HAND, true);
            if (level.isClientSide()) {
                applyClientSideSkillMotion(player, mainhandSkill);
                applyPredictedCooldown(player, InteractionHand.MAIN_HAND, mainhandWeapon, mainhandSkill, livingTarget);
            } else if (level instanceof ServerLevel serverLevel) {
                boolean skillActivated = activateSkill(serverLevel, player, InteractionHand.MAIN_HAND, mainhandWeapon, mainhandSkill, livingTarget);
                if (skillActivated) {
                    consumeFood(player);
                    damageWeaponForSkillActivation(player, InteractionHand.MAIN_HAND, mainhandWeapon);
                    applySkillCooldown(player, InteractionHand.MAIN_HAND, mainhandWeapon);
                } else {
                    applyNormalCooldown(player, InteractionHand.MAIN_HAND, mainhandWeapon);
                }
            }
            // Returns CONSUME on both sides, unlike handledItemUseResult.
            return InteractionResult.CONSUME;
        }
        // Reached when the main hand has no skill, is deferred, is on item cooldown, or fails
        // canUseSkill.
        ItemStack offhandWeapon = player.getOffhandItem();
        WeaponSkill offhandSkill = hand == InteractionHand.MAIN_HAND ? resolveSkill(offhandWeapon, InteractionHand.OFF_HAND) : null;
        // The off-hand attempt has no deferral check; canUseSkill still requires off-hand
        // readiness and, for Slice, a weapon-like main hand.
        if (offhandSkill == null || isSkillUseOnCooldown(player, offhandWeapon) || !canUseSkill(player, InteractionHand.OFF_HAND, offhandWeapon, offhandSkill)) {
            return InteractionResult.PASS;
        }

        player.swing(InteractionHand.OFF_HAND, true);
        if (level.isClientSide()) {
            applyClientSideSkillMotion(player, offhandSkill);
            applyPredictedCooldown(player, InteractionHand.OFF_HAND, offhandWeapon, offhandSkill, livingTarget);
        } else if (level instanceof ServerLevel serverLevel) {
            boolean skillActivated = activateSkill(serverLevel, player, InteractionHand.OFF_HAND, offhandWeapon, offhandSkill, livingTarget);
            if (skillActivated) {
                consumeFood(player);
                damageWeaponForSkillActivation(player, InteractionHand.OFF_HAND, offhandWeapon);
                applySkillCooldown(player, InteractionHand.OFF_HAND, offhandWeapon);
            } else {
                applyNormalCooldown(player, InteractionHand.OFF_HAND, offhandWeapon);
            }
        }
        return InteractionResult.CONSUME;
    }

    /**
     * Items with the spear tag get their own lines and return early. Other stacks show the
     * main-hand skill's name and effect, plus the condition when details are requested. The
     * returned list is immutable.
     */
    public static List<Component> buildTooltipLines(ItemStack stack, boolean showDetails) {
        if (!weaponSkillsEnabled()) {
            return List.of();
        }
        List<Component> vanillaSpearLines = buildVanillaSpearTooltipLines(stack, showDetails);
        if (!vanillaSpearLines.isEmpty()) {
            return vanillaSpearLines;
        }
        WeaponSkill skill = resolveTooltipSkill(stack);
        if (skill == null) {
            return List.of();
        }

        List<Component> lines = new ArrayList<>();
        lines.add(Component.translatableWithFallback(skill.nameKey(), skill.nameFallback()).withStyle(style -> style.withColor(SKILL_NAME_COLOR).withItalic(false)));
        lines.add(Component.translatableWithFallback(skill.effectKey(), skill.effectFallback()).withStyle(style -> style.withColor(SKILL_NAME_COLOR).withItalic(false)));
        if (showDetails) {
            lines.add(Component.translatableWithFallback(skill.conditionKey(), skill.conditionFallback()).withStyle(style -> style.withColor(DETAIL_GRAY_COLOR).withItalic(false)));
        }
        return List.copyOf(lines);
    }

    /**
     * True when the stack has spear tooltip lines or resolves to a main-hand skill, with weapon
     * skills enabled.
     */
    public static boolean hasDetails(ItemStack stack) {
        return weaponSkillsEnabled() && (!buildVanillaSpearTooltipLines(stack, true).isEmpty() || resolveTooltipSkill(stack) != null);
    }

    /**
     * Same gray as DETAIL_GRAY_COLOR, used for the halberd condition line.
     */
    private static final int SPEAR_SKILL_DETAIL_COLOR = 0x7F7F7F;

    /**
     * The halberd variant shows Sweep and, in detail mode, its condition. Every other eligible
     * spear shows Charge with no condition line. Effect and condition text go through
     * appendTooltipTextLines, so translations may span several lines.
     */
    private static List<Component> buildVanillaSpearTooltipLines(ItemStack stack, boolean showDetails) {
        if (!isVanillaSpearTooltipWeapon(stack)) {
            return List.of();
        }
        String variantId = ArpgSpecialWeaponVariantService.currentVariantId(stack).orElse(null);
        boolean halberd = "halberd".equals(variantId);
        String skillId = halberd ? "sweep" : "charge";
        String fallbackName = halberd ? "Weapon Skill: Sweep" : "Weapon Skill: Charge";
        String fallbackEffect = halberd
            ? "Perform a wide sweeping attack"
            : "Hold to build momentum, then unleash a powerful rushing thrust based on speed";
        String fallbackCondition = "Can only be used while single wielding";
        List<Component> lines = new ArrayList<>();
        lines.add(Component.translatableWithFallback("tooltip.runeforged.weapon_skill." + skillId + ".name", fallbackName)
            .withStyle(style -> style.withColor(SKILL_NAME_COLOR).withItalic(false)));
        appendTooltipTextLines(lines, SKILL_NAME_COLOR, "tooltip.runeforged.weapon_skill." + skillId + ".effect", fallbackEffect);
        if (showDetails && halberd) {
            appendTooltipTextLines(lines, SPEAR_SKILL_DETAIL_COLOR, "tooltip.runeforged.weapon_skill." + skillId + ".condition", fallbackCondition);
        }
        return List.copyOf(lines);
    }

    /**
     * Resolves the translated string once and splits it on any line break (\R). The limit of -1
     * keeps trailing empty pieces, so text ending in a newline adds a blank line. Each piece
     * becomes its own literal component with the given color and no italics.
     */
    private static void appendTooltipTextLines(List<Component> lines, int color, String key, String fallback) {
        String resolved = Component.translatableWithFallback(key, fallback).getString();
        for (String splitLine : resolved.split("\\R", -1)) {
            lines.add(Component.literal(splitLine).withStyle(style -> style.withColor(color).withItalic(false)));
        }
    }

    /**
     * A hand must be ready first: the off hand through the off-hand attack timer, the main hand
     * through the main-hand timer. Food comes next, then the per-skill hand rules. Slice from the
     * off hand needs a weapon-like main-hand item. Every other skill needs the main hand and an
     * empty off hand, and Lion's Slash also needs the player off the ground with no valid slash
     * already pending.
     */
    private static boolean canUseSkill(Player player, InteractionHand hand, ItemStack weapon, WeaponSkill skill) {
        if (player == null || weapon == null || weapon.isEmpty() || skill == null) {
            return false;
        }
        if (hand == InteractionHand.OFF_HAND) {
            if (!ArpgAttackCooldowns.isOffhandReady(player)) {
                return false;
            }
        } else if (!isSkillAttackFullyCharged(player)) {
            return false;
        }
        if (!canAffordSkillFoodCost(player)) {
            return false;
        }
        return switch (skill) {
            case SLICE -> hand == InteractionHand.MAIN_HAND || ArpgOffhandAttackService.isWeaponLike(player.getMainHandItem());
            case PIERCE, SWEEP, HEAVY_STRIKE, AXE_SLASH -> hand == InteractionHand.MAIN_HAND && player.getOffhandItem().isEmpty();
            case LION_SLASH -> hand == InteractionHand.MAIN_HAND && player.getOffhandItem().isEmpty() && !player.onGround() && !hasPendingLionSlash(player);
        };
    }

    /**
     * Dispatches to the skill's executor. The returned boolean decides whether food, extra
     * durability and the longer cooldown are charged.
     */
    private static boolean activateSkill(ServerLevel level, Player player, InteractionHand hand, ItemStack weapon, WeaponSkill skill, LivingEntity preferredTarget) {
        return switch (skill) {
            case SLICE -> executeSlice(level, player, hand, weapon, preferredTarget);
            case PIERCE -> executePierce(level, player, hand, weapon, preferredTarget);
            case SWEEP -> executeSweep(level, player, hand, weapon, preferredTarget);
            case HEAVY_STRIKE -> executeHeavyStrike(level, player, hand, weapon, preferredTarget);
            case AXE_SLASH -> executeAxeSlash(level, player, hand, weapon, preferredTarget);
            case LION_SLASH -> executeLionSlash(level, player, hand, weapon, preferredTarget);
        };
    }

    /**
     * Hits the first line target at full damage, then applies Slowness II for 80 ticks, the armor
     * break and particles, and wears the weapon once. Returns false when no target is on the line
     * or when the target's hurtServer rejects the damage.
     */
    private static boolean executeSlice(ServerLevel level, Player player, InteractionHand hand, ItemStack weapon, LivingEntity preferredTarget) {
        LivingEntity target = selectSingleTarget(player, weapon, preferredTarget);
        if (target == null) {
            return false;
        }
        AttackApplicationResult result = applySkillHit(level, player, hand, weapon, target, 1.0D, false);
        if (!result.hit()) {
            return false;
        }
        // The player is passed as the source of the effect.
        target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, DAGGER_SLICE_DURATION_TICKS, DAGGER_SLICE_SLOWNESS_AMPLIFIER, false, true, true), player);
        applyArmorBreak(target);
        spawnSliceDebuffParticles(level, target);
        damageWeaponOnce(player, hand, weapon, target);
        return true;
    }

    /**
     * Aborts when an entity that blocks right-click attacks is on the ray no farther than the
     * nearest valid target. Past that check it hits every line target and then pushes the player,
     * so Pierce counts as activated even when nothing was hit.
     */
    private static boolean executePierce(ServerLevel level, Player player, InteractionHand hand, ItemStack weapon, LivingEntity preferredTarget) {
        double range = ArpgPlayerAttributeService.effectiveInteractionRange(player, weapon) * RAPIER_RANGE_MULTIPLIER;
        if (hasBlockingInteractionTargetInPierceLine(player, range)) {
            return false;
        }
        List<LivingEntity> targets = selectLineTargets(player, range, preferredTarget);
        // Velocity is captured before the hits and restored afterwards, so any motion the hits
        // gave the player is dropped before the reposition push is added.
        Vec3 baseMovement = player.getDeltaMovement();
        double retreatDistance = ArpgWeaponCombatStats.from(weapon).retreatDistance();
        if (retreatDistance <= 0.0D) {
            retreatDistance = PIERCE_DEFAULT_RETREAT_DISTANCE;
        }
        double repositionDistance = retreatDistance * RAPIER_RETREAT_MULTIPLIER;
        LivingEntity firstHit = null;
        for (LivingEntity target : targets) {
            // Every target takes full damage. Only the first successful hit is kept, to steer the
            // retreat and to receive the weapon wear.
            AttackApplicationResult result = applySkillHit(level, player, hand, weapon, target, 1.0D, false);
            if (result.hit() && firstHit == null) {
                firstHit = target;
            }
        }
        if (firstHit != null) {
            player.setDeltaMovement(baseMovement);
            // hurtMarked makes the server send the changed velocity to the client.
            player.hurtMarked = true;
            applyRapierReposition(player, firstHit, repositionDistance);
            damageWeaponOnce(player, hand, weapon, firstHit);
            return true;
        }
        applyRapierReposition(player, null, repositionDistance);
        return true;
    }

    /**
     * Hits every target in the arc. Damage starts at 0.75x and rises by the sweeping bonuses
     * during a still ground sweep. Each target that is hit is knocked along the player's facing,
     * and the skill succeeds only if at least one target took damage.
     */
    private static boolean executeSweep(ServerLevel level, Player player, InteractionHand hand, ItemStack weapon, LivingEntity preferredTarget) {
        double range = ArpgPlayerAttributeService.effectiveInteractionRange(player, weapon) * SCYTHE_RANGE_MULTIPLIER;
        ArpgWeaponCombatStats stats = ArpgWeaponCombatStats.from(weapon);
        List<LivingEntity> targets = selectSweepTargets(player, range, preferredTarget);
        if (targets.isEmpty()) {
            return false;
        }
        boolean canApplyBonusSweep = shouldPerformGroundSweep(player);
        double damageMultiplier = SCYTHE_BASE_DAMAGE_MULTIPLIER;
        if (canApplyBonusSweep) {
            // Example: a 20% sweeping stat and a sweeping damage ratio of 0.5 give 0.75 + 0.2 +
            // 0.5 = 1.45.
            damageMultiplier += sweepSkillBonusMultiplier(player, stats);
        }
        playSweepEffect(level, player);
        LivingEntity firstHit = null;
        for (LivingEntity target : targets) {
            // The 1.0 applies to base damage before affixes; damageMultiplier scales the final
            // breakdown.
            AttackApplicationResult result = applySkillHit(level, player, hand, weapon, target, 1.0D, damageMultiplier, false);
            if (result.hit()) {
                // The offset passed is the reverse of the yaw facing vector. knockback pushes
                // opposite its offset, so targets move along the player's facing with strength
                // 0.4.
                target.knockback(0.4D, Mth.sin(player.getYRot() * ((float)Math.PI / 180.0F)), -Mth.cos(player.getYRot() * ((float)Math.PI / 180.0F)), level.damageSources().playerAttack(player), 0.0F);
                if (firstHit == null) {
                    firstHit = target;
                }
            }
        }
        // Called even when nothing was hit; damageWeaponOnce does nothing for a null target.
        damageWeaponOnce(player, hand, weapon, firstHit);
        return firstHit != null;
    }

    /**
     * Sum of the weapon's sweeping percent as a fraction and the player's sweeping damage ratio
     * attribute, each floored at zero. A null argument contributes 0.
     */
    private static double sweepSkillBonusMultiplier(Player player, ArpgWeaponCombatStats stats) {
        double sweepingDamageBonus = stats == null ? 0.0D : Math.max(0.0D, stats.sweepingDamagePercent()) / 100.0D;
        double sweepingEdgeBonus = player == null ? 0.0D : Math.max(0.0D, player.getAttributeValue(Attributes.SWEEPING_DAMAGE_RATIO));
        return sweepingDamageBonus + sweepingEdgeBonus;
    }

    /**
     * One main target at 1.35x with stronger knockback. When canUseSkillLeapAttack holds, the hit
     * is a leap attack with 1.5x base damage and no splash. Otherwise a still, grounded player
     * also splashes the other arc targets within normal range.
     */
    private static boolean executeHeavyStrike(ServerLevel level, Player player, InteractionHand hand, ItemStack weapon, LivingEntity preferredTarget) {
        LivingEntity target = selectSingleTarget(player, weapon, preferredTarget);
        if (target == null) {
            return false;
        }
        boolean leapAttack = canUseSkillLeapAttack(player, target);
        AttackApplicationResult result = applySkillHit(level, player, hand, weapon, target, 1.0D, HEAVY_STRIKE_DAMAGE_MULTIPLIER, leapAttack);
        if (!result.hit()) {
            return false;
        }
        applyKnockback(player, target, HEAVY_STRIKE_KNOCKBACK_MULTIPLIER);
        // The splash uses the normal range rather than the 1.25x Sweep range, and skips the main
        // target so it is not hit twice.
        if (!leapAttack && shouldPerformGroundSweep(player)) {
            playSweepEffect(level, player);
            double range = ArpgPlayerAttributeService.effectiveInteractionRange(player, weapon);
            // Example: a 15% sweeping stat gives 0.35 + 0.15 = 0.50 of the resolved damage against
            // each nearby target.
            double sweepMultiplier = HEAVY_STRIKE_SWEEP_DAMAGE_MULTIPLIER + (Math.max(0.0D, ArpgWeaponCombatStats.from(weapon).sweepingDamagePercent()) / 100.0D);
            for (LivingEntity nearby : selectSweepTargets(player, range, null)) {
                if (nearby == target) {
                    continue;
                }
                applySkillHit(level, player, hand, weapon, nearby, 1.0D, sweepMultiplier, false);
            }
        }
        // Weapon wear happens once, against the main target only; splash hits add none.
        damageWeaponOnce(player, hand, weapon, target);
        return true;
    }

    /**
     * Single target at base damage. The armor to ignore is computed from the target's armor before
     * the hit, and the hit becomes a leap attack when a critical would apply.
     */
    private static boolean executeAxeSlash(ServerLevel level, Player player, InteractionHand hand, ItemStack weapon, LivingEntity preferredTarget) {
        LivingEntity target = selectSingleTarget(player, weapon, preferredTarget);
        if (target == null) {
            return false;
        }
        boolean leapAttack = canUseSkillLeapAttack(player, target);
        double armorIgnore = resolveArmorReductionAmount(target, AXE_SLASH_ARMOR_IGNORE_PERCENT, AXE_SLASH_ARMOR_IGNORE_MIN);
        AttackApplicationResult result = applySkillHit(level, player, hand, weapon, target, 1.0D, 1.0D, leapAttack, armorIgnore);
        if (!result.hit()) {
            return false;
        }
        damageWeaponOnce(player, hand, weapon, target);
        return true;
    }

    /**
     * Forces the descent, registers a pending slash that expires 12 player ticks later, and runs
     * its first sweep at once with the clicked entity preferred. Always returns true, so food and
     * durability are charged even if the first sweep hits nothing.
     */
    private static synchronized boolean executeLionSlash(ServerLevel level, Player player, InteractionHand hand, ItemStack weapon, LivingEntity preferredTarget) {
        applyLionSlashMotion(player);
        PendingLionSlash pending = new PendingLionSlash(
            player,
            hand,
            weapon,
            player.tickCount + LION_SLASH_MAX_DURATION_TICKS,
            new HashSet<>(),
            false
        );
        PENDING_LION_SLASHES.add(pending);
        // This immediate sweep is the only one that can favor a clicked target; later ticks pass
        // no preferred target.
        tickPendingLionSlash(pending, preferredTarget);
        return true;
    }

    /**
     * Shorthand with no breakdown scaling besides the weapon skill bonus and no armor ignore.
     */
    private static AttackApplicationResult applySkillHit(
        ServerLevel level,
        Player player,
        InteractionHand hand,
        ItemStack weapon,
        LivingEntity target,
        double damageMultiplier,
        boolean forceLeapAttack
    ) {
        return applySkillHit(level, player, hand, weapon, target, damageMultiplier, 1.0D, forceLeapAttack, 0.0D);
    }

    /**
     * Shorthand without armor ignore.
     */
    private static AttackApplicationResult applySkillHit(
        ServerLevel level,
        Player player,
        InteractionHand hand,
        ItemStack weapon,
        LivingEntity target,
        double baseDamageMultiplier,
        double breakdownMultiplier,
        boolean forceLeapAttack
    ) {
        return applySkillHit(level, player, hand, weapon, target, baseDamageMultiplier, breakdownMultiplier, forceLeapAttack, 0.0D);
    }

    /**
     * Resolves base damage and affixes, then scales the whole breakdown by the caller's multiplier
     * times the weapon's skill damage bonus. Only the physical part is passed to hurtServer; the
     * other elements travel in the breakdown handed to applyPostHitEffects. A rejected hurt
     * returns a miss and triggers nothing else.
     */
    private static AttackApplicationResult applySkillHit(
        ServerLevel level,
        Player player,
        InteractionHand hand,
        ItemStack weapon,
        LivingEntity target,
        double baseDamageMultiplier,
        double breakdownMultiplier,
        boolean forceLeapAttack,
        double extraIgnoreArmorFlat
    ) {
        ArpgAttackAffixService.AttackBreakdown breakdown = resolveSkillBreakdown(
            level,
            player,
            hand,
            weapon,
            target,
            baseDamageMultiplier,
            forceLeapAttack,
            extraIgnoreArmorFlat
        );
        // Example: a breakdown multiplier of 1.35 with a 20% skill damage stat scales every
        // element by 1.35 * 1.2 = 1.62.
        breakdown = scaleBreakdown(breakdown, breakdownMultiplier * weaponSkillDamageMultiplier(weapon));
        // Weapons with the piercing-physical affix use the mod's pierce damage type, with the
        // player as both the direct and the causing entity.
        DamageSource attackSource = ArpgUniqueAffixService.usesPiercingPhysical(weapon)
            ? ArpgDamageTypes.create(level, ArpgDamageTypes.PHYSICAL_PIERCE, player, player)
            : level.damageSources().playerAttack(player);
        if (!target.hurtServer(level, attackSource, breakdown.physicalDamage())) {
            return AttackApplicationResult.miss();
        }

        float displayedDamage = ArpgAttackAffixService.applyPostHitEffects(player, weapon, target, breakdown);
        // Re-resolves this weapon's skill for the hand, so only Slice weapons set the extended
        // immunity window.
        if (resolveSkill(weapon, hand) == WeaponSkill.SLICE) {
            applyDaggerInvulnerability(target, breakdown);
        }
        // The popup appears only when post-hit processing reports damage above zero.
        if (displayedDamage > 0.0F) {
            ArpgDamagePopupService.spawn(target, breakdown, displayedDamage);
        }
        // Kill advancements fire only when this hit left the target dead. Off-hand kills also
        // count toward the off-hand advancement.
        if (!target.isAlive()) {
            ArpgAdvancementService.onWeaponSkillKill(player);
            if (hand == InteractionHand.OFF_HAND) {
                ArpgAdvancementService.onOffhandKill(player);
            }
        }
        player.setLastHurtMob(target);
        return new AttackApplicationResult(true, target, breakdown);
    }

    /**
     * Base damage is the off-hand service's computed damage for the off hand, or the attack damage
     * attribute otherwise. The item's bonus against this target is added, then the skill
     * multiplier is applied, then 1.5x for a leap. Example: 7 damage, no bonus, multiplier 1.0 and
     * a leap give 10.5, which is passed as both damage arguments to resolveAttack.
     */
    private static ArpgAttackAffixService.AttackBreakdown resolveSkillBreakdown(
        ServerLevel level,
        Player player,
        InteractionHand hand,
        ItemStack weapon,
        LivingEntity target,
        double damageMultiplier,
        boolean forceLeapAttack,
        double extraIgnoreArmorFlat
    ) {
        // This source is used only to ask the item for its attack damage bonus; the real hurt
        // source is chosen in applySkillHit.
        DamageSource previewSource = level.damageSources().playerAttack(player);
        double baseDamage = hand == InteractionHand.OFF_HAND
            ? ArpgOffhandAttackService.computeAttackDamage(player, weapon)
            : player.getAttributeValue(Attributes.ATTACK_DAMAGE);
        baseDamage = Math.max(0.0D, baseDamage);
        baseDamage += weapon.getItem().getAttackDamageBonus(target, (float)baseDamage, previewSource);
        baseDamage *= Math.max(0.0D, damageMultiplier);
        if (forceLeapAttack) {
            baseDamage *= 1.5D;
        }
        float resolvedBaseDamage = (float)Math.max(0.0D, baseDamage);
        return ArpgAttackAffixService.resolveAttack(player, weapon, target, resolvedBaseDamage, resolvedBaseDamage, forceLeapAttack, false, extraIgnoreArmorFlat);
    }

    /**
     * Turns the weapon skill damage stat into a factor: 25 gives 1.25, and negative values count
     * as 0.
     */
    private static double weaponSkillDamageMultiplier(ItemStack weapon) {
        double bonusPercent = Math.max(0.0D, ArpgWeaponCombatStats.from(weapon).weaponSkillDamagePercent());
        return 1.0D + (bonusPercent / 100.0D);
    }

    /**
     * Multiplies each damage element, clamping at zero, and keeps the critical and slayer flags. A
     * multiplier within 1e-6 of 1 returns the same object, and a null breakdown stays null.
     */
    private static ArpgAttackAffixService.AttackBreakdown scaleBreakdown(ArpgAttackAffixService.AttackBreakdown breakdown, double multiplier) {
        if (breakdown == null) {
            return null;
        }
        if (Math.abs(multiplier - 1.0D) < 1.0E-6D) {
            return breakdown;
        }
        float physical = (float)Math.max(0.0D, breakdown.physicalDamage() * multiplier);
        float fire = (float)Math.max(0.0D, breakdown.fireDamage() * multiplier);
        float ice = (float)Math.max(0.0D, breakdown.iceDamage() * multiplier);
        float lightning = (float)Math.max(0.0D, breakdown.lightningDamage() * multiplier);
        float holy = (float)Math.max(0.0D, breakdown.holyDamage() * multiplier);
        // If scaling leaves no physical damage while an element remains, physical is set to 0.001,
        // so the hurt call in applySkillHit is not made with zero.
        if (physical <= 0.0F && (fire > 0.0F || ice > 0.0F || lightning > 0.0F || holy > 0.0F)) {
            physical = 0.001F;
        }
        return new ArpgAttackAffixService.AttackBreakdown(physical, fire, ice, lightning, holy, breakdown.criticalStrike(), breakdown.slayerTriggered());
    }

    /**
     * First entry of the line search at normal range: the preferred target if it qualifies, else
     * the closest entity on the ray, or null.
     */
    private static LivingEntity selectSingleTarget(Player player, ItemStack weapon, LivingEntity preferredTarget) {
        List<LivingEntity> lineTargets = selectLineTargets(player, ArpgPlayerAttributeService.effectiveInteractionRange(player, weapon), preferredTarget);
        return lineTargets.isEmpty() ? null : lineTargets.getFirst();
    }

    private static List<LivingEntity> selectLineTargets(Player player, double range, LivingEntity preferredTarget) {
        return selectLineTargets(player, range, preferredTarget, LINE_HITBOX_INFLATE);
    }

    /**
     * Candidates come from a box around the player grown by range + 1 horizontally and 2
     * vertically. They are kept when their inflated box clips the eye ray and the player can see
     * them, then sorted by squared distance. The preferred target only needs reach, not the ray,
     * and goes first; the LinkedHashSet keeps that order and drops its repeat from the sorted
     * pass.
     */
    private static List<LivingEntity> selectLineTargets(Player player, double range, LivingEntity preferredTarget, double hitboxInflate) {
        Vec3 eyePosition = player.getEyePosition();
        Vec3 look = player.getViewVector(1.0F).normalize();
        Vec3 end = eyePosition.add(look.scale(range));
        AABB searchBox = player.getBoundingBox().inflate(range + 1.0D, 2.0D, range + 1.0D);
        List<LivingEntity> candidates = player.level().getEntitiesOfClass(LivingEntity.class, searchBox, entity -> isValidSkillTarget(player, entity));
        Set<LivingEntity> targets = new LinkedHashSet<>();
        // withinReach adds 0.75 blocks to the range, so a clicked target slightly beyond the ray's
        // end still counts.
        if (preferredTarget != null && isValidSkillTarget(player, preferredTarget) && withinReach(player, preferredTarget, range)) {
            targets.add(preferredTarget);
        }
        candidates.stream()
            .filter(entity -> entity.getBoundingBox().inflate(hitboxInflate).clip(eyePosition, end).isPresent())
            .filter(player::hasLineOfSight)
            .sorted((left, right) -> Double.compare(player.distanceToSqr(left), player.distanceToSqr(right)))
            .forEach(targets::add);
        return List.copyOf(targets);
    }

    /**
     * Arc version of the search. It takes the horizontal look and returns every valid, reachable,
     * visible entity within 67.5 degrees of it, closest first, with a qualifying preferred target
     * at the front.
     */
    private static List<LivingEntity> selectSweepTargets(Player player, double range, LivingEntity preferredTarget) {
        Vec3 look = player.getViewVector(1.0F);
        Vec3 resolvedHorizontalLook = new Vec3(look.x, 0.0D, look.z);
        // Looking straight up or down leaves almost no horizontal look. The yaw-derived vector
        // (-sin, cos) is the facing direction used instead.
        if (resolvedHorizontalLook.lengthSqr() < 1.0E-6D) {
            resolvedHorizontalLook = new Vec3(-Mth.sin(player.getYRot() * ((float)Math.PI / 180.0F)), 0.0D, Mth.cos(player.getYRot() * ((float)Math.PI / 180.0F)));
        }
        Vec3 horizontalLook = resolvedHorizontalLook.normalize();
        double angleCos = Math.cos(Math.toRadians(SCYTHE_HALF_ANGLE_DEGREES));
        AABB searchBox = player.getBoundingBox().inflate(range + 1.0D, 2.0D, range + 1.0D);
        Set<LivingEntity> targets = new LinkedHashSet<>();
        if (preferredTarget != null && isSweepTarget(player, preferredTarget, horizontalLook, range, angleCos)) {
            targets.add(preferredTarget);
        }
        player.level().getEntitiesOfClass(
                LivingEntity.class,
                searchBox,
                entity -> isSweepTarget(player, entity, horizontalLook, range, angleCos)
            ).stream()
            .sorted((left, right) -> Double.compare(player.distanceToSqr(left), player.distanceToSqr(right)))
            .forEach(targets::add);
        return List.copyOf(targets);
    }

    /**
     * The angle is measured between feet positions, not eyes. An entity whose horizontal offset is
     * under 1e-3 blocks counts at any angle. Example: a target 3 blocks to the side and 1 ahead
     * gives a dot of about 0.32, below 0.383, so it is excluded.
     */
    private static boolean isSweepTarget(Player player, LivingEntity entity, Vec3 horizontalLook, double range, double angleCos) {
        if (!isValidSkillTarget(player, entity) || !withinReach(player, entity, range) || !player.hasLineOfSight(entity)) {
            return false;
        }
        Vec3 toTarget = entity.position().subtract(player.position());
        Vec3 horizontalToTarget = new Vec3(toTarget.x, 0.0D, toTarget.z);
        if (horizontalToTarget.lengthSqr() < 1.0E-6D) {
            return true;
        }
        return horizontalLook.dot(horizontalToTarget.normalize()) >= angleCos;
    }

    /**
     * Measures from the player's position to the entity's position. Range 3 allows 3.75 blocks,
     * compared squared against about 14.06.
     */
    private static boolean withinReach(Player player, LivingEntity entity, double range) {
        double maxDistance = Math.max(0.0D, range) + 0.75D;
        return player.distanceToSqr(entity) <= maxDistance * maxDistance;
    }

    /**
     * Rejects null, the player, dead or non-attackable entities, entities that skip attacks from
     * this player, entities the off-hand service rules out as right-click targets, marker armor
     * stands, and allies.
     */
    private static boolean isValidSkillTarget(Player player, LivingEntity entity) {
        if (entity == null || entity == player || !entity.isAlive() || !entity.isAttackable() || entity.skipAttackInteraction(player)) {
            return false;
        }
        if (!ArpgOffhandAttackService.isRightClickAttackTarget(entity)) {
            return false;
        }
        if (entity instanceof ArmorStand armorStand && armorStand.isMarker()) {
            return false;
        }
        return !player.isAlliedTo(entity);
    }

    /**
     * Compares where the ray first enters the nearest blocker's exact box with where it enters the
     * nearest valid target's box grown by 0.45. No blocker gives false. A blocker with no valid
     * target, or at equal or smaller distance, gives true; for example, a blocker at 2.0² against
     * a target at 3.0² stops the pierce.
     */
    private static boolean hasBlockingInteractionTargetInPierceLine(Player player, double range) {
        double blockedDistanceSquared = findClosestPierceEntityHitDistanceSquared(
            player,
            range,
            entity -> isBlockingPierceInteractionTarget(player, entity),
            0.0D
        );
        // NaN means no blocker was found; isFinite rejects both NaN and infinity.
        if (!Double.isFinite(blockedDistanceSquared)) {
            return false;
        }
        double validTargetDistanceSquared = findClosestPierceEntityHitDistanceSquared(
            player,
            range,
            entity -> entity instanceof LivingEntity livingEntity && isValidSkillTarget(player, livingEntity),
            LINE_HITBOX_INFLATE
        );
        return !Double.isFinite(validTargetDistanceSquared) || blockedDistanceSquared <= validTargetDistanceSquared;
    }

    private static boolean isBlockingPierceInteractionTarget(Player player, Entity entity) {
        return entity != null && entity != player && entity.isAlive() && ArpgOffhandAttackService.isRightClickAttackBlocked(entity);
    }

    /**
     * Returns the squared distance from the eyes to the clip entry point of the closest matching
     * entity in line of sight. It returns NaN when nothing matches, or when the player or
     * predicate is null or the range is not positive.
     */
    private static double findClosestPierceEntityHitDistanceSquared(Player player, double range, Predicate<Entity> predicate, double hitboxInflate) {
        if (player == null || range <= 0.0D || predicate == null) {
            return Double.NaN;
        }
        Vec3 eyePosition = player.getEyePosition();
        Vec3 look = player.getViewVector(1.0F).normalize();
        Vec3 end = eyePosition.add(look.scale(range));
        AABB searchBox = player.getBoundingBox().inflate(range + 1.0D, 2.0D, range + 1.0D);
        double closestDistanceSquared = Double.POSITIVE_INFINITY;
        for (Entity entity : player.level().getEntitiesOfClass(Entity.class, searchBox, predicate::test)) {
            if (!player.hasLineOfSight(entity)) {
                continue;
            }
            Optional<Vec3> clipResult = entity.getBoundingBox().inflate(hitboxInflate).clip(eyePosition, end);
            if (clipResult.isEmpty()) {
                continue;
            }
            double hitDistanceSquared = clipResult.get().distanceToSqr(eyePosition);
            if (hitDistanceSquared < closestDistanceSquared) {
                closestDistanceSquared = hitDistanceSquared;
            }
        }
        // An untouched infinity becomes NaN, so callers test the result with isFinite alone.
        return Double.isFinite(closestDistanceSquared) ? closestDistanceSquared : Double.NaN;
    }

    /**
     * True only for a grounded, non-sprinting player whose horizontal movement this tick is below
     * (2.5 × getSpeed())². With getSpeed() at 0.1 the cutoff is 0.0625, which is 0.25 blocks per
     * tick.
     */
    private static boolean shouldPerformGroundSweep(Player player) {
        if (player == null || !player.onGround() || player.isSprinting()) {
            return false;
        }
        double horizontalMovement = player.getKnownMovement().horizontalDistanceSqr();
        double threshold = Mth.square(player.getSpeed() * 2.5F);
        return horizontalMovement < threshold;
    }

    /**
     * The client's guess at the server outcome, using the same target tests without dealing
     * damage. A wrong guess leaves the client cooldown different from the server's until the
     * server's own cooldown applies.
     */
    private static void applyPredictedCooldown(Player player, InteractionHand hand, ItemStack weapon, WeaponSkill skill, LivingEntity preferredTarget) {
        if (shouldTriggerSkillEffect(player, weapon, skill, preferredTarget)) {
            applySkillCooldown(player, hand, weapon);
            return;
        }
        applyNormalCooldown(player, hand, weapon);
    }

    /**
     * A non-null client level gets SUCCESS; anything else gets CONSUME.
     */
    private static InteractionResult handledItemUseResult(Level level) {
        return level != null && level.isClientSide() ? InteractionResult.SUCCESS : InteractionResult.CONSUME;
    }

    private static void applySkillCooldown(Player player, InteractionHand hand, ItemStack weapon) {
        applyCooldown(player, hand, weapon, COOLDOWN_MULTIPLIER);
    }

    private static void applyNormalCooldown(Player player, InteractionHand hand, ItemStack weapon) {
        applyCooldown(player, hand, weapon, NORMAL_COOLDOWN_MULTIPLIER);
    }

    /**
     * The off-hand cooldown comes from the off-hand service's attack delay; the main-hand cooldown
     * is 20 / attack speed, with the divisor floored at 1e-6. The item cooldown and that hand's
     * attack timer both receive the same tick count. Example: attack speed 2.0 with the skill
     * multiplier gives 15 ticks.
     */
    private static void applyCooldown(Player player, InteractionHand hand, ItemStack weapon, float multiplier) {
        float cooldownTicks = switch (hand) {
            case OFF_HAND -> ArpgOffhandAttackService.computeAttackStrengthDelayTicks(player, weapon) * multiplier;
            case MAIN_HAND -> (float)(20.0D / Math.max(0.000001D, player.getAttributeValue(Attributes.ATTACK_SPEED)) * multiplier);
        };
        applyUseCooldown(player, weapon, cooldownTicks);
        if (hand == InteractionHand.OFF_HAND) {
            ArpgAttackCooldowns.applyOffhandCooldown(player, cooldownTicks);
        } else {
            ArpgAttackCooldowns.applyMainhandCooldown(player, cooldownTicks);
        }
    }

    /**
     * The item cooldown is tracked per item by the player's cooldown tracker, so while it runs it
     * blocks the skill from either hand.
     */
    private static boolean isSkillUseOnCooldown(Player player, ItemStack weapon) {
        return player != null && weapon != null && !weapon.isEmpty() && player.getCooldowns().isOnCooldown(weapon);
    }

    /**
     * Rounds up and never sets less than 1 tick: 18.75 becomes 19 and 0.3 becomes 1. Non-positive
     * durations are skipped.
     */
    private static void applyUseCooldown(Player player, ItemStack weapon, float cooldownTicks) {
        if (player == null || weapon == null || weapon.isEmpty() || cooldownTicks <= 0.0F) {
            return;
        }
        player.getCooldowns().addCooldown(weapon, Math.max(1, Mth.ceil(cooldownTicks)));
    }

    /**
     * Players with infinite materials always pass. Example without saturation: food 8 passes (8 -
     * 1 = 7 > 6) and food 7 fails. With saturation left, food 7 passes because the cost comes out
     * of saturation.
     */
    private static boolean canAffordSkillFoodCost(Player player) {
        if (player == null) {
            return false;
        }
        if (player.hasInfiniteMaterials()) {
            return true;
        }
        // Saturation is spent first; otherwise the food level must stay above the sprint threshold after paying.
        FoodData foodData = player.getFoodData();
        if (foodData.getSaturationLevel() > 0.0F) {
            return foodData.getFoodLevel() > 6;
        }
        return foodData.getFoodLevel() - FOOD_COST > 6;
    }

    /**
     * Matches the affordability check. It takes the cost from saturation while any remains,
     * clamping at 0, and otherwise from the food level. Saturation of 0.4 drops to 0 without
     * touching the food level.
     */
    private static void consumeFood(Player player) {
        if (player == null || player.hasInfiniteMaterials()) {
            return;
        }
        FoodData foodData = player.getFoodData();
        float saturation = foodData.getSaturationLevel();
        if (saturation > 0.0F) {
            foodData.setSaturation(Math.max(0.0F, saturation - FOOD_COST));
            return;
        }
        foodData.setFoodLevel(Math.max(0, foodData.getFoodLevel() - FOOD_COST));
    }

    /**
     * Main-hand readiness comes from ArpgAttackCooldowns, the same tracker that applyCooldown sets
     * for the main hand.
     */
    private static boolean isSkillAttackFullyCharged(Player player) {
        return player != null && ArpgAttackCooldowns.isMainhandReady(player);
    }

    /**
     * Only Lion's Slash has client-predicted motion; Pierce's reposition is applied on the server
     * only.
     */
    private static void applyClientSideSkillMotion(Player player, WeaponSkill skill) {
        if (skill == WeaponSkill.LION_SLASH) {
            applyLionSlashMotion(player);
        }
    }

    /**
     * Keeps horizontal motion and sets vertical speed to at most -1.25 blocks per tick, so a
     * faster fall is left alone. hurtMarked sends the result to the client.
     */
    private static void applyLionSlashMotion(Player player) {
        Vec3 movement = player.getDeltaMovement();
        player.setDeltaMovement(movement.x, Math.min(movement.y, GREATSWORD_DESCENT_SPEED), movement.z);
        player.hurtMarked = true;
    }

    /**
     * Plays the sweep sound at the player for everyone nearby, since the null player argument
     * excludes no one. It also spawns one sweep particle a block ahead along the facing, at half
     * the player's height.
     */
    private static void playSweepEffect(ServerLevel level, Player player) {
        double radians = player.getYRot() * (Math.PI / 180.0D);
        level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 1.0F, 1.0F);
        level.sendParticles(ParticleTypes.SWEEP_ATTACK, player.getX() - Mth.sin((float)radians), player.getY(0.5D), player.getZ() + Mth.cos((float)radians), 1, 0.0D, 0.0D, 0.0D, 0.0D);
    }

    /**
     * Applies only to entities carrying the mod's resistance state. The amount and the expiry only
     * grow, so a weaker or shorter break never replaces a stronger or longer one. Expiry is 80
     * ticks past the target's own tickCount.
     */
    private static void applyArmorBreak(LivingEntity target) {
        if (!(target instanceof ArpgResistanceStateAccess stateAccess)) {
            return;
        }
        int expireTick = Math.max(target.tickCount, 0) + DAGGER_SLICE_DURATION_TICKS;
        double armorBreakAmount = resolveArmorReductionAmount(target, DAGGER_SLICE_ARMOR_BREAK_PERCENT, DAGGER_SLICE_ARMOR_BREAK_MIN);
        stateAccess.callavio$setArmorBreakAmount(Math.max(stateAccess.callavio$getArmorBreakAmount(), armorBreakAmount));
        stateAccess.callavio$setArmorBreakExpireTick(Math.max(stateAccess.callavio$getArmorBreakExpireTick(), expireTick));
    }

    /**
     * Takes the larger of percent times current armor and the minimum, then passes it to the elite
     * service for scaling. Negative inputs count as 0, and a null target gets the minimum without
     * scaling.
     */
    private static double resolveArmorReductionAmount(LivingEntity target, double armorPercent, double minimumReduction) {
        double clampedPercent = Math.max(0.0D, armorPercent);
        double clampedMinimum = Math.max(0.0D, minimumReduction);
        if (target == null) {
            return clampedMinimum;
        }
        double armor = Math.max(0.0D, target.getArmorValue());
        double reduction = Math.max(clampedMinimum, armor * clampedPercent);
        return ArpgEliteMonsterService.scaleArmorPenetration(target, reduction);
    }

    /**
     * Visual only: snowflakes around the body for the slow, and crit sparks higher up.
     */
    private static void spawnSliceDebuffParticles(ServerLevel level, LivingEntity target) {
        level.sendParticles(ParticleTypes.SNOWFLAKE, target.getX(), target.getY(0.6D), target.getZ(), 8, 0.25D, 0.35D, 0.25D, 0.01D);
        level.sendParticles(ParticleTypes.CRIT, target.getX(), target.getY(0.8D), target.getZ(), 6, 0.2D, 0.25D, 0.2D, 0.0D);
    }

    /**
     * Raises the stored lastHurt to this hit's total damage, and never lowers it. Under vanilla
     * hurt immunity, a later hit inside the window counts only by how much it exceeds lastHurt. A
     * total of zero changes only the immunity window.
     */
    private static void applyDaggerInvulnerability(LivingEntity target, ArpgAttackAffixService.AttackBreakdown breakdown) {
        // Standard hurt immunity window plus extra ticks for dagger slices.
        target.invulnerableTime = 10 + DAGGER_EXTRA_INVULNERABLE_TICKS;
        float desiredLastHurt = Math.max(0.0F, breakdown.totalDamage());
        if (desiredLastHurt <= 0.0F) {
            return;
        }
        LivingEntityLastHurtAccessor accessor = (LivingEntityLastHurtAccessor)target;
        if (desiredLastHurt > accessor.callavio$getLastHurt()) {
            accessor.callavio$setLastHurt(desiredLastHurt);
        }
    }

    /**
     * Direction preference is movement input, then known speed, then velocity. With none of them,
     * the push goes away from the first target hit, or straight backward when nothing was hit.
     * Elytra flight cancels the push, and being airborne halves it.
     */
    private static void applyRapierReposition(Player player, Entity target, double moveDistance) {
        if (moveDistance <= 0.0D || player == null) {
            return;
        }
        double adjustedMoveDistance = adjustAirborneRapierMovement(player, moveDistance);
        Vec3 movementDirection = resolveHorizontalMovementDirection(player);
        if (movementDirection != null) {
            applyDirectionalMovement(player, movementDirection, adjustedMoveDistance);
            return;
        }
        if (target != null) {
            applyRetreat(player, target, adjustedMoveDistance);
            return;
        }
        applyBackwardRetreat(player, adjustedMoveDistance);
    }

    /**
     * Gliding gives no push at all. Airborne players who are not riding get half, so 2.0 becomes
     * 1.0.
     */
    private static double adjustAirborneRapierMovement(LivingEntity attacker, double moveDistance) {
        if (moveDistance <= 0.0D || attacker == null) {
            return moveDistance;
        }
        if (attacker.isFallFlying()) {
            return 0.0D;
        }
        if (!attacker.onGround() && !attacker.isPassenger()) {
            return moveDistance * AIRBORNE_RAPIER_MOVEMENT_MULTIPLIER;
        }
        return moveDistance;
    }

    /**
     * Returns a unit horizontal vector, or null when input and both motion sources are below their
     * thresholds.
     */
    private static Vec3 resolveHorizontalMovementDirection(Player player) {
        if (player == null) {
            return null;
        }
        Vec3 inputDirection = resolveHorizontalInputDirection(player);
        if (inputDirection != null) {
            return inputDirection;
        }
        Vec3 knownSpeed = player.getKnownSpeed();
        Vec3 horizontalKnownSpeed = new Vec3(knownSpeed.x, 0.0D, knownSpeed.z);
        if (horizontalKnownSpeed.lengthSqr() > Mth.square(RAPIER_MOVEMENT_DIRECTION_MIN_SPEED)) {
            return horizontalKnownSpeed.normalize();
        }
        Vec3 velocity = player.getDeltaMovement();
        Vec3 horizontalVelocity = new Vec3(velocity.x, 0.0D, velocity.z);
        if (horizontalVelocity.lengthSqr() > Mth.square(RAPIER_MOVEMENT_DIRECTION_MIN_SPEED)) {
            return horizontalVelocity.normalize();
        }
        return null;
    }

    /**
     * On the server, the last client move intent is used first. Otherwise xxa and zza are rotated
     * into world space; null means no input.
     */
    private static Vec3 resolveHorizontalInputDirection(Player player) {
        if (player == null) {
            return null;
        }
        if (player instanceof ServerPlayer serverPlayer) {
            Vec3 clientMoveIntent = serverPlayer.getLastClientMoveIntent();
            Vec3 horizontalClientMoveIntent = new Vec3(clientMoveIntent.x, 0.0D, clientMoveIntent.z);
            if (horizontalClientMoveIntent.lengthSqr() >= 1.0E-6D) {
                return horizontalClientMoveIntent.normalize();
            }
        }
        Vec3 localInput = new Vec3(player.xxa, 0.0D, player.zza);
        if (localInput.lengthSqr() < 1.0E-6D) {
            return null;
        }
        Vec3 normalizedInput = localInput.normalize();
        float yRotInRadians = player.getYRot() * ((float)Math.PI / 180.0F);
        float sin = Mth.sin(yRotInRadians);
        float cos = Mth.cos(yRotInRadians);
        // Rotate the local strafe/forward input into world space by the player's yaw.
        Vec3 worldInput = new Vec3(
            normalizedInput.x * cos - normalizedInput.z * sin,
            0.0D,
            normalizedInput.z * cos + normalizedInput.x * sin
        );
        return worldInput.lengthSqr() < 1.0E-6D ? null : worldInput.normalize();
    }

    /**
     * Sets horizontal velocity along the direction at the current horizontal speed plus the
     * distance, keeping vertical speed. Example: moving at 0.2 blocks per tick with a distance of
     * 1.0 gives 1.2 along the new direction, and the old heading is discarded.
     */
    private static void applyDirectionalMovement(LivingEntity attacker, Vec3 direction, double moveDistance) {
        if (attacker == null || direction == null || moveDistance <= 0.0D) {
            return;
        }
        Vec3 horizontalDirection = new Vec3(direction.x, 0.0D, direction.z);
        if (horizontalDirection.lengthSqr() < 1.0E-6D) {
            return;
        }
        Vec3 currentVelocity = attacker.getDeltaMovement();
        Vec3 currentHorizontalVelocity = new Vec3(currentVelocity.x, 0.0D, currentVelocity.z);
        double horizontalSpeed = currentHorizontalVelocity.length();
        Vec3 adjustedHorizontalVelocity = horizontalDirection.normalize().scale(horizontalSpeed + moveDistance);
        attacker.setDeltaMovement(adjustedHorizontalVelocity.x, currentVelocity.y, adjustedHorizontalVelocity.z);
        attacker.hurtMarked = true;
    }

    /**
     * Pushes horizontally away from the target's position. A target at the same x and z gives no
     * push.
     */
    private static void applyRetreat(LivingEntity attacker, Entity target, double retreatDistance) {
        if (retreatDistance <= 0.0D || attacker == null || target == null) {
            return;
        }
        double deltaX = attacker.getX() - target.getX();
        double deltaZ = attacker.getZ() - target.getZ();
        double distanceSquared = deltaX * deltaX + deltaZ * deltaZ;
        if (distanceSquared < 1.0E-6D) {
            return;
        }
        double distance = Math.sqrt(distanceSquared);
        applyDirectionalMovement(attacker, new Vec3(deltaX / distance, 0.0D, deltaZ / distance), retreatDistance);
    }

    /**
     * Backward is the reverse of the yaw facing vector (-sin, cos).
     */
    private static void applyBackwardRetreat(LivingEntity attacker, double retreatDistance) {
        if (retreatDistance <= 0.0D || attacker == null) {
            return;
        }
        float yRotInRadians = attacker.getYRot() * ((float)Math.PI / 180.0F);
        Vec3 backwardDirection = new Vec3(Mth.sin(yRotInRadians), 0.0D, -Mth.cos(yRotInRadians));
        applyDirectionalMovement(attacker, backwardDirection, retreatDistance);
    }

    /**
     * Strength is 0.4 × (1 + the knockback attribute) × the multiplier. The offset is player minus
     * target, and knockback pushes opposite its offset, so the target moves away from the player.
     * With a zero attribute and Heavy Strike's 1.5, the strength is 0.6.
     */
    private static void applyKnockback(Player player, LivingEntity target, double multiplier) {
        if (player == null || target == null || multiplier <= 0.0D) {
            return;
        }
        double deltaX = player.getX() - target.getX();
        double deltaZ = player.getZ() - target.getZ();
        double distanceSquared = deltaX * deltaX + deltaZ * deltaZ;
        if (distanceSquared < 1.0E-6D) {
            return;
        }
        double baseKnockback = 0.4D * (1.0D + Math.max(0.0D, player.getAttributeValue(Attributes.ATTACK_KNOCKBACK)));
        target.knockback(baseKnockback * multiplier, deltaX, deltaZ, player.level().damageSources().playerAttack(player), 0.0F);
    }

    /**
     * Runs the stack's hurtEnemy and postHurtEnemy hooks once, as a single melee hit would. A null
     * target or an empty stack does nothing.
     */
    private static void damageWeaponOnce(Player player, InteractionHand hand, ItemStack weapon, LivingEntity target) {
        if (weapon == null || weapon.isEmpty() || target == null) {
            return;
        }
        weapon.hurtEnemy(target, player);
        weapon.postHurtEnemy(target, player);
    }

    /**
     * Flat extra wear per activation, skipped for players with infinite materials. Any breakage is
     * reported against the equipment slot of the hand used.
     */
    private static void damageWeaponForSkillActivation(Player player, InteractionHand hand, ItemStack weapon) {
        if (player == null || weapon == null || weapon.isEmpty() || player.hasInfiniteMaterials()) {
            return;
        }
        weapon.hurtAndBreak(SKILL_EXTRA_DURABILITY_COST, player, hand.asEquipmentSlot());
    }

    /**
     * Each server tick it drops invalid entries, sweeps the valid ones, then removes any whose
     * player has landed or reached the expiry tick. The sweep runs before the landing check, so
     * the tick on which the player lands still hits.
     */
    private static synchronized void tickPendingLionSlashes() {
        Iterator<PendingLionSlash> iterator = PENDING_LION_SLASHES.iterator();
        while (iterator.hasNext()) {
            PendingLionSlash pending = iterator.next();
            if (!isPendingLionSlashValid(pending)) {
                iterator.remove();
                continue;
            }
            tickPendingLionSlash(pending, null);
            if (pending.player().onGround() || pending.player().tickCount >= pending.expireTick()) {
                iterator.remove();
            }
        }
    }

    /**
     * Reapplies the descent, then hits line targets within normal range using the wide 0.95 box.
     * Every hit is a leap attack with 1.5x base damage. An entity is struck at most once per
     * slash, and the weapon wears only on the first successful hit.
     */
    private static void tickPendingLionSlash(PendingLionSlash pending, LivingEntity preferredTarget) {
        Player player = pending.player();
        applyLionSlashMotion(player);
        double range = ArpgPlayerAttributeService.effectiveInteractionRange(player, pending.weapon());
        for (LivingEntity target : selectLineTargets(player, range, preferredTarget, LION_SLASH_HITBOX_INFLATE)) {
            // Set.add returns false for ids already recorded, which skips them. An id is recorded
            // before the hit, so a rejected hit is not retried on later ticks.
            if (!pending.hitEntityIds().add(target.getId())) {
                continue;
            }
            // The level type is checked by isPendingLionSlashValid on the tick path, and the first
            // call comes from the server executor.
            AttackApplicationResult result = applySkillHit((ServerLevel)player.level(), player, pending.hand(), pending.weapon(), target, 1.0D, true);
            if (result.hit() && !pending.weaponDamaged()) {
                damageWeaponOnce(player, pending.hand(), pending.weapon(), target);
                pending.markWeaponDamaged();
            }
        }
    }

    /**
     * Invalid once the player is removed, dead or off a server level, or once the stored stack is
     * empty, for example after it breaks.
     */
    private static boolean isPendingLionSlashValid(PendingLionSlash pending) {
        if (pending == null || pending.player() == null || pending.weapon() == null) {
            return false;
        }
        Player player = pending.player();
        return !player.isRemoved()
            && player.isAlive()
            && player.level() instanceof ServerLevel
            && !pending.weapon().isEmpty();
    }

    /**
     * Matches by object identity, so only the same Player instance counts. Entries are checked for
     * validity here but not for expiry.
     */
    private static synchronized boolean hasPendingLionSlash(Player player) {
        if (player == null) {
            return false;
        }
        for (PendingLionSlash pending : PENDING_LION_SLASHES) {
            if (pending.player() == player && isPendingLionSlashValid(pending)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Predicts success without dealing damage. Single-target skills need a line target, Pierce
     * needs no blocker ahead, Sweep needs an arc target, and Lion's Slash always succeeds.
     */
    private static boolean shouldTriggerSkillEffect(Player player, ItemStack weapon, WeaponSkill skill, LivingEntity preferredTarget) {
        if (player == null || weapon == null || weapon.isEmpty() || skill == null) {
            return false;
        }
        return switch (skill) {
            case SLICE, HEAVY_STRIKE, AXE_SLASH -> selectSingleTarget(player, weapon, preferredTarget) != null;
            case PIERCE -> !hasBlockingInteractionTargetInPierceLine(player, ArpgPlayerAttributeService.effectiveInteractionRange(player, weapon) * RAPIER_RANGE_MULTIPLIER);
            case SWEEP -> !selectSweepTargets(player, ArpgPlayerAttributeService.effectiveInteractionRange(player, weapon) * SCYTHE_RANGE_MULTIPLIER, preferredTarget).isEmpty();
            case LION_SLASH -> true;
        };
    }

    /**
     * True only for a main-hand dagger with Slice while the off hand holds a non-empty item that
     * is not a dagger. The main-hand skill then steps aside.
     */
    private static boolean shouldDeferMainhandDaggerSkillToOffhand(Player player, InteractionHand hand, ItemStack weapon, WeaponSkill skill) {
        if (player == null || hand != InteractionHand.MAIN_HAND || skill != WeaponSkill.SLICE || !isDaggerWeapon(weapon)) {
            return false;
        }
        ItemStack offhandItem = player.getOffhandItem();
        return offhandItem != null && !offhandItem.isEmpty() && !isDaggerWeapon(offhandItem);
    }

    /**
     * In the off hand only Slice is possible, from a Slice variant or a dagger without a variant;
     * any other variant gives no off-hand skill. In the main hand a variant wins; otherwise the
     * weapon class is checked in order: dagger, rapier, scythe, non-custom sword, non-custom axe,
     * greatsword.
     */
    private static WeaponSkill resolveSkill(ItemStack stack, InteractionHand hand) {
        if (stack == null || stack.isEmpty()) {
            return null;
        }
        WeaponSkill variantSkill = resolveVariantSkill(stack);
        if (hand == InteractionHand.OFF_HAND) {
            if (variantSkill == WeaponSkill.SLICE) {
                return WeaponSkill.SLICE;
            }
            if (variantSkill != null) {
                return null;
            }
            return isDaggerWeapon(stack) ? WeaponSkill.SLICE : null;
        }
        if (variantSkill != null) {
            return variantSkill;
        }
        if (isDaggerWeapon(stack)) {
            return WeaponSkill.SLICE;
        }
        if (isRapierWeapon(stack)) {
            return WeaponSkill.PIERCE;
        }
        if (isScytheWeapon(stack)) {
            return WeaponSkill.SWEEP;
        }
        if (isHeavyStrikeSword(stack)) {
            return WeaponSkill.HEAVY_STRIKE;
        }
        if (isHeavyStrikeAxe(stack)) {
            return WeaponSkill.AXE_SLASH;
        }
        if (isGreatswordWeapon(stack)) {
            return WeaponSkill.LION_SLASH;
        }
        return null;
    }

    /**
     * Maps special variant ids to skills regardless of the base weapon class. An unknown or
     * missing id returns null, and the caller then falls back to class checks.
     */
    private static WeaponSkill resolveVariantSkill(ItemStack stack) {
        String variantId = ArpgSpecialWeaponVariantService.currentVariantId(stack).orElse(null);
        if (variantId == null) {
            return null;
        }
        return switch (variantId) {
            case "ritual_dagger" -> WeaponSkill.PIERCE;
            case "broadsword", "two_handed_greatsword", "war_scythe" -> WeaponSkill.AXE_SLASH;
            case "heavy_rapier", "battle_axe", "short_dagger" -> WeaponSkill.HEAVY_STRIKE;
            case "halberd" -> WeaponSkill.SWEEP;
            case "foil", "hand_axe", "short_scythe" -> WeaponSkill.SLICE;
            case "longsword", "wide_greatsword" -> WeaponSkill.SWEEP;
            default -> null;
        };
    }

    /**
     * A leap attack happens when the player's critical-attack check passes for this target.
     * Players that do not implement the invoker never leap.
     */
    private static boolean canUseSkillLeapAttack(Player player, LivingEntity target) {
        return player != null
            && target != null
            && player instanceof PlayerCriticalAttackInvoker criticalAttackInvoker
            && criticalAttackInvoker.callavio$canCriticalAttack(target);
    }

    /**
     * Reads the current config on every call, so a change applies to the next use or tooltip.
     */
    private static boolean weaponSkillsEnabled() {
        return ArpgGeneralConfig.current().combat().weaponSkillsEnabled();
    }

    /**
     * Tooltips always describe the main-hand skill, including for daggers that can also be used
     * from the off hand.
     */
    private static WeaponSkill resolveTooltipSkill(ItemStack stack) {
        return resolveSkill(stack, InteractionHand.MAIN_HAND);
    }

    private static boolean isDaggerWeapon(ItemStack stack) {
        return ArpgCustomWeapons.isDagger(stack) || stack.is(ArpgItemTags.DAGGERS);
    }

    private static boolean isRapierWeapon(ItemStack stack) {
        return ArpgCustomWeapons.isRapier(stack) || stack.is(ArpgItemTags.RAPIERS);
    }

    private static boolean isGreatswordWeapon(ItemStack stack) {
        return ArpgCustomWeapons.isGreatsword(stack) || stack.is(ArpgItemTags.GREATSWORDS);
    }

    private static boolean isScytheWeapon(ItemStack stack) {
        return ArpgCustomWeapons.isScythe(stack) || stack.is(ArpgItemTags.SCYTHES);
    }

    /**
     * Spears with no variant, or with one of the three listed variants, get spear lines. Other
     * spear variants fall through to the skill resolver.
     */
    private static boolean isVanillaSpearTooltipWeapon(ItemStack stack) {
        if (stack == null || stack.isEmpty() || !stack.is(ArpgItemTags.SPEARS)) {
            return false;
        }
        String variantId = ArpgSpecialWeaponVariantService.currentVariantId(stack).orElse(null);
        return variantId == null
            || "short_spear".equals(variantId)
            || "holy_spear".equals(variantId)
            || "halberd".equals(variantId);
    }

    /**
     * Excludes the mod's custom weapons, so only vanilla-tagged swords outside them map to Heavy
     * Strike here.
     */
    private static boolean isHeavyStrikeSword(ItemStack stack) {
        return stack != null && !stack.isEmpty() && stack.is(ItemTags.SWORDS) && !ArpgCustomWeapons.isCustomWeapon(stack);
    }

    private static boolean isHeavyStrikeAxe(ItemStack stack) {
        return stack != null && !stack.isEmpty() && stack.is(ItemTags.AXES) && !ArpgCustomWeapons.isCustomWeapon(stack);
    }

    /**
     * Picks to at least 4.5 blocks, or to range + 1 if that is larger, ignoring fluids. Any block
     * hit keeps vanilla axe use, whether or not that block reacts to an axe.
     */
    private static boolean shouldPreserveVanillaAxeUse(Player player, ItemStack weapon) {
        if (player == null || weapon == null || weapon.isEmpty()) {
            return false;
        }
        double pickRange = Math.max(4.5D, ArpgPlayerAttributeService.effectiveInteractionRange(player, weapon) + 1.0D);
        HitResult hitResult = player.pick(pickRange, 0.0F, false);
        return hitResult != null && hitResult.getType() == HitResult.Type.BLOCK;
    }

    /**
     * The id builds translation keys tooltip.runeforged.weapon_skill.<id>.<suffix>, and the
     * fallbacks show when a key has no translation. AXE_SLASH uses the id "slash".
     */
    private enum WeaponSkill {
        SLICE("slice",
            "Weapon Skill: Slice",
            "Unleash a slicing strike that slows and sunders armor",
            "Can be used from the offhand while dual wielding"),
        PIERCE("pierce",
            "Weapon Skill: Pierce",
            "Perform a piercing thrust and retreat quickly",
            "Can only be used while single wielding"),
        SWEEP("sweep",
            "Weapon Skill: Sweep",
            "Perform a wide sweeping attack",
            "Can only be used while single wielding"),
        HEAVY_STRIKE("heavy_strike",
            "Weapon Skill: Heavy Strike",
            "Deliver a heavy blow that deals extra damage",
            "Can only be used while single wielding"),
        AXE_SLASH("slash",
            "Weapon Skill: Slash",
            "Deliver a slashing strike that cuts through armor",
            "Can only be used while single wielding"),
        LION_SLASH("lion_slash",
            "Weapon Skill: Lion's Slash",
            "Descend rapidly and deliver a heavy strike",
            "Can only be used while single wielding and airborne");

        private final String id;
        private final String nameFallback;
        private final String effectFallback;
        private final String conditionFallback;

        WeaponSkill(String id, String nameFallback, String effectFallback, String conditionFallback) {
            this.id = id;
            this.nameFallback = nameFallback;
            this.effectFallback = effectFallback;
            this.conditionFallback = conditionFallback;
        }

        private String nameKey() {
            return key("name");
        }

        private String effectKey() {
            return key("effect");
        }

        private String conditionKey() {
            return key("condition");
        }

        private String key(String suffix) {
            return "tooltip.runeforged.weapon_skill." + id + "." + suffix;
        }

        private String nameFallback() {
            return nameFallback;
        }

        private String effectFallback() {
            return effectFallback;
        }

        private String conditionFallback() {
            return conditionFallback;
        }
    }

    /**
     * hit is false only when made by miss(), which also leaves target and breakdown null.
     */
    private record AttackApplicationResult(boolean hit, LivingEntity target, ArpgAttackAffixService.AttackBreakdown breakdown) {
        private static AttackApplicationResult miss() {
            return new AttackApplicationResult(false, null, null);
        }
    }

    /**
     * Per-slash state. The player, hand, weapon and expiry are fixed at creation, while
     * hitEntityIds and weaponDamaged change across ticks. It is only touched under the class lock.
     */
    private static final class PendingLionSlash {
        private final Player player;
        private final InteractionHand hand;
        private final ItemStack weapon;
        /**
         * The player's tickCount at which the slash ends, set to the creation tick plus 12.
         */
        private final int expireTick;
        /**
         * Ids of entities already struck by this slash, whether or not the hit landed.
         */
        private final Set<Integer> hitEntityIds;
        /**
         * Set after the first successful hit, so weapon wear is applied once per slash.
         */
        private boolean weaponDamaged;

        private PendingLionSlash(Player player, InteractionHand hand, ItemStack weapon, int expireTick, Set<Integer> hitEntityIds, boolean weaponDamaged) {
            this.player = player;
            this.hand = hand;
            this.weapon = weapon;
            this.expireTick = expireTick;
            this.hitEntityIds = hitEntityIds;
            this.weaponDamaged = weaponDamaged;
        }

        private Player player() {
            return player;
        }

        private InteractionHand hand() {
            return hand;
        }

        private ItemStack weapon() {
            return weapon;
        }

        private int expireTick() {
            return expireTick;
        }

        private Set<Integer> hitEntityIds() {
            return hitEntityIds;
        }

        private boolean weaponDamaged() {
            return weaponDamaged;
        }

        private void markWeaponDamaged() {
            this.weaponDamaged = true;
        }
    }
}
