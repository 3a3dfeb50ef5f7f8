package com.callavio.monster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callavio.TestGame;
import com.callavio.item.ArpgWeaponHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.fabricmc.loader.impl.Launcher;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.ConversionParams;
import net.minecraft.world.entity.ConversionType;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.SimpleValueStorage;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Monsters load, tick, get hurt, despawn, die and convert through the stand-in's calls. Levels are
 * worked out from the default formula: normal difficulty (2) x 5, plus one level per 1000 blocks from the
 * spawn at (0, 0), plus one level per 10 overworld days; y = 64 adds nothing. The spawn random bonus is
 * set to 0 so the level is exact.
 */
class MonsterJobsTest {
    private static final String NO_ELITES = "\"random_elites_enabled\": false";
    private static final String ALL_ELITES = "\"base_spawn_chance_percent\": 100.0";
    private static final double X = 3000.0D;
    private static final double Y = 64.0D;
    private static ServerPlayer player;
    private static ServerLevel level;
    private final List<Entity> added = new ArrayList<>();
    private long dayTime;

    @BeforeAll
    static void start() {
        player = TestGame.player();
        level = Launcher.server().overworld();
    }

    @BeforeEach
    void clock() {
        dayTime = level.getDayTime();
        level.setDayTime(0L);
        level.getRandom().setSeed(7L);
    }

    @AfterEach
    void cleanUp() {
        added.forEach(Entity::discard);
        clearDrops();
        Launcher.server().tickServer();
        level.setDayTime(dayTime);
        player.setHealth(player.getMaxHealth());
        TestGame.generalConfig(null);
    }

    /** The general config with no spawn random bonus, the given elite settings and any other sections. */
    private static void config(String progression, String elite, String sections) {
        TestGame.generalConfig("{\"monster_progression\": {\"random_bonus_levels_max\": 0" + progression + "}, \"elite\": {"
                + elite + "}" + sections + "}");
    }

    private static void clearDrops() {
        level.getEntitiesOfClass(ItemEntity.class, new AABB(X - 4, Y - 4, -4, X + 4, Y + 4, 4)).forEach(Entity::discard);
    }

    private static ArpgMonsterLevelAccess access(Entity entity) {
        return (ArpgMonsterLevelAccess) entity;
    }

    /** What the game does for a new mob: create, place, finalize with its reason, add to the level. */
    private <T extends Mob> T spawn(EntityType<T> type, double x, double z, EntitySpawnReason reason, long seed, Consumer<T> before) {
        T mob = type.create(level, reason);
        mob.snapTo(x, Y, z, 0.0F, 0.0F);
        mob.getRandom().setSeed(seed);
        before.accept(mob);
        mob.finalizeSpawn(level, level.getCurrentDifficultyAt(mob.blockPosition()), reason, null);
        level.addFreshEntity(mob);
        added.add(mob);
        return mob;
    }

    private Zombie zombie(long seed) {
        return spawn(EntityTypes.ZOMBIE, X, 0.0D, EntitySpawnReason.NATURAL, seed, mob -> { });
    }

    /** A zombie read back from save data (a chunk loading), as an elite with the given affixes and level. */
    private Zombie savedElite(String affixes, int monsterLevel, Consumer<Zombie> before) {
        SimpleValueStorage data = new SimpleValueStorage();
        data.putInt("CallaVioMonsterLevel", monsterLevel);
        data.putBoolean("CallaVioElite", true);
        data.putBoolean("CallaVioEliteProcessed", true);
        data.putString("CallaVioEliteAffixes", affixes);
        data.putBoolean("CallaVioWeaponQualityProcessed", true);
        data.putBoolean("CallaVioArmorQualityProcessed", true);
        Zombie zombie = EntityTypes.ZOMBIE.create(level, EntitySpawnReason.LOAD);
        zombie.snapTo(X, Y, 0.0D, 0.0F, 0.0F);
        zombie.getRandom().setSeed(11L);
        zombie.load(data);
        before.accept(zombie);
        level.addFreshEntity(zombie);
        added.add(zombie);
        return zombie;
    }

