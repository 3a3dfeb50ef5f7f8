package com.callavio.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callavio.TestGame;
import com.callavio.item.ArpgAffixInstance;
import com.callavio.item.ArpgAffixTier;
import com.callavio.item.ArpgCustomWeapons;
import com.callavio.item.ArpgItemQuality;
import com.callavio.item.ArpgWeaponData;
import com.callavio.item.ArpgWeaponHelper;
import com.callavio.monster.ArpgMonsterLevelAccess;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.impl.Launcher;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Melee jobs from the game's calls: Player.attack, a right-click on an entity (interactOn, which fires
 * UseEntityCallback), Mob.doHurtTarget and entity ticks. Monster levels and random elites are switched off in the
 * config, so every mob loads at level 0 with 20 health, no armour and no elite roll. The player stands away from the
 * origin so no other test's entity is swept. Figures: the player's attack damage is 1 plus the held weapon's item
 * modifier (iron sword +5, iron dagger +3, iron greatsword +11), a zombie's is 2 plus its weapon's; flat T1 affixes
 * roll 2.5 + 1.5 * roll at a sword's affix strength 1.0; mobs without a rule resist fire 0%, other elements 10%.
 */
class MeleeCombatJobsTest {
    private static final double EPS = 1.0E-3;
    private static final String POPUP_TAG = "callavio_damage_popup";

    private final List<Entity> spawned = new ArrayList<>();
    private ServerPlayer player;
    private ServerLevel level;
    private Vec3 playerStart;

    @BeforeEach
    void setUp() {
        player = TestGame.player();
        level = Launcher.server().overworld();
        TestGame.generalConfig("{\"monster_progression\": {\"levels_enabled\": false}, \"elite\": {\"random_elites_enabled\": false}}");
        playerStart = player.position();
        player.setPos(500.0D, 0.0D, 500.0D);
    }

    @AfterEach
    void tearDown() {
        spawned.forEach(Entity::discard);
        level.getAllEntities().stream()
                .filter(entity -> entity instanceof LightningBolt || entity.getTags().contains(POPUP_TAG))
                .forEach(Entity::discard);
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        player.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
        player.setOnGround(false);
        ((ArpgFireBurnStateAccess) player).callavio$clearFireBurnStacks();
        player.clearFire();
        player.removeAllEffects();
        player.setHealth(player.getMaxHealth());
        player.setPos(playerStart);
        TestGame.generalConfig(null);
    }

    // ---- one test per job ----

    @Test
    void playerHitDealsTheSwordsDamageAndAFireAffixAddsAFireHitWithBurnAndPopup() {
        // Plain iron sword: 1 + 5 = 6 at full charge (seed 1: crit draw 0.73 >= the sword's 5%).
        Zombie plainTarget = spawn(EntityTypes.ZOMBIE, 1.0D, 0.0D);
        hold(new ItemStack(Items.IRON_SWORD));
        chargeAndSeed(1L);
        player.attack(plainTarget);
        assertEquals(14.0F, plainTarget.getHealth(), EPS);
        assertEquals(0, burnStacks(plainTarget));
        // The popup is spawned at the end of the next server tick.
        Launcher.server().tickServer();
        assertEquals(List.of("6"), popupTexts());

        // fire_damage T1 roll 0: 2.5 fire after the 6 physical, at fire resistance 0: 20 - 6 - 2.5 = 11.5.
        Zombie fireTarget = spawn(EntityTypes.ZOMBIE, -1.0D, 0.0D);
        hold(sword(Items.IRON_SWORD, affix("fire_damage", 0.0F)));
        chargeAndSeed(1L);
        player.attack(fireTarget);
        assertEquals(11.5F, fireTarget.getHealth(), EPS);
        assertTrue(fireTarget.getLastDamageSource().is(ArpgDamageTypes.FIRE), "the fire hit lands after the physical one");
        assertEquals(1, burnStacks(fireTarget));

        Launcher.server().tickServer();
        assertEquals(List.of("8.5"), popupTexts());
    }

    @Test
    void rightClickWithAnOffhandDaggerStabsTheMobOrACow() {
        Zombie zombie = spawn(EntityTypes.ZOMBIE, 1.0D, 0.0D);
        player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(ArpgCustomWeapons.IRON_DAGGER));
        // Seed 1: the dagger's 15% crit draw is 0.73, no crit. Damage 1 + 3 = 4.
        chargeAndSeed(1L);
        assertEquals(InteractionResult.SUCCESS, player.interactOn(zombie, InteractionHand.MAIN_HAND));
        assertEquals(16.0F, zombie.getHealth(), EPS);
        assertEquals(InteractionHand.OFF_HAND, player.swingingArm);
        // A dagger hit leaves only 4 ticks of protection: 4 + 10.
        assertEquals(14, zombie.invulnerableTime);

