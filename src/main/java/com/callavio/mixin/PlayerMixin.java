/*
 * Reworks the player's melee combat on the server. Ordinary swings and stab attacks have their
 * hurt call replaced so that damage comes from an affix breakdown; post-hit effects, dagger
 * invulnerability, a custom sweep and damage popups then run once the item interaction finishes.
 * Each attack goes through the same sequence. Its head snapshots charge, critical and dash state
 * into the pending fields, the redirected hurt call fills in the breakdown and the hit result, and
 * the post-interaction hook consumes them before everything is reset. It also replaces the
 * attack-strength delay with its own cooldown timers, scales peaceful-mode healing and food
 * through the cursed penalty, restores saved health after attributes are applied, and holds copies
 * of items to hand back after death.
 */
package com.callavio.mixin;

import com.callavio.combat.ArpgAttackAffixService;
import com.callavio.combat.ArpgAttackCooldownAccess;
import com.callavio.combat.ArpgCursedPenaltyService;
import com.callavio.combat.ArpgDamageElement;
import com.callavio.combat.ArpgDamagePopupService;
import com.callavio.combat.ArpgDamageService;
import com.callavio.combat.ArpgDamageTypes;
import com.callavio.combat.ArpgPlayerAttributeService;
import com.callavio.combat.ArpgUniqueAffixService;
import com.callavio.combat.ArpgWeaponCombatStats;
import com.callavio.item.ArpgCustomWeapons;
import com.callavio.item.ArpgItemTags;
import com.callavio.item.ArpgSoulboundAccess;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.ModifyArgs;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;
import org.spongepowered.asm.mixin.injection.invoke.arg.Args;

@Mixin(Player.class)
public abstract class PlayerMixin extends LivingEntity implements ArpgSoulboundAccess, ArpgAttackCooldownAccess {
    /**
     * The breakdown resolved by the most recent redirected hurt call, which the post-hit hooks
     * read. It is nulled at the head and at the end of each attack, so it is only non-null during
     * an attack on the server.
     */
    @Unique
    private ArpgAttackAffixService.AttackBreakdown callavio$pendingAttackBreakdown;

    /**
     * Added to 10 when a dagger hits, giving the target invulnerableTime 14. That is four ticks
     * above the 10-tick mark that the lava check in this class also tests against.
     */
    @Unique
    private static final int CALLAVIO_DAGGER_INVULNERABLE_TICKS = 4;

    /**
     * The living entity actually passed to hurtOrSimulate. A popup only spawns when the post-hit
     * target is this same object.
     */
    @Unique
    private LivingEntity callavio$pendingDamagePopupTarget;

    /**
     * The attack-strength delay in ticks. Any positive value replaces the vanilla delay, and -1
     * means no override.
     */
    @Unique
    private float callavio$attackStrengthDelayOverrideTicks = -1.0F;

    /**
     * The tickCount value at which the main-hand cooldown ends. It is compared against tickCount,
     * not against the attack-strength ticker.
     */
    @Unique
    private float callavio$attackCooldownExpireTick;

    /**
     * The offhand cooldown length, measured against attackStrengthTicker. Zero means this phase
     * adds nothing to the remaining offhand time.
     */
    @Unique
    private float callavio$offhandCooldownPhaseTicks;

    /**
     * The tickCount value at which the offhand cooldown ends.
     */
    @Unique
    private float callavio$offhandCooldownExpireTick;

    /**
     * Snapshot taken at the head of attack. onAttack replaces the delay override partway through
     * an attack, which changes what getAttackStrengthScale would return on a later read.
     */
    @Unique
    private float callavio$pendingMainAttackBaseDamageScaleFactor;

    @Unique
    private float callavio$pendingMainAttackStrengthScale;

    /**
     * Only true when strength was above 0.9 and the vanilla critical conditions held at the head
     * of attack.
     */
    @Unique
    private boolean callavio$pendingMainAttackCritical;

    @Unique
    private boolean callavio$pendingMainAttackDash;

    /**
     * The result of the redirected main hurt call. Post-hit effects, the sweep and the popup only
     * run when it is true.
     */
    @Unique
    private boolean callavio$pendingMainAttackWasHurt;

    /**
     * Stab counterparts of the main attack snapshot, set at the head of stabAttack and cleared at
     * each of its returns.
     */
    @Unique
    private boolean callavio$pendingStabAttackDash;

    @Unique
    private boolean callavio$pendingStabAttackWeaponSkill;

    @Unique
    private float callavio$pendingStabAttackBaseDamageScaleFactor;

    @Unique
    private float callavio$pendingStabAttackStrengthScale;

    /**
     * Whether the custom sweep should run, decided at the head of attack before any vanilla state
     * changes.
     */
    @Unique
    private boolean callavio$pendingCustomSweepAttack;

    @Unique
    private float callavio$pendingSweepAttackStrength;

    @Unique
    private boolean callavio$pendingStabAttackWasHurt;

    /**
     * True while a stab attack from the offhand has the offhand weapon's attributes applied. The
     * return hook uses it to reapply the normal attributes.
     */
    @Unique
    private boolean callavio$usingOffhandWeaponAttributes;

    /**
     * Copies of stacks remembered at death, held until they are drained.
     */
    @Unique
    private final List<ItemStack> callavio$keptOnDeathItems = new ArrayList<>();

    /**
     * Health read from save data, applied once after the first attribute apply on the server. -1
     * means nothing is pending.
     */
    @Unique
    private float callavio$loadedHealth = -1.0F;

    /**
     * Needed only to compile against the LivingEntity superclass; Mixin does not merge
     * constructors of this kind into Player.
     */
    protected PlayerMixin(EntityType<? extends LivingEntity> entityType, Level level) {
        super(entityType, level);
    }

    /**
     * Shadowed Player members used to rebuild the vanilla damage figures and the sweep damage.
     */
    @Shadow
    protected abstract DamageSource createAttackSource(ItemStack itemStack);

