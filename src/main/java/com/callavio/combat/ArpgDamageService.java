/*
 * Applies this mod's combat damage to living entities on the server and splits it by element.
 * Physical hits go straight to vanilla damage. Fire, ice, lightning and holy hits are first cut by
 * three-quarters of the target's armor and by a percent resistance built from mob type, elite
 * bonuses and current conditions, then dealt through custom damage types. Primary elemental hits
 * also trigger side effects: fire burn stacks, ice slowness with creeper and blaze suppression,
 * lightning procs with a visual bolt and bonus damage, and holy heals for the attacker. Timed
 * debuffs and buffs are stored on entities as expiry ticks, which the resistance code reads back
 * on later hits.
 */
package com.callavio.combat;

import com.callavio.item.ArpgItemTags;
import com.callavio.mixin.BlazeInvoker;
import com.callavio.mixin.LivingEntityLastHurtAccessor;
import com.callavio.monster.ArpgEliteMonsterService;
import com.callavio.monster.ArpgMonsterService;

import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Blaze;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.item.ItemStack;

/**
 * Static-only holder. The constants below feed the scaledValue curves and give flat resistance
 * percents per mob group and per condition.
 */
public final class ArpgDamageService {
    /**
     * Damage breakpoints for scaledValue. Inputs are clamped to 0.5..12, and each MIN/MID/MAX
     * triple below is interpolated across them, with 6 as the knee of the curve.
     */
    private static final float MIN_EFFECT_DAMAGE = 0.5F;
    private static final float MID_EFFECT_DAMAGE = 6.0F;
    private static final float MAX_EFFECT_DAMAGE = 12.0F;
    private static final float FIRE_MIN_SECONDS = 1.0F;
    private static final float FIRE_MID_SECONDS = 4.0F;
    /**
     * Fire duration stops growing at 6 damage because mid and max are both 4 seconds. Burn damage
     * per second instead stays at 1 up to 6 damage and then rises to 2 at 12.
     */
    private static final float FIRE_MAX_SECONDS = 4.0F;
    private static final float FIRE_BURN_MIN_DPS = 1.0F;
    private static final float FIRE_BURN_MID_DPS = 1.0F;
    private static final float FIRE_BURN_MAX_DPS = 2.0F;
    private static final float ICE_MIN_SECONDS = 1.0F;
    private static final float ICE_MID_SECONDS = 4.0F;
    private static final float ICE_MAX_SECONDS = 4.0F;
    private static final int ICE_SLOWNESS_AMPLIFIER = 1;
    /**
     * Ticks after an ice hit during which a creeper's explosion stays locked. The value is stored
     * on the target as an expiry tick.
     */
    private static final int ICE_CREEPER_EXPLOSION_LOCK_TICKS = 10;
    private static final float LIGHTNING_MIN_CHANCE = 0.05F;
    private static final float LIGHTNING_MID_CHANCE = 0.1F;
    private static final float LIGHTNING_MAX_CHANCE = 0.15F;
    /**
     * Share of the whole attack's damage that is dealt again as bonus lightning when the strike
     * procs. The bonus still goes through armor and resistance afterward.
     */
    private static final float LIGHTNING_EXTRA_DAMAGE_MULTIPLIER = 0.5F;
    private static final float LIGHTNING_VISUAL_SOUND_VOLUME = 0.04F;
    private static final int LIGHTNING_STRUCK_DEBUFF_TICKS = 80;
    /**
     * Holy heal chance rises from 20% to 100%. Because it never exceeds 1.0, rollStackedTicks
     * yields at most one heal of HOLY_HEAL_AMOUNT per hit.
     */
    private static final float HOLY_HEAL_MIN_CHANCE = 0.2F;
    private static final float HOLY_HEAL_MID_CHANCE = 0.6F;
    private static final float HOLY_HEAL_MAX_CHANCE = 1.0F;
    private static final float HOLY_HEAL_AMOUNT = 1.0F;
    private static final int HOLY_HEAL_DEFENSE_BUFF_TICKS = 80;
    private static final float HOLY_HEAL_DEFENSE_ALL_RESISTANCE_BONUS = 15.0F;
    /**
     * Fire default for untagged mobs, used without the level bonus. Plain mobs therefore start at
     * 0 fire resistance, while their ice, lightning and holy defaults start at 10 plus 5 per 25
     * monster levels.
     */
    private static final float DEFAULT_FIRE_RESISTANCE = 0.0F;
    private static final float DEFAULT_MOB_ELEMENTAL_RESISTANCE = 10.0F;
    private static final int DEFAULT_MOB_ELEMENTAL_RESISTANCE_LEVEL_STEP = 25;
    private static final float DEFAULT_MOB_ELEMENTAL_RESISTANCE_PER_LEVEL_STEP = 5.0F;
    /**
     * Per-group resistance percents. Positive values cut damage and negative values amplify it;
     * for example, -50 turns 10 damage into 15 before the final multiplier.
     */
    private static final float FIRE_ARTHROPOD_RESISTANCE = -50.0F;
    private static final float FIRE_SLIME_RESISTANCE = -50.0F;
    private static final float FIRE_SNOW_AND_ICE_RESISTANCE = -100.0F;
    private static final float FIRE_NETHER_RESISTANCE = 50.0F;
    private static final float FIRE_WITCH_RESISTANCE = -100.0F;
    private static final float FIRE_BOGGED_RESISTANCE = 50.0F;
    private static final float FIRE_SILVERFISH_RESISTANCE = -50.0F;
    private static final float ICE_NETHER_RESISTANCE = -100.0F;
    private static final float ICE_SNOW_AND_ICE_RESISTANCE = 50.0F;
    private static final float ICE_CREEPER_RESISTANCE = -50.0F;
    private static final float ICE_ENDERMAN_RESISTANCE = -50.0F;
    private static final float LIGHTNING_AQUATIC_RESISTANCE = -50.0F;
    private static final float LIGHTNING_METAL_MOB_RESISTANCE = -100.0F;
    private static final float LIGHTNING_METAL_ARMOR_RESISTANCE = -50.0F;
    private static final float LIGHTNING_CREEPER_RESISTANCE = 50.0F;
    private static final float LIGHTNING_WITCH_RESISTANCE = 50.0F;
    private static final float LIGHTNING_PHANTOM_RESISTANCE = -50.0F;
    private static final float HOLY_UNDEAD_RESISTANCE = -100.0F;
    private static final float HOLY_RAIDER_RESISTANCE = -50.0F;
    private static final float HOLY_END_RESISTANCE = 50.0F;
    private static final float HOLY_VILLAGER_RESISTANCE = 75.0F;
    private static final float HOLY_IRON_GOLEM_RESISTANCE = 75.0F;
    private static final float HOLY_WITCH_RESISTANCE = 75.0F;
    private static final float HOLY_ENDERMAN_RESISTANCE = 50.0F;
    /**
     * Condition modifiers, added after base and elite resistance and before the clamp to -100..95.
     */
    private static final float WATER_FIRE_RESISTANCE_BONUS = 25.0F;
    private static final float WATER_ICE_RESISTANCE_PENALTY = -25.0F;
    private static final float WET_LIGHTNING_RESISTANCE_PENALTY = -25.0F;
    private static final float ON_FIRE_ICE_RESISTANCE_PENALTY = -25.0F;
    private static final float ICE_SLOWED_FIRE_RESISTANCE_PENALTY = -25.0F;
    private static final float ICE_SLOWED_ICE_RESISTANCE_PENALTY = -10.0F;
    private static final float LIGHTNING_STRUCK_ALL_RESISTANCE_PENALTY = -15.0F;
    /**
     * Applied to the lightning proc chance when the target stands in rain during a thunderstorm;
     * for example, 0.125 becomes 0.25.
     */
    private static final float THUNDER_LIGHTNING_PROC_MULTIPLIER = 2.0F;

    private ArpgDamageService() {
    }

