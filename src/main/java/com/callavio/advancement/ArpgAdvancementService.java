/*
 * Turns gameplay events into advancement progress in the "runeforged" namespace, grounded in
 * crafting, smithing, kills, monster drops and a periodic inventory scan. Public hooks inspect the
 * stacks or entities involved, pick advancement ids, and pass them to tree helpers. Each helper
 * awards the root, the branch and then the leaf through awardCriterion, which looks the id up on
 * the server and silently skips unknown ids. The only state kept between calls is a source marker
 * stored on item stacks by the mark methods and removed when a stack is next inspected. The
 * inventory scan runs only after register() has hooked the server tick event.
 */
package com.callavio.advancement;

import com.callavio.combat.ArpgAttackAffixService;
import com.callavio.combat.ArpgDamageElement;
import com.callavio.combat.ArpgDamageService;
import com.callavio.combat.ArpgDamageTypes;
import com.callavio.combat.ArpgFireBurnStateAccess;
import com.callavio.combat.ArpgResistanceStateAccess;
import com.callavio.combat.ArpgWeaponCombatStats;
import com.callavio.item.ArpgCurrencyDefinition;
import com.callavio.item.ArpgCurrencyService;
import com.callavio.item.ArpgCursedVariant;
import com.callavio.item.ArpgDataComponents;
import com.callavio.item.ArpgEquipmentRecyclingService;
import com.callavio.item.ArpgItemQuality;
import com.callavio.item.ArpgRuneCursedService;
import com.callavio.item.ArpgSpecialWeaponVariantService;
import com.callavio.item.ArpgWeaponData;
import com.callavio.item.ArpgWeaponHelper;
import com.callavio.item.ArpgWeaponTransmutationService;
import com.callavio.monster.ArpgEliteMonsterService;

import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.Identifier;
import net.minecraft.server.ServerAdvancementManager;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;

public final class ArpgAdvancementService {
    /**
     * Scan period in server ticks: with 20 the scan runs on ticks 0, 20, 40 and so on, once a
     * second at the normal tick rate.
     */
    private static final int INVENTORY_SCAN_INTERVAL_TICKS = 20;
    /**
     * Criterion name used for every single-criterion advancement; multi-criterion advancements get
     * per-item or per-leaf names instead.
     */
    private static final String DEFAULT_CRITERION = "unlock";

    /**
     * The five stones whose pickup each adds its own item-id criterion to FIVE_PRINCIPLES in
     * handleObtainedStack.
     */
    private static final EnumSet<ArpgCurrencyDefinition> BASIC_RUNE_STONES = EnumSet.of(
        ArpgCurrencyDefinition.SHAPING_STONE,
        ArpgCurrencyDefinition.REINFORCEMENT_STONE,
        ArpgCurrencyDefinition.REFORGING_STONE,
        ArpgCurrencyDefinition.TEMPERING_STONE,
        ArpgCurrencyDefinition.STRIPPING_STONE
    );

    /**
     * Stones whose pickup each adds its own item-id criterion to PENANCE_AND_EDICT.
     */
    private static final EnumSet<ArpgCurrencyDefinition> LEGENDARY_RUNE_STONES = EnumSet.of(
        ArpgCurrencyDefinition.ASCENSION_STONE,
        ArpgCurrencyDefinition.EDICT_STONE,
        ArpgCurrencyDefinition.PENANCE_STONE
    );

