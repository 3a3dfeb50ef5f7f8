/*
 * Adds randomly rolled emerald trades for currency items to villagers of certain professions and
 * levels and to wandering traders. It also flags affixable equipment results of any offer, so
 * their quality and affixes are rolled later through resolvePendingMerchantWeaponRoll. Both
 * process methods run markPendingWeaponOffers first and then tryAddCurrencyOffer once per pool,
 * which chains rollPercent, rollEntry, createCurrencyOffer and pricing. Entity tags record that a
 * roll has happened, so a villager rolls each listed level once. A wandering trader rolls again
 * only when its tag or its currency offers are gone, for example after
 * refreshWanderingTraderOffers.
 */
package com.callavio.trade;

import com.callavio.advancement.ArpgAdvancementService;
import com.callavio.item.ArpgCurrencyDefinition;
import com.callavio.item.ArpgCurrencyItem;
import com.callavio.item.ArpgCurrencyService;
import com.callavio.item.ArpgCustomWeapons;
import com.callavio.item.ArpgDataComponents;
import com.callavio.item.ArpgItemQuality;
import com.callavio.item.ArpgItems;
import com.callavio.item.ArpgWeaponHelper;
import com.callavio.mixin.MerchantOfferAccessor;
import com.callavio.monster.ArpgGeneratedWeaponService;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.entity.npc.wanderingtrader.WanderingTrader;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;

public final class ArpgVillagerTradeService {
	/**
	 * Each tag is added to the entity when its roll is made, and the check is an exact string
	 * match. Changing a string means entities carrying the old string no longer match and roll
	 * again.
	 */
	private static final String WEAPONSMITH_NOVICE_CURRENCY_ROLLED_TAG = "callavio_currency_rolled_weaponsmith_1";
	private static final String FLETCHER_APPRENTICE_CURRENCY_ROLLED_TAG = "callavio_currency_rolled_fletcher_2";
	private static final String TOOLSMITH_JOURNEYMAN_CURRENCY_ROLLED_TAG = "callavio_currency_rolled_toolsmith_3_v2";
	private static final String TOOLSMITH_MASTER_CURRENCY_ROLLED_TAG = "callavio_currency_rolled_toolsmith_5_v1";
	private static final String ARMORER_EXPERT_CURRENCY_ROLLED_TAG = "callavio_currency_rolled_armorer_4_v2";
	private static final String CLERIC_MASTER_CURRENCY_ROLLED_TAG = "callavio_currency_rolled_cleric_5";
	private static final String WANDERING_TRADER_CURRENCY_ROLLED_TAG = "callavio_wandering_currency_rolled_v2";
	/**
	 * CURSED is checked first on its own; MAGIC and RARE are then taken from the remaining 80
	 * points, which leaves LEGENDARY the last 3.
	 */
	private static final double CURSED_CHANCE_PERCENT = 20.0D;
	private static final double MAGIC_CHANCE_PERCENT = 50.0D;
	private static final double RARE_CHANCE_PERCENT = 27.0D;
	private static final float PRICE_MULTIPLIER = 0.05F;