    @Shadow
    protected abstract boolean canCriticalAttack(Entity entity);

    @Shadow
    protected abstract float baseDamageScaleFactor();

    @Shadow
    protected abstract float getEnchantedDamage(Entity entity, float damage, DamageSource damageSource);

    /**
     * Replaces the hurtOrSimulate call inside attack. entityToHurt is the entity being hurt, and
     * target is attack's own argument. The hook at the head of attack must already have filled the
     * pending main fields, because the base damage and the breakdown are built from those
     * snapshots rather than from live state.
     */
    @Redirect(
        method = "attack",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/world/entity/Entity;hurtOrSimulate(Lnet/minecraft/world/damagesource/DamageSource;F)Z"
        )
    )
    private boolean callavio$addAffixPhysicalDamage(
        Entity entityToHurt,
        DamageSource damageSource,
        float originalDamage,
        Entity target
    ) {
        // The client keeps vanilla damage and sets no pending state, so the client-side post-hit
        // hook finds nothing to do.
        if (this.level().isClientSide()) {
            return entityToHurt.hurtOrSimulate(damageSource, originalDamage);
        }

        if (entityToHurt instanceof LivingEntity livingTarget) {
            this.callavio$pendingDamagePopupTarget = livingTarget;
        } else {
            this.callavio$pendingDamagePopupTarget = null;
        }

        // The breakdown receives vanilla's damage and a recomputed base physical damage, both
        // using the strength captured at the head. It also gets the critical and dash flags, 0.0
        // for the extra argument, and the scale and strength factors.
        ArpgAttackAffixService.AttackBreakdown breakdown = ArpgAttackAffixService.resolveAttack(
            (Player) (Object) this,
            this.getWeaponItem(),
            target,
            originalDamage,
            this.callavio$computeBasePhysicalDamage(target, this.callavio$pendingMainAttackBaseDamageScaleFactor, this.callavio$pendingMainAttackCritical),
            this.callavio$pendingMainAttackCritical,
            this.callavio$pendingMainAttackDash,
            0.0D,
            this.callavio$pendingMainAttackBaseDamageScaleFactor,
            this.callavio$pendingMainAttackStrengthScale
        );
        this.callavio$pendingAttackBreakdown = breakdown;
        // Weapons with piercing physical damage swap the vanilla source for a piercing one. That
        // swap needs a ServerLevel, which the client check above already guarantees.
        DamageSource actualSource = damageSource;
        if (ArpgUniqueAffixService.usesPiercingPhysical(this.getWeaponItem()) && this.level() instanceof ServerLevel serverLevel) {
            actualSource = ArpgDamageTypes.create(serverLevel, ArpgDamageTypes.PHYSICAL_PIERCE, this, this);
        }
        // The damage actually dealt is the breakdown's primary hit for this target, not
        // originalDamage.
        float primaryHitDamage = ArpgAttackAffixService.primaryHitDamageForTarget(target, breakdown);
        // Cleared before hurting so that a target still inside a lava invulnerability window takes
        // this hit in full.
        this.callavio$clearLavaDamageCooldownForPlayerAttack(entityToHurt);
        boolean wasHurt = entityToHurt.hurtOrSimulate(actualSource, primaryHitDamage);
        this.callavio$pendingMainAttackWasHurt = wasHurt;
        return wasHurt;
    }

    /**
     * Runs before any vanilla attack code. It clears the leftovers of any earlier attack,
     * including the stab flags, so the redirect and the post-hit hook only see state from this
     * swing.
     */
    @Inject(method = "attack", at = @At("HEAD"))
    private void callavio$clearPendingAttackBreakdown(Entity target, CallbackInfo ci) {
        this.callavio$pendingAttackBreakdown = null;
        this.callavio$pendingDamagePopupTarget = null;
        // A partial tick of 0.5 matches what the redirect and the sweep capture use. Above 0.9
        // counts as fully charged.
        float attackStrengthScale = ((Player) (Object) this).getAttackStrengthScale(0.5F);
        boolean fullStrengthAttack = attackStrengthScale > 0.9F;
        this.callavio$pendingMainAttackBaseDamageScaleFactor = this.baseDamageScaleFactor();
        this.callavio$pendingMainAttackStrengthScale = attackStrengthScale;
        this.callavio$pendingMainAttackCritical = fullStrengthAttack && this.canCriticalAttack(target);
        // Dash is computed after the critical flag, and isDashAttack rejects critical attacks, so
        // a swing is never both critical and a dash.
        this.callavio$pendingMainAttackDash = this.callavio$isDashAttack(attackStrengthScale, this.callavio$pendingMainAttackCritical);
        this.callavio$pendingStabAttackDash = false;
        this.callavio$pendingStabAttackWeaponSkill = false;
        this.callavio$pendingCustomSweepAttack = false;
        this.callavio$pendingSweepAttackStrength = 0.0F;
        this.callavio$pendingStabAttackWasHurt = false;
        this.callavio$pendingMainAttackWasHurt = false;
        this.callavio$usingOffhandWeaponAttributes = false;
        // The sweep decision is captured last, also from the strength at the head.
        this.callavio$captureCustomSweepAttack(target);
    }

    /**
     * Snapshots state for a stab attack. A spear being used in the main hand counts as a
     * weapon-skill charge and never as a dash. No dash is allowed while any item is in use.
     */
    @Inject(method = "stabAttack", at = @At("HEAD"))
    private void callavio$clearPendingStabAttackBreakdown(
        EquipmentSlot slot,
        Entity target,
        float baseDamage,
        boolean dealsDamage,
        boolean dealsKnockback,
        boolean dismounts,
        CallbackInfoReturnable<Boolean> cir
    ) {
        this.callavio$pendingAttackBreakdown = null;
        this.callavio$pendingDamagePopupTarget = null;
        float attackStrengthScale = ((Player) (Object) this).getAttackStrengthScale(0.5F);
        boolean fullStrengthAttack = attackStrengthScale > 0.9F;
        boolean criticalAttack = fullStrengthAttack && this.canCriticalAttack(target);
        boolean vanillaSpearChargeAttack = this.callavio$isVanillaSpearChargeAttack(slot);
        this.callavio$pendingStabAttackDash = !vanillaSpearChargeAttack && !this.isUsingItem() && this.callavio$isDashAttack(attackStrengthScale, criticalAttack);
        this.callavio$pendingStabAttackWeaponSkill = vanillaSpearChargeAttack;
        this.callavio$pendingStabAttackBaseDamageScaleFactor = this.baseDamageScaleFactor();
        this.callavio$pendingStabAttackStrengthScale = attackStrengthScale;
        this.callavio$pendingStabAttackWasHurt = false;
        this.callavio$usingOffhandWeaponAttributes = false;
        // For an offhand stab, the offhand item's weapon attributes are applied so that attribute
        // reads during the stab use its stats. The return hook undoes this.
        if (slot == EquipmentSlot.OFFHAND) {
            ArpgPlayerAttributeService.applyWeapon((Player) (Object) this, this.getItemBySlot(slot));
            this.callavio$usingOffhandWeaponAttributes = true;
        }
    }

    /**
     * Runs when the main hand attacks. It turns attack speed into a cooldown of 20 / speed ticks;
     * for example, a speed of 1.6 gives 12.5 ticks, ending at tickCount + 12.5. The 1e-6 floor
     * keeps a zero or negative speed from dividing by zero. The offhand cooldown is cleared.
     */
    @Inject(method = "onAttack", at = @At("HEAD"))
    private void callavio$setCooldownOverrideForMainhandAttack(CallbackInfo ci) {
        double attackSpeed = this.getAttributeValue(Attributes.ATTACK_SPEED);
        attackSpeed = Math.max(1.0e-6D, attackSpeed);
        this.callavio$attackStrengthDelayOverrideTicks = (float) (1.0D / attackSpeed * 20.0D);
        this.callavio$attackCooldownExpireTick = this.tickCount + this.callavio$attackStrengthDelayOverrideTicks;
        this.callavio$offhandCooldownPhaseTicks = 0.0F;
        this.callavio$offhandCooldownExpireTick = this.tickCount;
    }

    /**
     * While an override is positive it becomes the delay that vanilla reads; otherwise the vanilla
     * computation runs.
     */
    @Inject(method = "getCurrentItemAttackStrengthDelay", at = @At("HEAD"), cancellable = true)
    private void callavio$overrideAttackStrengthDelay(CallbackInfoReturnable<Float> cir) {
        if (this.callavio$attackStrengthDelayOverrideTicks > 0.0F) {
            cir.setReturnValue(this.callavio$attackStrengthDelayOverrideTicks);
        }
    }

    /**
     * Replaces the hurtOrSimulate call inside stabAttack. The extra parameters are stabAttack's
     * own arguments. It relies on the snapshot that the head hook for stabAttack took.
     */
    @Redirect(
        method = "stabAttack",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/world/entity/Entity;hurtOrSimulate(Lnet/minecraft/world/damagesource/DamageSource;F)Z"
        )
    )
    private boolean callavio$addAffixDamageToStabAttack(
        Entity entityToHurt,
        DamageSource damageSource,
        float originalDamage,
        EquipmentSlot slot,
        Entity target,
        float baseDamage,
        boolean dealsDamage,
        boolean dealsKnockback,
        boolean dismounts
    ) {
        if (this.level().isClientSide()) {
            return entityToHurt.hurtOrSimulate(damageSource, originalDamage);
        }

        if (entityToHurt instanceof LivingEntity livingTarget) {
            this.callavio$pendingDamagePopupTarget = livingTarget;
        } else {
            this.callavio$pendingDamagePopupTarget = null;
        }

        // Negative base damage is floored at 0 before and after scaling.
        float scaledBasePhysicalDamage = Math.max(0.0F, baseDamage);
        // Only when the item in use sits in this stab's own slot does the stab skip
        // attack-strength scaling. For example, with baseDamage 8 and a scale factor of 0.5, a
        // scaled stab starts at 4, while an unscaled one keeps 8 with flat and enchant scales of
        // 1.
        boolean scalesWithAttackStrength = !this.isUsingItem() || this.getUsedItemHand().asEquipmentSlot() != slot;
        if (scalesWithAttackStrength) {
            scaledBasePhysicalDamage *= this.callavio$pendingStabAttackBaseDamageScaleFactor;
        }
        scaledBasePhysicalDamage = Math.max(0.0F, scaledBasePhysicalDamage);
        float flatDamageScale = scalesWithAttackStrength ? this.callavio$pendingStabAttackBaseDamageScaleFactor : 1.0F;
        float enchantDamageScale = scalesWithAttackStrength ? this.callavio$pendingStabAttackStrengthScale : 1.0F;

        ItemStack weaponItem = this.getItemBySlot(slot);
        // Stabs always pass false for critical.
        ArpgAttackAffixService.AttackBreakdown breakdown = ArpgAttackAffixService.resolveAttack(
            this,
            weaponItem,
            target,
            originalDamage,
            scaledBasePhysicalDamage,
            false,
            this.callavio$pendingStabAttackDash,
            0.0D,
            flatDamageScale,
            enchantDamageScale
        );
        // The weapon-skill bonus is added only for a main-hand spear charge.
        if (this.callavio$pendingStabAttackWeaponSkill) {
            breakdown = this.callavio$applyWeaponSkillMultiplier(weaponItem, breakdown);
        }
        this.callavio$pendingAttackBreakdown = breakdown;
        DamageSource actualSource = damageSource;
        if (ArpgUniqueAffixService.usesPiercingPhysical(weaponItem) && this.level() instanceof ServerLevel serverLevel) {
            actualSource = ArpgDamageTypes.create(serverLevel, ArpgDamageTypes.PHYSICAL_PIERCE, this, this);
        }
        float primaryHitDamage = ArpgAttackAffixService.primaryHitDamageForTarget(target, breakdown);
        this.callavio$clearLavaDamageCooldownForPlayerAttack(entityToHurt);
        boolean wasHurt = entityToHurt.hurtOrSimulate(actualSource, primaryHitDamage);
        this.callavio$pendingStabAttackWasHurt = wasHurt;
        return wasHurt;
    }

    /**
     * Runs right after itemAttackInteraction in stabAttack. It does nothing on the client or when
     * the redirected hurt failed.
     */
    @Inject(
        method = "stabAttack",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/world/entity/player/Player;itemAttackInteraction(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/damagesource/DamageSource;Z)V",
            shift = At.Shift.AFTER
        )
    )
    private void callavio$applyPostHitAffixesForStabAttack(
        EquipmentSlot slot,
        Entity target,
        float baseDamage,
        boolean dealsDamage,
        boolean dealsKnockback,
        boolean dismounts,
        CallbackInfoReturnable<Boolean> cir
    ) {
        if (this.level().isClientSide() || !this.callavio$pendingStabAttackWasHurt) {
            return;
        }

        // applyPostHitEffects returns the damage to display. A popup needs a positive value and
        // the same living entity that was hurt.
        float displayedDamage = ArpgAttackAffixService.applyPostHitEffects((Player) (Object) this, this.getItemBySlot(slot), target, this.callavio$pendingAttackBreakdown);
        this.callavio$setInvulnerabilityAfterDaggerHit(target, this.getItemBySlot(slot), this.callavio$pendingAttackBreakdown);
        if (target instanceof LivingEntity livingTarget && livingTarget == this.callavio$pendingDamagePopupTarget && displayedDamage > 0.0F) {
            ArpgDamagePopupService.spawn(livingTarget, this.callavio$pendingAttackBreakdown, displayedDamage);
        }
    }

    /**
     * RETURN injections run before every return in stabAttack, so early exits also clear the stab
     * state and restore the attributes.
     */
    @Inject(method = "stabAttack", at = @At("RETURN"))
    private void callavio$clearPendingStabAttackState(
        EquipmentSlot slot,
        Entity target,
        float baseDamage,
        boolean dealsDamage,
        boolean dealsKnockback,
        boolean dismounts,
        CallbackInfoReturnable<Boolean> cir
    ) {
        this.callavio$pendingAttackBreakdown = null;
        this.callavio$pendingDamagePopupTarget = null;
        this.callavio$pendingStabAttackDash = false;
        this.callavio$pendingStabAttackWeaponSkill = false;
        this.callavio$pendingStabAttackBaseDamageScaleFactor = 0.0F;
        this.callavio$pendingStabAttackStrengthScale = 0.0F;
        this.callavio$pendingStabAttackWasHurt = false;
        // Reapplies the normal attributes after an offhand stab swapped them.
        if (this.callavio$usingOffhandWeaponAttributes) {
            ArpgPlayerAttributeService.apply((Player) (Object) this);
            this.callavio$usingOffhandWeaponAttributes = false;
        }
    }

    /**
     * Runs after itemAttackInteraction in attack. The sweep goes between the post-hit effects and
     * the reset because computeNonCriticalBaseDamage still reads the pending scale factor. The
     * reset below runs whether or not the hit landed.
     */
    @Inject(
        method = "attack",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/world/entity/player/Player;itemAttackInteraction(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/damagesource/DamageSource;Z)V",
            shift = At.Shift.AFTER
        )
    )
    private void callavio$applyPostHitAffixes(Entity target, CallbackInfo ci) {
        if (!this.level().isClientSide() && this.callavio$pendingMainAttackWasHurt) {
            float displayedDamage = ArpgAttackAffixService.applyPostHitEffects((Player) (Object) this, target, this.callavio$pendingAttackBreakdown);
            this.callavio$setInvulnerabilityAfterDaggerHit(target, this.getWeaponItem(), this.callavio$pendingAttackBreakdown);
            this.callavio$tryCustomSweepAttack(target, this.callavio$pendingAttackBreakdown);
            if (target instanceof LivingEntity livingTarget && livingTarget == this.callavio$pendingDamagePopupTarget && displayedDamage > 0.0F) {
                ArpgDamagePopupService.spawn(livingTarget, this.callavio$pendingAttackBreakdown, displayedDamage);
            }
        }
        this.callavio$pendingAttackBreakdown = null;
        this.callavio$pendingDamagePopupTarget = null;
        this.callavio$pendingMainAttackDash = false;
        this.callavio$pendingMainAttackBaseDamageScaleFactor = 0.0F;
        this.callavio$pendingMainAttackStrengthScale = 0.0F;
        this.callavio$pendingMainAttackCritical = false;
        this.callavio$pendingMainAttackWasHurt = false;
    }

    /**
     * Reapplies the affix attributes every tick. Health restoration waits until after this apply
     * so that the max health already includes the bonuses before the saved value is clamped to it.
     */
    @Inject(method = "tick", at = @At("TAIL"))
    private void callavio$applyMainHandAffixAttributes(CallbackInfo ci) {
        ArpgPlayerAttributeService.apply((Player) (Object) this);
        if (!this.level().isClientSide()) {
            this.callavio$restoreLoadedHealthAfterAttributeApply();
        }
    }

    // Peaceful regeneration is natural regeneration, so the cursed penalty scales it.
    @ModifyArg(method = "aiStep", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/player/Player;heal(F)V"))
    private float callavio$scalePeacefulHeal(float amount) {
        return (Object) this instanceof ServerPlayer player ? ArpgCursedPenaltyService.scaleNaturalHeal(player, amount) : amount;
    }

    /**
     * Client-side players keep vanilla values; only a ServerPlayer gets the cursed scaling of the
     * peaceful saturation target.
     */
    @ModifyArg(method = "aiStep", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/food/FoodData;setSaturation(F)V"))
    private float callavio$scalePeacefulSaturation(float target) {
        return (Object) this instanceof ServerPlayer player ? ArpgCursedPenaltyService.scalePeacefulSaturationTarget(player, target) : target;
    }

    /**
     * Same as the saturation hook, but for the food level that aiStep sets in peaceful mode.
     */
    @ModifyArg(method = "aiStep", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/food/FoodData;setFoodLevel(I)V"))
    private int callavio$scalePeacefulFood(int target) {
        return (Object) this instanceof ServerPlayer player ? ArpgCursedPenaltyService.scalePeacefulFoodTarget(player, target) : target;
    }

    /**
     * Reads the saved health a second time, defaulting to -1 when the key is absent, so the tick
     * hook can set it again after attributes are applied.
     */
    @Inject(method = "readAdditionalSaveData", at = @At("TAIL"))
    private void callavio$readLoadedHealth(ValueInput input, CallbackInfo ci) {
        this.callavio$loadedHealth = input.getFloatOr("Health", -1.0F);
    }

    /**
     * Rebuilds base physical damage. The base is auto-spin damage or ATTACK_DAMAGE, multiplied by
     * the captured scale factor, plus the item's bonus, then times 1.5 on a critical, floored at
     * 0. For example, 7 damage with factor 1 and no bonus gives 10.5 on a critical.
     */
    @Unique
    private float callavio$computeBasePhysicalDamage(Entity target, float baseDamageScaleFactor, boolean criticalAttack) {
        float baseDamage = this.isAutoSpinAttack() ? this.autoSpinAttackDmg : (float) this.getAttributeValue(Attributes.ATTACK_DAMAGE);
        ItemStack weapon = this.getWeaponItem();
        DamageSource attackSource = this.createAttackSource(weapon);
        baseDamage *= baseDamageScaleFactor;
        baseDamage += weapon.getItem().getAttackDamageBonus(target, baseDamage, attackSource);
        if (criticalAttack) {
            baseDamage *= 1.5F;
        }
        return Math.max(0.0F, baseDamage);
    }

    /**
     * Live form of the critical test used at the head of attack: strength above 0.9 and the
     * vanilla critical conditions.
     */
    @Unique
    private boolean callavio$isCriticalAttack(Entity target) {
        return ((Player) (Object) this).getAttackStrengthScale(0.5F) > 0.9F && this.canCriticalAttack(target);
    }

    /**
     * Only acts on living targets whose invulnerableTime is above 10 and whose last damage came
     * from lava. Resetting both the timer and lastHurt lets the player's hit land as a fresh hit
     * instead of only the excess over the lava damage.
     */
    @Unique
    private void callavio$clearLavaDamageCooldownForPlayerAttack(Entity target) {
        if (target instanceof LivingEntity livingTarget) {
            DamageSource lastDamageSource = livingTarget.getLastDamageSource();
            if (livingTarget.invulnerableTime > 10 && lastDamageSource != null && lastDamageSource.is(DamageTypes.LAVA)) {
                livingTarget.invulnerableTime = 0;
                ((LivingEntityLastHurtAccessor) livingTarget).callavio$setLastHurt(0.0F);
            }
        } else {
            return;
        }
    }

    /**
     * A dash needs no auto-spin, strength above 0.9, no critical and sprinting, plus being on the
     * ground, riding or gliding. A fully charged sprint on the ground that is not critical is a
     * dash.
     */
    @Unique
    private boolean callavio$isDashAttack(float attackStrengthScale, boolean criticalAttack) {
        if (this.isAutoSpinAttack() || attackStrengthScale <= 0.9F || criticalAttack || !this.isSprinting()) {
            return false;
        }
        return this.onGround() || this.isPassenger() || this.isFallFlying();
    }

    /**
     * Dagger hits only. invulnerableTime is forced to 14 whatever its earlier value. lastHurt is
     * raised to the breakdown's total but never lowered, so that during the window a later hit has
     * to exceed it.
     */
    @Unique
    private void callavio$setInvulnerabilityAfterDaggerHit(
        Entity target,
        ItemStack weapon,
        ArpgAttackAffixService.AttackBreakdown breakdown
    ) {
        if (target instanceof LivingEntity livingTarget) {
            if (!this.callavio$isDaggerWeapon(weapon)) {
                return;
            }
            livingTarget.invulnerableTime = CALLAVIO_DAGGER_INVULNERABLE_TICKS + 10;
            if (breakdown != null) {
                float desiredLastHurt = Math.max(0.0F, breakdown.totalDamage());
                if (desiredLastHurt > 0.0F) {
                    LivingEntityLastHurtAccessor lastHurtAccessor = (LivingEntityLastHurtAccessor) livingTarget;
                    float currentLastHurt = lastHurtAccessor.callavio$getLastHurt();
                    if (desiredLastHurt > currentLastHurt) {
                        lastHurtAccessor.callavio$setLastHurt(desiredLastHurt);
                    }
                }
            }
        } else {
            return;
        }
    }

    /**
     * A null or empty stack is never a dagger. Otherwise either the custom dagger check or the
     * dagger tag qualifies.
     */
    @Unique
    private boolean callavio$isDaggerWeapon(ItemStack weapon) {
        return weapon != null && !weapon.isEmpty()
            && (ArpgCustomWeapons.isDagger(weapon) || weapon.is(ArpgItemTags.DAGGERS));
    }

    /**
     * True only for a main-hand stab while the item in use carries the spear tag.
     */
    @Unique
    private boolean callavio$isVanillaSpearChargeAttack(EquipmentSlot slot) {
        if (slot != EquipmentSlot.MAINHAND || !this.isUsingItem()) {
            return false;
        }
        ItemStack usedItem = this.getUseItem();
        return usedItem != null && !usedItem.isEmpty() && usedItem.is(ArpgItemTags.SPEARS);
    }

    /**
     * Scales every damage part by 1 + bonus / 100 and keeps the critical and slayer flags. For
     * example, 25% turns physical 8 into 10 and fire 4 into 5. A bonus of zero or less returns the
     * breakdown unchanged, and null stays null.
     */
    @Unique
    private ArpgAttackAffixService.AttackBreakdown callavio$applyWeaponSkillMultiplier(
        ItemStack weapon,
        ArpgAttackAffixService.AttackBreakdown breakdown
    ) {
        if (breakdown == null) {
            return null;
        }
        double bonusPercent = Math.max(0.0D, ArpgWeaponCombatStats.from(weapon).weaponSkillDamagePercent());
        if (bonusPercent <= 0.0D) {
            return breakdown;
        }
        double multiplier = 1.0D + bonusPercent / 100.0D;
        float physical = (float) Math.max(0.0D, breakdown.physicalDamage() * multiplier);
        float fire = (float) Math.max(0.0D, breakdown.fireDamage() * multiplier);
        float ice = (float) Math.max(0.0D, breakdown.iceDamage() * multiplier);
        float lightning = (float) Math.max(0.0D, breakdown.lightningDamage() * multiplier);
        float holy = (float) Math.max(0.0D, breakdown.holyDamage() * multiplier);
        // A breakdown with only elemental damage is given a physical part of 0.001 so that
        // physical is never zero while elemental damage exists.
        if (physical <= 0.0F && (fire > 0.0F || ice > 0.0F || lightning > 0.0F || holy > 0.0F)) {
            physical = 0.001F;
        }
        return new ArpgAttackAffixService.AttackBreakdown(physical, fire, ice, lightning, holy, breakdown.criticalStrike(), breakdown.slayerTriggered());
    }

    /**
     * The custom sweep. It runs only on the server, only with a non-empty weapon, and only when
     * the sweep was judged possible at the head of attack. Non-sword weapons that support native
     * sweep get a baseline sweep; any weapon can add a percentage of the main hit. If neither
     * applies it returns early.
     */
    @Unique
    private void callavio$tryCustomSweepAttack(Entity target, ArpgAttackAffixService.AttackBreakdown breakdown) {
        if (!(this.level() instanceof net.minecraft.server.level.ServerLevel serverLevel)) {
            return;
        }

        ItemStack weapon = this.getWeaponItem();
        if (weapon.isEmpty() || !this.callavio$pendingCustomSweepAttack) {
            return;
        }
        ArpgWeaponCombatStats stats = ArpgWeaponCombatStats.from(weapon);
        float resistancePenetrationPercent = (float) Math.max(0.0D, stats.elementalResistancePenetrationPercent());
        float armorPenetrationFlat = (float) Math.max(0.0D, stats.ignoreArmorFlat());
        boolean hasBaselineSweep = !weapon.is(ItemTags.SWORDS) && ArpgCustomWeapons.supportsNativeSweep(weapon);
        float extraSweepDamage = this.callavio$extraSweepDamage(stats, breakdown);
        if (!hasBaselineSweep && extraSweepDamage <= 0.0F) {
            return;
        }

        DamageSource attackSource = this.createAttackSource(weapon);
        float attackStrength = this.callavio$pendingSweepAttackStrength;
        float sweepBaseDamage = 0.0F;
        if (hasBaselineSweep) {
            float baseDamage = this.callavio$computeNonCriticalBaseDamage(target, attackSource);
            // Baseline sweep base is 1 + SWEEPING_DAMAGE_RATIO × base damage. For example, a ratio
            // of 0.5 with base 8 gives 5.
            sweepBaseDamage = 1.0F + (float) this.getAttributeValue(Attributes.SWEEPING_DAMAGE_RATIO) * baseDamage;
        }
        // Converts yaw from degrees to radians for the particle offset and the knockback
        // direction.
        double radians = this.getYRot() * 0.017453292519943295D;
        double sweepRange = this.callavio$sweepRange();
        double sweepInflation = this.callavio$sweepTargetInflation();

        // Swords get no sound or particle here; only other weapons do.
        if (!weapon.is(ItemTags.SWORDS)) {
            serverLevel.playSound(
                null,
                this.getX(),
                this.getY(),
                this.getZ(),
                SoundEvents.PLAYER_ATTACK_SWEEP,
                SoundSource.PLAYERS,
                1.0F,
                1.0F
            );
            serverLevel.sendParticles(
                ParticleTypes.SWEEP_ATTACK,
                this.getX() - Mth.sin((float) radians),
                this.getY(0.5D),
                this.getZ() + Mth.cos((float) radians),
                1,
                0.0D,
                0.0D,
                0.0D,
                0.0D
            );
        }

        // Candidates lie in the target's box, widened horizontally by range / 3 and vertically by
        // 0.25. The squared distance check below then trims them to the interaction range.
        for (LivingEntity nearby : this.level().getEntitiesOfClass(
            LivingEntity.class,
            target.getBoundingBox().inflate(sweepInflation, 0.25D, sweepInflation)
        )) {
            if (nearby == this
                || nearby == target
                || this.isAlliedTo(nearby)
                || (nearby instanceof ArmorStand armorStand && armorStand.isMarker())
                || this.distanceToSqr(nearby) >= sweepRange * sweepRange) {
                continue;
            }

            float baselineSweepDamage = 0.0F;
            if (hasBaselineSweep) {
                // The baseline is enchanted per entity and scaled by the strength captured at the
                // head of attack.
                baselineSweepDamage = this.getEnchantedDamage(nearby, sweepBaseDamage, attackSource) * attackStrength;
            }

            // Each element adds its share of the main breakdown. For example, physical 10 and fire
            // 4 at 50% add 5 physical and 2 fire.
            float sweepScale = stats.sweepingDamagePercent() > 0.0D
                ? (float) (stats.sweepingDamagePercent() / 100.0D)
                : 0.0F;
            float extraSweepPhysicalDamage = 0.0F;
            float extraSweepFireDamage = 0.0F;
            float extraSweepIceDamage = 0.0F;
            float extraSweepLightningDamage = 0.0F;
            float extraSweepHolyDamage = 0.0F;
            if (sweepScale > 0.0F && breakdown != null) {
                extraSweepPhysicalDamage = Math.max(0.0F, breakdown.physicalDamage()) * sweepScale;
                extraSweepFireDamage = Math.max(0.0F, breakdown.fireDamage()) * sweepScale;
                extraSweepIceDamage = Math.max(0.0F, breakdown.iceDamage()) * sweepScale;
                extraSweepLightningDamage = Math.max(0.0F, breakdown.lightningDamage()) * sweepScale;
                extraSweepHolyDamage = Math.max(0.0F, breakdown.holyDamage()) * sweepScale;
            }

            float sweepPhysicalDamage = baselineSweepDamage + extraSweepPhysicalDamage;
            float sweepElementalDamage = extraSweepFireDamage + extraSweepIceDamage + extraSweepLightningDamage + extraSweepHolyDamage;
            float sweepTotalDamage = sweepPhysicalDamage + sweepElementalDamage;
            if (sweepTotalDamage <= 0.0F) {
                continue;
            }
            // The same 0.001 physical floor as the weapon skill uses, so elemental-only sweeps
            // still make a positive physical hurt call.
            if (sweepPhysicalDamage <= 0.0F && sweepElementalDamage > 0.0F) {
                sweepPhysicalDamage = 0.001F;
                sweepTotalDamage = sweepPhysicalDamage + sweepElementalDamage;
            }

            // Only the physical part goes through hurtServer. Knockback, enchantment post-attack
            // effects and each element's damage follow only if that hurt succeeded, and each
            // element receives the total as its reference value.
            if (nearby.hurtServer(serverLevel, attackSource, sweepPhysicalDamage)) {
                nearby.knockback(0.4D, Mth.sin((float) radians), -Mth.cos((float) radians), attackSource, sweepTotalDamage);
                EnchantmentHelper.doPostAttackEffects(serverLevel, nearby, attackSource);
                ArpgDamageService.apply(nearby, this, this, extraSweepFireDamage, ArpgDamageElement.FIRE, sweepTotalDamage, resistancePenetrationPercent, armorPenetrationFlat);
                ArpgDamageService.apply(nearby, this, this, extraSweepIceDamage, ArpgDamageElement.ICE, sweepTotalDamage, resistancePenetrationPercent, armorPenetrationFlat);
                ArpgDamageService.apply(nearby, this, this, extraSweepLightningDamage, ArpgDamageElement.LIGHTNING, sweepTotalDamage, resistancePenetrationPercent, armorPenetrationFlat);
                ArpgDamageService.apply(nearby, this, this, extraSweepHolyDamage, ArpgDamageElement.HOLY, sweepTotalDamage, resistancePenetrationPercent, armorPenetrationFlat);
            }
        }
    }

    /**
     * Used only as a gate. It returns total main damage × sweeping percent / 100, so a total of 12
     * at 25% gives 3. It returns 0 when there is no percentage, no breakdown, or a total of zero
     * or less.
     */
    @Unique
    private float callavio$extraSweepDamage(ArpgWeaponCombatStats stats, ArpgAttackAffixService.AttackBreakdown breakdown) {
        if (stats.sweepingDamagePercent() <= 0.0D || breakdown == null) {
            return 0.0F;
        }
        float mainTargetDamage = breakdown.totalDamage();
        if (mainTargetDamage <= 0.0F) {
            return 0.0F;
        }
        return (float) (mainTargetDamage * stats.sweepingDamagePercent() / 100.0D);
    }

    /**
     * Changes only the horizontal inflate arguments (indices 0 and 2) of doSweepAttack's box to
     * range / 3. At the default interaction range of 3 this gives 1.0.
     */
    @ModifyArgs(
        method = "doSweepAttack",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/world/phys/AABB;inflate(DDD)Lnet/minecraft/world/phys/AABB;"
        )
    )
    private void callavio$matchVanillaSweepBoxToAttackRange(Args args) {
        double sweepInflation = this.callavio$sweepTargetInflation();
        args.set(0, sweepInflation);
        args.set(2, sweepInflation);
    }

    /**
     * Replaces the squared distance limit of 9.0 with range squared, so a range of 3 still gives
     * 9.
     */
    @ModifyConstant(method = "doSweepAttack", constant = @Constant(doubleValue = 9.0D))
    private double callavio$matchVanillaSweepDistanceToAttackRange(double original) {
        double sweepRange = this.callavio$sweepRange();
        return sweepRange * sweepRange;
    }

    /**
     * Called from the head of attack, so both fields reflect the swing before vanilla changes
     * anything.
     */
    @Unique
    private void callavio$captureCustomSweepAttack(Entity target) {
        this.callavio$pendingSweepAttackStrength = ((Player) (Object) this).getAttackStrengthScale(0.5F);
        this.callavio$pendingCustomSweepAttack = this.callavio$shouldCustomSweepAttack(target, this.callavio$pendingSweepAttackStrength);
    }

    /**
     * No sweep when the attack is not fully charged, when it would be critical, when it is a
     * sprint at full charge, or when the player is off the ground. The horizontal movement squared
     * must also stay below (speed × 2.5)²; for example, a speed of 0.1 gives 0.0625.
     */
    @Unique
    private boolean callavio$shouldCustomSweepAttack(Entity target, float attackStrength) {
        boolean fullyCharged = attackStrength > 0.9F;
        boolean criticalAttack = fullyCharged && this.canCriticalAttack(target);
        boolean sprintKnockback = this.isSprinting() && fullyCharged;
        if (!fullyCharged || criticalAttack || sprintKnockback || !this.onGround()) {
            return false;
        }
        double horizontalMovement = this.getKnownMovement().horizontalDistanceSqr();
        double threshold = Mth.square(this.getSpeed() * 2.5F);
        return horizontalMovement < threshold;
    }

    /**
     * Same as computeBasePhysicalDamage without the critical multiplier. It reads the pending main
     * scale factor, so it is only valid before the reset at the end of the post-hit hook.
     */
    @Unique
    private float callavio$computeNonCriticalBaseDamage(Entity target, DamageSource attackSource) {
        float baseDamage = this.isAutoSpinAttack() ? this.autoSpinAttackDmg : (float) this.getAttributeValue(Attributes.ATTACK_DAMAGE);
        baseDamage *= this.callavio$pendingMainAttackBaseDamageScaleFactor;
        baseDamage += this.getWeaponItem().getItem().getAttackDamageBonus(target, baseDamage, attackSource);
        return Math.max(0.0F, baseDamage);
    }

    /**
     * The pending value is consumed on the first call whatever the outcome. Saved health of zero
     * or less, or a non-positive max health, leaves the health alone. Otherwise it is clamped to
     * [0.001, max]; for example, 50 with max 40 becomes 40.
     */
    @Unique
    private void callavio$restoreLoadedHealthAfterAttributeApply() {
        if (this.callavio$loadedHealth < 0.0F) {
            return;
        }

        float loadedHealth = this.callavio$loadedHealth;
        this.callavio$loadedHealth = -1.0F;
        if (loadedHealth <= 0.0F) {
            return;
        }

        float maxHealth = this.getMaxHealth();
        if (maxHealth <= 0.0F) {
            return;
        }

        float restoredHealth = Math.max(0.001F, Math.min(maxHealth, loadedHealth));
        this.setHealth(restoredHealth);
    }

    /**
     * Sweep reach follows the entity interaction range, floored at 0.
     */
    @Unique
    private double callavio$sweepRange() {
        return Math.max(0.0D, this.getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE));
    }

    @Unique
    private double callavio$sweepTargetInflation() {
        return this.callavio$sweepRange() / 3.0D;
    }

    /**
     * Stores a copy of each non-empty stack, so later changes to the caller's stack do not affect
     * it.
     */
    @Override
    public void callavio$rememberKeptOnDeathItem(ItemStack stack) {
        if (!stack.isEmpty()) {
            this.callavio$keptOnDeathItems.add(stack.copy());
        }
    }

    /**
     * Returns an unmodifiable snapshot and empties the store, so a second call returns an empty
     * list.
     */
    @Override
    public List<ItemStack> callavio$drainKeptOnDeathItems() {
        List<ItemStack> keptItems = List.copyOf(this.callavio$keptOnDeathItems);
        this.callavio$keptOnDeathItems.clear();
        return keptItems;
    }

    @Override
    public float callavio$getAttackStrengthDelayOverride() {
        return this.callavio$attackStrengthDelayOverrideTicks;
    }

    @Override
    public void callavio$setAttackStrengthDelayOverride(float ticks) {
        this.callavio$attackStrengthDelayOverrideTicks = ticks;
    }

    /**
     * Drops the override and sets both expiry ticks to now. Remaining cooldown then comes only
     * from the attack-speed delay minus the ticker.
     */
    @Override
    public void callavio$clearAttackStrengthDelayOverride() {
        this.callavio$attackStrengthDelayOverrideTicks = -1.0F;
        this.callavio$attackCooldownExpireTick = this.tickCount;
        this.callavio$offhandCooldownPhaseTicks = 0.0F;
        this.callavio$offhandCooldownExpireTick = this.tickCount;
    }

    /**
     * Takes the larger of the delay still left on the ticker and the ticks left until expiry. For
     * example, a delay of 12.5 with ticker 5 and expiry 3 ticks away gives 7.5.
     */
    @Override
    public float callavio$getRemainingAttackCooldownTicks() {
        float delayRemaining = Math.max(0.0F, this.callavio$resolveAttackStrengthDelayTicks() - this.attackStrengthTicker);
        float expiryRemaining = Math.max(0.0F, this.callavio$attackCooldownExpireTick - this.tickCount);
        return Math.max(delayRemaining, expiryRemaining);
    }

    /**
     * With no offhand phase, only the offhand expiry counts.
     */
    @Override
    public float callavio$getRemainingOffhandCooldownTicks() {
        float delayRemaining = this.callavio$offhandCooldownPhaseTicks <= 0.0F
            ? 0.0F
            : Math.max(0.0F, this.callavio$offhandCooldownPhaseTicks - this.attackStrengthTicker);
        float expiryRemaining = Math.max(0.0F, this.callavio$offhandCooldownExpireTick - this.tickCount);
        return Math.max(delayRemaining, expiryRemaining);
    }

    /**
     * A totalTicks of zero or less clears the override, and negative inputs are floored at 0 for
     * the expiries. For example, 20 and 8 set the override to 20, the main expiry to now + 20 and
     * the offhand expiry to now + 8. The ticker is then reset so the delay counts from zero.
     */
    @Override
    public void callavio$applyAttackCooldown(float totalTicks, float offhandTicks) {
        this.callavio$attackStrengthDelayOverrideTicks = totalTicks > 0.0F ? totalTicks : -1.0F;
        this.callavio$attackCooldownExpireTick = this.tickCount + Math.max(0.0F, totalTicks);
        this.callavio$offhandCooldownPhaseTicks = Math.max(0.0F, offhandTicks);
        this.callavio$offhandCooldownExpireTick = this.tickCount + Math.max(0.0F, offhandTicks);
        ((Player) (Object) this).resetAttackStrengthTicker();
    }

    /**
     * Returns the positive override, otherwise 20 / attack speed using the same 1e-6 floor as
     * onAttack.
     */
    @Unique
    private float callavio$resolveAttackStrengthDelayTicks() {
        if (this.callavio$attackStrengthDelayOverrideTicks > 0.0F) {
            return this.callavio$attackStrengthDelayOverrideTicks;
        }

        double attackSpeed = Math.max(1.0e-6D, this.getAttributeValue(Attributes.ATTACK_SPEED));
        return (float) (20.0D / attackSpeed);
    }
}