    /**
     * Tree root; every grant helper awards it first, so the root is complete whenever any leaf is.
     */
    private static final Identifier ROOT = id("progression/root");
    private static final Identifier LEGEND_BEGINS = id("progression/legend_begins");
    private static final Identifier FIRST_SHAPING = id("progression/first_shaping");
    private static final Identifier REINFORCEMENT_NOVICE = id("progression/reinforcement_novice");
    private static final Identifier REFORGED_RESOLVE = id("progression/reforged_resolve");
    private static final Identifier STRIPPED_TRUTH = id("progression/stripped_truth");
    private static final Identifier TEMPERING_TRANSFORMATION = id("progression/tempering_transformation");
    private static final Identifier FIVEFOLD_FATE = id("progression/fivefold_fate");
    private static final Identifier EDICT_RECAST = id("progression/edict_recast");
    private static final Identifier PENANCE_CHOICE = id("progression/penance_choice");
    private static final Identifier CROWNED_NAME = id("progression/crowned_name");
    private static final Identifier RUNIC_CRAFT = id("progression/runic_craft");
    private static final Identifier SCRIPT_IN_STONE = id("progression/script_in_stone");
    private static final Identifier CHEST_BLESSING = id("progression/chest_blessing");
    private static final Identifier FISHER_OF_FATES = id("progression/fisher_of_fates");
    private static final Identifier SILVER_TONGUE = id("progression/silver_tongue");
    private static final Identifier ROADS_OF_FORTUNE = id("progression/roads_of_fortune");
    private static final Identifier FIVE_PRINCIPLES = id("progression/five_principles");
    private static final Identifier DARK_FOREST = id("progression/dark_forest");
    private static final Identifier SPECIAL_EDGE = id("progression/special_edge");
    private static final Identifier SEALED_CHOICE = id("progression/sealed_choice");
    private static final Identifier CYCLES_RETURN = id("progression/cycles_return");
    private static final Identifier TOUCH_THE_FORBIDDEN = id("progression/touch_the_forbidden");
    private static final Identifier ANCIENT_SEAL = id("progression/ancient_seal");
    private static final Identifier PENANCE_AND_EDICT = id("progression/penance_and_edict");
    private static final Identifier RUNE_AND_CURSE = id("progression/rune_and_curse");
    private static final Identifier OMINOUS_OBJECT = id("progression/ominous_object");
    private static final Identifier RUNE_MARK = id("progression/rune_mark");
    private static final Identifier FOUNDATION_MARK = id("progression/foundation_mark");
    private static final Identifier MILITARY_MARK = id("progression/military_mark");
    private static final Identifier MOLTEN_MARK = id("progression/molten_mark");
    private static final Identifier PURIFICATION_MARK = id("progression/purification_mark");
    private static final Identifier RESONANCE_MARK = id("progression/resonance_mark");
    private static final Identifier BLOODTHIRST_MARK = id("progression/bloodthirst_mark");
    private static final Identifier ANCIENT_MARK = id("progression/ancient_mark");
    private static final Identifier NATURE_MARK = id("progression/nature_mark");
    private static final Identifier SIX_MARKS_ONE_NAME = id("progression/six_marks_one_name");
    private static final Identifier SECOND_FATE = id("progression/second_fate");
    private static final Identifier BASIC_LAWS = id("progression/basic_laws");
    private static final Identifier ELEMENTAL_POWER = id("progression/elemental_power");
    private static final Identifier FIRE_POWER = id("progression/fire_power");
    private static final Identifier ICE_POWER = id("progression/ice_power");
    private static final Identifier LIGHTNING_POWER = id("progression/lightning_power");
    private static final Identifier HOLY_POWER = id("progression/holy_power");
    private static final Identifier MELTING = id("progression/melting");
    private static final Identifier COOLING = id("progression/cooling");
    private static final Identifier FOURFOLD_ANSWER = id("progression/fourfold_answer");
    private static final Identifier MARTIAL_PATH = id("progression/martial_path");
    private static final Identifier WAR_ART_AWAKENING = id("progression/war_art_awakening");
    private static final Identifier SEASONED_BY_BATTLE = id("progression/seasoned_by_battle");
    private static final Identifier VETERAN_OF_HUNDRED_BATTLES = id("progression/veteran_of_hundred_battles");
    private static final Identifier OFFHAND_INSTINCT = id("progression/offhand_instinct");
    private static final Identifier NAMED_FEAR = id("progression/named_fear");
    private static final Identifier CROWN_BREAKER = id("progression/crown_breaker");
    private static final Identifier NONSTANDARD_WEAPON = id("progression/nonstandard_weapon");
    private static final Identifier VARIANT_REFORGING = id("progression/variant_reforging");
    private static final Identifier ARMORY_CATALOG = id("progression/armory_catalog");
    private static final Identifier SHAPE_AND_WAY = id("progression/shape_and_way");
    private static final Identifier RETURN_TO_SIMPLICITY = id("progression/return_to_simplicity");
    /**
     * Holds one criterion per special variant id, and completed criteria are counted to drive
     * ARMORY_CATALOG.
     */
    private static final Identifier SPECIAL_VARIANT_TRACKER = id("progression/special_variant_tracker");
    /**
     * Cap on catalog steps: 12 tracked variants still award only progress_1 through progress_10.
     */
    private static final int SPECIAL_VARIANT_MILESTONE = 10;
    /**
     * Base resistance must be strictly below this, so -25 counts as a weakness and exactly -20
     * does not.
     */
    private static final float ELEMENTAL_WEAKNESS_THRESHOLD = -20.0F;
    /**
     * Values stored in the ADVANCEMENT_SOURCE component by the mark methods and matched in
     * handleAcquisitionSource.
     */
    private static final String SOURCE_CHEST = "chest_reward";
    private static final String SOURCE_FISHING = "fishing_reward";
    private static final String SOURCE_TRADE = "trade_reward";
    /**
     * Criterion names on ROADS_OF_FORTUNE, one for each way of finding currency or loot.
     */
    private static final String ROAD_MONSTER_DROP_CRITERION = "monster_drop";
    private static final String ROAD_CHEST_REWARD_CRITERION = "chest_reward";
    private static final String ROAD_FISHING_REWARD_CRITERION = "fishing_reward";
    private static final String ROAD_TRADE_REWARD_CRITERION = "trade_reward";

    private ArpgAdvancementService() {
    }

