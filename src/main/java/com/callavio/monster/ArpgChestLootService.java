/*
 * Adds seeded bonus loot to a loot-table container when chest loot is enabled and the tier id
 * matches a configured reward. populateBonusLoot first upgrades the equipment the vanilla loot
 * table already put in the container. It then adds guaranteed sets, chance-based extra rolls, an
 * optional ultra-rare pick and finally one extra weapon built from the table's weapon pool. Every
 * step draws from one RandomSource, so the order of calls decides which values each roll gets.
 * Items are placed through insertStack, which fills the first empty slot or merges into partial
 * stacks, and every added item is marked as a chest reward.
 */
package com.callavio.monster;

import com.callavio.advancement.ArpgAdvancementService;
import com.callavio.config.ArpgGeneralConfig;
import com.callavio.item.ArpgCurrencyService;
import com.callavio.item.ArpgCustomWeapons;
import com.callavio.item.ArpgRuneCursedService;
import com.callavio.item.ArpgSealedFixedAffixService;
import com.callavio.item.ArpgSpecialWeaponVariantService;
import com.callavio.item.ArpgWeaponHelper;
import com.callavio.item.ArpgWeaponTransmutationService;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;

public final class ArpgChestLootService {
    /**
     * XORed into the seed together with the block position and loot table seed to form the
     * bonus-loot RandomSource.
     */
    private static final long CHEST_BONUS_SALT = 0x55A7F00DL;

    private ArpgChestLootService() {
    }

    public static void populateBonusLoot(
            RandomizableContainerBlockEntity containerBlockEntity,
            String tierId,
            String lootTableId) {
        ArpgGeneralConfig.ChestLootConfig chestConfig = ArpgGeneralConfig.current().loot().chests();
        if (!chestConfig.enabled()) {
            return;
        }

        // The first configured reward with a matching tier id wins; a tier with no reward entry
        // gets no bonus loot.
        ArpgMonsterConfig.ChestTierReward reward = ArpgMonsterConfig.current().chestTierRewards().stream()
                .filter(candidate -> candidate.tierId().equals(tierId))
                .findFirst()
                .orElse(null);
        if (reward == null) {
            return;
        }

        // Seeded from position and loot seed so the same chest always rolls the same bonus loot
        RandomSource random = RandomSource.create(
                containerBlockEntity.getBlockPos().asLong() ^ containerBlockEntity.getLootTableSeed() ^ CHEST_BONUS_SALT);
        // Existing contents are processed before anything is added, so the bonus items inserted
        // below are never re-rolled by the quality pass. Every later step reads the same random
        // stream, so reordering these calls changes what a given chest produces.
        applyChestEquipmentQuality(containerBlockEntity, reward.equipmentReward(), random);
        // Resolved here, before the guaranteed sets, but only used by the last step; the lookup
        // reads a cache and takes nothing from the random stream.
        List<ItemStack> weaponTemplates = ArpgChestWeaponPoolService.resolveWeaponTemplates(containerBlockEntity, lootTableId);
        for (ArpgMonsterConfig.ChestRewardSet guaranteedSet : reward.guaranteedSets()) {
            applyGuaranteedSet(containerBlockEntity, guaranteedSet, random);
        }

        for (ArpgMonsterConfig.ChestRewardRoll extraRoll : reward.extraRolls()) {
            // Each extra roll is tested on its own, so several can succeed in the same chest.
            if (rollPercent(random, extraRoll.chancePercent(), chestConfig.extraRollChanceMultiplier())) {
                insertReward(containerBlockEntity, extraRoll.entry(), random);
            }
        }

        if (chestConfig.ultraRareRewardsEnabled() && rollPercent(
                random,
                reward.ultraRareRewardGroup().chancePercent(),
                chestConfig.extraRollChanceMultiplier())) {
            // A null pick means the group has no entries or its weights sum to zero or less, so
            // nothing is added even though the chance roll passed.
            ArpgMonsterConfig.WeightedRewardEntry ultraRareEntry =
                    pickWeightedEntry(reward.ultraRareRewardGroup().entries(), random);
            if (ultraRareEntry != null) {
                insertReward(containerBlockEntity, ultraRareEntry.entry(), random);
            }
        }

        ItemStack equipment = createExtraChestWeapon(weaponTemplates, reward.equipmentReward(), random);
        if (!equipment.isEmpty()) {
            insertStack(containerBlockEntity, equipment);
        }
    }