        // An animal is stabbed the same way.
        LivingEntity cow = spawn(EntityTypes.COW, -1.0D, 0.0D);
        chargeAndSeed(1L);
        assertEquals(InteractionResult.SUCCESS, player.interactOn(cow, InteractionHand.MAIN_HAND));
        assertEquals(16.0F, cow.getHealth(), EPS);
    }

    @Test
    void greatswordSweepHitsASecondMob() {
        Zombie target = spawn(EntityTypes.ZOMBIE, 1.0D, 0.0D);
        Zombie beside = spawn(EntityTypes.ZOMBIE, 1.0D, 1.0D);
        hold(new ItemStack(ArpgCustomWeapons.IRON_GREATSWORD));
        player.setOnGround(true);
        chargeAndSeed(1L);
        player.attack(target);
        // Main hit 1 + 11 = 12. Sweep: baseline 1 + ratio 0 * 12 = 1, plus the greatsword's 15% share of 12 = 1.8.
        assertEquals(8.0F, target.getHealth(), EPS);
        assertEquals(17.2F, beside.getHealth(), EPS);
    }

    @Test
    void aSweepingRatioScalesTheSweepByTheSwingsChargeNotTheResetOne() {
        Zombie target = spawn(EntityTypes.ZOMBIE, 1.0D, 0.0D);
        Zombie beside = spawn(EntityTypes.ZOMBIE, 1.0D, 1.0D);
        hold(new ItemStack(ArpgCustomWeapons.IRON_GREATSWORD));
        player.getAttribute(Attributes.SWEEPING_DAMAGE_RATIO).setBaseValue(0.5D);
        player.setOnGround(true);
        chargeAndSeed(1L);
        player.attack(target);
        player.getAttribute(Attributes.SWEEPING_DAMAGE_RATIO).setBaseValue(0.0D);
        // Baseline 1 + 0.5 * 12 = 7, plus the 15% share of 12 = 1.8.
        assertEquals(11.2F, beside.getHealth(), EPS);
    }

    @Test
    void zombieWithAFireSwordHitsThePlayerWithTheAffix() {
        Zombie zombie = spawn(EntityTypes.ZOMBIE, 1.0D, 0.0D);
        zombie.setItemInHand(InteractionHand.MAIN_HAND, sword(Items.IRON_SWORD, affix("fire_damage", 0.0F)));
        Launcher.server().tickServer();
        // Attack 2 + 5 = 7 physical, then 2.5 fire (total 9.5, under the 12 soft-cap threshold): 20 - 9.5.
        assertTrue(zombie.doHurtTarget(level, player));
        assertEquals(10.5F, player.getHealth(), EPS);
        assertTrue(player.getLastDamageSource().is(ArpgDamageTypes.FIRE));
        assertEquals(1, burnStacks(player));
    }

    @Test
    void fireBurnTicksOncePerSecondAndWaterPutsItOut() {
        Zombie zombie = spawn(EntityTypes.ZOMBIE, 1.0D, 0.0D);
        hold(sword(Items.IRON_SWORD, affix("fire_damage", 0.0F)));
        chargeAndSeed(1L);
        player.attack(zombie);
        assertEquals(11.5F, zombie.getHealth(), EPS);
        // 2.5 fire burns 1.0 per second for round(2.09 s * 20) = 42 ticks; the first tick comes 20 ticks later.
        tick(19);
        assertEquals(11.5F, zombie.getHealth(), EPS);
        tick(1);
        assertEquals(10.5F, zombie.getHealth(), EPS);
        zombie.setInWater(true, false);
        tick(1);
        assertEquals(0, burnStacks(zombie));
        assertEquals(0, zombie.getRemainingFireTicks());
        tick(20);
        assertEquals(10.5F, zombie.getHealth(), EPS);
    }

    @Test
    void iceSlowsAndLocksACreepersSwellForTenTicks() {
        Creeper creeper = spawn(EntityTypes.CREEPER, 1.0D, 0.0D);
        hold(sword(Items.IRON_SWORD, affix("ice_damage", 1.0F)));
        chargeAndSeed(1L);
        player.attack(creeper);
        // ice_damage T1 roll 1 = 4.0 at the creeper's -50% ice resistance = 6; 20 - 6 - 6 = 8.
        assertEquals(8.0F, creeper.getHealth(), EPS);
        // 6 ice slows for 4 s: Slowness II, 80 ticks.
        MobEffectInstance slowness = creeper.getEffect(MobEffects.SLOWNESS);
        assertEquals(1, slowness.getAmplifier());
        assertEquals(80, slowness.getDuration());
        // The fuse is turned back and may not start again for 10 ticks.
        assertEquals(-1, creeper.getSwellDir());
        tick(9);
        creeper.setSwellDir(1);
        assertEquals(-1, creeper.getSwellDir());
        tick(1);
        creeper.setSwellDir(1);
        assertEquals(1, creeper.getSwellDir());
    }

    @Test
    void lightningAndHolyActAtTheirSeededChances() {
        // Iron sword with lightning and holy T1 roll 1 (4.0 each): physical 6, attack total 14, on a creeper
        // (lightning resistance +50, holy 10). Lightning 4 * 0.5 = 2 lands; only a bolt leaves the creeper struck
        // (-15% to all resistances). Proc chance at 4: 0.05 + 0.05 * 3.5 / 5.5 = 0.082; the creeper draws six
        // ring jitters first. Holy heal chance at 4: 0.2 + 0.4 * 3.5 / 5.5 = 0.455, drawn after the crit draw.
        ItemStack stormSword = sword(Items.IRON_SWORD, affix("lightning_damage", 1.0F), affix("holy_damage", 1.0F));
        hold(stormSword);

        // Creeper seed 8: proc draw 0.013. Bonus 14 * 0.5 = 7 at 50 - 15 = 35% -> 4.55; holy 4 at 10 - 15 = -5%
        // -> 4.2. 20 - 6 - 2 - 4.55 - 4.2 = 3.25. Player seed 0: heal draw 0.24 heals 1.
        Creeper struck = spawn(EntityTypes.CREEPER, 1.0D, 0.0D);
        struck.getRandom().setSeed(8L);
        player.setHealth(10.0F);
        chargeAndSeed(0L);
        player.attack(struck);
        assertEquals(3.25F, struck.getHealth(), EPS);
        assertTrue(struck.isPowered(), "the bolt powers the creeper");
        assertEquals(1L, level.getAllEntities().stream().filter(entity -> entity instanceof LightningBolt && !entity.isRemoved()).count());
        assertEquals(11.0F, player.getHealth(), EPS);

        // Creeper seed 1: proc draw 0.96, no bolt, not struck: holy 4 at 10% -> 3.6, 20 - 6 - 2 - 3.6 = 8.4.
        // Player seed 2: heal draw 0.90, no heal.
        Creeper spared = spawn(EntityTypes.CREEPER, -1.0D, 0.0D);
        spared.getRandom().setSeed(1L);
        chargeAndSeed(2L);
        player.attack(spared);
        assertEquals(8.4F, spared.getHealth(), EPS);
        assertFalse(spared.isPowered());
        assertEquals(11.0F, player.getHealth(), EPS);
    }

    // ---- rules, branches and error paths ----

    @Test
    void aHitThatDoesNotLandGetsNoFireHitBurnOrPopup() {
        Zombie zombie = spawn(EntityTypes.ZOMBIE, 1.0D, 0.0D);
        zombie.setInvulnerable(true);
        hold(sword(Items.IRON_SWORD, affix("fire_damage", 0.0F)));
        chargeAndSeed(1L);
        player.attack(zombie);
        Launcher.server().tickServer();
        assertEquals(20.0F, zombie.getHealth(), EPS);
        assertEquals(0, burnStacks(zombie));
        assertEquals(List.of(), popupTexts());
    }

    @Test
    void holyDamageOnAZombieFollowsTheUndeadRule() {
        // Holy T1 roll 1 is 4.0; the undead take it at -100% holy resistance: 20 - 6 - 8 = 6.
        Zombie zombie = spawn(EntityTypes.ZOMBIE, 1.0D, 0.0D);
        hold(sword(Items.IRON_SWORD, affix("holy_damage", 1.0F)));
        chargeAndSeed(1L);
        player.attack(zombie);
        assertEquals(6.0F, zombie.getHealth(), EPS);
    }

    @Test
    void aFireHitInWaterLandsWithoutSettingABurn() {
        // In water the fire hit still lands (at +25% fire resistance: 2.5 * 0.75 = 1.875) but sets no burn.
        Zombie wet = spawn(EntityTypes.ZOMBIE, 1.0D, 0.0D);
        wet.setInWater(true, false);
        hold(sword(Items.IRON_SWORD, affix("fire_damage", 0.0F)));
        chargeAndSeed(1L);
        player.attack(wet);
        assertEquals(20.0F - 6.0F - 1.875F, wet.getHealth(), EPS);
        assertEquals(0, burnStacks(wet));
        assertEquals(0, wet.getRemainingFireTicks());
    }

    @Test
    void offhandRightClickPassesWhileCoolingDownOrWithoutAWeapon() {
        Zombie zombie = spawn(EntityTypes.ZOMBIE, 1.0D, 0.0D);
        player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(ArpgCustomWeapons.IRON_DAGGER));
        chargeAndSeed(1L);
        assertEquals(InteractionResult.SUCCESS, player.interactOn(zombie, InteractionHand.MAIN_HAND));
        // The dagger's 20 / 2.3 = 8.7 tick cooldown has not run out, and the off-hand pass is never handled.
        zombie.invulnerableTime = 0;
        assertEquals(InteractionResult.PASS, player.interactOn(zombie, InteractionHand.MAIN_HAND));
        tick(10);
        assertEquals(InteractionResult.PASS, player.interactOn(zombie, InteractionHand.OFF_HAND));
        // A shield in the off hand leaves the right-click to the game.
        player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.SHIELD));
        assertEquals(InteractionResult.PASS, player.interactOn(zombie, InteractionHand.MAIN_HAND));
        assertEquals(16.0F, zombie.getHealth(), EPS);
    }

    @Test
    void eliteShatterScalesAMobHitBeforeTheSoftCapAndLeechHealsFromTheCappedTotal() {
        Zombie zombie = spawn(EntityTypes.ZOMBIE, 1.0D, 0.0D);
        zombie.setItemInHand(InteractionHand.MAIN_HAND, sword(Items.IRON_SWORD, affix("physical_damage", 1.0F), affix("fire_damage", 1.0F)));
        Launcher.server().tickServer();
        ArpgMonsterLevelAccess elite = (ArpgMonsterLevelAccess) zombie;
        elite.callavio$setEliteMonster(true);
        elite.callavio$setEliteAffixIds("shatter;leech");
        zombie.setHealth(10.0F);
        // Physical 7 + 4 = 11, fire 4: 15; shatter x1.25: 13.75 + 5 = 18.75. Soft cap (level 0, normal):
        // 12 + 6 * 0.6 + 0.75 * 0.4 = 15.9, so each part x0.848: physical 11.66, fire 4.24.
        assertTrue(zombie.doHurtTarget(level, player));
        assertEquals(20.0F - 15.9F, player.getHealth(), EPS);
        // Leech heals half the capped total: 10 + 7.95.
        assertEquals(17.95F, zombie.getHealth(), EPS);
        // Shatter pushes the player away from the zombie at +x.
        assertTrue(player.getDeltaMovement().x < 0.0D);
    }

    // ---- helpers ----

    private <T extends LivingEntity> T spawn(EntityType<T> type, double dx, double dz) {
        T entity = type.create(level, EntitySpawnReason.NATURAL);
        entity.setPos(player.getX() + dx, player.getY(), player.getZ() + dz);
        level.addFreshEntity(entity);
        spawned.add(entity);
        return entity;
    }

    private void hold(ItemStack stack) {
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
    }

    /** Ticks the server until the slowest weapon here (0.7 speed: 28.6 ticks) is fully charged, then seeds the player. */
    private void chargeAndSeed(long seed) {
        tick(30);
        player.getRandom().setSeed(seed);
    }

    private static void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            Launcher.server().tickServer();
        }
    }

    private static ItemStack sword(Item item, ArpgAffixInstance... affixes) {
        ItemStack stack = new ItemStack(item);
        ArpgWeaponHelper.setWeaponData(stack, new ArpgWeaponData(ArpgItemQuality.MAGIC, List.of(affixes)));
        return stack;
    }

    private static ArpgAffixInstance affix(String id, float roll) {
        return new ArpgAffixInstance(id, ArpgAffixTier.T1, roll);
    }

    private static int burnStacks(LivingEntity entity) {
        return ((ArpgFireBurnStateAccess) entity).callavio$getFireBurnStackCount(entity.tickCount);
    }

    private List<String> popupTexts() {
        return level.getAllEntities().stream()
                .filter(entity -> entity instanceof Display.TextDisplay && entity.getTags().contains(POPUP_TAG) && !entity.isRemoved())
                .map(entity -> ((Display.TextDisplay) entity).getText().getString())
                .toList();
    }
}