    /**
     * Uses the element's own amount as the attack total, so a lightning proc here adds half of
     * this amount as bonus damage. Resistance and armor penetration are both zero.
     */
    public static boolean apply(LivingEntity target, Entity attacker, Entity directEntity, float amount, ArpgDamageElement element) {
        return applyWithResult(target, attacker, directEntity, amount, element, amount, 0.0F).damaged();
    }

    public static boolean apply(LivingEntity target, Entity attacker, Entity directEntity, float amount, ArpgDamageElement element, float attackTotalDamage) {
        return applyWithResult(target, attacker, directEntity, amount, element, attackTotalDamage, 0.0F).damaged();
    }

    public static boolean apply(LivingEntity target, Entity attacker, Entity directEntity, float amount, ArpgDamageElement element,
            float attackTotalDamage, float resistancePenetrationPercent) {
        return apply(target, attacker, directEntity, amount, element, attackTotalDamage, resistancePenetrationPercent, 0.0F);
    }

    public static boolean apply(LivingEntity target, Entity attacker, Entity directEntity, float amount, ArpgDamageElement element,
            float attackTotalDamage, float resistancePenetrationPercent, float armorPenetrationFlat) {
        return applyWithResult(target, attacker, directEntity, amount, element, attackTotalDamage, resistancePenetrationPercent, armorPenetrationFlat).damaged();
    }

    /**
     * Returns the reduced damage alongside the success flag. Armor penetration defaults to zero.
     */
    public static DamageApplicationResult applyWithResult(LivingEntity target, Entity attacker, Entity directEntity, float amount, ArpgDamageElement element,
            float attackTotalDamage, float resistancePenetrationPercent) {
        return applyWithResult(target, attacker, directEntity, amount, element, attackTotalDamage, resistancePenetrationPercent, 0.0F);
    }

    public static DamageApplicationResult applyWithResult(LivingEntity target, Entity attacker, Entity directEntity, float amount, ArpgDamageElement element,
            float attackTotalDamage, float resistancePenetrationPercent, float armorPenetrationFlat) {
        // Only living targets on a server level take damage. A client level, a dead target or a
        // non-positive amount yields NONE with no side effects.
        if (!(target.level() instanceof ServerLevel level) || !target.isAlive() || amount <= 0.0F) {
            return DamageApplicationResult.NONE;
        }

        // Without a separate direct entity, the attacker is treated as the direct source. That
        // choice decides both the physical source kind and the elemental damage source.
        Entity actualDirectEntity = directEntity != null ? directEntity : attacker;
        return switch (element) {
            // Physical damage skips this class's armor and resistance steps and relies on vanilla
            // handling inside hurtServer. The result reports the raw amount when the hit is
            // accepted.
            case PHYSICAL -> target.hurtServer(level, createPhysicalDamageSource(level, attacker, actualDirectEntity), amount)
                    ? new DamageApplicationResult(true, amount)
                    : DamageApplicationResult.NONE;
            case FIRE -> applyFireDamage(level, target, attacker, actualDirectEntity, amount, resistancePenetrationPercent, armorPenetrationFlat);
            case ICE -> applyIceDamage(level, target, attacker, actualDirectEntity, amount, resistancePenetrationPercent, armorPenetrationFlat);
            case LIGHTNING -> applyLightningDamage(level, target, attacker, actualDirectEntity, amount, attackTotalDamage, resistancePenetrationPercent, armorPenetrationFlat);
            case HOLY -> applyHolyDamage(level, target, attacker, actualDirectEntity, amount, resistancePenetrationPercent, armorPenetrationFlat);
        };
    }

    /**
     * Secondary hits take the same armor and resistance reduction but only spawn particles. They
     * add no burn stacks, slowness, lightning procs or holy heals.
     */
    public static boolean applySecondary(LivingEntity target, Entity attacker, Entity directEntity, float amount, ArpgDamageElement element) {
        return applySecondaryWithResult(target, attacker, directEntity, amount, element, 0.0F).damaged();
    }

    public static boolean applySecondary(LivingEntity target, Entity attacker, Entity directEntity, float amount, ArpgDamageElement element,
            float resistancePenetrationPercent) {
        return applySecondary(target, attacker, directEntity, amount, element, resistancePenetrationPercent, 0.0F);
    }

    public static boolean applySecondary(LivingEntity target, Entity attacker, Entity directEntity, float amount, ArpgDamageElement element,
            float resistancePenetrationPercent, float armorPenetrationFlat) {
        return applySecondaryWithResult(target, attacker, directEntity, amount, element, resistancePenetrationPercent, armorPenetrationFlat).damaged();
    }

    public static DamageApplicationResult applySecondaryWithResult(LivingEntity target, Entity attacker, Entity directEntity, float amount, ArpgDamageElement element,
            float resistancePenetrationPercent) {
        return applySecondaryWithResult(target, attacker, directEntity, amount, element, resistancePenetrationPercent, 0.0F);
    }

    public static DamageApplicationResult applySecondaryWithResult(LivingEntity target, Entity attacker, Entity directEntity, float amount, ArpgDamageElement element,
            float resistancePenetrationPercent, float armorPenetrationFlat) {
        if (!(target.level() instanceof ServerLevel level) || !target.isAlive() || amount <= 0.0F) {
            return DamageApplicationResult.NONE;
        }

        Entity actualDirectEntity = directEntity != null ? directEntity : attacker;
        return switch (element) {
            case PHYSICAL -> target.hurtServer(level, createPhysicalDamageSource(level, attacker, actualDirectEntity), amount)
                    ? new DamageApplicationResult(true, amount)
                    : DamageApplicationResult.NONE;
            case FIRE -> applySecondaryElement(level, target, attacker, actualDirectEntity, amount,
                    ArpgDamageElement.FIRE, ArpgDamageTypes.FIRE, resistancePenetrationPercent, armorPenetrationFlat);
            case ICE -> applySecondaryElement(level, target, attacker, actualDirectEntity, amount,
                    ArpgDamageElement.ICE, ArpgDamageTypes.ICE, resistancePenetrationPercent, armorPenetrationFlat);
            case LIGHTNING -> applySecondaryElement(level, target, attacker, actualDirectEntity, amount,
                    ArpgDamageElement.LIGHTNING, ArpgDamageTypes.LIGHTNING, resistancePenetrationPercent, armorPenetrationFlat);
            case HOLY -> applySecondaryElement(level, target, attacker, actualDirectEntity, amount,
                    ArpgDamageElement.HOLY, ArpgDamageTypes.HOLY, resistancePenetrationPercent, armorPenetrationFlat);
        };
    }

    public static boolean applyFireBurnTickDamage(LivingEntity target, Entity attacker, float amount) {
        return applyFireBurnTickDamageWithResult(target, attacker, amount).damaged();
    }

    /**
     * Deals one tick of an existing fire burn. Armor and resistance apply with no penetration, and
     * no particles or new stacks are created, so burning never adds more burning.
     */
    public static DamageApplicationResult applyFireBurnTickDamageWithResult(LivingEntity target, Entity attacker, float amount) {
        if (!(target.level() instanceof ServerLevel level) || !target.isAlive() || amount <= 0.0F) {
            return DamageApplicationResult.NONE;
        }

        float adjustedAmount = adjustElementalDamage(target, amount, ArpgDamageElement.FIRE);
        if (adjustedAmount <= 0.0F) {
            return DamageApplicationResult.NONE;
        }
        // The attacker doubles as the direct entity. The cooldown-preserving variant restores the
        // target's hurt cooldown afterward, so periodic burn ticks do not change how the next
        // regular hit is checked.
        boolean damaged = hurtElementPreservingCooldownState(level, target, attacker, attacker, adjustedAmount, ArpgDamageTypes.FIRE);
        return damaged ? new DamageApplicationResult(true, adjustedAmount) : DamageApplicationResult.NONE;
    }

