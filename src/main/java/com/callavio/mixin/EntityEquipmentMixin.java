/*
 * Changes what a dying entity drops from its equipment by hooking EntityEquipment.dropAll at its
 * start, at each drop call inside it, and at its return. The start hook records the pre-death
 * weapon state and may raise a mob's equipment drop chances for looting. For elites it also stores
 * a plan saying whether the main-hand weapon and one armor slot may drop. The redirect reads that
 * plan for each stack and withholds players' keep-on-death unique items. The return hook restores
 * the original chances and clears the plan, so both thread-local values last only for one dropAll
 * call.
 */
package com.callavio.mixin;

import com.callavio.combat.ArpgUniqueAffixService;
import com.callavio.monster.ArpgEliteMonsterService;
import com.callavio.monster.ArpgMonsterService;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.DropChances;
import net.minecraft.world.entity.EntityEquipment;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@SuppressWarnings("UnusedMixin")
@Mixin(EntityEquipment.class)
public abstract class EntityEquipmentMixin {
	/**
	 * Plan for the dropAll call now running on this thread; it is set only for elites and removed
	 * at return, so non-elite deaths read null.
	 */
	@Unique private static final ThreadLocal<EliteEquipmentDropPlan> CALLAVIO_ELITE_DROP_PLAN = new ThreadLocal<>();
	/**
	 * Drop chances the mob had before the looting boost, kept so the return hook can put them
	 * back; null when nothing was changed.
	 */
	@Unique private static final ThreadLocal<DropChances> CALLAVIO_ORIGINAL_DROP_CHANCES = new ThreadLocal<>();

	@Inject(method = "dropAll", at = @At("HEAD"))
	private void callavio$planEliteEquipmentDrops(LivingEntity owner, CallbackInfo ci) {
		ArpgMonsterService.rememberPreDeathWeaponState(owner);
		callavio$applyLootingEquipmentDropBonus(owner);

		if (!ArpgEliteMonsterService.isElite(owner)) {
			CALLAVIO_ELITE_DROP_PLAN.remove();
			return;
		}

		EquipmentSlot armorSlot = ArpgEliteMonsterService.selectEliteArmorDropSlot(owner);
		// The armor chance is a percent, so a value of 25 becomes a 0.25 roll; when no slot was
		// selected, no roll is made and no armor drops.
		boolean dropArmor = armorSlot != null && owner.getRandom().nextDouble() < ArpgEliteMonsterService.eliteArmorDropChancePercent(owner) / 100.0D;
		boolean dropWeapon = ArpgEliteMonsterService.canEliteUseWeapons(owner) && !owner.getMainHandItem().isEmpty();
		CALLAVIO_ELITE_DROP_PLAN.set(new EliteEquipmentDropPlan(owner, armorSlot, dropArmor, dropWeapon));
	}

	@Inject(method = "dropAll", at = @At("RETURN"))
	private void callavio$clearEliteEquipmentDropPlan(LivingEntity owner, CallbackInfo ci) {
		callavio$restoreOriginalDropChances(owner);
		CALLAVIO_ELITE_DROP_PLAN.remove();
	}

	@Redirect(
			method = "dropAll",
			at = @At(
					value = "INVOKE",
					target = "Lnet/minecraft/world/entity/LivingEntity;drop(Lnet/minecraft/world/item/ItemStack;ZZ)Lnet/minecraft/world/entity/item/ItemEntity;"
			)
	)
	private ItemEntity callavio$keepEquippedUniqueItemsOnDeath(LivingEntity owner, ItemStack stack, boolean throwRandomly, boolean retainOwnership) {
		// A player's items kept on death are never spawned; the redirect returns null in place of an
		// entity. A mob has nowhere to keep them, so its items drop as usual.
		if (owner instanceof Player && ArpgUniqueAffixService.shouldKeepOnDeath(stack)) {
			ArpgUniqueAffixService.rememberKeptOnDeathItem(owner, stack);
			return null;
		}

		EliteEquipmentDropPlan plan = CALLAVIO_ELITE_DROP_PLAN.get();
		// The owner check stops a plan made for one entity from filtering another entity's drops
		// on the same thread.
		if (plan != null && plan.owner() == owner) {
			// A stack that matches no slot gives null, which fails every check below, so it drops
			// normally; offhand items are never filtered here.
			EquipmentSlot slot = resolveEquipmentSlot(owner, stack);
			if (slot == EquipmentSlot.MAINHAND && !plan.dropWeapon()) {
				return null;
			}
			// Every armor piece is withheld except the one planned slot, and that one only when
			// its roll succeeded.
			if (isArmorSlot(slot) && (!plan.dropArmor() || slot != plan.armorSlot())) {
				return null;
			}
			if (isArmorSlot(slot) && slot == plan.armorSlot()) {
				ArpgEliteMonsterService.ensureEliteArmorDropDurability(stack);
			}
		}

		ItemEntity itemEntity = owner.drop(stack, throwRandomly, retainOwnership);
		// Only player drops get the thrower set; a mob's drop is returned as drop made it.
		if (itemEntity != null && owner instanceof Player) {
			itemEntity.setThrower(owner);
		}
		return itemEntity;
	}

