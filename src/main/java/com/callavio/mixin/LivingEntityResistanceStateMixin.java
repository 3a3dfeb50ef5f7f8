/*
 * Keeps per-entity timed combat state for living entities and applies the armor-break debuff. The
 * state is expiry ticks for several effects plus an armor-break amount, read and written by other
 * code through the ArpgResistanceStateAccess getters and setters. The only logic here is a
 * server-side hook at the end of each entity tick. It turns the armor-break amount and expiry into
 * a negative armor modifier, and removes it once the break runs out.
 */
package com.callavio.mixin;

import com.callavio.combat.ArpgResistanceStateAccess;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LivingEntity.class)
public abstract class LivingEntityResistanceStateMixin implements ArpgResistanceStateAccess {
    /**
     * Fixed id for the armor-break modifier, so that each tick getModifier, removeModifier and
     * addOrUpdateTransientModifier all refer to the same single modifier instead of stacking new
     * ones.
     */
    @Unique
    private static final Identifier CALLAVIO_ARMOR_BREAK_ID =
            Identifier.fromNamespaceAndPath("runeforged", "weapon_skill_armor_break");

    /**
     * Integer.MIN_VALUE marks "no expiry set". The other expiry fields start with the same value.
     */
    @Unique
    private int callavio$iceSlowedExpireTick = Integer.MIN_VALUE;

    @Unique
    private int callavio$lightningStruckDebuffExpireTick = Integer.MIN_VALUE;

    @Unique
    private int callavio$holyDefenseBuffExpireTick = Integer.MIN_VALUE;

    @Unique
    private int callavio$teleportLockedExpireTick = Integer.MIN_VALUE;

    @Unique
    private int callavio$creeperExplosionLockedExpireTick = Integer.MIN_VALUE;

    /**
     * With MIN_VALUE, the check tickCount < expire in the tick hook can never be true, so armor
     * break starts out inactive.
     */
    @Unique
    private int callavio$armorBreakExpireTick = Integer.MIN_VALUE;

    /**
     * Armor points to subtract while the break lasts. It defaults to 0.0, which the tick hook also
     * treats as inactive.
     */
    @Unique
    private double callavio$armorBreakAmount;

    @Override
    public void callavio$setIceSlowedExpireTick(int tick) {
        this.callavio$iceSlowedExpireTick = tick;
    }

    @Override
    public int callavio$getIceSlowedExpireTick() {
        return this.callavio$iceSlowedExpireTick;
    }

    @Override
    public void callavio$setLightningStruckDebuffExpireTick(int tick) {
        this.callavio$lightningStruckDebuffExpireTick = tick;
    }

    @Override
    public int callavio$getLightningStruckDebuffExpireTick() {
        return this.callavio$lightningStruckDebuffExpireTick;
    }

    @Override
    public void callavio$setHolyDefenseBuffExpireTick(int tick) {
        this.callavio$holyDefenseBuffExpireTick = tick;
    }

    @Override
    public int callavio$getHolyDefenseBuffExpireTick() {
        return this.callavio$holyDefenseBuffExpireTick;
    }

    @Override
    public void callavio$setTeleportLockedExpireTick(int tick) {
        this.callavio$teleportLockedExpireTick = tick;
    }

    @Override
    public int callavio$getTeleportLockedExpireTick() {
        return this.callavio$teleportLockedExpireTick;
    }

    @Override
    public void callavio$setCreeperExplosionLockedExpireTick(int tick) {
        this.callavio$creeperExplosionLockedExpireTick = tick;
    }

    @Override
    public int callavio$getCreeperExplosionLockedExpireTick() {
        return this.callavio$creeperExplosionLockedExpireTick;
    }

    /**
     * The expiry is compared against the entity's own tickCount, so callers must pass a tick on
     * that same counter, not level game time.
     */
    @Override
    public void callavio$setArmorBreakExpireTick(int tick) {
        this.callavio$armorBreakExpireTick = tick;
    }

    @Override
    public int callavio$getArmorBreakExpireTick() {
        return this.callavio$armorBreakExpireTick;
    }

    @Override
    public void callavio$setArmorBreakAmount(double amount) {
        this.callavio$armorBreakAmount = amount;
    }

    @Override
    public double callavio$getArmorBreakAmount() {
        return this.callavio$armorBreakAmount;
    }

    /**
     * Runs after the entity's vanilla tick, so the armor value it sets is the one seen from the
     * next tick on.
     */
    @Inject(method = "tick", at = @At("TAIL"))
    private void callavio$updateArmorBreakModifier(CallbackInfo ci) {
        LivingEntity self = (LivingEntity) (Object) this;
        // Attribute modifiers are managed only on the server side.
        if (self.level().isClientSide()) {
            return;
        }

        // Entities whose attribute map has no armor attribute are skipped entirely.
        AttributeInstance armor = self.getAttribute(Attributes.ARMOR);
        if (armor == null) {
            return;
        }

        net.minecraft.world.entity.ai.attributes.AttributeModifier existing = armor.getModifier(CALLAVIO_ARMOR_BREAK_ID);
        // The break needs both an expiry in the future and a positive amount. Example: tickCount
        // 100, expire 160 and amount 4.0 make it active; at tickCount 160, or with amount 0, it is
        // inactive.
        boolean active = self.tickCount < this.callavio$armorBreakExpireTick
                && this.callavio$armorBreakAmount > 0.0;
        if (!active) {
            if (existing != null) {
                armor.removeModifier(CALLAVIO_ARMOR_BREAK_ID);
            }
            // Resetting both fields means a finished break stays off until a caller sets a new
            // amount and expiry together.
            this.callavio$armorBreakAmount = 0.0;
            this.callavio$armorBreakExpireTick = Integer.MIN_VALUE;
            return;
        }

        // Negated because ADD_VALUE adds the amount to the attribute. An amount of 4.0 gives a
        // modifier of -4.0, so 10 armor drops to 6.
        double modifierAmount = -this.callavio$armorBreakAmount;
        // The modifier already has this amount, so nothing needs updating
        if (existing != null && Math.abs(existing.amount() - modifierAmount) < 0.000001) {
            return;
        }

        // The transient modifier replaces any earlier one with the same id, so a new amount
        // overrides the old one instead of adding to it.
        armor.addOrUpdateTransientModifier(new net.minecraft.world.entity.ai.attributes.AttributeModifier(
                CALLAVIO_ARMOR_BREAK_ID,
                modifierAmount,
                net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_VALUE
        ));
    }
}
