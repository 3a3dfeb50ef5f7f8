/*
 * Resolves which infused gem an equipment stack carries and applies that gem's effects. A gem
 * comes either from a native gem weapon definition or from the INFUSED_GEM data component, which
 * apply or rollGenerated set. Where both could be consulted, the native gem is checked first. The
 * resolved gem shifts affix slot limits, scales affix values in resolveValueAtRoll, drives tooltip
 * lines and is carried over by repairs. A group of native-obsidian helpers keeps at least one T3
 * "anchor" among the main affixes once a sixth main affix is involved.
 */
package com.callavio.item;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

public final class ArpgInfusedGemService {
	/**
	 * The five accepted gems; list order matters because rollGenerated and randomGem pick by index
	 * with nextInt over this list.
	 */
	public static final List<ArpgCurrencyDefinition> GEMS = List.of(
			ArpgCurrencyDefinition.INFUSED_OBSIDIAN,
			ArpgCurrencyDefinition.INFUSED_AMETHYST,
			ArpgCurrencyDefinition.INFUSED_LAPIS_LAZULI,
			ArpgCurrencyDefinition.INFUSED_RUBY,
			ArpgCurrencyDefinition.INFUSED_EMERALD
	);
	/**
	 * Compared against nextDouble in rollGenerated, giving a 1% infusion chance.
	 */
	public static final double GENERATED_CHANCE = 0.01D;
	public static final String DROP_POOL_ID = "runeforged:infused_gem_pool";

	private ArpgInfusedGemService() {
	}

	public static ArpgCurrencyDefinition gem(ItemStack stack) {
		if (stack == null || stack.isEmpty()) return null;
		ArpgGemWeapons.Definition nativeGem = ArpgGemWeapons.definition(stack);
		if (nativeGem != null) return nativeGem.gem();
		return modificationGem(stack);
	}

	public static ArpgCurrencyDefinition modificationGem(ItemStack stack) {
		// Gem weapons never report a modification gem, and a stored id that is not one of GEMS
		// resolves to null.
		if (stack == null || stack.isEmpty() || ArpgGemWeapons.isGemWeapon(stack)) return null;
		return ArpgCurrencyDefinition.byItemId(stack.get(ArpgDataComponents.INFUSED_GEM))
				.filter(GEMS::contains)
				.orElse(null);
	}

	public static int capacityDelta(ItemStack stack, ArpgItemQuality quality) {
		// Common and magic qualities get no delta, so their limits stay at the bases in mainLimit.
		if (quality == ArpgItemQuality.COMMON || quality == ArpgItemQuality.MAGIC) return 0;
		ArpgGemWeapons.Definition nativeGem = ArpgGemWeapons.definition(stack);
		// Native obsidian adds a slot and other native gems add none, while a modification
		// obsidian adds one and any other modification gem removes one; e.g. a non-magic,
		// non-common item with a ruby mod gets mainLimit 5 - 1 = 4.
		if (nativeGem != null) return nativeGem.gem() == ArpgCurrencyDefinition.INFUSED_OBSIDIAN ? 1 : 0;
		ArpgCurrencyDefinition gem = modificationGem(stack);
		if (gem == null) return 0;
		return gem == ArpgCurrencyDefinition.INFUSED_OBSIDIAN ? 1 : -1;
	}

	public static int mainLimit(ItemStack stack, ArpgItemQuality quality) {
		int base = quality == ArpgItemQuality.COMMON ? 0 : quality == ArpgItemQuality.MAGIC ? 3 : 5;
		return base + capacityDelta(stack, quality);
	}

	public static int totalLimit(ItemStack stack, ArpgWeaponData data) {
		return data.randomAffixLimit() + capacityDelta(stack, data.quality());
	}

