/*
 * Exercises world-level hooks (monster levels, chest tiers, fishing catches, villager trades and
 * spawn eggs) by making ordinary game calls and reading the results back through the access
 * interfaces and services. freshWorld gives every test an empty ArpgWorldProgressData, overworld
 * day time 0 and fixed-level config, and snapshots every entity in every level. restoreWorld uses
 * that snapshot to discard whatever a test added, then puts the old progress data, clock and
 * config back. Monster levels are measured by zombieLevelAt, which adds a seeded zombie at a
 * position, discards it at once and reads the level it was given on load. The death tests reuse
 * one UUID across joinAt calls, so successive deaths are counted as repeats.
 */
package com.callavio.monster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callavio.TestGame;
import com.callavio.item.ArpgDataComponents;
import com.callavio.item.ArpgItems;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.fabricmc.loader.impl.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerData;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.dimension.end.EnderDragonFight;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Death level-down, world progression, chest tiers and bonus loot, fishing treasure,
 * villager trades and elite spawn eggs, each from the game's call on the stand-in.
 * Every test runs on fresh world progress data and overworld clock, with random levels and random
 * elites off, so monster levels are the area level plus progress; all of it is restored after.
 */
class WorldJobsTest {
    /**
     * The only "}, " in this string closes the monster_progression object; the minimum-adjustment
     * test relies on that to splice an extra key into monster_progression with String.replace.
     */
    private static final String FIXED_LEVELS = "\"monster_progression\": {\"random_bonus_levels_max\": 0}, "
            + "\"elite\": {\"random_elites_enabled\": false}";

    private MinecraftServer server;
    private ServerLevel overworld;
    private ArpgWorldProgressData savedProgress;
    private long savedDayTime;
    /**
     * Entities present in any level before the test; restoreWorld discards everything not in this
     * list.
     */
    private final List<Entity> before = new ArrayList<>();

    @BeforeEach
    void freshWorld() {
        server = TestGame.player().getServer();
        overworld = server.overworld();
        // May be null when the world had no progress data yet; restoreWorld then removes the entry
        // instead of setting it back.
        savedProgress = overworld.getDataStorage().get(ArpgWorldProgressData.TYPE);
        // A new progress object clears recorded deaths and the dragon-kill day, so each test
        // starts with no penalties and the default cap.
        overworld.getDataStorage().set(ArpgWorldProgressData.TYPE, new ArpgWorldProgressData());
        savedDayTime = overworld.getDayTime();
        overworld.setDayTime(0L);
        // The snapshot is taken after the clock reset but before any test entity exists.
        for (ServerLevel level : server.getAllLevels()) {
            before.addAll(level.getAllEntities());
        }
        // Config is applied last so that every level read in the test has no random bonus and no
        // random elites.
        TestGame.generalConfig("{" + FIXED_LEVELS + "}");
    }

