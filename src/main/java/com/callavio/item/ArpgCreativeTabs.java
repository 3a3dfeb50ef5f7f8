/*
 * Registers three creative tabs in the runeforged namespace, each filled by a display callback.
 * The main tab lists currencies, spawn eggs, the custom daggers, rapiers, greatswords and scythes,
 * and four enchanted books. The special-weapons tab lists preview stacks from ArpgPreviewStacks.
 * The test tab builds sample gear with pending affix rolls, plus one test stone per eligible
 * affix. To fill the test tab, affixes are sorted into melee, ranged and armor groups. A shared
 * set makes sure each affix lands in only one group.
 */
package com.callavio.item;

import com.callavio.enchantment.ArpgEnchantments;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class ArpgCreativeTabs {
	/**
	 * Each preview affix gets one stone per entry here. Entries equal to TEMPERING_STONE are also
	 * marked sealed.
	 */
	private static final List<ArpgCurrencyDefinition> PREVIEW_TEST_CURRENCIES = List.of(
			ArpgCurrencyDefinition.TEMPERING_STONE
	);

	public static final CreativeModeTab MAIN = Registry.register(
			BuiltInRegistries.CREATIVE_MODE_TAB,
			Identifier.fromNamespaceAndPath("runeforged", "main"),
			CreativeModeTab.builder(CreativeModeTab.Row.TOP, 0)
					.title(Component.translatable("itemGroup.runeforged.main"))
					.icon(() -> new ItemStack(ArpgItems.ASCENSION_STONE))
					.displayItems((parameters, output) -> {
						// The order of the accept calls is the order the items appear in the tab.
						output.accept(ArpgItems.SHAPING_STONE);
						output.accept(ArpgItems.REINFORCEMENT_STONE);
						output.accept(ArpgItems.TEMPERING_STONE);
						output.accept(ArpgItems.REFORGING_STONE);
						output.accept(ArpgItems.RUNE_FRAGMENT);
						output.accept(ArpgItems.STRIPPING_STONE);
						output.accept(ArpgItems.ALIEN_ORB);
						output.accept(ArpgItems.SEALED_GEM);
						output.accept(ArpgItems.INFUSION_GEM);
						output.accept(ArpgItems.PENANCE_STONE);
						output.accept(ArpgItems.EDICT_STONE);
						output.accept(ArpgItems.ASCENSION_STONE);
						output.accept(ArpgItems.CELESTIAL_FRAGMENT);
						output.accept(ArpgItems.ELITE_ZOMBIE_SPAWN_EGG_MAGIC);
						output.accept(ArpgItems.ELITE_ZOMBIE_SPAWN_EGG_RARE);
						output.accept(ArpgItems.ELITE_ZOMBIE_SPAWN_EGG_LEGENDARY);
						output.accept(ArpgItems.ELITE_ZOMBIE_SPAWN_EGG_CURSED);
						output.accept(new ItemStack(ArpgCustomWeapons.WOODEN_DAGGER));
						output.accept(new ItemStack(ArpgCustomWeapons.STONE_DAGGER));
						output.accept(new ItemStack(ArpgCustomWeapons.COPPER_DAGGER));
						output.accept(new ItemStack(ArpgCustomWeapons.IRON_DAGGER));
						output.accept(new ItemStack(ArpgCustomWeapons.GOLDEN_DAGGER));
						output.accept(new ItemStack(ArpgCustomWeapons.DIAMOND_DAGGER));
						output.accept(new ItemStack(ArpgCustomWeapons.NETHERITE_DAGGER));
						output.accept(new ItemStack(ArpgCustomWeapons.WOODEN_RAPIER));
						output.accept(new ItemStack(ArpgCustomWeapons.STONE_RAPIER));
						output.accept(new ItemStack(ArpgCustomWeapons.COPPER_RAPIER));
						output.accept(new ItemStack(ArpgCustomWeapons.IRON_RAPIER));
						output.accept(new ItemStack(ArpgCustomWeapons.GOLDEN_RAPIER));
						output.accept(new ItemStack(ArpgCustomWeapons.DIAMOND_RAPIER));
						output.accept(new ItemStack(ArpgCustomWeapons.NETHERITE_RAPIER));
						output.accept(new ItemStack(ArpgCustomWeapons.WOODEN_GREATSWORD));
						output.accept(new ItemStack(ArpgCustomWeapons.STONE_GREATSWORD));
						output.accept(new ItemStack(ArpgCustomWeapons.COPPER_GREATSWORD));
						output.accept(new ItemStack(ArpgCustomWeapons.IRON_GREATSWORD));
						output.accept(new ItemStack(ArpgCustomWeapons.GOLDEN_GREATSWORD));
						output.accept(new ItemStack(ArpgCustomWeapons.DIAMOND_GREATSWORD));
						output.accept(new ItemStack(ArpgCustomWeapons.NETHERITE_GREATSWORD));
						output.accept(new ItemStack(ArpgCustomWeapons.WOODEN_SCYTHE));
						output.accept(new ItemStack(ArpgCustomWeapons.STONE_SCYTHE));
						output.accept(new ItemStack(ArpgCustomWeapons.COPPER_SCYTHE));
						output.accept(new ItemStack(ArpgCustomWeapons.IRON_SCYTHE));
						output.accept(new ItemStack(ArpgCustomWeapons.GOLDEN_SCYTHE));
						output.accept(new ItemStack(ArpgCustomWeapons.DIAMOND_SCYTHE));
						output.accept(new ItemStack(ArpgCustomWeapons.NETHERITE_SCYTHE));
						// parameters.holders() provides the registry lookup that
						// createEnchantedBook needs to resolve each enchantment. Every book is
						// created at level 5.
						output.accept(ArpgEnchantments.createEnchantedBook(parameters.holders(), ArpgEnchantments.FIRE, 5));
						output.accept(ArpgEnchantments.createEnchantedBook(parameters.holders(), ArpgEnchantments.LOW_TEMPERATURE, 5));
						output.accept(ArpgEnchantments.createEnchantedBook(parameters.holders(), ArpgEnchantments.LIGHTNING, 5));
						output.accept(ArpgEnchantments.createEnchantedBook(parameters.holders(), ArpgEnchantments.HOLY, 5));
					})
					.build()
	);

	public static final CreativeModeTab SPECIAL_WEAPONS = Registry.register(
			BuiltInRegistries.CREATIVE_MODE_TAB,
			Identifier.fromNamespaceAndPath("runeforged", "special_weapons"),
			CreativeModeTab.builder(CreativeModeTab.Row.TOP, 1)
					.title(Component.translatable("itemGroup.runeforged.special_weapons"))
					.icon(ArpgCreativeTabs::createSpecialWeaponsIcon)
					.displayItems((parameters, output) -> {
						acceptIronRuneWeapons(output);
						acceptIronVariantWeapons(output);
						acceptIronSwordTransmutations(output);
					})
					.build()
	);

	public static final CreativeModeTab TEST = Registry.register(
			BuiltInRegistries.CREATIVE_MODE_TAB,
			Identifier.fromNamespaceAndPath("runeforged", "test"),
			CreativeModeTab.builder(CreativeModeTab.Row.TOP, 2)
					.title(Component.translatable("itemGroup.runeforged.test"))
					.icon(() -> new ItemStack(ArpgItems.TEMPERING_STONE))
					.displayItems((parameters, output) -> {
						// A new random source is created each time the display list is built, so
						// the stones' seeds and roll values change from one rebuild to the next.
						RandomSource random = RandomSource.create();
						// The set is shared by the three calls below, and the earlier calls claim
						// affixes first. An affix that can roll on both the iron sword and the bow
						// appears only in the melee group.
						Set<String> assignedAffixIds = new HashSet<>();
						List<String> meleeAffixes = collectPreviewAffixIdsFor(assignedAffixIds,
								new ItemStack(Items.IRON_SWORD)
						);
						List<String> rangedAffixes = collectPreviewAffixIdsFor(assignedAffixIds,
								new ItemStack(Items.BOW),
								new ItemStack(Items.CROSSBOW)
						);
						List<String> armorAffixes = collectPreviewAffixIdsFor(assignedAffixIds,
								new ItemStack(Items.NETHERITE_HELMET),
								new ItemStack(Items.NETHERITE_CHESTPLATE),
								new ItemStack(Items.NETHERITE_LEGGINGS),
								new ItemStack(Items.NETHERITE_BOOTS)
						);
						// Each sample-gear block is followed by the test stones for its affix
						// group.
						acceptSampleQualitySet(output, Items.IRON_SWORD);
						acceptPreviewCurrencyGroup(output, meleeAffixes, random);
						acceptSampleQualitySet(output, Items.BOW);
						acceptPreviewCurrencyGroup(output, rangedAffixes, random);
						acceptLegendaryArmorSet(output);
						acceptPreviewCurrencyGroup(output, armorAffixes, random);
						output.accept(createCreativeInstantInfusionGem());
					})
					.build()
	);

	private ArpgCreativeTabs() {
	}

	/**
	 * The body is empty on purpose. Calling it loads the class, and loading runs the three static
	 * Registry.register calls above.
	 */
	public static void register() {
	}

	/**
	 * Affixes are checked in the order ArpgAffixConfig.definitions() returns them. An affix is
	 * taken once the first sample stack can roll it, and it is recorded in assignedAffixIds so
	 * later groups skip it.
	 */
	private static List<String> collectPreviewAffixIdsFor(Set<String> assignedAffixIds, ItemStack... sampleStacks) {
		List<String> affixIds = new ArrayList<>();
		for (ArpgAffixDefinition definition : ArpgAffixConfig.definitions()) {
			String affixId = definition.id();
			if (!isPreviewAffixEligible(definition, affixId) || assignedAffixIds.contains(affixId)) {
				continue;
			}
			// These support affixes are used only for the roll check below and are never placed on
			// any stack in the tab.
			List<com.callavio.item.ArpgAffixInstance> supportAffixes = previewSupportAffixesFor(affixId);
			for (ItemStack sampleStack : sampleStacks) {
				if (ArpgAffixes.canRollAffix(sampleStack, supportAffixes, affixId)) {
					affixIds.add(affixId);
					assignedAffixIds.add(affixId);
					break;
				}
			}
		}
		// Returns an immutable copy, so the groups cannot change after they are built.
		return List.copyOf(affixIds);
	}

	/**
	 * An affix qualifies only if it is non-null and supports tier T1. It is skipped if it is a
	 * cursed negative affix, a non-random special affix, or has an id starting with "rune_".
	 */
	private static boolean isPreviewAffixEligible(ArpgAffixDefinition definition, String affixId) {
		return definition != null
				&& affixId != null
				&& definition.supportsTier(com.callavio.item.ArpgAffixTier.T1)
				&& !ArpgAffixes.isCursedNegativeAffix(affixId)
				&& !ArpgAffixes.isNonRandomSpecialAffix(affixId)
				&& !affixId.startsWith("rune_");
	}

	/**
	 * Five samples per item, each given as a minimum and maximum affix count. Magic is 1–3, rare
	 * 4–5, legendary exactly 5, and cursed and alien cursed 3–7.
	 */
	private static void acceptSampleQualitySet(CreativeModeTab.Output output, Item item) {
		output.accept(createSampleEquipment(item, com.callavio.item.ArpgItemQuality.MAGIC, 1, 3));
		output.accept(createSampleEquipment(item, com.callavio.item.ArpgItemQuality.RARE, 4, 5));
		output.accept(createSampleEquipment(item, com.callavio.item.ArpgItemQuality.LEGENDARY, 5, 5));
		output.accept(createSampleEquipment(item, com.callavio.item.ArpgItemQuality.CURSED, 3, 7));
		output.accept(createAlienCursedSampleEquipment(item, 3, 7));
	}

	private static void acceptLegendaryArmorSet(CreativeModeTab.Output output) {
		output.accept(createSampleEquipment(Items.NETHERITE_HELMET, com.callavio.item.ArpgItemQuality.LEGENDARY, 5, 5));
		output.accept(createSampleEquipment(Items.NETHERITE_CHESTPLATE, com.callavio.item.ArpgItemQuality.LEGENDARY, 5, 5));
		output.accept(createSampleEquipment(Items.NETHERITE_LEGGINGS, com.callavio.item.ArpgItemQuality.LEGENDARY, 5, 5));
		output.accept(createSampleEquipment(Items.NETHERITE_BOOTS, com.callavio.item.ArpgItemQuality.LEGENDARY, 5, 5));
	}

	/**
	 * The output is ordered by affix first, then by currency. With one currency listed, that is
	 * one stone per affix.
	 */
	private static void acceptPreviewCurrencyGroup(CreativeModeTab.Output output, List<String> affixIds, RandomSource random) {
		for (String affixId : affixIds) {
			for (ArpgCurrencyDefinition currency : PREVIEW_TEST_CURRENCIES) {
				output.accept(createAffixTestStone(currency, affixId, currency == ArpgCurrencyDefinition.TEMPERING_STONE, random));
			}
		}
	}

	/**
	 * Builds a stone of the given currency's item with a fixed T1 preview affix. sealedCurrency
	 * adds the SEALED_CURRENCY flag.
	 */
	private static ItemStack createAffixTestStone(ArpgCurrencyDefinition currency, String affixId, boolean sealedCurrency, RandomSource random) {
		ItemStack stack = new ItemStack(ArpgItems.byDefinition(currency));
		com.callavio.item.ArpgAffixInstance previewAffix = new com.callavio.item.ArpgAffixInstance(
				affixId,
				com.callavio.item.ArpgAffixTier.T1,
				random.nextFloat()
		);
		// nextFloat gives the affix roll in [0, 1), and nextLong gives the seed stored next to it.
		stack.set(ArpgDataComponents.SPECIAL_CURRENCY_DATA, new ArpgSpecialCurrencyData(random.nextLong(), previewAffix));
		if (sealedCurrency) {
			stack.set(ArpgDataComponents.SEALED_CURRENCY, true);
		}
		return stack;
	}

	// Elemental scaling affixes need an elemental damage affix present before they can roll.
	private static List<com.callavio.item.ArpgAffixInstance> previewSupportAffixesFor(String affixId) {
		if ("elemental_resistance_penetration".equals(affixId) || "elemental_damage_percent".equals(affixId)) {
			return List.of(new com.callavio.item.ArpgAffixInstance("fire_damage", com.callavio.item.ArpgAffixTier.T3, 0.0F));
		}
		return List.of();
	}

	/**
	 * The stack gets the quality with no affixes, plus a pending roll bounded by the given counts.
	 * Both are set in one call.
	 */
	private static ItemStack createSampleEquipment(Item item, com.callavio.item.ArpgItemQuality quality, int minAffixes, int maxAffixes) {
		ItemStack stack = new ItemStack(item);
		com.callavio.item.ArpgWeaponHelper.setWeaponDataWithPendingAffixRoll(
				stack,
				new com.callavio.item.ArpgWeaponData(quality, List.of()),
				new com.callavio.item.ArpgPendingAffixRoll(minAffixes, maxAffixes)
		);
		return stack;
	}

	/**
	 * Unlike the CURSED sample from createSampleEquipment, this one uses the five-argument
	 * ArpgWeaponData with its last argument true. The pending roll is also set through a separate
	 * call.
	 */
	private static ItemStack createAlienCursedSampleEquipment(Item item, int minAffixes, int maxAffixes) {
		ItemStack stack = new ItemStack(item);
		com.callavio.item.ArpgWeaponHelper.setWeaponData(stack, new com.callavio.item.ArpgWeaponData(
				com.callavio.item.ArpgItemQuality.CURSED,
				List.of(),
				null,
				null,
				true
		));
		com.callavio.item.ArpgWeaponHelper.setPendingAffixRoll(stack, new com.callavio.item.ArpgPendingAffixRoll(minAffixes, maxAffixes));
		return stack;
	}

	private static ItemStack createCreativeInstantInfusionGem() {
		return com.callavio.item.ArpgCurrencyService.createCreativeInstantInfusionGemStack();
	}

	private static ItemStack createSpecialWeaponsIcon() {
		// A rune-crafting preview of a shaping stone applied to an iron sword.
		ItemStack icon = ArpgRuneCursedService.previewResult(new ItemStack(ArpgItems.SHAPING_STONE), new ItemStack(Items.IRON_SWORD));
		return icon.isEmpty() ? new ItemStack(Items.IRON_SWORD) : icon;
	}

	/**
	 * Stacks are added in the order ArpgPreviewStacks returns them. The same holds for the two
	 * methods below.
	 */
	private static void acceptIronRuneWeapons(CreativeModeTab.Output output) {
		for (ItemStack stack : ArpgPreviewStacks.ironRuneWeapons()) {
			output.accept(stack);
		}
	}

	private static void acceptIronVariantWeapons(CreativeModeTab.Output output) {
		for (ItemStack stack : ArpgPreviewStacks.ironVariantWeapons()) {
			output.accept(stack);
		}
	}

	private static void acceptIronSwordTransmutations(CreativeModeTab.Output output) {
		for (ItemStack stack : ArpgPreviewStacks.ironSwordTransmutations()) {
			output.accept(stack);
		}
	}
}