	public static boolean apply(ItemStack stack, ArpgCurrencyDefinition gem) {
		ArpgItemQuality quality = ArpgWeaponHelper.peekQuality(stack);
		// Only common or magic affixable equipment that has no gem of either kind can be infused;
		// any failed check returns false before the stack is touched.
		if (!GEMS.contains(gem) || !ArpgWeaponHelper.isAffixableEquipment(stack)
				|| ArpgGemWeapons.isGemWeapon(stack) || gem(stack) != null
				|| (quality != ArpgItemQuality.COMMON && quality != ArpgItemQuality.MAGIC)) return false;
		// Transmutation data is removed before the gem is stored, and masterwork-derived
		// components are refreshed afterwards so they reflect the new gem.
		ArpgWeaponTransmutationService.removeForGem(stack);
		stack.set(ArpgDataComponents.INFUSED_GEM, gem.itemId());
		ArpgWeaponHelper.refreshMasterworkDerivedComponents(stack);
		return true;
	}

	public static boolean rollGenerated(ItemStack stack, RandomSource random) {
		// The rolled flag is set before any eligibility or chance check, so a stack gets a single
		// attempt whether or not it qualifies or wins the roll.
		if (Boolean.TRUE.equals(stack.get(ArpgDataComponents.INFUSED_GEM_ROLLED))) return false;
		stack.set(ArpgDataComponents.INFUSED_GEM_ROLLED, true);
		ArpgWeaponData data = ArpgWeaponHelper.peekWeaponData(stack);
		if (!ArpgWeaponHelper.isAffixableEquipment(stack)
				|| ArpgGemWeapons.isGemWeapon(stack)
				|| gem(stack) != null
				|| (data != null && data.cursedVariant() == ArpgCursedVariant.RUNE)
				|| random.nextDouble() >= GENERATED_CHANCE) return false;
		ArpgWeaponTransmutationService.removeForGem(stack);
		stack.set(ArpgDataComponents.INFUSED_GEM, GEMS.get(random.nextInt(GEMS.size())).itemId());
		return true;
	}

	public static ItemStack randomGem(RandomSource random) {
		return new ItemStack(ArpgItems.byDefinition(GEMS.get(random.nextInt(GEMS.size()))));
	}

	public static boolean repairCompatible(ItemStack first, ItemStack second) {
		// Two stacks conflict only when both carry a gem and the gems differ; native gems count
		// through gem().
		return gem(first) == null || gem(second) == null || gem(first) == gem(second);
	}

	public static void preserveOnRepair(ItemStack first, ItemStack second, ItemStack result) {
		if (result.isEmpty()) return;
		ArpgCurrencyDefinition firstGem = modificationGem(first);
		// The first stack's modification gem wins, and the second's is used only when the first
		// has none.
		ArpgCurrencyDefinition gem = firstGem != null ? firstGem : modificationGem(second);
		if (gem != null) result.set(ArpgDataComponents.INFUSED_GEM, gem.itemId());
		// The rolled flag is OR-ed so a repaired item does not get a fresh generation roll.
		if (Boolean.TRUE.equals(first.get(ArpgDataComponents.INFUSED_GEM_ROLLED))
				|| Boolean.TRUE.equals(second.get(ArpgDataComponents.INFUSED_GEM_ROLLED))) {
			result.set(ArpgDataComponents.INFUSED_GEM_ROLLED, true);
		}
	}

	private static int mainIndex(ItemStack stack, ArpgAffixInstance affix) {
		ArpgWeaponData data = ArpgWeaponHelper.peekWeaponData(stack);
		if (data == null || affix == null) return -1;
		// Main affixes are the first mainAffixCount entries, and matching is by reference, so only
		// the exact instance stored in the stack's data is found, not an equal copy.
		for (int i = 0; i < data.mainAffixCount(); i++) if (data.affixes().get(i) == affix) return i;
		return -1;
	}

	public static boolean isNativeObsidianWeapon(ItemStack stack) {
		ArpgGemWeapons.Definition definition = ArpgGemWeapons.definition(stack);
		return definition != null && definition.gem() == ArpgCurrencyDefinition.INFUSED_OBSIDIAN;
	}

	public static boolean hasNativeObsidianAnchor(ArpgWeaponData data) {
		return data != null && data.mainAffixes().stream().anyMatch(affix -> ArpgAffixes.displayTier(affix) == ArpgAffixTier.T3);
	}

