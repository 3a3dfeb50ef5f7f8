/*
 * Hooks item stack methods to restyle display names, force enchantment glint, block enchanting for
 * some qualities, add and rewrite tooltip lines, and resolve pending affix rolls during
 * server-side inventory ticks. Currency items take their own naming path and get no extra tooltip
 * lines, while every other stack goes through the weapon helper. For affixable weapons, the
 * tooltip rewrite finds the attack damage and attack speed attribute lines by translation key. It
 * swaps them for custom panel lines and inserts a damage breakdown after them. The details key
 * state comes reflectively from a client-only helper whose method handle is cached in a static
 * field.
 */
package com.callavio.mixin;

import com.callavio.item.ArpgCurrencyItem;
import com.callavio.item.ArpgCurrencyService;
import com.callavio.item.ArpgRuneCursedService;
import com.callavio.item.ArpgSealedFixedAffixService;
import com.callavio.item.ArpgWeaponHelper;
import com.callavio.trade.ArpgVillagerTradeService;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ItemStack.class)
public abstract class ItemStackMixin
{

	/**
	 * Runs after the vanilla name is built and wraps it. Both hover-name hooks apply identical
	 * styling, so a change to one should be mirrored in the other.
	 */
	@Inject(method = "getHoverName", at = @At("RETURN"), cancellable = true)
	private void callavio$styleQualityHoverNameForOverlay(CallbackInfoReturnable<Component> cir)
	{
		ItemStack stack = (ItemStack) (Object) this;
		if (stack.getItem() instanceof ArpgCurrencyItem currencyItem)
		{
			cir.setReturnValue(currencyItem.styleHoverName(stack, cir.getReturnValue()));
			return;
		}
		cir.setReturnValue(ArpgWeaponHelper.styleHoverName(stack, cir.getReturnValue()));
	}

	@Inject(method = "getStyledHoverName", at = @At("RETURN"), cancellable = true)
	private void callavio$styleQualityHoverName(CallbackInfoReturnable<Component> cir)
	{
		ItemStack stack = (ItemStack) (Object) this;
		if (stack.getItem() instanceof ArpgCurrencyItem currencyItem)
		{
			cir.setReturnValue(currencyItem.styleHoverName(stack, cir.getReturnValue()));
			return;
		}
		cir.setReturnValue(ArpgWeaponHelper.styleHoverName(stack, cir.getReturnValue()));
	}

	/**
	 * This only ever forces glint on. When the visual quality has no glint, the vanilla result
	 * stands, including foil from enchantments.
	 */
	@Inject(method = "hasFoil", at = @At("HEAD"), cancellable = true)
	private void callavio$forceQualityFoil(CallbackInfoReturnable<Boolean> cir)
	{
		ItemStack stack = (ItemStack) (Object) this;
		if (ArpgWeaponHelper.peekVisualQuality(stack).hasGlint())
		{
			cir.setReturnValue(true);
		}
	}

	@Inject(method = "isEnchantable", at = @At("HEAD"), cancellable = true)
	private void callavio$disableCursedEnchanting(CallbackInfoReturnable<Boolean> cir)
	{
		ItemStack stack = (ItemStack) (Object) this;
		// ensureDerivedComponents runs before peekQuality, so the quality check sees whatever that
		// call fills in.
		ArpgWeaponHelper.ensureDerivedComponents(stack);
		if (ArpgWeaponHelper.peekQuality(stack).disablesEnchanting())
		{
			cir.setReturnValue(false);
		}
	}

	@Inject(method = "addDetailsToTooltip", at = @At("TAIL"))
	private void callavio$appendArpgTooltip(
			Item.TooltipContext tooltipContext,
			TooltipDisplay tooltipDisplay,
			Player player,
			TooltipFlag tooltipFlag,
			Consumer<Component> tooltipAdder,
			CallbackInfo ci
	)
	{
		ItemStack stack = (ItemStack) (Object) this;
		// Currency stacks are skipped, so their tooltips never receive weapon lines.
		if (stack.getItem() instanceof ArpgCurrencyItem)
		{
			return;
		}
		// This is false on a dedicated server or when the reflective lookup fails, so the
		// non-detailed lines are built.
		boolean showDetails = callavio$isDetailsKeyDown();
		for (Component line : ArpgWeaponHelper.buildTooltipLines(stack, player, showDetails))
		{
			tooltipAdder.accept(line);
		}
	}

	@Inject(method = "inventoryTick", at = @At("HEAD"))
	private void callavio$resolvePreviewAffixesOnInventoryTick(
			Level level,
			Entity entity,
			EquipmentSlot equipmentSlot,
			CallbackInfo ci
	)
	{
		// Rolls use the server level's random, and clients never resolve them.
		if (level.isClientSide())
		{
			return;
		}
		ItemStack stack = (ItemStack) (Object) this;
		// At most one pending kind is resolved per tick, in this priority order, and any other
		// kind waits for a later tick.
		if (ArpgVillagerTradeService.hasPendingMerchantWeaponRoll(stack))
		{
			ArpgVillagerTradeService.resolvePendingMerchantWeaponRoll(stack, level.getRandom());
			return;
		}
		if (ArpgSealedFixedAffixService.hasPendingSealedFixedAffixRoll(stack))
		{
			ArpgSealedFixedAffixService.resolvePendingSealedFixedAffixRoll(stack, level.getRandom());
			return;
		}
		if (ArpgCurrencyService.hasPendingAffixRoll(stack))
		{
			ArpgCurrencyService.resolvePendingAffixRoll(stack, level.getRandom());
			return;
		}
		if (ArpgCurrencyService.hasPreviewAffixes(stack))
		{
			ArpgCurrencyService.resolvePreviewAffixes(stack, level.getRandom());
			return;
		}
		// Unlike the other kinds, rune preview affixes resolve only while a player carries the
		// stack.
		if (entity instanceof Player && ArpgRuneCursedService.hasPreviewRuneAffixes(stack))
		{
			ArpgRuneCursedService.resolvePreviewRuneAffixes(stack, level.getRandom());
			return;
		}
		if (ArpgWeaponHelper.hasMissingCursedAffix(stack))
		{
			ArpgWeaponHelper.resolveMissingCursedAffix(stack, level.getRandom());
		}
	}