    private static List<String> dropIds(Entity around) {
        return level.getEntitiesOfClass(ItemEntity.class, around.getBoundingBox().inflate(3.0D)).stream()
                .map(item -> BuiltInRegistries.ITEM.getKey(item.getItem().getItem()).toString())
                .sorted().toList();
    }

    // --- one test per job ---

    @Test
    void zombieTakesItsLevelFromPositionAndDayAndKeepsItThroughASaveWhileACowGetsNone() {
        config("", NO_ELITES, "");
        level.setDayTime(30L * 24_000L);
        Zombie zombie = zombie(1L);
        // 10 (difficulty) + 3 (3000 blocks) + 3 (30 days) = 16; health 20 + 20 x 16 x 5% = 36, healed full.
        assertEquals(16, access(zombie).callavio$getMonsterLevel());
        assertEquals(36.0F, zombie.getMaxHealth(), 1.0E-4F);
        assertEquals(36.0F, zombie.getHealth(), 1.0E-4F);

        zombie.setHealth(18.0F);
        SimpleValueStorage saved = new SimpleValueStorage();
        zombie.saveWithoutId(saved);
        zombie.discard();
        level.setDayTime(0L);
        Zombie reloaded = EntityTypes.ZOMBIE.create(level, EntitySpawnReason.LOAD);
        reloaded.snapTo(X, Y, 0.0D, 0.0F, 0.0F);
        reloaded.load(saved);
        level.addFreshEntity(reloaded);
        added.add(reloaded);
        // The saved level stands although a new zombie here would now be 13; half health stays half.
        assertEquals(16, access(reloaded).callavio$getMonsterLevel());
        assertEquals(36.0F, reloaded.getMaxHealth(), 1.0E-4F);
        assertEquals(18.0F, reloaded.getHealth(), 1.0E-4F);
        assertEquals(13, access(zombie(2L)).callavio$getMonsterLevel());

        Mob cow = spawn(EntityTypes.COW, X, 0.0D, EntitySpawnReason.NATURAL, 3L, mob -> { });
        assertEquals(-1, access(cow).callavio$getMonsterLevel());
        assertEquals(20.0F, cow.getMaxHealth(), 1.0E-4F);
    }