	/**
	 * A pool first passes its chance and then picks one entry by weight. Here a shaping stone
	 * offer appears with probability 0.5 × 50/100 = 25%.
	 */
	private static final CurrencyTradePool WEAPONSMITH_NOVICE_POOL = new CurrencyTradePool(50.0D, List.of(
			CurrencyTradeEntry.of(ArpgCurrencyDefinition.SHAPING_STONE, 50.0D),
			CurrencyTradeEntry.of(ArpgCurrencyDefinition.REINFORCEMENT_STONE, 30.0D),
			CurrencyTradeEntry.of(ArpgCurrencyDefinition.REFORGING_STONE, 20.0D)
	));
	private static final CurrencyTradePool FLETCHER_APPRENTICE_POOL = new CurrencyTradePool(50.0D, List.of(
			CurrencyTradeEntry.of(ArpgCurrencyDefinition.SHAPING_STONE, 40.0D),
			CurrencyTradeEntry.of(ArpgCurrencyDefinition.REINFORCEMENT_STONE, 40.0D),
			CurrencyTradeEntry.of(ArpgCurrencyDefinition.REFORGING_STONE, 20.0D)
	));
	private static final CurrencyTradePool TOOLSMITH_JOURNEYMAN_POOL = new CurrencyTradePool(32.0D, List.of(
			CurrencyTradeEntry.of(ArpgCurrencyDefinition.REINFORCEMENT_STONE, 40.0D),
			CurrencyTradeEntry.of(ArpgCurrencyDefinition.TEMPERING_STONE, 25.0D),
			CurrencyTradeEntry.of(ArpgCurrencyDefinition.STRIPPING_STONE, 15.0D),
			CurrencyTradeEntry.of(ArpgCurrencyDefinition.REFORGING_STONE, 20.0D)
	));
	private static final CurrencyTradePool TOOLSMITH_MASTER_POOL = new CurrencyTradePool(18.0D, List.of(
			CurrencyTradeEntry.of(ArpgCurrencyDefinition.ALIEN_ORB, 34.0D),
			CurrencyTradeEntry.of(ArpgCurrencyDefinition.SEALED_GEM, 33.0D),
			CurrencyTradeEntry.of(ArpgCurrencyDefinition.INFUSION_GEM, 33.0D)
	));
	private static final CurrencyTradePool ARMORER_EXPERT_POOL = new CurrencyTradePool(30.0D, List.of(
			CurrencyTradeEntry.of(ArpgCurrencyDefinition.TEMPERING_STONE, 60.0D),
			CurrencyTradeEntry.of(ArpgCurrencyDefinition.STRIPPING_STONE, 40.0D)
	));
	private static final CurrencyTradePool CLERIC_MASTER_POOL = new CurrencyTradePool(18.0D, List.of(
			CurrencyTradeEntry.of(ArpgCurrencyDefinition.PENANCE_STONE, 50.0D),
			CurrencyTradeEntry.of(ArpgCurrencyDefinition.EDICT_STONE, 50.0D)
	));

	/**
	 * A chance of 100 always passes rollPercent, so this pool adds its two-stone offer unless the
	 * trader already sells that item.
	 */
	private static final CurrencyTradePool WANDERING_LOW_POOL = new CurrencyTradePool(100.0D, List.of(
			CurrencyTradeEntry.of(ArpgCurrencyDefinition.SHAPING_STONE, 50.0D, 2),
			CurrencyTradeEntry.of(ArpgCurrencyDefinition.REINFORCEMENT_STONE, 50.0D, 2)
	));
	private static final CurrencyTradePool WANDERING_MID_POOL = new CurrencyTradePool(32.0D, List.of(
			CurrencyTradeEntry.of(ArpgCurrencyDefinition.TEMPERING_STONE, 62.5D),
			CurrencyTradeEntry.of(ArpgCurrencyDefinition.STRIPPING_STONE, 37.5D)
	));
	private static final CurrencyTradePool WANDERING_HIGH_POOL = new CurrencyTradePool(8.0D, List.of(
			CurrencyTradeEntry.of(ArpgCurrencyDefinition.ALIEN_ORB, 34.0D),
			CurrencyTradeEntry.of(ArpgCurrencyDefinition.SEALED_GEM, 33.0D),
			CurrencyTradeEntry.of(ArpgCurrencyDefinition.INFUSION_GEM, 33.0D)
	));
	private static final CurrencyTradePool WANDERING_ULTRA_RARE_POOL = new CurrencyTradePool(4.0D, List.of(
			CurrencyTradeEntry.of(ArpgCurrencyDefinition.PENANCE_STONE, 40.0D),
			CurrencyTradeEntry.of(ArpgCurrencyDefinition.EDICT_STONE, 40.0D),
			CurrencyTradeEntry.of(ArpgCurrencyDefinition.CELESTIAL_FRAGMENT, 20.0D)
	));

	private ArpgVillagerTradeService() {
	}

	public static void processVillagerOffers(Villager villager) {
		processVillagerOffers(villager, villager.getOffers());
	}

	public static void processWanderingTraderOffers(WanderingTrader trader) {
		processWanderingTraderOffers(trader, trader.getOffers());
	}