	@Inject(method = "getTooltipLines", at = @At("RETURN"), cancellable = true)
	private void callavio$replaceCombatPanel(
			Item.TooltipContext tooltipContext,
			Player player,
			TooltipFlag tooltipFlag,
			CallbackInfoReturnable<List<Component>> cir
	)
	{
		ItemStack stack = (ItemStack) (Object) this;
		// Stacks that are not affixable keep the vanilla list untouched.
		if (!ArpgWeaponHelper.isAffixableWeapon(stack))
		{
			return;
		}
		List<Component> originalLines = cir.getReturnValue();
		// Edits go to a copy, so the list vanilla returned is never mutated.
		List<Component> updatedLines = new ArrayList<>(originalLines);
		boolean changed = false;
		int attackDamageIndex = -1;
		int attackSpeedIndex = -1;
		for (int i = 0; i < updatedLines.size(); i++)
		{
			Component line = updatedLines.get(i);
			// Both the current and the older "generic" key forms are matched. The search descends
			// into arguments and siblings because the key can sit inside a larger modifier line.
			if (callavio$containsTranslationKey(line, "attribute.name.attack_damage", "attribute.name.generic.attack_damage"))
			{
				updatedLines.set(i, ArpgWeaponHelper.buildTotalDamagePanelLine(stack, player));
				attackDamageIndex = i;
				changed = true;
			}
			else if (callavio$containsTranslationKey(line, "attribute.name.attack_speed", "attribute.name.generic.attack_speed"))
			{
				updatedLines.set(i, ArpgWeaponHelper.buildAttackSpeedPanelLine(stack));
				attackSpeedIndex = i;
				changed = true;
			}
		}
		if (changed)
		{
			List<Component> breakdownLines = ArpgWeaponHelper.buildDamageBreakdownPanelLines(stack, player);
			if (!breakdownLines.isEmpty())
			{
				// The breakdown goes right after the damage line, or else after the speed line, or
				// else at the end. For example, with damage at index 3 and speed at 4, it is
				// inserted at 4, between them.
				int insertIndex = attackDamageIndex >= 0
						? attackDamageIndex + 1
						: attackSpeedIndex >= 0 ? attackSpeedIndex + 1 : updatedLines.size();
				if (insertIndex > 0 && insertIndex <= updatedLines.size())
				{
					updatedLines.addAll(insertIndex, breakdownLines);
				}
				else
				{
					updatedLines.addAll(breakdownLines);
				}
			}
		}
		if (changed)
		{
			// Returned as an unmodifiable copy. When no attribute line matched, the vanilla list
			// is left as returned.
			cir.setReturnValue(List.copyOf(updatedLines));
		}
	}

	/**
	 * Filled on the first successful lookup. Volatile makes the handle visible across threads, and
	 * a race only repeats the lookup.
	 */
	private static volatile Method callavio$cachedIsDetailsKeyDown;

	// The key helper is client-only, so it is looked up reflectively to keep this class loadable on servers.
	private static boolean callavio$isDetailsKeyDown()
	{
		if (FabricLoader.getInstance().getEnvironmentType() != EnvType.CLIENT)
		{
			return false;
		}
		try
		{
			Method m = callavio$cachedIsDetailsKeyDown;
			if (m == null)
			{
				// Any failure, including the class being absent, lands in the catch and reads as
				// not pressed. Failures are not cached, so the lookup is retried on each call.
				Class<?> helperClass = Class.forName("com.callavio.client.ArpgClientKeyHelper");
				m = helperClass.getMethod("isDetailsKeyDown");
				callavio$cachedIsDetailsKeyDown = m;
			}
			Object result = m.invoke(null);
			// A null or non-Boolean result counts as not pressed.
			return result instanceof Boolean && (Boolean) result;
		}
		catch (Throwable ignored)
		{
			return false;
		}
	}

	/**
	 * Depth-first search for any of the keys in the component's own translation key, in its
	 * component-typed translation arguments, and in its siblings, applied recursively.
	 */
	private static boolean callavio$containsTranslationKey(Component component, String... keys)
	{
		if (component.getContents() instanceof TranslatableContents contents)
		{
			String currentKey = contents.getKey();
			for (String key : keys)
			{
				if (key.equals(currentKey))
				{
					return true;
				}
			}
			for (Object argument : contents.getArgs())
			{
				if (argument instanceof Component nestedComponent && callavio$containsTranslationKey(nestedComponent, keys))
				{
					return true;
				}
			}
		}
		for (Component sibling : component.getSiblings())
		{
			if (callavio$containsTranslationKey(sibling, keys))
			{
				return true;
			}
		}
		return false;
	}
}