    /**
     * Hooks the end of every server tick and, on ticks that are multiples of the interval,
     * inspects every slot of every online player. Because the same stacks are seen again each
     * second, every grant path relies on awarding being repeatable without harm.
     */
    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            if (server.getTickCount() % INVENTORY_SCAN_INTERVAL_TICKS != 0) {
                return;
            }

            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                scanInventory(player);
            }
        });
    }

    /**
     * Crafting hook that probes the currency, rune-curse and recycling recipe families, then
     * treats the crafted result as newly obtained. Each probe acts only when its service
     * recognises the grid, so an unrelated recipe reaches just handleObtainedStack.
     */
    public static void onCraftedResult(Player player, CraftingInput input, ItemStack result) {
        if (!(player instanceof ServerPlayer serverPlayer) || input == null || result == null || result.isEmpty()) {
            return;
        }

        ArpgCurrencyService.findCraftingInputs(input).ifPresent(craftingInputs -> handleCurrencyCraft(serverPlayer, craftingInputs, result));
        ArpgRuneCursedService.findCraftingInputs(input).ifPresent(runeInputs -> handleRuneCraft(serverPlayer, runeInputs, result));
        // Any recognised recycling grid counts, whatever the result holds.
        ArpgEquipmentRecyclingService.findCraftingInputs(input).ifPresent(recyclingInputs -> grantRunicCraftLeaf(serverPlayer, CYCLES_RETURN));
        handleObtainedStack(serverPlayer, result);
    }

    /**
     * Credits the killer when a monster drops a currency item; non-currency drops and kills that
     * resolvePlayer cannot attribute are ignored.
     */
    public static void onMonsterCurrencyDrop(DamageSource damageSource, ItemStack dropStack) {
        if (dropStack == null || dropStack.isEmpty() || ArpgCurrencyService.getDefinition(dropStack).isEmpty()) {
            return;
        }

        ServerPlayer player = resolvePlayer(damageSource);
        if (player == null) {
            return;
        }

        grantRunicCraftLeaf(player, DARK_FOREST);
        awardCriterion(player, ROADS_OF_FORTUNE, ROAD_MONSTER_DROP_CRITERION);
    }

    /**
     * Generic death hook: elite checks always run for a resolved player, then elemental rewards
     * are chosen from the damage type of the killing blow.
     */
    public static void onLivingEntityKilled(LivingEntity livingEntity, DamageSource damageSource) {
        if (livingEntity == null || damageSource == null) {
            return;
        }

        ServerPlayer player = resolvePlayer(damageSource);
        if (player == null) {
            return;
        }

        grantEliteKillAdvancements(player, livingEntity);

        for (Identifier advancementId : resolveElementalKillAdvancements(livingEntity, damageSource)) {
            grantBasicLawsAdvancement(player, advancementId);
        }
    }

    /**
     * Weapon-hit variant of the kill hook that picks elements from the attack's per-element damage
     * rather than the damage type. The isAlive check keeps hits that did not kill from counting.
     */
    public static void onWeaponAttackKilled(LivingEntity livingEntity, LivingEntity attacker, ArpgAttackAffixService.AttackBreakdown breakdown) {
        if (livingEntity == null || attacker == null || breakdown == null || breakdown.isEmpty() || livingEntity.isAlive()) {
            return;
        }

        if (!(attacker instanceof ServerPlayer player)) {
            return;
        }

        for (Identifier advancementId : resolveElementalKillAdvancements(livingEntity, breakdown)) {
            grantBasicLawsAdvancement(player, advancementId);
        }
    }

    public static void onWeaponSkillKill(Player player) {
        if (player instanceof ServerPlayer serverPlayer) {
            grantMartialPathLeaf(serverPlayer, WAR_ART_AWAKENING);
        }
    }

    public static void onFirstWeaponInfusion(Player player) {
        if (player instanceof ServerPlayer serverPlayer) {
            grantMartialPathLeaf(serverPlayer, SEASONED_BY_BATTLE);
        }
    }

    /**
     * Called when an infusion gem replaces an existing infusion. Root, branch and both infusion
     * leaves are awarded directly, so a reinfusion also completes SEASONED_BY_BATTLE even without
     * a recorded first infusion.
     */
    public static void onInfusionGemReinfusedWeapon(Player player) {
        if (player instanceof ServerPlayer serverPlayer) {
            awardCriterion(serverPlayer, ROOT, DEFAULT_CRITERION);
            awardCriterion(serverPlayer, MARTIAL_PATH, DEFAULT_CRITERION);
            awardCriterion(serverPlayer, SEASONED_BY_BATTLE, DEFAULT_CRITERION);
            awardCriterion(serverPlayer, VETERAN_OF_HUNDRED_BATTLES, DEFAULT_CRITERION);
        }
    }

    public static void onOffhandKill(Player player) {
        if (player instanceof ServerPlayer serverPlayer) {
            grantMartialPathLeaf(serverPlayer, OFFHAND_INSTINCT);
        }
    }

    /**
     * Smithing hook in which all four stacks must be present and the selector must be a currency
     * on an affixable weapon. Checks run in a fixed order and each outcome returns: variant
     * reforging first, then a reforging-stone catalyst is required, then either a transmutation
     * was removed (reforging selector) or one was applied (a selector that maps to a
     * transmutation).
     */
    public static void onSmithingResult(Player player, ItemStack selectorStack, ItemStack weaponStack, ItemStack catalystStack, ItemStack result) {
        if (!(player instanceof ServerPlayer serverPlayer)
            || selectorStack == null
            || selectorStack.isEmpty()
            || weaponStack == null
            || weaponStack.isEmpty()
            || catalystStack == null
            || catalystStack.isEmpty()
            || result == null
            || result.isEmpty()) {
            return;
        }

        Optional<ArpgCurrencyDefinition> selectorDefinition = ArpgCurrencyService.getDefinition(selectorStack);
        if (selectorDefinition.isEmpty() || !ArpgWeaponHelper.isAffixableWeapon(weaponStack)) {
            return;
        }

        // Variant material reforging takes priority; without this early return the same smithing
        // could also be read as a transmutation change below.
        if (selectorDefinition.get() == ArpgCurrencyDefinition.REFORGING_STONE
            && ArpgSpecialWeaponVariantService.canReforgeVariantMaterial(weaponStack, catalystStack)) {
            grantVariantWeaponLeaf(serverPlayer, VARIANT_REFORGING);
            return;
        }

        if (ArpgCurrencyService.getDefinition(catalystStack)
            .filter(definition -> definition == ArpgCurrencyDefinition.REFORGING_STONE)
            .isEmpty()) {
            return;
        }

        // Weapon data is read both before and after so removal or addition of a transmutation can
        // be detected.
        ArpgWeaponData originalData = ArpgWeaponHelper.peekWeaponData(weaponStack);
        ArpgWeaponData resultData = ArpgWeaponHelper.peekWeaponData(result);
        if (selectorDefinition.get() == ArpgCurrencyDefinition.REFORGING_STONE) {
            // Only a weapon that had a transmutation and lost it counts, so reforging a plain
            // weapon grants nothing here.
            if (ArpgWeaponTransmutationService.hasTransmutation(originalData) && !ArpgWeaponTransmutationService.hasTransmutation(resultData)) {
                grantMartialPathLeaf(serverPlayer, SHAPE_AND_WAY);
                awardCriterion(serverPlayer, RETURN_TO_SIMPLICITY, DEFAULT_CRITERION);
            }
            return;
        }

        if (ArpgWeaponTransmutationService.byCurrency(selectorDefinition.get()).isPresent()
            && ArpgWeaponTransmutationService.hasTransmutation(resultData)) {
            grantMartialPathLeaf(serverPlayer, SHAPE_AND_WAY);
        }
    }

    /**
     * Tags a stack as chest loot so the next inspection, from a craft or the inventory scan,
     * grants the chest rewards.
     */
    public static void markChestReward(ItemStack stack) {
        markAcquisitionSource(stack, SOURCE_CHEST);
    }

    public static void markFishingReward(ItemStack stack) {
        markAcquisitionSource(stack, SOURCE_FISHING);
    }

    public static void markTradeReward(ItemStack stack) {
        markAcquisitionSource(stack, SOURCE_TRADE);
    }

    /**
     * Compares the weapon before and after a currency craft to decide which leaf the stone earned.
     * A missing weapon data counts as zero affixes, so reinforcing a plain stack that gains 2
     * affixes reads as 0 to 2 and is rewarded.
     */
    private static void handleCurrencyCraft(ServerPlayer player, ArpgCurrencyService.CraftingInputs craftingInputs, ItemStack result) {
        Optional<ArpgCurrencyDefinition> definitionOptional = ArpgCurrencyService.getDefinition(craftingInputs.currencyStack());
        if (definitionOptional.isEmpty()) {
            return;
        }

        ArpgCurrencyDefinition definition = definitionOptional.get();
        ItemStack originalStack = craftingInputs.weaponStack();
        ArpgItemQuality originalQuality = ArpgWeaponHelper.getQuality(originalStack);
        ArpgWeaponData originalData = ArpgWeaponHelper.getWeaponData(originalStack);
        ArpgWeaponData resultData = ArpgWeaponHelper.getWeaponData(result);
        int originalAffixCount = originalData != null ? originalData.totalAffixCount() : 0;
        int resultAffixCount = resultData != null ? resultData.totalAffixCount() : 0;

        // Shaping counts only as a COMMON to MAGIC upgrade.
        if (definition == ArpgCurrencyDefinition.SHAPING_STONE
            && originalQuality == ArpgItemQuality.COMMON
            && resultData != null
            && resultData.quality() == ArpgItemQuality.MAGIC) {
            grantLegendBeginsLeaf(player, FIRST_SHAPING);
        }

        // Reinforcement must add affixes, for example 2 before and 3 after; an unchanged count
        // grants nothing.
        if (definition == ArpgCurrencyDefinition.REINFORCEMENT_STONE && resultAffixCount > originalAffixCount) {
            grantLegendBeginsLeaf(player, REINFORCEMENT_NOVICE);
        }

        // Reforging, edict and penance are rewarded on any use, whatever the result.
        if (definition == ArpgCurrencyDefinition.REFORGING_STONE) {
            grantLegendBeginsLeaf(player, REFORGED_RESOLVE);
        }

        // Stripping must lower the affix count, for example 3 to 2.
        if (definition == ArpgCurrencyDefinition.STRIPPING_STONE && resultAffixCount < originalAffixCount) {
            grantLegendBeginsLeaf(player, STRIPPED_TRUTH);
        }

        // Tempering counts only when the weapon becomes RARE from some other quality, so tempering
        // an already rare weapon grants nothing.
        if (definition == ArpgCurrencyDefinition.TEMPERING_STONE
            && originalQuality != ArpgItemQuality.RARE
            && resultData != null
            && resultData.quality() == ArpgItemQuality.RARE) {
            grantLegendBeginsLeaf(player, TEMPERING_TRANSFORMATION);
        }

        if (definition == ArpgCurrencyDefinition.EDICT_STONE) {
            grantLegendBeginsLeaf(player, EDICT_RECAST);
        }

        if (definition == ArpgCurrencyDefinition.PENANCE_STONE) {
            grantLegendBeginsLeaf(player, PENANCE_CHOICE);
        }

        if (definition == ArpgCurrencyDefinition.ALIEN_ORB) {
            grantRuneAndCurseLeaf(player, TOUCH_THE_FORBIDDEN);
            // Using the orb on a weapon that is already rune-cursed also grants SECOND_FATE.
            if (isRuneCursed(originalStack)) {
                grantRuneAndCurseLeaf(player, SECOND_FATE);
            }
        }

        if (definition == ArpgCurrencyDefinition.SEALED_GEM) {
            grantRuneAndCurseLeaf(player, ANCIENT_SEAL);
        }

        // Infusion is rewarded only if the result carries an infusion affix; whether the original
        // already had one selects the reinfusion path or the first-infusion path.
        if (definition == ArpgCurrencyDefinition.INFUSION_GEM && resultData != null && resultData.infusionAffix() != null) {
            boolean hadInfusionAffix = originalData != null && originalData.infusionAffix() != null;
            if (hadInfusionAffix) {
                onInfusionGemReinfusedWeapon(player);
            } else {
                onFirstWeaponInfusion(player);
            }
        }
    }

    /**
     * Rewards a rune-curse craft. The orb leaf is granted whatever the result, while a mark leaf
     * needs both a mapped stone and a result that is actually rune-cursed.
     */
    private static void handleRuneCraft(ServerPlayer player, ArpgRuneCursedService.RuneCraftingInputs runeInputs, ItemStack result) {
        ArpgCurrencyDefinition definition = runeInputs.definition();

        if (definition == ArpgCurrencyDefinition.ALIEN_ORB) {
            grantRuneAndCurseLeaf(player, TOUCH_THE_FORBIDDEN);
        }

        // Eight definitions map to marks; any other definition yields null and no mark is granted.
        Identifier runeAdvancement = switch (definition) {
            case SHAPING_STONE -> FOUNDATION_MARK;
            case REINFORCEMENT_STONE -> MILITARY_MARK;
            case REFORGING_STONE -> MOLTEN_MARK;
            case STRIPPING_STONE -> PURIFICATION_MARK;
            case TEMPERING_STONE -> RESONANCE_MARK;
            case ALIEN_ORB -> BLOODTHIRST_MARK;
            case SEALED_GEM -> ANCIENT_MARK;
            case INFUSION_GEM -> NATURE_MARK;
            default -> null;
        };

        if (runeAdvancement != null && isRuneCursed(result)) {
            grantRuneMarkLeaf(player, runeAdvancement);
        }
    }

    /**
     * Rewards whatever the player holds or has just crafted: currency checks first, then the
     * source marker for any stack, then weapon-only checks. Running the source step before the
     * weapon gate lets tagged non-weapon loot count as well.
     */
    private static void handleObtainedStack(ServerPlayer player, ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return;
        }

        ArpgCurrencyService.getDefinition(stack).ifPresent(definition -> {
            // Every currency except celestial fragments counts toward SCRIPT_IN_STONE.
            if (definition != ArpgCurrencyDefinition.CELESTIAL_FRAGMENT) {
                grantRunicCraftLeaf(player, SCRIPT_IN_STONE);
            }

            if (BASIC_RUNE_STONES.contains(definition)) {
                // Criterion is the stone's item id, so each of the five stones fills a separate
                // criterion of the same advancement.
                awardCriterion(player, FIVE_PRINCIPLES, definition.itemId());
            }

            if (LEGENDARY_RUNE_STONES.contains(definition)) {
                awardCriterion(player, PENANCE_AND_EDICT, definition.itemId());
            }

            if (ArpgCurrencyService.isSpecialEnchantCurrency(stack)) {
                grantRunicCraftLeaf(player, SPECIAL_EDGE);
            }

            if (ArpgCurrencyService.isSealedEnchantCurrency(stack)) {
                grantRunicCraftLeaf(player, SEALED_CHOICE);
            }
        });

        handleAcquisitionSource(player, stack);

        if (!ArpgWeaponHelper.isAffixableWeapon(stack)) {
            return;
        }

        // Each special variant id seen adds its own tracker criterion and refreshes the catalog
        // count.
        ArpgSpecialWeaponVariantService.currentVariantId(stack).ifPresent(variantId -> handleSpecialVariantObtained(player, variantId));

        if (hasElementalDamage(stack)) {
            grantBasicLawsAdvancement(player, ELEMENTAL_POWER);
        }

        ArpgWeaponData weaponData = ArpgWeaponHelper.getWeaponData(stack);
        if (weaponData == null) {
            return;
        }

        // A rare weapon needs at least 5 affixes in total; 4 does not count.
        if (weaponData.quality() == ArpgItemQuality.RARE && weaponData.totalAffixCount() >= 5) {
            grantLegendBeginsLeaf(player, FIVEFOLD_FATE);
        }

        if (weaponData.quality() == ArpgItemQuality.LEGENDARY) {
            grantLegendBeginsLeaf(player, CROWNED_NAME);
        }

        // Every cursed weapon earns OMINOUS_OBJECT, and an alien-cursed one that also carries a
        // rune archetype earns SECOND_FATE.
        if (weaponData.quality() == ArpgItemQuality.CURSED) {
            grantRuneAndCurseLeaf(player, OMINOUS_OBJECT);
            if (isAlienatedRuneCursed(stack, weaponData)) {
                grantRuneAndCurseLeaf(player, SECOND_FATE);
            }
        }
    }

    /**
     * Visits every slot index the inventory reports, passing empty slots through to
     * handleObtainedStack, which skips them.
     */
    private static void scanInventory(ServerPlayer player) {
        int size = player.getInventory().getContainerSize();
        for (int slot = 0; slot < size; slot++) {
            handleObtainedStack(player, player.getInventory().getItem(slot));
        }
    }

    /**
     * Grants the branch leaf and the matching ROADS_OF_FORTUNE criterion for the stack's stored
     * source. An unknown non-blank source grants nothing, but the marker is still removed.
     */
    private static void handleAcquisitionSource(ServerPlayer player, ItemStack stack) {
        String source = stack.get(ArpgDataComponents.ADVANCEMENT_SOURCE);
        if (source == null || source.isBlank()) {
            return;
        }

        switch (source) {
            case SOURCE_CHEST -> {
                grantRunicCraftLeaf(player, CHEST_BLESSING);
                awardCriterion(player, ROADS_OF_FORTUNE, ROAD_CHEST_REWARD_CRITERION);
            }
            case SOURCE_FISHING -> {
                grantRunicCraftLeaf(player, FISHER_OF_FATES);
                awardCriterion(player, ROADS_OF_FORTUNE, ROAD_FISHING_REWARD_CRITERION);
            }
            case SOURCE_TRADE -> {
                grantRunicCraftLeaf(player, SILVER_TONGUE);
                awardCriterion(player, ROADS_OF_FORTUNE, ROAD_TRADE_REWARD_CRITERION);
            }
            default -> {
            }
        }

        // The source marker is consumed once it has been evaluated.
        stack.remove(ArpgDataComponents.ADVANCEMENT_SOURCE);
    }

    /**
     * Each tree helper awards root, branch and leaf in that order, so a leaf never ends up done
     * while its ancestors stay open.
     */
    private static void grantLegendBeginsLeaf(ServerPlayer player, Identifier advancementId) {
        awardCriterion(player, ROOT, DEFAULT_CRITERION);
        awardCriterion(player, LEGEND_BEGINS, DEFAULT_CRITERION);
        awardCriterion(player, advancementId, DEFAULT_CRITERION);
    }

    private static void grantRunicCraftLeaf(ServerPlayer player, Identifier advancementId) {
        awardCriterion(player, ROOT, DEFAULT_CRITERION);
        awardCriterion(player, RUNIC_CRAFT, DEFAULT_CRITERION);
        awardCriterion(player, advancementId, DEFAULT_CRITERION);
    }

    private static void grantRuneAndCurseLeaf(ServerPlayer player, Identifier advancementId) {
        awardCriterion(player, ROOT, DEFAULT_CRITERION);
        awardCriterion(player, RUNE_AND_CURSE, DEFAULT_CRITERION);
        awardCriterion(player, advancementId, DEFAULT_CRITERION);
    }

    /**
     * Besides the root-to-leaf chain, adds the leaf's last path segment to SIX_MARKS_ONE_NAME;
     * MOLTEN_MARK, for example, adds criterion "molten_mark".
     */
    private static void grantRuneMarkLeaf(ServerPlayer player, Identifier advancementId) {
        awardCriterion(player, ROOT, DEFAULT_CRITERION);
        awardCriterion(player, RUNE_AND_CURSE, DEFAULT_CRITERION);
        awardCriterion(player, RUNE_MARK, DEFAULT_CRITERION);
        awardCriterion(player, advancementId, DEFAULT_CRITERION);
        if (advancementId != null) {
            awardCriterion(player, SIX_MARKS_ONE_NAME, advancementCriterion(advancementId));
        }
    }

    /**
     * MELTING and COOLING sit under ELEMENTAL_POWER, so that parent is awarded before the leaf.
     * The four element leaves also add their own name to FOURFOLD_ANSWER, for example "ice_power"
     * for an ice kill.
     */
    private static void grantBasicLawsAdvancement(ServerPlayer player, Identifier advancementId) {
        awardCriterion(player, ROOT, DEFAULT_CRITERION);
        awardCriterion(player, BASIC_LAWS, DEFAULT_CRITERION);
        if (advancementId != null && (advancementId.equals(ELEMENTAL_POWER) || advancementId.equals(MELTING) || advancementId.equals(COOLING))) {
            awardCriterion(player, ELEMENTAL_POWER, DEFAULT_CRITERION);
        }
        awardCriterion(player, advancementId, DEFAULT_CRITERION);
        if (advancementId != null && (advancementId.equals(FIRE_POWER)
            || advancementId.equals(ICE_POWER)
            || advancementId.equals(LIGHTNING_POWER)
            || advancementId.equals(HOLY_POWER))) {
            awardCriterion(player, FOURFOLD_ANSWER, advancementCriterion(advancementId));
        }
    }

    private static void grantMartialPathLeaf(ServerPlayer player, Identifier advancementId) {
        awardCriterion(player, ROOT, DEFAULT_CRITERION);
        awardCriterion(player, MARTIAL_PATH, DEFAULT_CRITERION);
        awardCriterion(player, advancementId, DEFAULT_CRITERION);
    }

    /**
     * Branch chain for special weapon variants, ending at NONSTANDARD_WEAPON under the martial
     * path.
     */
    private static void grantVariantWeaponBranch(ServerPlayer player) {
        awardCriterion(player, ROOT, DEFAULT_CRITERION);
        awardCriterion(player, MARTIAL_PATH, DEFAULT_CRITERION);
        awardCriterion(player, NONSTANDARD_WEAPON, DEFAULT_CRITERION);
    }

    private static void grantVariantWeaponLeaf(ServerPlayer player, Identifier advancementId) {
        grantVariantWeaponBranch(player);
        // NONSTANDARD_WEAPON is skipped here because the branch call has already awarded it.
        if (advancementId != null && !advancementId.equals(NONSTANDARD_WEAPON)) {
            awardCriterion(player, advancementId, DEFAULT_CRITERION);
        }
    }

    /**
     * Any elite kill earns NAMED_FEAR; an elite with at least 4 affixes also earns CROWN_BREAKER,
     * so one with 3 earns only the first.
     */
    private static void grantEliteKillAdvancements(ServerPlayer player, LivingEntity livingEntity) {
        if (!ArpgEliteMonsterService.isElite(livingEntity)) {
            return;
        }

        grantMartialPathLeaf(player, NAMED_FEAR);
        if (ArpgEliteMonsterService.eliteAffixCount(livingEntity) >= 4) {
            grantMartialPathLeaf(player, CROWN_BREAKER);
        }
    }

    /**
     * Records the variant id as a tracker criterion before recounting, so the new variant counts
     * in the catalog update.
     */
    private static void handleSpecialVariantObtained(ServerPlayer player, String variantId) {
        if (player == null || variantId == null || variantId.isBlank()) {
            return;
        }

        grantVariantWeaponBranch(player);
        awardCriterion(player, SPECIAL_VARIANT_TRACKER, variantId);
        updateArmoryCatalogProgress(player);
    }

    /**
     * Awards every catalog step up to the capped count, not only the newest one. With 3 completed
     * variants the steps progress_1 to progress_3 are awarded, which also fills lower steps missed
     * before.
     */
    private static void updateArmoryCatalogProgress(ServerPlayer player) {
        if (player == null) {
            return;
        }

        int completedVariants = Math.min(completedCriteriaCount(player, SPECIAL_VARIANT_TRACKER), SPECIAL_VARIANT_MILESTONE);
        for (int progress = 1; progress <= completedVariants; progress++) {
            awardCriterion(player, ARMORY_CATALOG, armoryCatalogCriterion(progress));
        }
    }

    /**
     * Single point of award: missing arguments, no server, or an id the server does not know all
     * end quietly without error. Vanilla ignores a criterion that is already granted or that the
     * advancement does not define.
     */
    private static void awardCriterion(ServerPlayer player, Identifier advancementId, String criterion) {
        if (player == null || advancementId == null || criterion == null || criterion.isBlank()) {
            return;
        }

        if (player.level().getServer() == null) {
            return;
        }

        ServerAdvancementManager advancements = player.level().getServer().getAdvancements();
        AdvancementHolder holder = advancements.get(advancementId);
        if (holder == null) {
            return;
        }

        player.getAdvancements().award(holder, criterion);
    }

    /**
     * Counts the completed criteria by iterating over them; getOrStartProgress creates an empty
     * progress entry if the player has none yet, giving 0.
     */
    private static int completedCriteriaCount(ServerPlayer player, Identifier advancementId) {
        if (player == null || advancementId == null || player.level().getServer() == null) {
            return 0;
        }

        ServerAdvancementManager advancements = player.level().getServer().getAdvancements();
        AdvancementHolder holder = advancements.get(advancementId);
        if (holder == null) {
            return 0;
        }

        int completed = 0;
        for (String ignored : player.getAdvancements().getOrStartProgress(holder).getCompletedCriteria()) {
            completed++;
        }
        return completed;
    }

    /**
     * True only for CURSED quality with the RUNE variant; stacks without weapon data are false.
     */
    private static boolean isRuneCursed(ItemStack stack) {
        ArpgWeaponData weaponData = ArpgWeaponHelper.getWeaponData(stack);
        return weaponData != null
            && weaponData.quality() == ArpgItemQuality.CURSED
            && weaponData.cursedVariant() == ArpgCursedVariant.RUNE;
    }

    /**
     * Expects non-null weapon data from the caller; the rune archetype component marks an
     * alien-cursed weapon that carries rune traits.
     */
    private static boolean isAlienatedRuneCursed(ItemStack stack, ArpgWeaponData weaponData) {
        return weaponData.quality() == ArpgItemQuality.CURSED
            && weaponData.cursedVariant() == ArpgCursedVariant.ALIEN
            && stack.get(ArpgDataComponents.RUNE_ARCHETYPE) != null;
    }

    /**
     * Any positive flat, conversion, random conversion or enchantment element value counts as
     * elemental damage.
     */
    private static boolean hasElementalDamage(ItemStack stack) {
        ArpgWeaponCombatStats stats = ArpgWeaponCombatStats.from(stack);
        return stats.fireDamage() > 0.0D
            || stats.iceDamage() > 0.0D
            || stats.lightningDamage() > 0.0D
            || stats.holyDamage() > 0.0D
            || stats.physicalAsFirePercent() > 0.0D
            || stats.physicalAsIcePercent() > 0.0D
            || stats.physicalAsLightningPercent() > 0.0D
            || stats.physicalAsHolyPercent() > 0.0D
            || stats.randomElementalConversionPercent() > 0.0D
            || stats.enchantFireDamage() > 0.0D
            || stats.enchantIceDamage() > 0.0D
            || stats.enchantLightningDamage() > 0.0D
            || stats.enchantHolyDamage() > 0.0D;
    }

    /**
     * Collects every element leaf the killing damage type qualifies for, keeping insertion order
     * and dropping duplicates. A fire kill on a frosted target with -25 base fire resistance
     * yields FIRE_POWER and then MELTING.
     */
    private static List<Identifier> resolveElementalKillAdvancements(LivingEntity livingEntity, DamageSource damageSource) {
        if (livingEntity == null || damageSource == null) {
            return List.of();
        }

        LinkedHashSet<Identifier> advancementIds = new LinkedHashSet<>();

        if (damageSource.is(ArpgDamageTypes.FIRE)) {
            collectElementalKillAdvancements(advancementIds, livingEntity, ArpgDamageElement.FIRE, FIRE_POWER);
            if (isFrosted(livingEntity)) {
                // MELTING needs only a fire kill on a frosted target and does not depend on the
                // resistance check.
                advancementIds.add(MELTING);
            }
        }

        if (damageSource.is(ArpgDamageTypes.ICE)) {
            collectElementalKillAdvancements(advancementIds, livingEntity, ArpgDamageElement.ICE, ICE_POWER);
            if (isIgnited(livingEntity)) {
                advancementIds.add(COOLING);
            }
        }

        if (damageSource.is(ArpgDamageTypes.LIGHTNING)) {
            collectElementalKillAdvancements(advancementIds, livingEntity, ArpgDamageElement.LIGHTNING, LIGHTNING_POWER);
        }

        if (damageSource.is(ArpgDamageTypes.HOLY)) {
            collectElementalKillAdvancements(advancementIds, livingEntity, ArpgDamageElement.HOLY, HOLY_POWER);
        }

        // The returned list is an immutable copy.
        return List.copyOf(advancementIds);
    }

    /**
     * Same rules as the damage-source version, but an element counts whenever the breakdown dealt
     * more than zero of it, so one hit can add several elements.
     */
    private static List<Identifier> resolveElementalKillAdvancements(LivingEntity livingEntity, ArpgAttackAffixService.AttackBreakdown breakdown) {
        if (livingEntity == null || breakdown == null || breakdown.isEmpty()) {
            return List.of();
        }

        LinkedHashSet<Identifier> advancementIds = new LinkedHashSet<>();
        if (breakdown.fireDamage() > 0.0F) {
            collectElementalKillAdvancements(advancementIds, livingEntity, ArpgDamageElement.FIRE, FIRE_POWER);
            if (isFrosted(livingEntity)) {
                advancementIds.add(MELTING);
            }
        }

        if (breakdown.iceDamage() > 0.0F) {
            collectElementalKillAdvancements(advancementIds, livingEntity, ArpgDamageElement.ICE, ICE_POWER);
            if (isIgnited(livingEntity)) {
                advancementIds.add(COOLING);
            }
        }

        if (breakdown.lightningDamage() > 0.0F) {
            collectElementalKillAdvancements(advancementIds, livingEntity, ArpgDamageElement.LIGHTNING, LIGHTNING_POWER);
        }

        if (breakdown.holyDamage() > 0.0F) {
            collectElementalKillAdvancements(advancementIds, livingEntity, ArpgDamageElement.HOLY, HOLY_POWER);
        }

        return List.copyOf(advancementIds);
    }

    /**
     * Adds the element's leaf only when the target is weak to that element; null inputs add
     * nothing.
     */
    private static void collectElementalKillAdvancements(
        LinkedHashSet<Identifier> advancementIds,
        LivingEntity livingEntity,
        ArpgDamageElement element,
        Identifier advancementId
    ) {
        if (advancementIds == null || livingEntity == null || element == null || advancementId == null) {
            return;
        }

        if (hasElementalWeakness(livingEntity, element)) {
            advancementIds.add(advancementId);
        }
    }

    private static boolean hasElementalWeakness(LivingEntity livingEntity, ArpgDamageElement element) {
        return ArpgDamageService.baseResistancePercent(livingEntity, element) < ELEMENTAL_WEAKNESS_THRESHOLD;
    }

    /**
     * Frosted while the entity's tick count is below its stored ice-slow expiry, for example tick
     * 100 against expiry 140.
     */
    private static boolean isFrosted(LivingEntity livingEntity) {
        return livingEntity instanceof ArpgResistanceStateAccess stateAccess
            && livingEntity.tickCount < stateAccess.callavio$getIceSlowedExpireTick();
    }

    /**
     * Counts either vanilla burning or stored fire-burn stacks; a negative tick count is clamped
     * to 0 before it is passed to the stack check.
     */
    private static boolean isIgnited(LivingEntity livingEntity) {
        if (livingEntity == null) {
            return false;
        }

        int currentTick = Math.max(livingEntity.tickCount, 0);
        return livingEntity.isOnFire()
            || livingEntity instanceof ArpgFireBurnStateAccess stateAccess && stateAccess.callavio$hasFireBurnStacks(currentTick);
    }

    /**
     * Attributes damage in this order: the causing entity, then the direct entity, then the owner
     * of a direct projectile; anything else returns null.
     */
    private static ServerPlayer resolvePlayer(DamageSource damageSource) {
        if (damageSource == null) {
            return null;
        }

        Entity sourceEntity = damageSource.getEntity();
        if (sourceEntity instanceof ServerPlayer player) {
            return player;
        }

        Entity directEntity = damageSource.getDirectEntity();
        if (directEntity instanceof ServerPlayer player) {
            return player;
        }

        if (directEntity instanceof Projectile projectile && projectile.getOwner() instanceof ServerPlayer player) {
            return player;
        }

        return null;
    }

    /**
     * Overwrites any earlier source on the stack, so the last mark wins.
     */
    private static void markAcquisitionSource(ItemStack stack, String source) {
        if (stack == null || stack.isEmpty() || source == null || source.isBlank()) {
            return;
        }

        stack.set(ArpgDataComponents.ADVANCEMENT_SOURCE, source);
    }

    /**
     * Returns the last path segment, for example "progression/fire_power" gives "fire_power"; a
     * path without a slash is returned as it is.
     */
    private static String advancementCriterion(Identifier advancementId) {
        if (advancementId == null) {
            return DEFAULT_CRITERION;
        }

        String path = advancementId.getPath();
        int separator = path.lastIndexOf('/');
        return separator >= 0 ? path.substring(separator + 1) : path;
    }

    private static String armoryCatalogCriterion(int progress) {
        return "progress_" + progress;
    }

    /**
     * Builds every advancement id used here in the "runeforged" namespace.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("runeforged", path);
    }
}