	/**
	 * Null or empty offers return before anything is marked. Only the first branch whose level,
	 * profession and missing tag all hold runs. The tag is added before the roll, so a failed
	 * chance still counts and that villager never rolls again at that level.
	 */
	public static void processVillagerOffers(Villager villager, MerchantOffers offers) {
		if (offers == null || offers.isEmpty()) {
			return;
		}

		RandomSource random = villager.getRandom();
		markPendingWeaponOffers(offers, random);

		int level = villager.getVillagerData().level();
		Holder<VillagerProfession> profession = villager.getVillagerData().profession();
		if (level == 1 && profession.is(VillagerProfession.WEAPONSMITH) && !villager.entityTags().contains(WEAPONSMITH_NOVICE_CURRENCY_ROLLED_TAG)) {
			villager.addTag(WEAPONSMITH_NOVICE_CURRENCY_ROLLED_TAG);
			tryAddCurrencyOffer(offers, WEAPONSMITH_NOVICE_POOL, random);
		} else if (level == 2 && profession.is(VillagerProfession.FLETCHER) && !villager.entityTags().contains(FLETCHER_APPRENTICE_CURRENCY_ROLLED_TAG)) {
			villager.addTag(FLETCHER_APPRENTICE_CURRENCY_ROLLED_TAG);
			tryAddCurrencyOffer(offers, FLETCHER_APPRENTICE_POOL, random);
		} else if (level == 3 && profession.is(VillagerProfession.TOOLSMITH) && !villager.entityTags().contains(TOOLSMITH_JOURNEYMAN_CURRENCY_ROLLED_TAG)) {
			villager.addTag(TOOLSMITH_JOURNEYMAN_CURRENCY_ROLLED_TAG);
			tryAddCurrencyOffer(offers, TOOLSMITH_JOURNEYMAN_POOL, random);
		} else if (level == 5 && profession.is(VillagerProfession.TOOLSMITH) && !villager.entityTags().contains(TOOLSMITH_MASTER_CURRENCY_ROLLED_TAG)) {
			villager.addTag(TOOLSMITH_MASTER_CURRENCY_ROLLED_TAG);
			tryAddCurrencyOffer(offers, TOOLSMITH_MASTER_POOL, random);
		} else if (level == 4 && profession.is(VillagerProfession.ARMORER) && !villager.entityTags().contains(ARMORER_EXPERT_CURRENCY_ROLLED_TAG)) {
			villager.addTag(ARMORER_EXPERT_CURRENCY_ROLLED_TAG);
			tryAddCurrencyOffer(offers, ARMORER_EXPERT_POOL, random);
		} else if (level == 5 && profession.is(VillagerProfession.CLERIC) && !villager.entityTags().contains(CLERIC_MASTER_CURRENCY_ROLLED_TAG)) {
			villager.addTag(CLERIC_MASTER_CURRENCY_ROLLED_TAG);
			tryAddCurrencyOffer(offers, CLERIC_MASTER_POOL, random);
		}
	}

	public static void processWanderingTraderOffers(WanderingTrader trader, MerchantOffers offers) {
		if (offers == null || offers.isEmpty()) {
			return;
		}

		markPendingWeaponOffers(offers, trader.getRandom());
		// Skips only when the tag and a currency offer are both present. A tagged trader whose
		// currency offers are gone rolls all four pools again.
		if (trader.entityTags().contains(WANDERING_TRADER_CURRENCY_ROLLED_TAG) && containsCustomCurrencyOffer(offers)) {
			return;
		}

		trader.addTag(WANDERING_TRADER_CURRENCY_ROLLED_TAG);

		RandomSource random = trader.getRandom();
		// The four pools roll independently and each adds at most one offer.
		// alreadyContainsDefinition keeps a currency from appearing twice.
		tryAddCurrencyOffer(offers, WANDERING_LOW_POOL, random);
		tryAddCurrencyOffer(offers, WANDERING_MID_POOL, random);
		tryAddCurrencyOffer(offers, WANDERING_HIGH_POOL, random);
		tryAddCurrencyOffer(offers, WANDERING_ULTRA_RARE_POOL, random);
	}

	public static void refreshWanderingTraderOffers(WanderingTrader trader) {
		MerchantOffers offers = trader.getOffers();
		if (offers == null || offers.isEmpty()) {
			return;
		}

		// Dropping the currency offers and the tag forces a full re-roll. If removal empties the
		// list, processWanderingTraderOffers returns early and adds no currency.
		removeCustomCurrencyOffers(offers);
		trader.removeTag(WANDERING_TRADER_CURRENCY_ROLLED_TAG);
		processWanderingTraderOffers(trader, offers);
	}