	public static boolean needsNativeObsidianAnchor(ItemStack stack, ArpgWeaponData data) {
		return isNativeObsidianWeapon(stack) && data != null && data.mainAffixCount() >= 6;
	}

	public static ArpgWeaponData enforceNativeObsidianAnchor(ItemStack stack, ArpgWeaponData data) {
		// Data is returned unchanged unless a native obsidian weapon has at least six main affixes
		// and none displays T3.
		if (!needsNativeObsidianAnchor(stack, data) || hasNativeObsidianAnchor(data)) return data;

		List<ArpgAffixInstance> affixes = new ArrayList<>(data.affixes());
		// The last main affix is promoted to T3, keeping its id and roll.
		int anchorIndex = data.mainAffixCount() - 1;
		ArpgAffixInstance source = affixes.get(anchorIndex);
		affixes.set(anchorIndex, new ArpgAffixInstance(source.affixId(), ArpgAffixTier.T3, source.roll()));
		return data.withAffixes(affixes);
	}

	public static List<ArpgAffixTier> nativeObsidianExtraTiers(ItemStack stack, int currentMainAffixCount, List<ArpgAffixTier> defaultTiers) {
		// When a native obsidian weapon with exactly five main affixes gains its sixth, T3 is the
		// only tier offered, so the new affix becomes the anchor.
		return isNativeObsidianWeapon(stack) && currentMainAffixCount == 5 ? List.of(ArpgAffixTier.T3) : defaultTiers;
	}

	public static List<ArpgAffixTier> preserveNativeObsidianAnchorTiers(
			ItemStack stack,
			ArpgWeaponData remainingData,
			List<ArpgAffixTier> defaultTiers
	) {
		// After a removal leaves five main affixes without a T3, the replacement must be T3 so the
		// sixth affix restores the anchor.
		return isNativeObsidianWeapon(stack)
				&& remainingData != null
				&& remainingData.mainAffixCount() == 5
				&& !hasNativeObsidianAnchor(remainingData)
				? List.of(ArpgAffixTier.T3)
				: defaultTiers;
	}

	public static double resolveValue(ItemStack stack, ArpgAffixInstance affix, boolean compoundPercent) {
		return resolveValueAtRoll(stack, affix, compoundPercent, affix.roll());
	}

