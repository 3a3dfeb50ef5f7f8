/*
 * Hooks mob combat, spawning, conversion, despawn, death drops and item pickup into the mod's
 * monster services. For a melee hit, a breakdown is computed just before vanilla applies damage.
 * The hit then uses its physical part, and the same breakdown is passed to post-hit effects once
 * the hit succeeds. Two fields carry state between the head, middle and return injections of
 * doHurtTarget and pickUpItem, and each is cleared when its call ends.
 */
package com.callavio.mixin;

import com.callavio.combat.ArpgAttackAffixService;
import com.callavio.item.ArpgDroppedEquipmentProtectionService;
import com.callavio.monster.ArpgEliteMonsterService;
import com.callavio.monster.ArpgMonsterDropTuningService;
import com.callavio.monster.ArpgMonsterService;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ConversionParams;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArgs;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;
import org.spongepowered.asm.mixin.injection.invoke.arg.Args;

@Mixin(Mob.class)
public abstract class MobMixin extends LivingEntity {
    protected MobMixin(EntityType<? extends LivingEntity> entityType, Level level) {
        super(entityType, level);
    }

    /**
     * Set inside doHurtTarget just before damage is dealt, and read at that method's return. It is
     * null outside a doHurtTarget call.
     */
    @Unique
    private ArpgAttackAffixService.AttackBreakdown callavio$pendingAttackBreakdown;
    /**
     * The ItemEntity currently being picked up. equipItemIfPossible can run during pickUpItem, and
     * this field lets it see where the equipped stack came from; it is null otherwise.
     */
    @Unique
    private ItemEntity callavio$pendingPickedUpItem;

    @Inject(method = "doHurtTarget", at = @At("HEAD"))
    private void callavio$clearPendingAttackBreakdown(
            ServerLevel serverLevel,
            Entity target,
            CallbackInfoReturnable<Boolean> cir
    ) {
        // Clearing at entry keeps a breakdown left from an earlier attack from reaching this
        // call's post-hit effects.
        this.callavio$pendingAttackBreakdown = null;
    }