    public static float applyElementalDamageSequence(LivingEntity target, Entity attacker, Entity directEntity, float fireDamage, float iceDamage, float lightningDamage, float holyDamage,
            float attackTotalDamage, float resistancePenetrationPercent) {
        return applyElementalDamageSequence(target, attacker, directEntity, fireDamage, iceDamage, lightningDamage, holyDamage,
                attackTotalDamage, resistancePenetrationPercent, 0.0F);
    }

    /**
     * Applies fire, ice, lightning, then holy, skipping non-positive amounts, and sums what each
     * reports. The order matters: a fire hit that lands first sets the target burning, so the ice
     * hit after it gets the -25 on-fire penalty.
     */
    public static float applyElementalDamageSequence(LivingEntity target, Entity attacker, Entity directEntity, float fireDamage, float iceDamage, float lightningDamage, float holyDamage,
            float attackTotalDamage, float resistancePenetrationPercent, float armorPenetrationFlat) {
        if (target == null) {
            return 0.0F;
        }

        float displayedDamage = 0.0F;
        // Created lazily at the first element that finds the target dead, then shared by the
        // remaining elements. This lets later estimates see the burning or slowness that earlier
        // estimated elements would have caused.
        DamagePreviewState previewState = null;
        if (fireDamage > 0.0F) {
            // A live target takes real damage. Once an earlier element kills it, the remaining
            // amounts are estimated instead, so the summed figure still counts them. For example,
            // if fire kills the target, the ice amount is estimated against a snapshot taken after
            // the kill.
            if (target.isAlive()) {
                displayedDamage += applyWithResult(target, attacker, directEntity, fireDamage, ArpgDamageElement.FIRE, attackTotalDamage,
                        resistancePenetrationPercent, armorPenetrationFlat).displayedDamage();
            } else {
                previewState = ensurePreviewState(target, previewState);
                displayedDamage += previewElementalDamage(target, fireDamage, ArpgDamageElement.FIRE, attackTotalDamage,
                        resistancePenetrationPercent, armorPenetrationFlat, previewState);
            }
        }
        if (iceDamage > 0.0F) {
            if (target.isAlive()) {
                displayedDamage += applyWithResult(target, attacker, directEntity, iceDamage, ArpgDamageElement.ICE, attackTotalDamage,
                        resistancePenetrationPercent, armorPenetrationFlat).displayedDamage();
            } else {
                previewState = ensurePreviewState(target, previewState);
                displayedDamage += previewElementalDamage(target, iceDamage, ArpgDamageElement.ICE, attackTotalDamage,
                        resistancePenetrationPercent, armorPenetrationFlat, previewState);
            }
        }
        if (lightningDamage > 0.0F) {
            if (target.isAlive()) {
                displayedDamage += applyWithResult(target, attacker, directEntity, lightningDamage, ArpgDamageElement.LIGHTNING, attackTotalDamage,
                        resistancePenetrationPercent, armorPenetrationFlat).displayedDamage();
            } else {
                previewState = ensurePreviewState(target, previewState);
                displayedDamage += previewElementalDamage(target, lightningDamage, ArpgDamageElement.LIGHTNING, attackTotalDamage,
                        resistancePenetrationPercent, armorPenetrationFlat, previewState);
            }
        }
        if (holyDamage > 0.0F) {
            if (target.isAlive()) {
                displayedDamage += applyWithResult(target, attacker, directEntity, holyDamage, ArpgDamageElement.HOLY, attackTotalDamage,
                        resistancePenetrationPercent, armorPenetrationFlat).displayedDamage();
            } else {
                previewState = ensurePreviewState(target, previewState);
                displayedDamage += previewElementalDamage(target, holyDamage, ArpgDamageElement.HOLY, attackTotalDamage,
                        resistancePenetrationPercent, armorPenetrationFlat, previewState);
            }
        }
        // Includes lightning bonus damage whenever it landed or was estimated. A living target on
        // a client level adds 0 for each element, because applyWithResult returns NONE there.
        return displayedDamage;
    }

    /**
     * Reduces the amount by armor and resistance and deals it. If the hit lands and the target can
     * burn, it spawns fire particles and adds a burn stack whose length and damage per second
     * scale with the reduced amount.
     */
    private static DamageApplicationResult applyFireDamage(ServerLevel level, LivingEntity target, Entity attacker, Entity directEntity, float amount,
            float resistancePenetrationPercent, float armorPenetrationFlat) {
        float adjustedAmount = adjustElementalDamage(target, amount, ArpgDamageElement.FIRE, resistancePenetrationPercent, armorPenetrationFlat);
        if (adjustedAmount <= 0.0F) {
            return DamageApplicationResult.NONE;
        }
        boolean damaged = hurtElement(level, target, attacker, directEntity, adjustedAmount, ArpgDamageTypes.FIRE);
        // Even when the hit lands, a fire-immune target gets no particles and no burn stack.
        if (damaged && !target.fireImmune()) {
            ArpgElementParticleService.spawn(target, ArpgDamageElement.FIRE, adjustedAmount);
            if (target instanceof ArpgFireBurnStateAccess stateAccess) {
                int currentTick = Math.max(target.tickCount, 0);
                // Water puts the fire out: existing stacks and vanilla fire are cleared instead of
                // adding a new stack.
                if (target.isInWater()) {
                    stateAccess.callavio$clearFireBurnStacks();
                    target.clearFire();
                } else {
                    // For example, 3.25 reduced damage gives 2.5 seconds (50 ticks) at 1 damage
                    // per second, and 9 damage gives 4 seconds (80 ticks) at 1.5. The 20-tick
                    // floor keeps every stack at least one second long.
                    float durationSeconds = scaledValue(adjustedAmount, FIRE_MIN_SECONDS, FIRE_MID_SECONDS, FIRE_MAX_SECONDS);
                    int durationTicks = Math.max(20, Math.round(durationSeconds * 20.0F));
                    // The expiry lies one tick past the current tick plus the duration; at tick
                    // 100 with 50 ticks it is 151.
                    int expireTick = currentTick + durationTicks + 1;
                    float damagePerSecond = scaledValue(adjustedAmount, FIRE_BURN_MIN_DPS, FIRE_BURN_MID_DPS, FIRE_BURN_MAX_DPS);
                    Entity burnAttacker = attacker != null ? attacker : directEntity;
                    // -1 marks a stack with no source entity, which happens when both the attacker
                    // and the direct entity are null.
                    int attackerId = burnAttacker != null ? burnAttacker.getId() : -1;
                    stateAccess.callavio$addFireBurnStack(expireTick, damagePerSecond, attackerId);
                    // Sets vanilla fire to at least 20 ticks, so the target is marked burning. The
                    // on-fire ice penalty reads that state through isOnFire.
                    if (target.getRemainingFireTicks() < 20) {
                        target.setRemainingFireTicks(20);
                    }
                }
            }
        }
        return damaged ? new DamageApplicationResult(true, adjustedAmount) : DamageApplicationResult.NONE;
    }

