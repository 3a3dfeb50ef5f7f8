/*
 * Turns a main-hand right-click on a hostile mob, animal or player into either a weapon skill or
 * an attack with the offhand weapon. onUseEntity filters the hand and target, gives
 * ArpgWeaponSkillService first claim, then checks that the offhand item is weapon-like and its
 * cooldown ready. The client only sets the cooldown locally, while the server swings, hits with
 * stabAttack, reports a kill to ArpgAdvancementService and starts the cooldown. Damage and speed
 * come from removing the main-hand item's additive modifiers from the player's attributes and
 * adding the offhand item's main-hand modifiers.
 */
package com.callavio.combat;

import com.callavio.advancement.ArpgAdvancementService;

import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HasCustomInventoryScreen;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.equine.AbstractHorse;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.npc.InventoryCarrier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;

public final class ArpgOffhandAttackService {
    /**
     * Modifier ids that baselineValueWithoutMainhandModifiers leaves out when it rebuilds attack
     * speed.
     */
    private static final Identifier MAINHAND_ATTACK_SPEED_PERCENT_MODIFIER_ID =
            Identifier.fromNamespaceAndPath("runeforged", "mainhand_attack_speed");
    private static final Identifier MAINHAND_ATTACK_SPEED_FLAT_MODIFIER_ID =
            Identifier.fromNamespaceAndPath("runeforged", "mainhand_attack_speed_flat");

    private ArpgOffhandAttackService() {
    }

    /**
     * Hooks onUseEntity into Fabric's entity-use callback, which fires on both client and server.
     */
    public static void register() {
        UseEntityCallback.EVENT.register(ArpgOffhandAttackService::onUseEntity);
    }

    private static InteractionResult onUseEntity(Player player, Level level, InteractionHand hand, Entity entity, EntityHitResult hitResult) {
        // The use event can fire once per hand; only the main-hand pass is handled, so one click
        // yields at most one attack.
        if (hand != InteractionHand.MAIN_HAND) {
            return InteractionResult.PASS;
        }
        if (!isRightClickAttackTarget(entity)) {
            return InteractionResult.PASS;
        }

        // A skill takes precedence, and any non-PASS result from it ends handling before the
        // offhand attack is considered.
        InteractionResult skillResult = ArpgWeaponSkillService.tryUseEntitySkill(player, level, hand, entity);
        if (skillResult != InteractionResult.PASS) {
            return skillResult;
        }

        if (!(entity instanceof LivingEntity livingTarget) || !livingTarget.isAlive()) {
            return InteractionResult.PASS;
        }

        ItemStack offhandWeapon = player.getOffhandItem();
        if (!isWeaponLike(offhandWeapon)) {
            return InteractionResult.PASS;
        }
        if (!ArpgAttackCooldowns.isOffhandReady(player)) {
            return InteractionResult.PASS;
        }

        // The client sets the same cooldown locally so its state matches the server's, but returns
        // PASS and leaves the hit to the server.
        if (level.isClientSide()) {
            applyClientCooldownOverride(player, offhandWeapon);
            return InteractionResult.PASS;
        }

        // With an attack speed of 1.6 the delay is 1 / 1.6 * 20 = 12.5 ticks.
        float offhandDelayTicks = computeAttackStrengthDelayTicks(player, offhandWeapon);
        float baseDamage = (float) Math.max(0.0D, computeAttackDamage(player, offhandWeapon));

        player.swing(InteractionHand.OFF_HAND, true);
        // Damage is the player's attack damage with the offhand weapon's additive bonus swapped in
        // for the main hand's.
        player.stabAttack(EquipmentSlot.OFFHAND, livingTarget, baseDamage, true, true, true);
        // Checked right after the hit, so a kill is credited only when this offhand attack drops
        // the target.
        if (!livingTarget.isAlive()) {
            ArpgAdvancementService.onOffhandKill(player);
        }
        ArpgAttackCooldowns.applyOffhandCooldown(player, offhandDelayTicks);
        return InteractionResult.SUCCESS;
    }

    /**
     * Hostiles, animals and players qualify unless they offer their own interaction, such as
     * trading, inventories, menus or an owner, so right-clicking those keeps its normal behaviour.
     */
    static boolean isRightClickAttackTarget(Entity entity) {
        return (entity instanceof Enemy || entity instanceof Animal || entity instanceof Player)
                && !isRightClickAttackBlocked(entity);
    }

    static boolean isRightClickAttackBlocked(Entity entity) {
        return entity instanceof Merchant
                || entity instanceof AbstractHorse
                || entity instanceof TamableAnimal
                || entity instanceof HasCustomInventoryScreen
                || entity instanceof OwnableEntity
                || entity instanceof InventoryCarrier
                || entity instanceof MenuProvider;
    }

    private static void applyClientCooldownOverride(Player player, ItemStack offhandWeapon) {
        float offhandDelayTicks = computeAttackStrengthDelayTicks(player, offhandWeapon);
        ArpgAttackCooldowns.applyOffhandCooldown(player, offhandDelayTicks);
    }