	@Unique
	private static boolean isArmorSlot(EquipmentSlot slot) {
		return slot == EquipmentSlot.HEAD
				|| slot == EquipmentSlot.CHEST
				|| slot == EquipmentSlot.LEGS
				|| slot == EquipmentSlot.FEET;
	}

	@Unique
	private static EquipmentSlot resolveEquipmentSlot(LivingEntity owner, ItemStack stack) {
		// Identity is tried first so the exact equipped stack maps to its own slot; the second
		// pass falls back to an equal item with the same components and returns the first matching
		// slot in this order.
		for (EquipmentSlot slot : new EquipmentSlot[]{
				EquipmentSlot.MAINHAND,
				EquipmentSlot.OFFHAND,
				EquipmentSlot.HEAD,
				EquipmentSlot.CHEST,
				EquipmentSlot.LEGS,
				EquipmentSlot.FEET
		}) {
			ItemStack equipped = owner.getItemBySlot(slot);
			if (equipped == stack) {
				return slot;
			}
		}

		for (EquipmentSlot slot : new EquipmentSlot[]{
				EquipmentSlot.MAINHAND,
				EquipmentSlot.OFFHAND,
				EquipmentSlot.HEAD,
				EquipmentSlot.CHEST,
				EquipmentSlot.LEGS,
				EquipmentSlot.FEET
		}) {
			ItemStack equipped = owner.getItemBySlot(slot);
			if (!equipped.isEmpty() && ItemStack.isSameItemSameComponents(equipped, stack)) {
				return slot;
			}
		}

		return null;
	}

	@Unique
	private static void callavio$applyLootingEquipmentDropBonus(LivingEntity owner) {
		if (!(owner instanceof Mob mob)) {
			CALLAVIO_ORIGINAL_DROP_CHANCES.remove();
			return;
		}

		DamageSource damageSource = owner.getLastDamageSource();
		double lootingMultiplier = ArpgMonsterService.lootingDropChanceMultiplier(damageSource);
		// A multiplier of 1.0 or less means no looting bonus, so the mob's chances stay as they
		// are and nothing needs restoring.
		if (lootingMultiplier <= 1.0D) {
			CALLAVIO_ORIGINAL_DROP_CHANCES.remove();
			return;
		}

		DropChances original = ((MobDropChancesAccessor)mob).callavio$getDropChances();
		DropChances adjusted = original;
		boolean changed = false;
		// Only the main hand and the four armor slots are scaled; the offhand chance is left
		// alone.
		for (EquipmentSlot slot : new EquipmentSlot[]{
				EquipmentSlot.MAINHAND,
				EquipmentSlot.HEAD,
				EquipmentSlot.CHEST,
				EquipmentSlot.LEGS,
				EquipmentSlot.FEET
		}) {
			float baseChance = original.byEquipment(slot);
			if (baseChance <= 0.0F) {
				continue;
			}

			// Scaled chances are capped at 2.0: a base of 0.085 with a multiplier of 1.5 becomes
			// 0.1275, while a base of 1.5 becomes 2.0 rather than 2.25.
			float adjustedChance = (float)Math.min(2.0D, baseChance * lootingMultiplier);
			// A slot already at the cap comes out unchanged and does not count as a change.
			if (Math.abs(adjustedChance - baseChance) <= 0.000001F) {
				continue;
			}

			adjusted = adjusted.withEquipmentChance(slot, adjustedChance);
			changed = true;
		}

		if (!changed) {
			CALLAVIO_ORIGINAL_DROP_CHANCES.remove();
			return;
		}

		// The original is saved before the adjusted chances are installed so the return hook can
		// undo the boost after the drops.
		CALLAVIO_ORIGINAL_DROP_CHANCES.set(original);
		((MobDropChancesAccessor)mob).callavio$setDropChances(adjusted);
	}

	@Unique
	private static void callavio$restoreOriginalDropChances(LivingEntity owner) {
		DropChances original = CALLAVIO_ORIGINAL_DROP_CHANCES.get();
		CALLAVIO_ORIGINAL_DROP_CHANCES.remove();
		if (original != null && owner instanceof Mob mob) {
			((MobDropChancesAccessor)mob).callavio$setDropChances(original);
		}
	}

	@Unique
	private record EliteEquipmentDropPlan(LivingEntity owner, EquipmentSlot armorSlot, boolean dropArmor, boolean dropWeapon) {
	}
}