	public static boolean hasPendingMerchantWeaponRoll(ItemStack stack) {
		// Boolean.TRUE.equals treats an absent component as false.
		return Boolean.TRUE.equals(stack.get(ArpgDataComponents.PENDING_MERCHANT_WEAPON_ROLL));
	}

	public static boolean resolvePendingMerchantWeaponRoll(ItemStack stack, RandomSource random) {
		if (!hasPendingMerchantWeaponRoll(stack) || stack.isEmpty() || !ArpgWeaponHelper.isAffixableEquipment(stack)) {
			return false;
		}

		// The flag is removed before rolling, so a stack is rolled at most once. Quality and
		// affixes are applied in place to the given stack.
		stack.remove(ArpgDataComponents.PENDING_MERCHANT_WEAPON_ROLL);
		ArpgItemQuality quality = rollTradeWeaponQuality(random);
		ArpgGeneratedWeaponService.applyQualityAndRollAffixes(stack, quality, random);
		return true;
	}

	private static void markPendingWeaponOffers(MerchantOffers offers, RandomSource random) {
		for (MerchantOffer offer : offers) {
			ItemStack result = offer.getResult();
			// maybeReplaceGeneratedSword may return a different stack. The identity check detects
			// this, writes the new stack into the offer through the accessor, and the later steps
			// then work on the replacement.
			ItemStack replacedResult = ArpgCustomWeapons.maybeReplaceGeneratedSword(result, random);
			if (replacedResult != result) {
				((MerchantOfferAccessor) offer).callavio$setResultStack(replacedResult);
				result = replacedResult;
			}

			if (result.isEmpty() || !ArpgWeaponHelper.isAffixableEquipment(result)) {
				continue;
			}

			ArpgAdvancementService.markTradeReward(result);
			// Flags only equipment with no weapon data and no pending or preview affix state.
			// Running this again on the same offers leaves flagged or rolled items unchanged.
			if (ArpgWeaponHelper.peekWeaponData(result) == null
					&& !hasPendingMerchantWeaponRoll(result)
					&& !ArpgCurrencyService.hasPendingAffixRoll(result)
					&& !ArpgCurrencyService.hasPreviewAffixes(result)) {
				result.set(ArpgDataComponents.PENDING_MERCHANT_WEAPON_ROLL, true);
			}
		}
	}

	private static void tryAddCurrencyOffer(MerchantOffers offers, CurrencyTradePool pool, RandomSource random) {
		if (!rollPercent(random, pool.chancePercent())) {
			return;
		}

		CurrencyTradeEntry entry = rollEntry(pool.entries(), random);
		// A null entry (total weight zero) or a currency already on offer adds nothing, and the
		// pool's chance is spent either way.
		if (entry == null || alreadyContainsDefinition(offers, entry.definition())) {
			return;
		}

		offers.add(createCurrencyOffer(entry, random));
	}

	private static boolean alreadyContainsDefinition(MerchantOffers offers, ArpgCurrencyDefinition definition) {
		for (MerchantOffer offer : offers) {
			// Compares by item, so any existing offer of that currency counts, whatever its count
			// or price.
			if (offer.getResult().is(ArpgItems.byDefinition(definition))) {
				return true;
			}
		}
		return false;
	}

	private static boolean containsCustomCurrencyOffer(MerchantOffers offers) {
		for (MerchantOffer offer : offers) {
			if (offer.getResult().getItem() instanceof ArpgCurrencyItem) {
				return true;
			}
		}
		return false;
	}

	private static void removeCustomCurrencyOffers(MerchantOffers offers) {
		offers.removeIf(offer -> offer.getResult().getItem() instanceof ArpgCurrencyItem);
	}