    /**
     * Deals reduced ice damage and then applies Slowness II. It also records the slowed window,
     * makes creepers shrink back with a short explosion lock, and clears a blaze's charged flag.
     */
    private static DamageApplicationResult applyIceDamage(ServerLevel level, LivingEntity target, Entity attacker, Entity directEntity, float amount,
            float resistancePenetrationPercent, float armorPenetrationFlat) {
        float adjustedAmount = adjustElementalDamage(target, amount, ArpgDamageElement.ICE, resistancePenetrationPercent, armorPenetrationFlat);
        if (adjustedAmount <= 0.0F) {
            return DamageApplicationResult.NONE;
        }
        boolean damaged = hurtElement(level, target, attacker, directEntity, adjustedAmount, ArpgDamageTypes.ICE);
        if (damaged) {
            // Uses the same curve as fire duration: 3.25 damage gives 50 ticks, anything at or
            // above 6 gives 80 ticks, and the result is never under 20.
            int slowTicks = Math.max(20, Math.round(scaledValue(adjustedAmount, ICE_MIN_SECONDS, ICE_MID_SECONDS, ICE_MAX_SECONDS) * 20.0F));
            // Amplifier 1 is Slowness II. The flags mean not ambient, particles visible and icon
            // shown, and the attacker is passed as the effect source.
            target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, slowTicks, ICE_SLOWNESS_AMPLIFIER, false, true, true), attacker);
            if (target instanceof ArpgResistanceStateAccess stateAccess) {
                int expireTick = Math.max(target.tickCount, 0) + slowTicks;
                // Keeps the later expiry, so a weak follow-up hit never shortens a longer slowed
                // window. This window drives the ice-slowed fire and ice penalties.
                stateAccess.callavio$setIceSlowedExpireTick(Math.max(stateAccess.callavio$getIceSlowedExpireTick(), expireTick));
            }
            if (target instanceof Creeper creeper) {
                // A negative swell direction makes the creeper shrink back instead of swelling
                // toward an explosion.
                creeper.setSwellDir(-1);
                if (target instanceof ArpgResistanceStateAccess stateAccess) {
                    int currentTick = Math.max(target.tickCount, 0);
                    int lockExpireTick = currentTick + ICE_CREEPER_EXPLOSION_LOCK_TICKS;
                    // If a hit arrives before the 10-tick lock ends, the lock is extended rather
                    // than reset to an earlier tick.
                    stateAccess.callavio$setCreeperExplosionLockedExpireTick(
                        Math.max(stateAccess.callavio$getCreeperExplosionLockedExpireTick(), lockExpireTick)
                    );
                }
            }
            // Clears the blaze's charged flag through the invoker interface.
            if (target instanceof Blaze blaze) {
                ((BlazeInvoker) blaze).callavio$setCharged(false);
            }
            ArpgElementParticleService.spawn(target, ArpgDamageElement.ICE, adjustedAmount);
        }
        return damaged ? new DamageApplicationResult(true, adjustedAmount) : DamageApplicationResult.NONE;
    }

    private static DamageApplicationResult applyLightningDamage(ServerLevel level, LivingEntity target, Entity attacker, Entity directEntity, float amount,
            float attackTotalDamage, float resistancePenetrationPercent, float armorPenetrationFlat) {
        // The proc chance uses the raw amount before armor and resistance, so a high-resistance
        // target does not lower it.
        float procChance = lightningProcChance(level, target, amount);
        float adjustedAmount = adjustElementalDamage(target, amount, ArpgDamageElement.LIGHTNING, resistancePenetrationPercent, armorPenetrationFlat);
        if (adjustedAmount <= 0.0F) {
            return DamageApplicationResult.NONE;
        }
        boolean damaged = hurtElement(level, target, attacker, directEntity, adjustedAmount, ArpgDamageTypes.LIGHTNING);
        // A hit that fails returns before particles or the proc roll, so a blocked hit never
        // procs.
        if (!damaged) {
            return DamageApplicationResult.NONE;
        }

        ArpgElementParticleService.spawn(target, ArpgDamageElement.LIGHTNING, adjustedAmount);

        float displayedDamage = adjustedAmount;
        // On a proc, the visual bolt plays and the struck debuff is set before the bonus is
        // reduced, so the bonus already benefits from the -15 resistance. For example, an attack
        // total of 20 gives a bonus base of 10.
        if (roll(target, procChance)) {
            spawnVanillaLightningStrikeEffect(level, target);
            // The bolt leaves the target struck (-15% to all resistances) for 4 seconds.
            if (target instanceof ArpgResistanceStateAccess stateAccess) {
                // Unlike the ice and holy timers, this one is set outright and restarts the 80
                // ticks from now, even if a longer debuff was running.
                stateAccess.callavio$setLightningStruckDebuffExpireTick(Math.max(target.tickCount, 0) + LIGHTNING_STRUCK_DEBUFF_TICKS);
            }
            float bonusBaseDamage = lightningStrikeBonusBaseDamage(attackTotalDamage);
            float adjustedBonusDamage = adjustElementalDamage(target, bonusBaseDamage,
                    ArpgDamageElement.LIGHTNING, resistancePenetrationPercent, armorPenetrationFlat);
            // The bonus is a second hurt call. hurtElement clears the cooldown again, so the bonus
            // can land right after the first hit, and it is added to the displayed total only when
            // it lands.
            if (adjustedBonusDamage > 0.0F && hurtElement(level, target, attacker, directEntity, adjustedBonusDamage, ArpgDamageTypes.LIGHTNING)) {
                displayedDamage += adjustedBonusDamage;
            }
        }
        // Reports success for the base hit even when the bonus roll failed or the bonus did not
        // land.
        return new DamageApplicationResult(true, displayedDamage);
    }

    /**
     * Holy heal chance scales with the raw amount, not the reduced one. An attacker that is healed
     * also gains the defense buff.
     */
    private static DamageApplicationResult applyHolyDamage(ServerLevel level, LivingEntity target, Entity attacker, Entity directEntity, float amount,
            float resistancePenetrationPercent, float armorPenetrationFlat) {
        float adjustedAmount = adjustElementalDamage(target, amount, ArpgDamageElement.HOLY, resistancePenetrationPercent, armorPenetrationFlat);
        if (adjustedAmount <= 0.0F) {
            return DamageApplicationResult.NONE;
        }
        boolean damaged = hurtElement(level, target, attacker, directEntity, adjustedAmount, ArpgDamageTypes.HOLY);
        // Particles and healing need a living attacker; with any other attacker, holy still deals
        // its damage.
        if (damaged && attacker instanceof LivingEntity livingAttacker) {
            ArpgElementParticleService.spawn(target, ArpgDamageElement.HOLY, adjustedAmount);
            // The elite service can forbid healing triggered by hits on this target.
            if (!ArpgEliteMonsterService.shouldBlockTriggeredHealing(target)) {
                float healChance = scaledValue(amount, HOLY_HEAL_MIN_CHANCE, HOLY_HEAL_MID_CHANCE, HOLY_HEAL_MAX_CHANCE);
                // A chance of 1.0 (at 12 or more raw damage) heals every time, and 0.6 (at 6)
                // heals on about 60% of hits. Each stacked tick heals 1.
                int healTicks = rollStackedTicks(livingAttacker, healChance);
                if (healTicks > 0) {
                    livingAttacker.heal(HOLY_HEAL_AMOUNT * healTicks);
                    // The proc particle strength uses the reduced damage but is never below 6.
                    ArpgElementParticleService.spawnHolyHealProc(livingAttacker, Math.max(6.0F, adjustedAmount));
                    if (livingAttacker instanceof ArpgResistanceStateAccess stateAccess) {
                        // Holy heal grants defense: +15% total resistance to all elements for 4 seconds
                        int expireTick = Math.max(livingAttacker.tickCount, 0) + HOLY_HEAL_DEFENSE_BUFF_TICKS;
                        // The later expiry wins, so repeated heals refresh the buff rather than
                        // shorten it.
                        stateAccess.callavio$setHolyDefenseBuffExpireTick(Math.max(stateAccess.callavio$getHolyDefenseBuffExpireTick(), expireTick));
                    }
                }
            }
        }
        return damaged ? new DamageApplicationResult(true, adjustedAmount) : DamageApplicationResult.NONE;
    }

    /**
     * Shared by every secondary element: reduce the amount, hurt with the given damage type, and
     * spawn particles only when the hit landed.
     */
    private static DamageApplicationResult applySecondaryElement(ServerLevel level, LivingEntity target, Entity attacker, Entity directEntity, float amount,
            ArpgDamageElement element, ResourceKey<DamageType> damageTypeKey,
            float resistancePenetrationPercent, float armorPenetrationFlat) {
        float adjustedAmount = adjustElementalDamage(target, amount, element, resistancePenetrationPercent, armorPenetrationFlat);
        if (adjustedAmount <= 0.0F) {
            return DamageApplicationResult.NONE;
        }
        boolean damaged = hurtElement(level, target, attacker, directEntity, adjustedAmount, damageTypeKey);
        if (damaged) {
            ArpgElementParticleService.spawn(target, element, adjustedAmount);
        }
        return damaged ? new DamageApplicationResult(true, adjustedAmount) : DamageApplicationResult.NONE;
    }

    /**
     * Chooses the most specific vanilla source, in this order: an arrow (owned by the attacker, or
     * by itself when there is none), another projectile with a living shooter, a player attack, a
     * mob attack by the attacker or the direct entity, and otherwise generic. For example, a
     * projectile whose attacker is not living ends up as generic.
     */
    private static DamageSource createPhysicalDamageSource(ServerLevel level, Entity attacker, Entity directEntity) {
        DamageSources damageSources = level.damageSources();
        if (directEntity instanceof AbstractArrow arrow) {
            return damageSources.arrow(arrow, attacker != null ? attacker : arrow);
        }
        if (directEntity instanceof Projectile projectile && attacker instanceof LivingEntity livingAttacker) {
            return damageSources.mobProjectile(projectile, livingAttacker);
        }
        if (attacker instanceof Player player) {
            return damageSources.playerAttack(player);
        }
        if (attacker instanceof LivingEntity livingAttacker) {
            return damageSources.mobAttack(livingAttacker);
        }
        if (directEntity instanceof LivingEntity livingDirectEntity) {
            return damageSources.mobAttack(livingDirectEntity);
        }
        return damageSources.generic();
    }

    /**
     * Uses the target's random source. Because nextFloat returns values in [0, 1), a chance of 0
     * never passes and a chance of 1 or more always does.
     */
    private static boolean roll(LivingEntity target, float chance) {
        return target.getRandom().nextFloat() < chance;
    }

    /**
     * Burn ticks use this form, with no resistance or armor penetration.
     */
    private static float adjustElementalDamage(LivingEntity target, float amount, ArpgDamageElement element) {
        return adjustElementalDamage(target, amount, element, 0.0F);
    }

    private static float adjustElementalDamage(LivingEntity target, float amount, ArpgDamageElement element, float resistancePenetrationPercent) {
        return adjustElementalDamage(target, amount, element, resistancePenetrationPercent, 0.0F);
    }

    private static float adjustElementalDamage(LivingEntity target, float amount, ArpgDamageElement element, float resistancePenetrationPercent, float armorPenetrationFlat) {
        return adjustElementalDamage(target, amount, element, resistancePenetrationPercent, armorPenetrationFlat, null);
    }

    /**
     * Applies armor first (three-quarters effective, minus penetration), then total resistance,
     * then the elemental damage-taken multiplier from the target's armor stats. A preview state
     * replaces the live water, fire and ice-slowed flags in the resistance step.
     */
    private static float adjustElementalDamage(LivingEntity target, float amount, ArpgDamageElement element, float resistancePenetrationPercent,
            float armorPenetrationFlat, DamagePreviewState previewState) {
        if (amount <= 0.0F) {
            return 0.0F;
        }

        // Apply armor reduction
        float afterArmor = applyElementalHalfArmor(target, amount, armorPenetrationFlat);
        if (afterArmor <= 0.0F) {
            return 0.0F;
        }

        // Apply resistance (can be negative for vulnerability, capped at 95%)
        float resistance = totalResistancePercent(target, element, resistancePenetrationPercent, previewState);

        // Damage multiplier: positive resistance reduces damage, negative resistance amplifies (vulnerability)
        float multiplier = 1.0F - (resistance / 100.0F);

        // Damage never goes below zero
        float adjusted = Math.max(0.0F, afterArmor * multiplier);

        // Resistance reaching this point is at most 95, so the multiplier is at least 0.05, while
        // penetration can push resistance below -100. For example, 10 damage after armor at 30%
        // resistance gives 7 and at -50% gives 15, before the armor-derived multiplier.
        return (float) (adjusted * ArpgArmorCombatStats.from(target).elementalDamageTakenMultiplier());
    }

    /**
     * Plays the bolt with its impact sound at the target's position.
     */
    public static void spawnVanillaLightningStrikeEffect(ServerLevel level, LivingEntity target) {
        spawnVanillaLightningStrikeEffect(level, target, true);
    }

    /**
     * Spawns the visual bolt at the target's feet. Null inputs, or a bolt that fails to be
     * created, do nothing.
     */
    public static void spawnVanillaLightningStrikeEffect(ServerLevel level, LivingEntity target, boolean playSound) {
        if (level == null || target == null) {
            return;
        }

        LightningBolt lightningBolt = spawnVanillaLightningStrikeEffect(level, target.getX(), target.getY(), target.getZ(), playSound);
        if (lightningBolt == null) {
            return;
        }

        if (target instanceof Creeper creeper && creeper.isAlive()) {
            // Let a struck creeper react to the bolt as it would to vanilla lightning.
            creeper.thunderHit(level, lightningBolt);
        }
    }

    public static LightningBolt spawnVanillaLightningStrikeEffect(ServerLevel level, double x, double y, double z) {
        return spawnVanillaLightningStrikeEffect(level, x, y, z, true);
    }

    /**
     * Creates a visual-only, silent bolt, so it deals no damage and starts no fires. It can
     * optionally play a quiet impact sound instead of the bolt's own thunder. Returns null when
     * the level is null or the entity cannot be created.
     */
    public static LightningBolt spawnVanillaLightningStrikeEffect(ServerLevel level, double x, double y, double z, boolean playSound) {
        if (level == null) {
            return null;
        }

        LightningBolt lightningBolt = EntityTypes.LIGHTNING_BOLT.create(level, EntitySpawnReason.TRIGGERED);
        if (lightningBolt == null) {
            return null;
        }

        lightningBolt.setPos(x, y, z);
        lightningBolt.setVisualOnly(true);
        lightningBolt.setSilent(true);
        level.addFreshEntity(lightningBolt);
        if (playSound) {
            // Volume 0.04 at pitch 1.12. Passing no player means nearby players all hear it.
            level.playSound(null, x, y, z, SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.HOSTILE, LIGHTNING_VISUAL_SOUND_VOLUME, 1.12F);
        }
        return lightningBolt;
    }

    /**
     * Elemental hits see three-quarters of armor and half of toughness. For example, 20 armor
     * becomes 15, and 5 scaled penetration lowers it to 10; 8 toughness becomes 4. If penetration
     * removes all armor, the amount passes through unchanged.
     */
    private static float applyElementalHalfArmor(LivingEntity target, float amount, float armorPenetrationFlat) {
        // Penetration is scaled by the elite service for this target and floored at 0, so a
        // negative input never adds armor.
        float armorPenetration = (float) Math.max(
            0.0D,
            ArpgEliteMonsterService.scaleArmorPenetration(target, Math.max(0.0F, armorPenetrationFlat))
        );
        float armor = Math.max(0.0F, target.getArmorValue()) * 0.75F;
        armor = Math.max(0.0F, armor - armorPenetration);
        float armorToughness = (float) Math.max(0.0D, target.getAttributeValue(Attributes.ARMOR_TOUGHNESS)) * 0.5F;
        if (armor <= 0.0F) {
            return amount;
        }
        // The damage formula and the cap on effective armor come from ArpgAttributeCaps.
        return ArpgAttributeCaps.damageAfterExtendedArmor(amount, armor, armorToughness, ArpgAttributeCaps.MAX_EFFECTIVE_ARMOR);
    }

    /**
     * Returns type-based resistance only, clamped to -100..95, with no elite, condition or
     * penetration terms. A null target or element gives 0.
     */
    public static float baseResistancePercent(LivingEntity target, ArpgDamageElement element) {
        if (target == null || element == null) {
            return 0.0F;
        }
        float resistance = switch (element) {
            case PHYSICAL -> 0.0F;
            case FIRE -> fireResistance(target);
            case ICE -> iceResistance(target);
            case LIGHTNING -> lightningResistance(target);
            case HOLY -> holyResistance(target);
        };
        return clampResistance(resistance);
    }

    public static float totalResistancePercent(LivingEntity target, ArpgDamageElement element) {
        return totalResistancePercent(target, element, 0.0F);
    }

    public static float totalResistancePercent(LivingEntity target, ArpgDamageElement element, float resistancePenetrationPercent) {
        return totalResistancePercent(target, element, resistancePenetrationPercent, null);
    }

    /**
     * Computes, in order: the type-based value, plus the elite bonus, raised to the elite floor if
     * below it, plus condition modifiers, clamped, and finally minus scaled penetration. Because
     * penetration comes after the clamp, 95% with 20 scaled penetration ends at 75, and a -100%
     * target can drop further.
     */
    private static float totalResistancePercent(LivingEntity target, ArpgDamageElement element, float resistancePenetrationPercent,
            DamagePreviewState previewState) {
        // Unlike baseResistancePercent, there is no null guard here, so callers must pass a
        // non-null target and element.
        float resistance = switch (element) {
            case PHYSICAL -> 0.0F;
            case FIRE -> fireResistance(target);
            case ICE -> iceResistance(target);
            case LIGHTNING -> lightningResistance(target);
            case HOLY -> holyResistance(target);
        };
        resistance += ArpgEliteMonsterService.eliteElementalResistanceBonusPercent(target, element);
        float eliteResistanceFloor = ArpgEliteMonsterService.eliteElementalResistanceFloorPercent(target, element);
        // A floor of 0 or less is ignored. For example, with a floor of 40, a mob at -50 is raised
        // to 40 before condition modifiers are added.
        if (eliteResistanceFloor > 0.0F && resistance < eliteResistanceFloor) {
            resistance = eliteResistanceFloor;
        }

        // Apply state-based resistance modifiers
        resistance += stateResistanceModifierPercent(target, element, previewState);

        // Clamp combined resistance to 95% to prevent complete immunity
        resistance = clampResistance(resistance);

        // Resistance penetration reduces final resistance
        if (resistancePenetrationPercent > 0.0F) {
            resistance -= ArpgEliteMonsterService.scaleResistancePenetrationPercent(target, element, resistancePenetrationPercent);
        }

        return resistance;
    }

    /**
     * Calculates resistance modifiers based on target's current state (in water, in rain, on fire, ice slowed,
     * lightning struck) plus the Holy heal defense buff (universal all-resistance boost).
     * These modifiers are added to the base and elite resistance and then clamped.
     * @return Resistance modifier percentage (positive = more resistant, negative = more vulnerable)
     */
    private static float stateResistanceModifierPercent(LivingEntity target, ArpgDamageElement element) {
        return stateResistanceModifierPercent(target, element, null);
    }

    /**
     * A preview state overrides the live water and fire flags, and ice-slowed counts if either the
     * preview or the live expiry says so. The lightning-struck debuff and the holy buff are always
     * read live, and rain is checked on the server level.
     */
    private static float stateResistanceModifierPercent(LivingEntity target, ArpgDamageElement element, DamagePreviewState previewState) {
        if (target == null || element == null || element == ArpgDamageElement.PHYSICAL) {
            return 0.0F;
        }

        float modifier = 0.0F;
        boolean inWater = previewState != null ? previewState.inWater() : target.isInWater();
        boolean onFire = previewState != null ? previewState.onFire() : target.isOnFire();
        boolean iceSlowed = previewState != null && previewState.iceSlowed();
        // Null on a client level, which makes rain exposure false.
        ServerLevel serverLevel = resolvePreviewLevel(target);
        if (!iceSlowed && target instanceof ArpgResistanceStateAccess stateAccess) {
            iceSlowed = target.tickCount < stateAccess.callavio$getIceSlowedExpireTick();
        }

        if (inWater) {
            switch (element) {
                case FIRE -> modifier += WATER_FIRE_RESISTANCE_BONUS;
                case ICE -> modifier += WATER_ICE_RESISTANCE_PENALTY;
                default -> {
                }
            }
        }
        // Lightning on a target that is in water during rain gets -25 once, not twice, because
        // both conditions share this one check.
        if (element == ArpgDamageElement.LIGHTNING && (inWater || isExposedToRain(serverLevel, target))) {
            modifier += WET_LIGHTNING_RESISTANCE_PENALTY;
        }
        if (onFire && element == ArpgDamageElement.ICE) {
            modifier += ON_FIRE_ICE_RESISTANCE_PENALTY;
        }

        // Timed states need the state-access interface; other entities get only the water, rain
        // and fire modifiers. For example, ice on a burning, ice-slowed target out of water gives
        // -25 - 10 = -35.
        if (target instanceof ArpgResistanceStateAccess stateAccess) {
            if (element == ArpgDamageElement.FIRE && iceSlowed) {
                modifier += ICE_SLOWED_FIRE_RESISTANCE_PENALTY;
            }
            if (element == ArpgDamageElement.ICE && iceSlowed) {
                modifier += ICE_SLOWED_ICE_RESISTANCE_PENALTY;
            }
            if (target.tickCount < stateAccess.callavio$getLightningStruckDebuffExpireTick()) {
                modifier += LIGHTNING_STRUCK_ALL_RESISTANCE_PENALTY;
            }
            // Holy heal defense buff: +15% total resistance to all elements for 4 seconds after healing
            if (target.tickCount < stateAccess.callavio$getHolyDefenseBuffExpireTick()) {
                modifier += HOLY_HEAL_DEFENSE_ALL_RESISTANCE_BONUS;
            }
        }

        return modifier;
    }

    /**
     * Takes a snapshot of water, fire and live ice-slowed state the first time the sequence finds
     * the target dead. If a snapshot already exists, it is returned unchanged.
     */
    private static DamagePreviewState ensurePreviewState(LivingEntity target, DamagePreviewState previewState) {
        if (previewState != null) {
            return previewState;
        }
        boolean iceSlowed = false;
        if (target instanceof ArpgResistanceStateAccess stateAccess) {
            iceSlowed = target.tickCount < stateAccess.callavio$getIceSlowedExpireTick();
        }
        return new DamagePreviewState(target.isInWater(), target.isOnFire(), iceSlowed);
    }

    /**
     * Estimates what an element would have dealt without hurting the target, and updates the
     * snapshot the way a real hit would. Fire marks the target burning unless it is in water or
     * fire-immune, and ice marks it slowed. Lightning still rolls its proc, so the estimate can
     * differ between calls.
     */
    private static float previewElementalDamage(LivingEntity target, float amount, ArpgDamageElement element,
            float attackTotalDamage, float resistancePenetrationPercent, float armorPenetrationFlat,
            DamagePreviewState previewState) {
        if (target == null || previewState == null || amount <= 0.0F) {
            return 0.0F;
        }

        return switch (element) {
            case PHYSICAL -> 0.0F;
            case FIRE -> {
                float adjustedAmount = adjustElementalDamage(target, amount, ArpgDamageElement.FIRE,
                        resistancePenetrationPercent, armorPenetrationFlat, previewState);
                if (adjustedAmount <= 0.0F) {
                    yield 0.0F;
                }
                // Matches applyFireDamage: in water the fire is cleared, and a fire-immune target
                // never burns.
                previewState.setOnFire(!previewState.inWater() && !target.fireImmune());
                yield adjustedAmount;
            }
            case ICE -> {
                float adjustedAmount = adjustElementalDamage(target, amount, ArpgDamageElement.ICE,
                        resistancePenetrationPercent, armorPenetrationFlat, previewState);
                if (adjustedAmount <= 0.0F) {
                    yield 0.0F;
                }
                previewState.setIceSlowed(true);
                yield adjustedAmount;
            }
            case LIGHTNING -> {
                float adjustedAmount = adjustElementalDamage(target, amount, ArpgDamageElement.LIGHTNING,
                        resistancePenetrationPercent, armorPenetrationFlat, previewState);
                if (adjustedAmount <= 0.0F) {
                    yield 0.0F;
                }
                float displayedDamage = adjustedAmount;
                float procChance = lightningProcChance(resolvePreviewLevel(target), target, amount);
                // Rolls with the live target's random source, like the real path. No bolt, debuff
                // or damage happens here.
                if (roll(target, procChance)) {
                    float adjustedBonusDamage = adjustElementalDamage(target, lightningStrikeBonusBaseDamage(attackTotalDamage),
                            ArpgDamageElement.LIGHTNING, resistancePenetrationPercent, armorPenetrationFlat, previewState);
                    if (adjustedBonusDamage > 0.0F) {
                        displayedDamage += adjustedBonusDamage;
                    }
                }
                yield displayedDamage;
            }
            case HOLY -> {
                // No heal is estimated, because previews do not involve the attacker.
                yield Math.max(0.0F, adjustElementalDamage(target, amount, ArpgDamageElement.HOLY,
                        resistancePenetrationPercent, armorPenetrationFlat, previewState));
            }
        };
    }

    /**
     * Witch, bogged and silverfish return fixed values. Other targets sum every matching group;
     * for example, an arthropod also tagged snow-and-ice gets -150, which is later clamped to
     * -100. Only untagged mobs fall back to the 0 fire default.
     */
    private static float fireResistance(LivingEntity target) {
        if (target.getType() == EntityTypes.WITCH) {
            return FIRE_WITCH_RESISTANCE;
        }
        if (target.getType() == EntityTypes.BOGGED) {
            return FIRE_BOGGED_RESISTANCE;
        }
        if (target.getType() == EntityTypes.SILVERFISH) {
            return FIRE_SILVERFISH_RESISTANCE;
        }
        float resistance = 0.0F;
        boolean hasSpecificRule = false;
        if (target.getType().builtInRegistryHolder().is(EntityTypeTags.ARTHROPOD)) {
            resistance += FIRE_ARTHROPOD_RESISTANCE;
            hasSpecificRule = true;
        }
        if (target.getType() == EntityTypes.SLIME) {
            resistance += FIRE_SLIME_RESISTANCE;
            hasSpecificRule = true;
        }
        if (target.getType().builtInRegistryHolder().is(ArpgEntityTags.SNOW_AND_ICE_MOBS)) {
            resistance += FIRE_SNOW_AND_ICE_RESISTANCE;
            hasSpecificRule = true;
        }
        if (target.getType().builtInRegistryHolder().is(ArpgEntityTags.NETHER_MOBS)) {
            resistance += FIRE_NETHER_RESISTANCE;
            hasSpecificRule = true;
        }
        return resistance + defaultElementalResistance(target, hasSpecificRule, DEFAULT_FIRE_RESISTANCE, false);
    }

    /**
     * Creeper and enderman use fixed values, and the nether and snow-and-ice tags stack. Untagged
     * mobs get 10 plus the level bonus; non-mobs get 0.
     */
    private static float iceResistance(LivingEntity target) {
        if (target.getType() == EntityTypes.CREEPER) {
            return ICE_CREEPER_RESISTANCE;
        }
        if (target.getType() == EntityTypes.ENDERMAN) {
            return ICE_ENDERMAN_RESISTANCE;
        }
        float resistance = 0.0F;
        boolean hasSpecificRule = false;
        if (target.getType().builtInRegistryHolder().is(ArpgEntityTags.NETHER_MOBS)) {
            resistance += ICE_NETHER_RESISTANCE;
            hasSpecificRule = true;
        }
        if (target.getType().builtInRegistryHolder().is(ArpgEntityTags.SNOW_AND_ICE_MOBS)) {
            resistance += ICE_SNOW_AND_ICE_RESISTANCE;
            hasSpecificRule = true;
        }
        return resistance + defaultElementalResistance(target, hasSpecificRule, DEFAULT_MOB_ELEMENTAL_RESISTANCE);
    }

    /**
     * Witch and phantom are fixed. The other rules stack: a creeper wearing conductive armor gets
     * 50 - 50 = 0, and no default is added because a rule matched.
     */
    private static float lightningResistance(LivingEntity target) {
        if (target.getType() == EntityTypes.WITCH) {
            return LIGHTNING_WITCH_RESISTANCE;
        }
        if (target.getType() == EntityTypes.PHANTOM) {
            return LIGHTNING_PHANTOM_RESISTANCE;
        }
        float resistance = 0.0F;
        boolean hasSpecificRule = false;
        if (target.getType().builtInRegistryHolder().is(EntityTypeTags.AQUATIC)) {
            resistance += LIGHTNING_AQUATIC_RESISTANCE;
            hasSpecificRule = true;
        }
        if (target.getType().builtInRegistryHolder().is(ArpgEntityTags.METAL_MOBS)) {
            resistance += LIGHTNING_METAL_MOB_RESISTANCE;
            hasSpecificRule = true;
        }
        if (isWearingConductiveArmor(target)) {
            resistance += LIGHTNING_METAL_ARMOR_RESISTANCE;
            hasSpecificRule = true;
        }
        // Checked by class, so any Creeper subclass counts, unlike the exact-type checks above.
        if (target instanceof Creeper) {
            resistance += LIGHTNING_CREEPER_RESISTANCE;
            hasSpecificRule = true;
        }
        return resistance + defaultElementalResistance(target, hasSpecificRule, DEFAULT_MOB_ELEMENTAL_RESISTANCE);
    }

    /**
     * Witch and enderman are fixed. The undead, illager, end, villager and iron golem rules add
     * together for any target that matches several of them.
     */
    private static float holyResistance(LivingEntity target) {
        if (target.getType() == EntityTypes.WITCH) {
            return HOLY_WITCH_RESISTANCE;
        }
        if (target.getType() == EntityTypes.ENDERMAN) {
            return HOLY_ENDERMAN_RESISTANCE;
        }
        float resistance = 0.0F;
        boolean hasSpecificRule = false;
        if (target.getType().builtInRegistryHolder().is(EntityTypeTags.UNDEAD)) {
            resistance += HOLY_UNDEAD_RESISTANCE;
            hasSpecificRule = true;
        }
        if (target.getType().builtInRegistryHolder().is(EntityTypeTags.ILLAGER)) {
            resistance += HOLY_RAIDER_RESISTANCE;
            hasSpecificRule = true;
        }
        if (target.getType().builtInRegistryHolder().is(ArpgEntityTags.END_MOBS)) {
            resistance += HOLY_END_RESISTANCE;
            hasSpecificRule = true;
        }
        if (target instanceof Villager) {
            resistance += HOLY_VILLAGER_RESISTANCE;
            hasSpecificRule = true;
        }
        if (target.getType() == EntityTypes.ENDER_DRAGON) {
            // Ender Dragon drops the earlier rules and falls back to the default mob resistance
            hasSpecificRule = false;
            resistance = 0.0F;
        }
        // Checked after the dragon reset, so it still applies.
        if (target.getType() == EntityTypes.IRON_GOLEM) {
            resistance += HOLY_IRON_GOLEM_RESISTANCE;
            hasSpecificRule = true;
        }
        return resistance + defaultElementalResistance(target, hasSpecificRule, DEFAULT_MOB_ELEMENTAL_RESISTANCE);
    }

    private static float defaultElementalResistance(LivingEntity target, boolean hasSpecificRule, float defaultResistance) {
        return defaultElementalResistance(target, hasSpecificRule, defaultResistance, true);
    }

    /**
     * Non-mob targets such as players get 0, and so does any mob that matched a specific rule.
     */
    private static float defaultElementalResistance(LivingEntity target, boolean hasSpecificRule, float defaultResistance, boolean includeLevelBonus) {
        if (hasSpecificRule || !(target instanceof Mob)) {
            return 0.0F;
        }
        return defaultResistance + (includeLevelBonus ? defaultMobElementalResistanceLevelBonus(target) : 0.0F);
    }

    /**
     * For example, level 60 gives 2 steps and +10, so the ice default becomes 20. Levels below 25,
     * negative levels and client levels add nothing.
     */
    private static float defaultMobElementalResistanceLevelBonus(LivingEntity target) {
        if (!(target.level() instanceof ServerLevel serverLevel)) {
            return 0.0F;
        }

        int monsterLevel = ArpgMonsterService.getMonsterLevel(target, serverLevel);
        int levelSteps = Math.max(0, monsterLevel) / DEFAULT_MOB_ELEMENTAL_RESISTANCE_LEVEL_STEP;
        return levelSteps * DEFAULT_MOB_ELEMENTAL_RESISTANCE_PER_LEVEL_STEP;
    }

    /**
     * One tagged piece in the head, chest, legs, feet or body slot is enough. The -50 applies
     * once, however many pieces match.
     */
    private static boolean isWearingConductiveArmor(LivingEntity target) {
        for (EquipmentSlot slot : List.of(EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET, EquipmentSlot.BODY)) {
            ItemStack armorStack = target.getItemBySlot(slot);
            if (!armorStack.isEmpty() && armorStack.getItem().builtInRegistryHolder().is(ArpgItemTags.LIGHTNING_CONDUCTIVE_ARMOR)) {
                return true;
            }
        }
        return false;
    }

    /**
     * -100 is the lowest value and doubles damage; 95 is the highest and lets 5% through.
     */
    private static float clampResistance(float resistance) {
        return Math.max(-100.0F, Math.min(95.0F, resistance));
    }

    /**
     * Negative totals give 0. For example, a total of 20 gives a base of 10.
     */
    static float lightningStrikeBonusBaseDamage(float attackTotalDamage) {
        return Math.max(0.0F, attackTotalDamage) * LIGHTNING_EXTRA_DAMAGE_MULTIPLIER;
    }

    /**
     * For example, 9 raw damage gives 0.125, doubled to 0.25 when rain is falling on the target
     * during a thunderstorm. The highest possible chance is 0.30.
     */
    private static float lightningProcChance(ServerLevel level, LivingEntity target, float amount) {
        float chance = scaledValue(amount, LIGHTNING_MIN_CHANCE, LIGHTNING_MID_CHANCE, LIGHTNING_MAX_CHANCE);
        if (isThunderExposed(level, target)) {
            chance *= THUNDER_LIGHTNING_PROC_MULTIPLIER;
        }
        return chance;
    }

    private static ServerLevel resolvePreviewLevel(LivingEntity target) {
        return target != null && target.level() instanceof ServerLevel level ? level : null;
    }

    /**
     * Requires rain in the level, open sky above the target's block, and rain actually falling at
     * that position. Covered spots and biomes where it does not rain at that position do not
     * count.
     */
    private static boolean isExposedToRain(ServerLevel level, LivingEntity target) {
        if (level == null || target == null || !level.isRaining()) {
            return false;
        }
        if (!level.canSeeSky(target.blockPosition())) {
            return false;
        }
        return level.isRainingAt(target.blockPosition());
    }

    /**
     * Thunder counts only when the target is also exposed to rain at its position.
     */
    private static boolean isThunderExposed(ServerLevel level, LivingEntity target) {
        return level != null && target != null && level.isThundering() && isExposedToRain(level, target);
    }

    /**
     * The whole part of the chance gives guaranteed ticks, and the fraction gives one extra roll.
     * For example, 1.0 gives 1 tick, 0.6 gives 0 or 1, and 1.4 would give 1 plus a 40% chance of a
     * second. Fractions below 1e-6 are not rolled.
     */
    private static int rollStackedTicks(LivingEntity target, float chance) {
        if (chance <= 0.0F || target == null) {
            return 0;
        }

        int guaranteedTicks = Math.max(0, (int) Math.floor(chance));
        float extraChance = Math.max(0.0F, chance - guaranteedTicks);
        int extraTicks = extraChance > 0.000001F && roll(target, extraChance) ? 1 : 0;
        return guaranteedTicks + extraTicks;
    }

    /**
     * Clears the hurt cooldown first, so each elemental hit in one attack is counted in full
     * rather than being absorbed by the cooldown from the previous hit.
     */
    private static boolean hurtElement(ServerLevel level, LivingEntity target, Entity attacker, Entity directEntity, float amount, ResourceKey<DamageType> damageTypeKey) {
        target.invulnerableTime = 0;
        return target.hurtServer(level, ArpgDamageTypes.create(level, damageTypeKey, attacker, directEntity), amount);
    }

    /**
     * Saves and restores the cooldown timer and the last-hurt amount around the hit. A burn tick
     * thus leaves the target's cooldown exactly as it was for the next regular hit.
     */
    private static boolean hurtElementPreservingCooldownState(ServerLevel level, LivingEntity target, Entity attacker, Entity directEntity, float amount, ResourceKey<DamageType> damageTypeKey) {
        int previousInvulnerableTime = target.invulnerableTime;
        LivingEntityLastHurtAccessor lastHurtAccessor = (LivingEntityLastHurtAccessor) target;
        float previousLastHurt = lastHurtAccessor.callavio$getLastHurt();
        boolean damaged = hurtElement(level, target, attacker, directEntity, amount, damageTypeKey);
        target.invulnerableTime = previousInvulnerableTime;
        lastHurtAccessor.callavio$setLastHurt(previousLastHurt);
        return damaged;
    }

    /**
     * Piecewise-linear curve: 0.5..6 maps from min to mid, and 6..12 maps from mid to max. Inputs
     * outside that range are clamped, and non-positive damage returns min. For example, 3.25 lands
     * halfway between min and mid.
     */
    private static float scaledValue(float damage, float minValue, float midValue, float maxValue) {
        if (damage <= 0.0F) {
            return minValue;
        }

        float clampedDamage = Math.max(MIN_EFFECT_DAMAGE, Math.min(MAX_EFFECT_DAMAGE, damage));
        if (clampedDamage <= MID_EFFECT_DAMAGE) {
            return lerp(minValue, midValue, inverseLerp(MIN_EFFECT_DAMAGE, MID_EFFECT_DAMAGE, clampedDamage));
        }
        return lerp(midValue, maxValue, inverseLerp(MID_EFFECT_DAMAGE, MAX_EFFECT_DAMAGE, clampedDamage));
    }

    /**
     * Returns 0 when start and end coincide, which avoids dividing by zero.
     */
    private static float inverseLerp(float start, float end, float value) {
        if (Math.abs(end - start) < 0.000001F) {
            return 0.0F;
        }
        return (value - start) / (end - start);
    }

    /**
     * The delta is clamped to 0..1, so the result always stays between start and end.
     */
    private static float lerp(float start, float end, float delta) {
        return start + (end - start) * Math.max(0.0F, Math.min(1.0F, delta));
    }

    /**
     * displayedDamage is the damage after reduction, plus any lightning bonus that landed. NONE
     * means nothing was dealt.
     */
    public record DamageApplicationResult(boolean damaged, float displayedDamage) {
        private static final DamageApplicationResult NONE = new DamageApplicationResult(false, 0.0F);
    }

    /**
     * Mutable snapshot used only by previews. The water flag is fixed because no element changes
     * it, while the fire and ice flags are switched on as estimated hits accumulate.
     */
    private static final class DamagePreviewState {
        private final boolean inWater;
        private boolean onFire;
        private boolean iceSlowed;

        private DamagePreviewState(boolean inWater, boolean onFire, boolean iceSlowed) {
            this.inWater = inWater;
            this.onFire = onFire;
            this.iceSlowed = iceSlowed;
        }

        private boolean inWater() {
            return inWater;
        }

        private boolean onFire() {
            return onFire;
        }

        private void setOnFire(boolean onFire) {
            this.onFire = onFire;
        }

        private boolean iceSlowed() {
            return iceSlowed;
        }

        private void setIceSlowed(boolean iceSlowed) {
            this.iceSlowed = iceSlowed;
        }
    }
}