	public static double resolveValueAtRoll(ItemStack stack, ArpgAffixInstance affix, boolean compoundPercent, float roll) {
		// The value is computed at the given roll, but mainIndex below uses the original instance,
		// because it matches by reference.
		ArpgAffixInstance valueAffix = new ArpgAffixInstance(affix.affixId(), affix.tier(), roll);
		double base = compoundPercent ? ArpgAffixes.resolveCompoundDamagePercent(valueAffix) : ArpgAffixes.resolveAffixValue(valueAffix);
		ArpgGemWeapons.Definition nativeGem = ArpgGemWeapons.definition(stack);
		ArpgCurrencyDefinition gem = nativeGem != null ? nativeGem.gem() : modificationGem(stack);
		int index = mainIndex(stack, affix);
		ArpgWeaponData data = ArpgWeaponHelper.peekWeaponData(stack);
		boolean amethystLegendaryFallback = data != null
				&& data.mainAffixCount() == 0
				&& data.legendaryAffix() == affix;
		// Gems affect only main affixes, with one exception: amethyst also affects the legendary
		// affix when the item has no main affixes.
		if (gem == null || index < 0 && !(gem == ArpgCurrencyDefinition.INFUSED_AMETHYST && amethystLegendaryFallback)) return base;
		// Native gems scale by their percent effect, e.g. charged ruby gives 0.12; modification
		// gems use the fixed multipliers below instead.
		double effect = nativeGem == null ? 0.0D : nativeEffectPercent(nativeGem) / 100.0D;

		return switch (gem) {
			// A modification obsidian costs main affixes 10% of their value, while native obsidian
			// leaves values as they are.
			case INFUSED_OBSIDIAN -> nativeGem == null ? base * 0.9D : base;
			// Amethyst boosts only the first main affix, doubling it as a modification or
			// multiplying it by 1 + effect natively (e.g. 1.15 when charged).
			case INFUSED_AMETHYST -> index == 0 || amethystLegendaryFallback ? base * (nativeGem == null ? 2.0D : 1.0D + effect) : base;
			case INFUSED_RUBY -> !compoundPercent
					&& (ArpgAffixes.isWeaponDamageAffix(affix.affixId())
					|| affix.affixId().endsWith("damage_reduction_percent"))
					? base * (nativeGem == null ? 1.75D : 1.0D + effect) : base;
			case INFUSED_EMERALD -> !compoundPercent
					&& (ArpgAffixes.isBlessingAffix(affix.affixId())
					|| ArpgAffixes.isShelterAffix(affix.affixId())
					|| ArpgAffixes.isSlayerAffix(affix.affixId()))
					? base * (nativeGem == null ? 1.75D : 1.0D + effect) : base;
			case INFUSED_LAPIS_LAZULI -> {
				if (ArpgAffixes.displayTier(affix) == ArpgAffixTier.T0) {
					yield base;
				}
				// The maximum is the compound percent resolved at roll 1.0, or the tier range max;
				// it is 0 when no definition exists.
				double max = compoundPercent
						? ArpgAffixes.resolveCompoundDamagePercent(new ArpgAffixInstance(affix.affixId(), affix.tier(), 1.0F))
						: ArpgAffixes.getDefinition(affix.affixId())
								.map(def -> def.tierRanges().get(affix.tier()))
								.map(ArpgAffixRange::max)
								.orElse(0.0D);
				// Example: tier max 10 and roll 0.5 add 10 * 0.33 * 0.5 = 1.65 for a modification
				// gem, or 10 * 0.06 * 0.5 = 0.3 for charged native lapis.
				yield base + max * (nativeGem == null ? 0.33D : effect) * roll;
			}
			default -> base;
		};
	}

	public static List<Component> tooltip(ItemStack stack) {
		ArpgGemWeapons.Definition nativeGem = ArpgGemWeapons.definition(stack);
		if (nativeGem != null) {
			int bonusPercent = nativeEffectPercent(nativeGem);
			String effectKey = "tooltip.runeforged.gem_weapon." + nativeGem.gem().itemId() + ".line1";
			// Native obsidian gets two fixed lines with no percent, while other native gems get
			// one line with bonusPercent as its argument.
			if (nativeGem.gem() == ArpgCurrencyDefinition.INFUSED_OBSIDIAN) {
				return List.of(
						gemWeaponTooltipLine(effectKey, nativeGem.gem()),
						gemWeaponTooltipLine("tooltip.runeforged.gem_weapon.infused_obsidian.line2", nativeGem.gem())
				);
			}
			return List.of(Component.translatable(effectKey, bonusPercent)
					.withStyle(style -> style.withColor(nativeGem.gem().color()).withItalic(false)));
		}
		ArpgCurrencyDefinition gem = modificationGem(stack);
		if (gem == null) return List.of();
		return List.of(
				Component.translatable("tooltip.runeforged.infused_gem", Component.translatable("item.runeforged." + gem.itemId()))
						.withStyle(style -> style.withColor(gem.color()).withItalic(false)),
				Component.translatable("tooltip.runeforged.currency." + gem.itemId() + ".line1")
		);
	}

	private static Component gemWeaponTooltipLine(String key, ArpgCurrencyDefinition gem) {
		return Component.translatable(key).withStyle(style -> style.withColor(gem.color()).withItalic(false));
	}

	private static int nativeEffectPercent(ArpgGemWeapons.Definition definition) {
		// Charged tiers use the larger percent, and obsidian falls to the default of 0.
		boolean charged = definition.tier() == ArpgGemWeapons.Tier.CHARGED;
		return switch (definition.gem()) {
			case INFUSED_AMETHYST -> charged ? 15 : 10;
			case INFUSED_LAPIS_LAZULI -> charged ? 6 : 3;
			case INFUSED_RUBY, INFUSED_EMERALD -> charged ? 12 : 6;
			default -> 0;
		};
	}
}