    @Test
    void weaponAndArmourUpgradeOnLoad() {
        // 10 + 3 + 40 days at 1 day a level = 53, capped at 50: the bracket from 36 weighs common 0, magic 60,
        // rare 40, so every monster roll gives a quality. Seed 1 draws 0.7309, 0.4101, nextInt(5) = 4, nextInt(6) = 4.
        config(", \"world_progression\": {\"days_per_level\": 1, \"day_level_cap\": 40}", NO_ELITES, "");
        level.setDayTime(40L * 24_000L);
        // The weapon is rolled first: 0.7309 is not below 0.20 (no cursed), 0.4101 x 100 = 41 < 60 gives magic,
        // whose pool NONE, leather, chainmail, copper, iron at 4 is iron (above the wooden floor); type 4 of
        // sword, axe, dagger, rapier, greatsword, scythe is the greatsword.
        Zombie armed = spawn(EntityTypes.ZOMBIE, X, 0.0D, EntitySpawnReason.NATURAL, 1L,
                mob -> mob.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.WOODEN_SWORD)));
        assertEquals(50, access(armed).callavio$getMonsterLevel());
        assertEquals("runeforged:iron_greatsword", BuiltInRegistries.ITEM.getKey(armed.getMainHandItem().getItem()).toString());
        assertNotNull(ArpgWeaponHelper.peekWeaponData(armed.getMainHandItem()));

        // With weapon upgrades off the armour roll takes the same first draws: iron. The leather helmet below it
        // is lifted, the diamond chestplate above it and the golden leggings off the ladder stay, and the empty
        // feet stay empty (the stand-in mob has no default pieces to give). Each worn piece gets a quality.
        config(", \"world_progression\": {\"days_per_level\": 1, \"day_level_cap\": 40}", NO_ELITES,
                ", \"monster_equipment\": {\"weapon_upgrades_enabled\": false}");
        Zombie armoured = spawn(EntityTypes.ZOMBIE, X, 0.0D, EntitySpawnReason.NATURAL, 1L, mob -> {
            mob.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.LEATHER_HELMET));
            mob.setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.DIAMOND_CHESTPLATE));
            mob.setItemSlot(EquipmentSlot.LEGS, new ItemStack(Items.GOLDEN_LEGGINGS));
        });
        assertEquals(Items.IRON_HELMET, armoured.getItemBySlot(EquipmentSlot.HEAD).getItem());
        assertEquals(Items.DIAMOND_CHESTPLATE, armoured.getItemBySlot(EquipmentSlot.CHEST).getItem());
        assertEquals(Items.GOLDEN_LEGGINGS, armoured.getItemBySlot(EquipmentSlot.LEGS).getItem());
        assertTrue(armoured.getItemBySlot(EquipmentSlot.FEET).isEmpty());
        for (EquipmentSlot slot : List.of(EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS)) {
            assertNotNull(ArpgWeaponHelper.peekWeaponData(armoured.getItemBySlot(slot)), slot.name());
        }
    }

    @Test
    void forcedEliteRollsAffixesTicksItsAuraAndATyrantBlocksHealing() {
        config("", ALL_ELITES, "");
        Zombie elite = zombie(5L);
        ArpgMonsterLevelAccess access = access(elite);
        int affixes = ArpgEliteMonsterService.eliteAffixCount(elite);
        assertTrue(access.callavio$isEliteMonster());
        assertTrue(affixes >= 1 && affixes <= 4, "affixes " + affixes);
        // 13 from the area, plus 10 levels a random elite gets per affix.
        assertEquals(13 + 10 * affixes, access.callavio$getMonsterLevel());
        int particles = level.getParticlesSent();
        elite.tick();
        elite.tick();
        elite.tick();
        assertTrue(level.getParticlesSent() > particles, "the aura is drawn every third tick");

        config("", NO_ELITES, "");
        player.setHealth(10.0F);
        player.heal(4.0F);
        assertEquals(14.0F, player.getHealth(), 1.0E-4F);
        Zombie tyrant = savedElite("tyrant", 30, zombie -> zombie.snapTo(player.getX() + 2.0D, player.getY(), player.getZ(), 0.0F, 0.0F));
        player.heal(4.0F);
        assertEquals(14.0F, player.getHealth(), 1.0E-4F);
        tyrant.discard();
        player.heal(4.0F);
        assertEquals(18.0F, player.getHealth(), 1.0E-4F);
    }

    @Test
    void hurtZombieShowsItsNameplateAndAnEliteItsBossBarAlsoForTheWither() {
        config("", NO_ELITES, "");
        Zombie zombie = zombie(1L);
        zombie.setCustomNameVisible(true);
        zombie.hurtServer(level, level.damageSources().playerAttack(player), 1.0F);
        Launcher.server().tickServer();
        assertEquals(List.of("<lv.13 | Zombie>"), nameplates());
        // Saved while its nameplate shows (a chunk unloading), it keeps its own name visibility.
        SimpleValueStorage saved = new SimpleValueStorage();
        zombie.saveWithoutId(saved);
        assertTrue(saved.getBooleanOr("CustomNameVisible", false));
        assertFalse(zombie.isCustomNameVisible());

        Zombie elite = savedElite("tyrant", 30, mob -> mob.snapTo(X, Y, 40.0D, 0.0F, 0.0F));
        elite.hurtServer(level, level.damageSources().playerAttack(player), 1.0F);
        Launcher.server().tickServer();
        assertTrue(nameplates().contains("<lv.30 | Zombie>\n<Healing Denial Aura>"), nameplates().toString());
        assertEquals(List.of("<lv.30 | Zombie | Healing Denial Aura>"), bossBarNames());

        // The wither is a guaranteed elite: tracking it shows the elite bar in place of its own.
        elite.discard();
        Launcher.server().tickServer();
        WitherBoss wither = spawn(EntityTypes.WITHER, X, 80.0D, EntitySpawnReason.NATURAL, 9L, mob -> { });
        assertEquals(3, ArpgEliteMonsterService.eliteAffixCount(wither));
        wither.startSeenByPlayer(player);
        assertFalse(player.getShownBossBars().contains(wither.getBossEvent()));
        assertEquals(1, bossBarNames().size());
        assertTrue(bossBarNames().get(0).startsWith("<lv."), bossBarNames().toString());
        wither.stopSeenByPlayer(player);
        assertTrue(bossBarNames().isEmpty());
    }

    private static List<String> nameplates() {
        return level.getEntitiesOfClass(Display.TextDisplay.class, new AABB(X - 2, Y - 2, -2, X + 2, Y + 6, 42)).stream()
                .map(display -> display.getText().getString()).sorted().toList();
    }

    private static List<String> bossBarNames() {
        return player.getShownBossBars().stream().map(BossEvent::getName).map(Component::getString).toList();
    }

    @Test
    void farElitesDespawnOnTheirOwnTimerWhilePlainMonstersGoAtOnce() {
        config("", ALL_ELITES, "");
        Zombie elite = zombie(5L);
        // More than 128 blocks from the player: a temporary elite goes on the 100th check.
        for (int check = 1; check < 100; check++) {
            elite.checkDespawn();
        }
        assertFalse(elite.isRemoved());
        elite.checkDespawn();
        assertTrue(elite.isRemoved());

        config("", NO_ELITES, "");
        Zombie plain = zombie(6L);
        plain.checkDespawn();
        assertTrue(plain.isRemoved());
    }

    @Test
    void eliteDropsOnlyTheArmourPieceItsPlanChooses() {
        config("", NO_ELITES + ", \"armor_drop_base_percent\": 100.0",
                ", \"loot\": {\"monster_currency\": {\"enabled\": false}, \"elite_bonus\": {\"enabled\": false}}");
        Zombie elite = savedElite("leech;shatter", 30, zombie -> {
            zombie.setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.DIAMOND_CHESTPLATE));
            zombie.setCanPickUpLoot(true);
        });
        // It picks up iron boots lying at its feet: a picked-up piece is a guaranteed drop.
        level.addFreshEntity(new ItemEntity(level, X, Y, 0.0D, new ItemStack(Items.IRON_BOOTS)));
        elite.tick();
        assertEquals(Items.IRON_BOOTS, elite.getItemBySlot(EquipmentSlot.FEET).getItem());
        elite.kill(level);
        // The plan made at death picks the best piece, the diamond chest (armour chance 100%, capped),
        // and holds the guaranteed boots back.
        List<String> armour = dropIds(elite).stream().filter(id -> id.matches(".*_(helmet|chestplate|leggings|boots)")).toList();
        assertEquals(List.of("minecraft:diamond_chestplate"), armour);
    }

    @Test
    void killsDropCurrencyByTheLevelCurveAndElitesTheirBonus() {
        // The curve at level 13 (start chance at the start level, rising to the cap chance at level 50): shaping
        // 1.2 + 0.8 x 13/50 = 1.408%, reinforcement 0.8 + 1.6 x 13/50 = 1.216%, tempering 0.6 + 0.6 x 8/45 = 0.707%,
        // reforging 0.6 + 0.2 x 3/40 = 0.615%, alien orb 0.12 + 0.08 x 8/45 = 0.134%; the rest start later. The
        // level's random, seeded 5288 (java.util.Random), then draws 0.014045: below 1.408%, so shaping drops
        // (a level 12 zombie's 1.392% would not); 0.480 (no special shaping stone, 5%); 0.498, 0.546, 0.732,
        // 0.973: none of the others.
        config("", NO_ELITES, "");
        Zombie zombie = zombie(1L);
        level.getRandom().setSeed(5288L);
        zombie.kill(level);
        assertEquals(List.of("runeforged:shaping_stone"), currencies(zombie));

        // Two affixes: 1-2 tempering stones for certain and 1-2 low rewards (shaping, reinforcement, reforging);
        // the chance-based rewards are turned off.
        clearDrops();
        config("", NO_ELITES, ", \"loot\": {\"monster_currency\": {\"enabled\": false}, \"elite_bonus\": {\"chance_multiplier\": 0.0}}");
        Zombie elite = savedElite("leech;shatter", 30, mob -> { });
        elite.kill(level);
        List<ItemEntity> drops = level.getEntitiesOfClass(ItemEntity.class, elite.getBoundingBox().inflate(3.0D));
        int tempering = 0;
        int low = 0;
        for (ItemEntity drop : drops) {
            String id = BuiltInRegistries.ITEM.getKey(drop.getItem().getItem()).toString();
            if (id.equals("runeforged:tempering_stone")) {
                tempering += drop.getItem().getCount();
            } else if (List.of("runeforged:shaping_stone", "runeforged:reinforcement_stone", "runeforged:reforging_stone").contains(id)) {
                low += drop.getItem().getCount();
            }
        }
        assertTrue(tempering >= 1 && tempering <= 2, "tempering " + tempering);
        assertTrue(low >= 1 && low <= 2, "low " + low);
    }

    private static List<String> currencies(Entity around) {
        return dropIds(around).stream().filter(id -> id.matches("runeforged:.*_(stone|orb|gem|fragment)")).toList();
    }

    // --- faults found in the jobs' joins ---

    @Test
    void eliteCurrencyDropsAreCappedAtTheConfiguredMaxDropLevel() {
        // A level 30 elite drops as level 5: only shaping, reinforcement (start 0), tempering and alien orb (5).
        config("", NO_ELITES + ", \"max_drop_level\": 5, \"currency_rolls_per_affix\": 1",
                ", \"loot\": {\"monster_currency\": {\"chance_multiplier\": 1000.0}, \"elite_bonus\": {\"enabled\": false}}");
        Zombie elite = savedElite("leech", 30, mob -> { });
        elite.kill(level);
        assertEquals(List.of("runeforged:alien_orb", "runeforged:reinforcement_stone", "runeforged:shaping_stone",
                "runeforged:tempering_stone"), currencies(elite));
    }

    @Test
    void spawnerMobsNeverRollEliteAndKeepAQuarterOfTheirWeaponDropChance() {
        config("", ALL_ELITES, "");
        assertTrue(access(zombie(1L)).callavio$isEliteMonster());
        assertFalse(access(spawn(EntityTypes.ZOMBIE, X, 0.0D, EntitySpawnReason.SPAWNER, 1L, mob -> { })).callavio$isEliteMonster());

        // Level 13 with a plain iron sword: 8.5% + (0.5% + 13 x 0.02%) x 4 = 11.54%; from a spawner x 0.25.
        config("", NO_ELITES, ", \"monster_equipment\": {\"weapon_upgrades_enabled\": false}");
        Consumer<Zombie> sword = mob -> mob.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
        Zombie natural = spawn(EntityTypes.ZOMBIE, X, 0.0D, EntitySpawnReason.NATURAL, 2L, sword);
        Zombie spawner = spawn(EntityTypes.ZOMBIE, X, 0.0D, EntitySpawnReason.SPAWNER, 2L, sword);
        assertEquals(0.1154F, natural.getDropChances().byEquipment(EquipmentSlot.MAINHAND), 1.0E-6F);
        assertEquals(0.02885F, spawner.getDropChances().byEquipment(EquipmentSlot.MAINHAND), 1.0E-6F);
    }

    @Test
    void aConvertingEliteKeepsItsLevelEliteStateAndHealthShare() {
        config("", NO_ELITES, "");
        Zombie zombie = savedElite("tyrant", 30, mob -> { });
        zombie.setHealth(zombie.getMaxHealth() / 2.0F);
        Zombie drowned = zombie.convertTo(EntityTypes.DROWNED, new ConversionParams(ConversionType.SINGLE),
                EntitySpawnReason.CONVERSION, mob -> { });
        added.add(drowned);
        assertTrue(zombie.isRemoved());
        // Without the carried state a drowned here would load as a plain level 13 monster.
        assertEquals(30, access(drowned).callavio$getMonsterLevel());
        assertTrue(access(drowned).callavio$isEliteMonster());
        assertEquals("tyrant", access(drowned).callavio$getEliteAffixIds());
        assertEquals(zombie.getMaxHealth(), drowned.getMaxHealth(), 1.0E-4F);
        assertEquals(drowned.getMaxHealth() / 2.0F, drowned.getHealth(), 1.0E-3F);
    }
}