    /**
     * Intercepts the arguments of the hurtServer call inside doHurtTarget: index 1 is the
     * DamageSource and index 2 is the float damage.
     */
    @ModifyArgs(
            method = "doHurtTarget",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/Entity;hurtServer(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/damagesource/DamageSource;F)Z"
            )
    )
    private void callavio$addMonsterWeaponAffixDamage(
            Args args,
            ServerLevel serverLevel,
            Entity target
    ) {
        if (this.level().isClientSide()) {
            return;
        }

        ItemStack weapon = this.getWeaponItem();
        float originalDamage = args.get(2);
        DamageSource damageSource = args.get(1);
        float basePhysicalDamage = (float) this.getAttributeValue(Attributes.ATTACK_DAMAGE);
        // Base physical damage is the attack-damage attribute plus the held item's own bonus
        // against this target. For example, an attribute of 3 and an item bonus of 2 give 5. That
        // value is passed alongside vanilla's computed damage.
        basePhysicalDamage += weapon.getItem().getAttackDamageBonus(target, basePhysicalDamage, damageSource);
        ArpgAttackAffixService.AttackBreakdown breakdown = ArpgAttackAffixService.resolveAttack(
                this,
                weapon,
                target,
                originalDamage,
                basePhysicalDamage,
                false,
                false
        );
        // Order matters here: elite changes are applied to the resolved breakdown first, and the
        // mob soft cap is applied last, so it limits the final total.
        breakdown = ArpgEliteMonsterService.modifyAttackBreakdown(this, target, breakdown);
        breakdown = ArpgAttackAffixService.applyMobTotalDamageSoftCap(this, breakdown);
        this.callavio$pendingAttackBreakdown = breakdown;

        // Only the physical part replaces the damage vanilla deals. The stored breakdown is what
        // gets handed to the post-hit effects.
        args.set(2, breakdown.physicalDamage());
    }

    @Inject(method = "doHurtTarget", at = @At("RETURN"))
    private void callavio$applyMonsterWeaponAffixes(
            ServerLevel serverLevel,
            Entity target,
            CallbackInfoReturnable<Boolean> cir
    ) {
        // Post-hit effects run only when hurtServer reported a successful hit.
        if (!this.level().isClientSide() && cir.getReturnValueZ()) {
            ArpgAttackAffixService.applyPostHitEffects(this, target, this.callavio$pendingAttackBreakdown);
            ArpgEliteMonsterService.onSuccessfulAttack(this, target, this.callavio$pendingAttackBreakdown);
            if (target instanceof net.minecraft.world.entity.player.Player) {
                ArpgEliteMonsterService.markEliteInteracted(this);
            }
        }
        // Cleared on every return path, so the breakdown never outlives the attack that produced
        // it.
        this.callavio$pendingAttackBreakdown = null;
    }

    @Inject(method = "finalizeSpawn", at = @At("HEAD"))
    private void callavio$recordSpawnReason(
            ServerLevelAccessor level,
            DifficultyInstance difficulty,
            EntitySpawnReason spawnReason,
            SpawnGroupData spawnGroupData,
            CallbackInfoReturnable<SpawnGroupData> cir
    ) {
        // Recorded at the start of finalizeSpawn, before vanilla spawn setup runs.
        ArpgMonsterDropTuningService.recordSpawnReason(this, spawnReason);
    }

    /**
     * Runs before the converted mob is added, so its load sees the carried level and elite state.
     */
    @Redirect(
            method = "convertTo",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/server/level/ServerLevel;addFreshEntity(Lnet/minecraft/world/entity/Entity;)Z"
            )
    )
    private boolean callavio$transferConvertedMonsterState(
            ServerLevel level,
            Entity converted,
            EntityType<?> entityType,
            ConversionParams params,
            EntitySpawnReason spawnReason,
            ConversionParams.AfterConversion<?> afterConversion
    ) {
        // The converted mob is still added through addFreshEntity, and its result is returned, so
        // convertTo's own success handling is unchanged.
        ArpgEliteMonsterService.transferConvertedMonsterState((Mob) (Object) this, (Mob) converted, spawnReason, params.type());
        return level.addFreshEntity(converted);
    }

    @Inject(method = "checkDespawn", at = @At("HEAD"), cancellable = true)
    private void callavio$checkEliteDespawn(CallbackInfo ci) {
        // When the elite service returns true, vanilla despawn checks are skipped entirely for
        // this call.
        if (ArpgEliteMonsterService.tickCustomEliteDespawn((Mob) (Object) this)) {
            ci.cancel();
        }
    }

    @Inject(method = "dropCustomDeathLoot", at = @At("HEAD"))
    private void callavio$rememberPreDeathWeaponState(
            ServerLevel level,
            DamageSource source,
            boolean killedByPlayer,
            CallbackInfo ci
    ) {
        // Captured before vanilla drops equipment, while the weapon is still held.
        ArpgMonsterService.rememberPreDeathWeaponState((Mob) (Object) this);
    }

    @Inject(method = "pickUpItem", at = @At("HEAD"), cancellable = true)
    private void callavio$capturePickedUpItem(ServerLevel level, ItemEntity itemEntity, CallbackInfo ci) {
        // Only hostile mobs are blocked. Cancelling at entry skips the whole pickup, so the
        // pending item is not set.
        if ((Object) this instanceof Enemy
                && itemEntity != null
                && ArpgDroppedEquipmentProtectionService.blocksMobPickup(itemEntity.getItem())) {
            ci.cancel();
            return;
        }
        // Stored for the equip hook, and cleared again by the pickUpItem return hook.
        this.callavio$pendingPickedUpItem = itemEntity;
    }

    @Inject(method = "wantsToPickUp", at = @At("HEAD"), cancellable = true)
    private void callavio$blockProtectedArpgEquipmentPickup(
            ServerLevel level,
            ItemStack itemStack,
            CallbackInfoReturnable<Boolean> cir
    ) {
        // Same rule as the pickUpItem guard, applied to the earlier check of whether the mob wants
        // the stack.
        if ((Object) this instanceof Enemy && ArpgDroppedEquipmentProtectionService.blocksMobPickup(itemStack)) {
            cir.setReturnValue(false);
        }
    }

    @Inject(method = "pickUpItem", at = @At("RETURN"))
    private void callavio$clearPickedUpItem(ServerLevel level, ItemEntity itemEntity, CallbackInfo ci) {
        this.callavio$pendingPickedUpItem = null;
    }

    /**
     * Runs on every equip attempt. The pending item is null unless the equip happens during
     * pickUpItem.
     */
    @Inject(method = "equipItemIfPossible", at = @At("RETURN"))
    private void callavio$refreshWeaponDropChanceAfterEquip(
            ServerLevel serverLevel,
            ItemStack stack,
            CallbackInfoReturnable<ItemStack> cir
    ) {
        if (!this.level().isClientSide()) {
            ArpgEliteMonsterService.onElitePickedUpItem(
                    (Mob) (Object) this,
                    this.callavio$pendingPickedUpItem,
                    cir.getReturnValue()
            );
            // Recomputed after each equip, since the main-hand weapon may have changed.
            ArpgMonsterService.refreshMainhandWeaponDropChance((Mob) (Object) this);
        }
    }
}