    /**
     * Walks every occupied slot and may swap a generated sword for a custom one. A single,
     * stackable-free affixable weapon that has no weapon data yet may become a rune weapon, which
     * then skips the remaining steps for that slot. Otherwise the slot gets a chest quality roll
     * and, for affixable weapons, a transmutation roll. The stack is marked as a chest reward only
     * if something changed and it is affixable equipment.
     */
    private static void applyChestEquipmentQuality(
            Container container,
            ArpgMonsterConfig.EquipmentReward equipmentReward,
            RandomSource random) {
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            ItemStack stack = container.getItem(slot);
            if (stack.isEmpty()) {
                continue;
            }

            boolean markAsChestReward = false;
            ItemStack replacedStack = ArpgCustomWeapons.maybeReplaceGeneratedSword(stack, random);
            // The replacement is detected by reference, so the sword helper must return the same
            // instance when it changes nothing.
            if (replacedStack != stack) {
                container.setItem(slot, replacedStack);
                stack = replacedStack;
                container.setChanged();
                markAsChestReward = true;
            }

            // Only unstacked weapons with no weapon data are eligible, which keeps weapons that
            // have already been rolled out of the rune path.
            if (stack.getCount() == 1
                    && ArpgWeaponHelper.isAffixableWeapon(stack)
                    && ArpgWeaponHelper.peekWeaponData(stack) == null) {
                Optional<ItemStack> runeWeapon = ArpgRuneCursedService.maybeRollNonCraftRuneWeapon(stack, random);
                if (runeWeapon.isPresent()) {
                    ItemStack runeStack = runeWeapon.get();
                    ArpgSealedFixedAffixService.maybeApplyNonCraftSealedFixedAffix(runeStack, random);
                    ArpgAdvancementService.markChestReward(runeStack);
                    container.setItem(slot, runeStack);
                    container.setChanged();
                    continue;
                }
            }

            boolean qualityApplied = ArpgGeneratedWeaponService.tryApplyChestQuality(stack, equipmentReward, random);
            // The && short-circuit means the transmutation roll, and its draw from the random
            // stream, happens only for affixable weapons.
            boolean transmutationApplied = ArpgWeaponHelper.isAffixableWeapon(stack)
                    && ArpgWeaponTransmutationService.maybeApplyGeneratedTransmutation(stack, random);
            if (qualityApplied || transmutationApplied) {
                markAsChestReward = true;
                container.setChanged();
            }

            if (markAsChestReward && ArpgWeaponHelper.isAffixableEquipment(stack)) {
                ArpgAdvancementService.markChestReward(stack);
                container.setChanged();
            }
        }
    }

    /**
     * Returns EMPTY when extra weapon rewards are disabled or the loot table yielded no weapon
     * templates. The pool repeats each item once per point of loot-table weight, so a uniform
     * index gives a weighted pick.
     */
    private static ItemStack createExtraChestWeapon(
            List<ItemStack> weaponTemplates,
            ArpgMonsterConfig.EquipmentReward equipmentReward,
            RandomSource random) {
        ArpgGeneralConfig.ChestLootConfig chestConfig = ArpgGeneralConfig.current().loot().chests();
        if (!chestConfig.extraWeaponRewardsEnabled()) {
            return ItemStack.EMPTY;
        }
        if (weaponTemplates.isEmpty()) {
            return ItemStack.EMPTY;
        }

        ItemStack template = weaponTemplates.get(random.nextInt(weaponTemplates.size()));
        ItemStack stack = ArpgGeneratedWeaponService.createChestWeaponFromTemplate(
                template,
                scaledEquipmentReward(equipmentReward, chestConfig.extraRollChanceMultiplier()),
                random);
        ArpgAdvancementService.markChestReward(stack);
        return stack;
    }

    /**
     * Picks up to picks() distinct entries by weight, removing each winner from a working copy so
     * it cannot repeat. For example, a set of three entries with picks 2 yields two different
     * entries. The loop stops early when the copy is exhausted or its remaining weights sum to
     * zero or less.
     */
    private static void applyGuaranteedSet(
            Container container,
            ArpgMonsterConfig.ChestRewardSet guaranteedSet,
            RandomSource random) {
        List<ArpgMonsterConfig.ChestRewardEntry> remaining = new ArrayList<>(guaranteedSet.entries());
        for (int i = 0; i < guaranteedSet.picks() && !remaining.isEmpty(); i++) {
            ArpgMonsterConfig.ChestRewardEntry pickedEntry = pickWeightedRewardEntry(remaining, random);
            if (pickedEntry == null) {
                return;
            }

            insertReward(container, pickedEntry, random);
            remaining.remove(pickedEntry);
        }
    }

    /**
     * Unknown or air item ids and counts that scale to zero are skipped silently. A single
     * affixable weapon may get a treasure variant and then either become a rune weapon or roll a
     * transmutation. The sealed fixed affix roll is made in both branches. Every inserted stack is
     * marked as a chest reward, whatever its type.
     */
    private static void insertReward(
            Container container,
            ArpgMonsterConfig.ChestRewardEntry entry,
            RandomSource random) {
        Item item = BuiltInRegistries.ITEM.getValue(ArpgMonsterConfig.normalizeItemId(entry.itemId()));
        if (item == null || item == Items.AIR) {
            return;
        }

        int count = scaledRewardCount(random, entry.minCount(), entry.maxCount());
        if (count <= 0) {
            return;
        }

        ItemStack stack = new ItemStack(item, count);
        ArpgCurrencyService.refreshToSpecialEnchantCurrencyOnNonCraftAcquire(stack, random);
        if (stack.getCount() == 1 && ArpgWeaponHelper.isAffixableWeapon(stack)) {
            ArpgSpecialWeaponVariantService.maybeApplyTreasureVariant(stack, random);
            Optional<ItemStack> runeWeapon = ArpgRuneCursedService.maybeRollNonCraftRuneWeapon(stack, random);
            if (runeWeapon.isPresent()) {
                stack = runeWeapon.get();
                ArpgSealedFixedAffixService.maybeApplyNonCraftSealedFixedAffix(stack, random);
            } else {
                ArpgWeaponTransmutationService.maybeApplyGeneratedTransmutation(stack, random);
                ArpgSealedFixedAffixService.maybeApplyNonCraftSealedFixedAffix(stack, random);
            }
        }
        ArpgAdvancementService.markChestReward(stack);
        insertStack(container, stack);
    }

    /**
     * Slots are scanned in order and the first empty slot takes everything still left, so merging
     * only happens into matching partial stacks that sit before it. For example, with slot 0 empty
     * and slot 1 holding 10 arrows, adding 5 arrows fills slot 0 instead of topping up slot 1.
     */
    private static void insertStack(Container container, ItemStack stack) {
        if (stack.isEmpty()) {
            return;
        }

        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            ItemStack existing = container.getItem(slot);
            if (existing.isEmpty()) {
                container.setItem(slot, stack);
                container.setChanged();
                return;
            }

            if (!ItemStack.isSameItemSameComponents(existing, stack) || existing.getCount() >= existing.getMaxStackSize()) {
                continue;
            }

            int transferable = Math.min(stack.getCount(), existing.getMaxStackSize() - existing.getCount());
            if (transferable <= 0) {
                continue;
            }

            existing.grow(transferable);
            stack.shrink(transferable);
            container.setChanged();
            if (stack.isEmpty()) {
                return;
            }
        }
    }

    /**
     * Subtracts each weight from a roll in [0, total) and returns the entry that takes it below
     * zero. For example, weights 1 and 3 give a total of 4; a roll of 2.5 becomes 1.5 after the
     * first entry and -1.5 after the second, so the second entry is chosen.
     */
    private static ArpgMonsterConfig.WeightedRewardEntry pickWeightedEntry(
            List<ArpgMonsterConfig.WeightedRewardEntry> entries,
            RandomSource random) {
        double totalWeight = entries.stream().mapToDouble(ArpgMonsterConfig.WeightedRewardEntry::weight).sum();
        if (entries.isEmpty() || totalWeight <= 0) {
            return null;
        }

        double rolled = random.nextDouble() * totalWeight;
        for (ArpgMonsterConfig.WeightedRewardEntry entry : entries) {
            rolled -= entry.weight();
            if (rolled < 0) {
                return entry;
            }
        }

        // Reached only when rounding keeps the roll at or above zero after the last subtraction.
        return entries.getLast();
    }

    /**
     * Uses the same cumulative subtraction as pickWeightedEntry, applied to plain reward entries;
     * a zero-weight entry never takes the roll below zero itself.
     */
    private static ArpgMonsterConfig.ChestRewardEntry pickWeightedRewardEntry(
            List<ArpgMonsterConfig.ChestRewardEntry> entries,
            RandomSource random) {
        double totalWeight = entries.stream().mapToDouble(ArpgMonsterConfig.ChestRewardEntry::weight).sum();
        if (entries.isEmpty() || totalWeight <= 0) {
            return null;
        }

        double rolled = random.nextDouble() * totalWeight;
        for (ArpgMonsterConfig.ChestRewardEntry entry : entries) {
            rolled -= entry.weight();
            if (rolled < 0) {
                return entry;
            }
        }

        return entries.getLast();
    }

    /**
     * Only the drop chance is scaled, and the result is clamped to [0, 100]; the cursed chance and
     * rarity weights are copied unchanged. For example, 40 times 1.5 gives 60, while 80 times 1.5
     * is capped at 100. A null reward passes through as null.
     */
    private static ArpgMonsterConfig.EquipmentReward scaledEquipmentReward(
            ArpgMonsterConfig.EquipmentReward equipmentReward,
            double chanceMultiplier) {
        if (equipmentReward == null) {
            return null;
        }

        double chancePercent = Math.max(0.0D, Math.min(100.0D, equipmentReward.chancePercent() * Math.max(0.0D, chanceMultiplier)));
        return new ArpgMonsterConfig.EquipmentReward(
                chancePercent,
                equipmentReward.cursedChancePercent(),
                equipmentReward.magicWeightPercent(),
                equipmentReward.rareWeightPercent(),
                equipmentReward.legendaryWeightPercent());
    }

    /**
     * Min is floored and max is ceiled after scaling, so the range widens rather than collapses.
     * For example, 1..3 with multiplier 1.5 becomes 1..5. A max below min is raised to min, and a
     * multiplier of 0 gives 0, which makes insertReward skip the entry.
     */
    private static int scaledRewardCount(RandomSource random, int minCount, int maxCount) {
        double multiplier = Math.max(0.0D, ArpgGeneralConfig.current().loot().chests().rewardCountMultiplier().doubleValue());
        int clampedMin = Math.max(0, minCount);
        int clampedMax = Math.max(clampedMin, maxCount);
        int scaledMin = Math.max(0, (int) Math.floor(clampedMin * multiplier));
        int scaledMax = Math.max(scaledMin, (int) Math.ceil(clampedMax * multiplier));
        if (scaledMax <= 0) {
            return 0;
        }
        return random.nextIntBetweenInclusive(scaledMin, scaledMax);
    }

    /**
     * The chance is multiplied, clamped to [0, 100] and compared with a uniform draw. For example,
     * 25 percent times 2 passes when nextDouble is below 0.5. A zero chance short-circuits and
     * draws no random value.
     */
    private static boolean rollPercent(RandomSource random, double chancePercent, double chanceMultiplier) {
        double adjustedChance = Math.max(0.0D, Math.min(100.0D, chancePercent * Math.max(0.0D, chanceMultiplier)));
        return adjustedChance > 0 && random.nextDouble() < (adjustedChance / 100.0D);
    }
}