    @AfterEach
    void restoreWorld() {
        // Players created by joinAt or a respawn are also held by the player list, so they are
        // removed from it as well as discarded.
        for (ServerLevel level : server.getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                if (!before.contains(entity)) {
                    if (entity instanceof ServerPlayer player) {
                        server.getPlayerList().remove(player);
                    }
                    entity.discard();
                }
            }
        }
        // Removing the id leaves the storage as it was when no data existed before the test.
        if (savedProgress == null) {
            overworld.getDataStorage().all().remove(ArpgWorldProgressData.TYPE.id());
        } else {
            overworld.getDataStorage().set(ArpgWorldProgressData.TYPE, savedProgress);
        }
        overworld.setDayTime(savedDayTime);
        TestGame.generalConfig(null);
    }

    @Test
    void aPlayersDeathLowersNearbyMonsterLevelsUntilItRecovers() {
        BlockPos home = new BlockPos(-3000, 64, 0);
        UUID uuid = UUID.randomUUID();
        // A death nobody caused (a fall, the void) lowers nothing.
        ServerPlayer unlucky = joinAt(home, uuid);
        unlucky.hurtServer(overworld, overworld.damageSources().genericKill(), Float.MAX_VALUE);
        // Area level at x -3000: difficulty 2 x 5 = 10, distance 3000 / 1000 = 3, height 0 -> 13.
        assertEquals(13, zombieLevelAt(overworld, home));

        killedByZombie(joinAt(home, uuid));
        assertEquals(11, zombieLevelAt(overworld, home)); // first death: -2

        overworld.setDayTime(12_000L); // half a day: one level back
        assertEquals(12, zombieLevelAt(overworld, home));
        // Reductions are absolute targets: after the first 2, 5 (low repeat), then 10 (high repeat), capped at -10.
        int[] expected = {8, 3, 3};
        // Each new death replaces the current reduction instead of adding to it: at 12, the second
        // death gives 13 - 5 = 8, not 12 - 5 = 7; the third gives 13 - 10 = 3; the fourth stays at
        // 3 because the reduction is held at 10.
        for (int level : expected) {
            killedByZombie(joinAt(home, uuid));
            assertEquals(level, zombieLevelAt(overworld, home));
        }
        overworld.setDayTime(132_000L); // ten half days after the last death: all ten levels back
        assertEquals(13, zombieLevelAt(overworld, home));
    }

    @Test
    void aZeroMinimumAdjustmentLeavesDeathPenaltiesUncapped() {
        // This puts death_level_down with min_adjustment 0 inside monster_progression; the first
        // death still lowers the area by 2, to 11.
        TestGame.generalConfig("{" + FIXED_LEVELS.replace("}, ", ", \"death_level_down\": {\"min_adjustment\": 0}}, ") + "}");
        BlockPos home = new BlockPos(-3000, 64, 0);
        killedByZombie(joinAt(home, UUID.randomUUID()));
        assertEquals(11, zombieLevelAt(overworld, home));
    }

    @Test
    void aMonsterHitAfterARespawnStillCountsWhenThePlayerThenDiesOfAFall() {
        BlockPos home = new BlockPos(-3000, 64, 0);
        // This player has no fixed UUID and dies from a causeless kill, which lowers nothing.
        ServerPlayer fallen = new ServerPlayer(server, overworld, "Fallen");
        server.getPlayerList().placeNewPlayer(fallen);
        fallen.hurtServer(overworld, overworld.damageSources().genericKill(), Float.MAX_VALUE);
        // respawn replaces the dead player object with a new one; the old object is removed during
        // the next server tick.
        ServerPlayer respawned = server.getPlayerList().respawn(fallen, false, Entity.RemovalReason.KILLED);
        respawned.setPos(home.getX() + 0.5D, home.getY(), home.getZ() + 0.5D);
        // The zombie is created but never added to the level; it only serves as the attacker that
        // marks a recent monster hit on the new player.
        respawned.hurtServer(overworld, overworld.damageSources().mobAttack(EntityTypes.ZOMBIE.create(overworld, EntitySpawnReason.NATURAL)), 1.0F);
        // The old player left at the respawn; its unload on this tick must not drop the new one's recent hit.
        server.tickServer();
        respawned.hurtServer(overworld, overworld.damageSources().genericKill(), Float.MAX_VALUE);
        // 11 rather than 13 shows that the fall death was counted as a monster death because of
        // the earlier zombie hit.
        assertEquals(11, zombieLevelAt(overworld, home));
    }

    @Test
    void daysRaiseMonsterLevelsAndTheDragonKillLiftsTheCap() throws ReflectiveOperationException {
        BlockPos spawn = new BlockPos(0, 64, 0);
        // At the spawn there is no distance or height bonus, so the result is difficulty 2 x 5 =
        // 10.
        assertEquals(10, zombieLevelAt(overworld, spawn)); // day 0: area level only
        overworld.setDayTime(100 * 24_000L);
        assertEquals(20, zombieLevelAt(overworld, spawn)); // day 100: +min(10, 100 / 10)

        // Nether, x 20000, y 400: 10 + distance min(20, 10) + height min(15, 15) + nether 10 = 45,
        // + 10 days = 55, held at the cap of 50 while the dragon lives.
        ServerLevel nether = server.getLevel(Level.NETHER);
        BlockPos far = new BlockPos(20000, 400, 0);
        assertEquals(50, zombieLevelAt(nether, far));

        EnderDragonFight fight = server.getLevel(Level.END).getDragonFight();
        // Both fields are private state of the End's fight, shared by every test, so their values
        // are read here and written back in the finally block.
        Field previouslyKilled = EnderDragonFight.class.getDeclaredField("previouslyKilled");
        Field dragonKilled = EnderDragonFight.class.getDeclaredField("dragonKilled");
        previouslyKilled.setAccessible(true);
        dragonKilled.setAccessible(true);
        boolean wasPreviouslyKilled = previouslyKilled.getBoolean(fight);
        boolean wasDragonKilled = dragonKilled.getBoolean(fight);
        try {
            EnderDragon dragon = EntityTypes.ENDER_DRAGON.create(server.getLevel(Level.END), EntitySpawnReason.NATURAL);
            // The kill is recorded against the overworld clock, which is at day 100.
            fight.setDragonKilled(dragon);
            assertEquals(100, ArpgWorldProgressData.get(overworld).dragonKilledDay());
            // Cap 100 now; the dragon doubles the distance cap (+10 at 20000) and allows a spawn
            // bonus of 0..10 kept inside the 50-74 tier: base 65 leaves 9; seed 1 draws nextInt(11) = 4.
            assertEquals(69, zombieLevelAt(nether, far, 1L));
        } finally {
            previouslyKilled.setBoolean(fight, wasPreviouslyKilled);
            dragonKilled.setBoolean(fight, wasDragonKilled);
        }
    }

    @Test
    void aDungeonChestGetsItsTierOnLoadAndBonusLootOnItsFirstOpeningOnly() {
        // No extra rolls and no extra weapon: only t2's guaranteed set is left, one pick of
        // 2-4 shaping or reinforcement stones.
        TestGame.generalConfig("{" + FIXED_LEVELS + ", \"loot\": {\"chests\": {\"extra_roll_chance_multiplier\": 0.0, "
                + "\"extra_weapon_rewards_enabled\": false}}}");
        ServerPlayer player = TestGame.player();
        BlockPos pos = new BlockPos(1000, 30, 1000);
        // Seed 42 fixes the chest's loot roll so the bonus stack is reproducible.
        ChestBlockEntity chest = new ChestBlockEntity(pos);
        chest.setLootTable(BuiltInLootTables.SIMPLE_DUNGEON, 42L);
        try {
            // Adding the block entity to the level is the point where the tier is assigned from
            // the loot table.
            overworld.setBlockEntity(chest);
            assertEquals("t2", ((ArpgChestTierAccess) chest).callavio$getChestTierId());

            // Opening a menu is the first opening, which both rolls the loot table and adds the
            // bonus.
            chest.createMenu(1, player.getInventory(), player);
            List<ItemStack> loot = contents(chest);
            assertEquals(1, loot.size());
            ItemStack bonus = loot.getFirst();
            assertTrue(bonus.is(ArpgItems.SHAPING_STONE) || bonus.is(ArpgItems.REINFORCEMENT_STONE), bonus.toString());
            assertTrue(bonus.getCount() >= 2 && bonus.getCount() <= 4, bonus.toString());
            // The component marks where the stack came from; the fishing test checks the same
            // component with another value.
            assertEquals("chest_reward", bonus.get(ArpgDataComponents.ADVANCEMENT_SOURCE));

            int count = bonus.getCount();
            // A second opening must add nothing and leave the existing stack's count unchanged.
            chest.createMenu(2, player.getInventory(), player);
            assertEquals(1, contents(chest).size());
            assertEquals(count, contents(chest).getFirst().getCount());
        } finally {
            // The chest is removed even if an assertion fails, so later tests find no block entity
            // at this position.
            overworld.removeBlockEntity(pos);
        }
    }

    @Test
    void chestsWithoutAMappedLootTableGetNoTierAndNoBonus() {
        ServerPlayer player = TestGame.player();
        BlockPos untiered = new BlockPos(1000, 30, 1002);
        BlockPos placed = new BlockPos(1000, 30, 1004);
        ChestBlockEntity unknownTable = new ChestBlockEntity(untiered);
        // A loot table id with no tier mapping, as opposed to the second chest, which has no loot
        // table at all.
        unknownTable.setLootTable(ResourceKey.create(Registries.LOOT_TABLE, Identifier.parse("minecraft:chests/not_a_dungeon")));
        ChestBlockEntity playerChest = new ChestBlockEntity(placed);
        try {
            for (ChestBlockEntity chest : List.of(unknownTable, playerChest)) {
                overworld.setBlockEntity(chest);
                // Neither chest gets a tier id, and opening it leaves it empty.
                assertEquals("", ((ArpgChestTierAccess) chest).callavio$getChestTierId());
                chest.createMenu(1, player.getInventory(), player);
                assertTrue(contents(chest).isEmpty());
            }
        } finally {
            overworld.removeBlockEntity(untiered);
            overworld.removeBlockEntity(placed);
        }
    }

    @Test
    void aFishCatchIsReplacedAtTheConfiguredChance() {
        // Open water at luck 0: fish 85, treasure 5, junk 10 -> 0.05 x 0.5 / 0.85 = 2.9% per catch;
        // x 100 clamps to 100%. Only the shaping stone has weight, so it is the treasure.
        fishingConfig(100.0D);
        // With the chance clamped to 100%, the single lapis stack is always swapped for the
        // treasure.
        List<ItemStack> caught = fish(BuiltInLootTables.FISHING_FISH, true);
        assertEquals(1, caught.size());
        assertSame(ArpgItems.SHAPING_STONE, caught.getFirst().getItem());
        assertEquals("fishing_reward", caught.getFirst().get(ArpgDataComponents.ADVANCEMENT_SOURCE));
    }

    @Test
    void onlyOpenWaterFishCatchesAreReplacedAndAZeroMultiplierReplacesNone() {
        fishingConfig(100.0D);
        // Outside open water the catch is never replaced, even at the full multiplier.
        assertSame(Items.LAPIS_LAZULI, fish(BuiltInLootTables.FISHING_FISH, false).getFirst().getItem()); // no treasure weight
        // Only catches from the fish table are replaced; a junk catch stays as it is.
        assertSame(Items.LAPIS_LAZULI, fish(BuiltInLootTables.FISHING_JUNK, true).getFirst().getItem());
        fishingConfig(0.0D);
        // A multiplier of 0 turns the replacement chance into 0%.
        assertSame(Items.LAPIS_LAZULI, fish(BuiltInLootTables.FISHING_FISH, true).getFirst().getItem());
    }

    @Test
    void aNoviceWeaponsmithGainsTheCurrencyTradeOnce() {
        // Starts with one offer, added by villager().
        Villager smith = villager(VillagerProfession.WEAPONSMITH, 1);
        // Seed 20260101: nextDouble 0.308 < 50% adds a trade, then 0.218 x 100 = 21.8 < 50 picks shaping.
        smith.getRandom().setSeed(20260101L);
        MerchantOffers offers = smith.getOffers();
        // The base offer plus the added currency trade, which goes at the end.
        assertEquals(2, offers.size());
        MerchantOffer trade = offers.get(1);
        assertSame(ArpgItems.SHAPING_STONE, trade.getResult().getItem());
        assertEquals(2, trade.getCostA().getCount());
        assertEquals(12, trade.getMaxUses());

        // Reading the offers again does not add a second currency trade.
        assertEquals(2, smith.getOffers().size());
    }

    @Test
    void otherProfessionsAndLevelsGainNoCurrencyTrade() {
        // Given the same seed that adds a trade for a novice weaponsmith, a level 2 weaponsmith
        // and a level 1 armorer keep only their base offer.
        for (Villager other : List.of(villager(VillagerProfession.WEAPONSMITH, 2), villager(VillagerProfession.ARMORER, 1))) {
            other.getRandom().setSeed(20260101L);
            assertEquals(1, other.getOffers().size());
        }
    }

    @Test
    void anEliteSpawnEggSpawnsAnEliteZombieWithItsAffixCount() {
        ServerPlayer player = TestGame.player();
        // The held stack is put back in the finally block because the player is shared by every
        // test.
        ItemStack held = player.getItemInHand(InteractionHand.MAIN_HAND);
        BlockPos ground = new BlockPos(40, 63, 40);
        try {
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ArpgItems.ELITE_ZOMBIE_SPAWN_EGG_RARE));
            // The egg is used directly on a hit at the centre of the ground block, as a player's
            // click would be.
            ArpgItems.ELITE_ZOMBIE_SPAWN_EGG_RARE.useOn(new UseOnContext(player, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atCenterOf(ground), ground)));
            // The zombie is found as the only new zombie in the overworld, by comparing against
            // the snapshot.
            Zombie zombie = (Zombie) overworld.getAllEntities().stream()
                    .filter(entity -> !before.contains(entity) && entity instanceof Zombie).findFirst().orElseThrow();
            // The zombie appears in the block above the one that was clicked.
            assertEquals(ground.above(), zombie.blockPosition());
            assertTrue(ArpgEliteMonsterService.isElite(zombie));
            // The rare egg gives exactly two affixes.
            assertEquals(2, ArpgEliteMonsterService.eliteAffixCount(zombie));
            // No force_elite tag remains on the zombie after it spawns.
            assertTrue(zombie.entityTags().stream().noneMatch(tag -> tag.startsWith("runeforged:force_elite")));
        } finally {
            player.setItemInHand(InteractionHand.MAIN_HAND, held);
        }
    }

    /** A player standing at pos; it stays there after dying, the nearest player to monsters loading there. */
    private ServerPlayer joinAt(BlockPos pos, UUID uuid) {
        // Every player is named "Fallen"; only the UUID decides whether deaths belong to the same
        // player.
        ServerPlayer player = new ServerPlayer(server, overworld, "Fallen");
        player.setUUID(uuid);
        // The position is set before placeNewPlayer so the player is already at pos when it joins.
        player.setPos(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D);
        server.getPlayerList().placeNewPlayer(player);
        return player;
    }

    private void killedByZombie(ServerPlayer player) {
        // This zombie is never added to the level; it only serves as the damage source, which
        // gives the death a monster cause.
        Zombie killer = EntityTypes.ZOMBIE.create(overworld, EntitySpawnReason.NATURAL);
        player.hurtServer(overworld, overworld.damageSources().mobAttack(killer), Float.MAX_VALUE);
        // Float.MAX_VALUE damage must kill; otherwise the death hooks under test would not run.
        assertTrue(player.isDeadOrDying());
    }

    private static int zombieLevelAt(ServerLevel level, BlockPos pos) {
        // Seed 0 is used wherever the spawn random has no effect on the result.
        return zombieLevelAt(level, pos, 0L);
    }

    /** The level a zombie gets when it loads into the level at pos (its random seeded); it is removed again. */
    private static int zombieLevelAt(ServerLevel level, BlockPos pos, long seed) {
        Zombie zombie = EntityTypes.ZOMBIE.create(level, EntitySpawnReason.NATURAL);
        // The seed is set before the zombie is added because any random spawn bonus is drawn when
        // it joins the level.
        zombie.getRandom().setSeed(seed);
        zombie.setPos(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D);
        level.addFreshEntity(zombie);
        // The zombie is discarded at once so it never lingers or ticks; its assigned level can
        // still be read afterwards.
        zombie.discard();
        return ((ArpgMonsterLevelAccess) zombie).callavio$getMonsterLevel();
    }

    private static List<ItemStack> contents(ChestBlockEntity chest) {
        List<ItemStack> stacks = new ArrayList<>();
        for (int slot = 0; slot < chest.getContainerSize(); slot++) {
            if (!chest.getItem(slot).isEmpty()) {
                stacks.add(chest.getItem(slot));
            }
        }
        return stacks;
    }

    private static void fishingConfig(double multiplier) {
        // Every other fishing reward is given weight 0, so the shaping stone is the only possible
        // treasure.
        List<String> others = List.of("rare_iron_weapon", "alien_cursed_iron_weapon", "reinforcement_stone",
                "reforging_stone", "tempering_stone", "stripping_stone", "alien_orb", "edict_stone", "penance_stone",
                "celestial_fragment", "sealed_gem", "infusion_gem", "ascension_stone");
        StringBuilder json = new StringBuilder("{" + FIXED_LEVELS + ", \"loot\": {\"fishing\": {\"replacement_chance_multiplier\": "
                + multiplier + ", \"weights\": {\"shaping_stone_weight\": 1.0");
        others.forEach(name -> json.append(", \"").append(name).append("_weight\": 0.0"));
        // The four closing braces close weights, fishing, loot and the root object, in that order.
        TestGame.generalConfig(json.append("}}}}").toString());
    }

    /** Rolls a one-stack table (lapis stands for the fish) the way a fishing hook's catch is rolled, in open water or not. */
    private List<ItemStack> fish(ResourceKey<LootTable> table, boolean openWater) {
        // The hook is never added to the level; the loot context only reads its open-water flag
        // through THIS_ENTITY.
        FishingHook hook = EntityTypes.FISHING_BOBBER.create(overworld, EntitySpawnReason.SPAWN_ITEM_USE);
        hook.setOpenWaterFishing(openWater);
        // A fixed seed and luck 0 keep the fish, treasure and junk odds used in the comments
        // above.
        LootContext context = new LootContext(overworld, RandomSource.create(7L), 0.0F)
                .withParameter(LootContextParams.THIS_ENTITY, hook);
        // The table is keyed by the given table id, so the fishing hook can tell fish, junk and
        // treasure rolls apart.
        return new LootTable(table, List.of(new ItemStack(Items.LAPIS_LAZULI))).getRandomItems(context);
    }

    private Villager villager(ResourceKey<VillagerProfession> profession, int level) {
        Villager villager = EntityTypes.VILLAGER.create(overworld, EntitySpawnReason.NATURAL);
        // The profession and level decide whether the currency trade may be added.
        villager.setVillagerData(new VillagerData(BuiltInRegistries.VILLAGER_PROFESSION.getOrThrow(profession), level));
        // A plain first trade from the game's table (redstone for an emerald).
        villager.getOffers().add(new MerchantOffer(new ItemCost(Items.REDSTONE, 15), new ItemStack(Items.EMERALD), 16, 2, 0.05F));
        return villager;
    }
}