    /**
     * An item counts as a weapon only if it is non-empty, not a shield, has no use animation
     * (which rules out items used by holding right-click) and adds positive attack damage in the
     * main hand.
     */
    static boolean isWeaponLike(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }
        if (stack.getItem() instanceof ShieldItem) {
            return false;
        }
        if (stack.getUseAnimation() != ItemUseAnimation.NONE) {
            return false;
        }

        return additiveItemAttribute(stack, Attributes.ATTACK_DAMAGE, EquipmentSlot.MAINHAND) > 0.0D;
    }

    /**
     * Only additive modifiers are swapped: with a current value of 8, a main-hand bonus of 5 and
     * an offhand bonus of 8 the result is 8 - 5 + 8 = 11; multipliers already in the current value
     * stay applied.
     */
    static double computeAttackDamage(Player player, ItemStack weapon) {
        double current = player.getAttributeValue(Attributes.ATTACK_DAMAGE);
        double mainhandAdd = additiveItemAttribute(player.getMainHandItem(), Attributes.ATTACK_DAMAGE, EquipmentSlot.MAINHAND);
        double weaponAdd = additiveItemAttribute(weapon, Attributes.ATTACK_DAMAGE, EquipmentSlot.MAINHAND);
        return current - mainhandAdd + weaponAdd;
    }

    /**
     * Example: the baseline includes a main-hand item speed of -2.4 and yields 1.6; subtracting
     * -2.4 gives 4.0, adding the offhand's -3.0 gives 1.0, and a 25% bonus gives 1.25, so the
     * delay is 16 ticks.
     */
    static float computeAttackStrengthDelayTicks(Player player, ItemStack weapon) {
        AttributeInstance attackSpeed = player.getAttribute(Attributes.ATTACK_SPEED);
        double baseline = attackSpeed != null
                ? baselineValueWithoutMainhandModifiers(attackSpeed)
                : player.getAttributeValue(Attributes.ATTACK_SPEED);
        double mainhandAdd = additiveItemAttribute(player.getMainHandItem(), Attributes.ATTACK_SPEED, EquipmentSlot.MAINHAND);
        double weaponAdd = additiveItemAttribute(weapon, Attributes.ATTACK_SPEED, EquipmentSlot.MAINHAND);
        double speed = baseline - mainhandAdd + weaponAdd;
        ArpgWeaponCombatStats stats = ArpgWeaponCombatStats.from(weapon);
        speed += stats.attackSpeedFlat();
        speed *= 1.0D + stats.attackSpeedPercent() / 100.0D;
        // The floor avoids dividing by zero; any speed at or below zero gives an extremely long
        // delay rather than a negative one.
        speed = Math.max(1.0E-6D, speed);
        return (float) ((1.0D / speed) * 20.0D);
    }

    /**
     * Sums only ADD_VALUE modifiers for the given attribute and slot and returns 0 for a null or
     * empty stack.
     */
    private static double additiveItemAttribute(ItemStack stack, Holder<Attribute> attribute, EquipmentSlot slot) {
        if (stack == null || stack.isEmpty()) {
            return 0.0D;
        }

        // The single-element array holds the running total because the lambda cannot reassign a
        // captured local.
        double[] sum = new double[]{0.0D};
        stack.forEachModifier(slot, (itemAttribute, modifier) -> {
            if (!itemAttribute.equals(attribute)) {
                return;
            }
            if (modifier.operation() != AttributeModifier.Operation.ADD_VALUE) {
                return;
            }
            sum[0] += modifier.amount();
        });
        return sum[0];
    }

    /**
     * Recomputes the attribute as (base + sum of adds) * (1 + sum of base multipliers), times
     * each (1 + total multiplier). It leaves out the two runeforged main-hand speed modifiers, so
     * main-hand bonuses don't speed up the offhand.
     */
    private static double baselineValueWithoutMainhandModifiers(AttributeInstance attribute) {
        double base = attribute.getBaseValue();
        double addedValue = 0.0D;
        double addedBaseMultiplier = 0.0D;
        double totalMultiplier = 1.0D;

        for (AttributeModifier modifier : attribute.getModifiers()) {
            // Null modifiers are skipped along with the two main-hand speed modifiers.
            if (modifier == null
                    || MAINHAND_ATTACK_SPEED_PERCENT_MODIFIER_ID.equals(modifier.id())
                    || MAINHAND_ATTACK_SPEED_FLAT_MODIFIER_ID.equals(modifier.id())) {
                continue;
            }

            switch (modifier.operation()) {
                case ADD_VALUE -> addedValue += modifier.amount();
                case ADD_MULTIPLIED_BASE -> addedBaseMultiplier += modifier.amount();
                case ADD_MULTIPLIED_TOTAL -> totalMultiplier *= 1.0D + modifier.amount();
            }
        }

        // With base 4, added value -2.4, base multiplier 0.1 and one total multiplier of 0.2 the
        // result is 1.6 * 1.1 * 1.2 = 2.112.
        return (base + addedValue) * (1.0D + addedBaseMultiplier) * totalMultiplier;
    }
}