	private static CurrencyTradeEntry rollEntry(List<CurrencyTradeEntry> entries, RandomSource random) {
		double totalWeight = entries.stream().mapToDouble(CurrencyTradeEntry::weight).sum();
		if (totalWeight <= 0.0D) {
			return null;
		}

		// Walks the cumulative weights. With weights 50, 30, 20 and a rolled value of 65,
		// subtracting 50 leaves 15, subtracting 30 gives -15, and the second entry is picked.
		double rolled = random.nextDouble() * totalWeight;
		for (CurrencyTradeEntry entry : entries) {
			rolled -= entry.weight();
			if (rolled < 0.0D) {
				return entry;
			}
		}

		// Reached only if floating-point rounding leaves rolled at or above zero after every
		// subtraction.
		return entries.get(entries.size() - 1);
	}

	private static MerchantOffer createCurrencyOffer(CurrencyTradeEntry entry, RandomSource random) {
		TradePricing pricing = pricing(entry);

		ItemStack result = ArpgCurrencyService.createCurrencyStack(entry.definition());
		result.setCount(entry.resultCount());
		ArpgAdvancementService.markTradeReward(result);
		return new MerchantOffer(new ItemCost(Items.EMERALD, pricing.price()), result, pricing.maxUses(), pricing.xp(), PRICE_MULTIPLIER);
	}

	private static TradePricing pricing(CurrencyTradeEntry entry) {
		// Paired stones from the wandering low pool cost 3 emeralds, against 2 for a single stone.
		if (entry.resultCount() == 2 && (entry.definition() == ArpgCurrencyDefinition.SHAPING_STONE || entry.definition() == ArpgCurrencyDefinition.REINFORCEMENT_STONE)) {
			return new TradePricing(3, 12, 1);
		}

		// A switch expression over an enum must cover every constant, so adding a currency
		// definition requires a case here.
		return switch (entry.definition()) {
			case SHAPING_STONE, REINFORCEMENT_STONE -> new TradePricing(2, 12, 1);
			case REFORGING_STONE -> new TradePricing(3, 12, 1);
			case RUNE_FRAGMENT -> new TradePricing(1, 12, 1);
			case TEMPERING_STONE, STRIPPING_STONE, ALIEN_ORB -> new TradePricing(4, 3, 5);
			case PENANCE_STONE, EDICT_STONE, SEALED_GEM, INFUSION_GEM -> new TradePricing(16, 3, 10);
			case ASCENSION_STONE -> new TradePricing(32, 1, 20);
			case CELESTIAL_FRAGMENT -> new TradePricing(32, 1, 20);
		};
	}

	private static ArpgItemQuality rollTradeWeaponQuality(RandomSource random) {
		if (rollPercent(random, CURSED_CHANCE_PERCENT)) {
			return ArpgItemQuality.CURSED;
		}

		// rolled lies in [0, 80). Below 50 gives MAGIC, 50 up to 77 gives RARE, and 77 up to 80
		// gives LEGENDARY. Overall that is 50%, 27% and 3% next to CURSED's 20%.
		double rolled = random.nextDouble() * (100.0D - CURSED_CHANCE_PERCENT);
		rolled -= MAGIC_CHANCE_PERCENT;
		if (rolled < 0.0D) {
			return ArpgItemQuality.MAGIC;
		}

		rolled -= RARE_CHANCE_PERCENT;
		if (rolled < 0.0D) {
			return ArpgItemQuality.RARE;
		}

		return ArpgItemQuality.LEGENDARY;
	}

	private static boolean rollPercent(RandomSource random, double chancePercent) {
		// A chance of zero or less never passes, and 100 always passes because nextDouble is below
		// 1.
		return chancePercent > 0.0D && random.nextDouble() < chancePercent / 100.0D;
	}

	private record CurrencyTradePool(double chancePercent, List<CurrencyTradeEntry> entries) {
	}

	/**
	 * Weights are relative and need not sum to 100. The two-argument factory sets resultCount to
	 * 1.
	 */
	private record CurrencyTradeEntry(ArpgCurrencyDefinition definition, double weight, int resultCount) {
		private static CurrencyTradeEntry of(ArpgCurrencyDefinition definition, double weight) {
			return new CurrencyTradeEntry(definition, weight, 1);
		}

		private static CurrencyTradeEntry of(ArpgCurrencyDefinition definition, double weight, int resultCount) {
			return new CurrencyTradeEntry(definition, weight, resultCount);
		}
	}

	/**
	 * Emerald price, maximum uses, and villager xp per trade.
	 */
	private record TradePricing(int price, int maxUses, int xp) {
	}
}
