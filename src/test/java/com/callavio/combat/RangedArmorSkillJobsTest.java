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

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.impl.Launcher;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Ranged, armour and skill jobs from the game's calls: a bow's releaseUsing and an arrow reaching a mob, hurtServer, server ticks,
 * a right-click with an item (ServerPlayerGameMode.useItem, which fires UseItemCallback), a death and the respawn
 * (PlayerList.respawn, which fires the player copy event). Monster levels and random elites are off, so mobs load at
 * level 0 with 20 health. Affix values from the default config: a T1 roll r gives min + (max - min) * r.
 * Seeds: java.util.Random's first nextDouble is 0.7310 for seed 0 and 0.0458 for seed 12000.
 */
class RangedArmorSkillJobsTest {
    private static final double EPS = 1.0E-3;
    private static final String POPUP_TAG = "callavio_damage_popup";
    private static final int USE_DURATION = 72000;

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
        player.setPos(700.0D, 0.0D, 700.0D);
        player.setYRot(0.0F);
        player.setXRot(0.0F);
    }

    @AfterEach
    void tearDown() {
        spawned.forEach(Entity::discard);
        level.getAllEntities().stream()
                .filter(entity -> entity instanceof AbstractArrow || entity instanceof LightningBolt || entity instanceof ItemEntity
                        || entity.getTags().contains(POPUP_TAG))
                .forEach(Entity::discard);
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            player.setItemSlot(slot, ItemStack.EMPTY);
        }
        player.getInventory().setItem(9, ItemStack.EMPTY);
        player.getAttribute(Attributes.MAX_HEALTH).setBaseValue(20.0D);
        tick(1);
        player.removeAllEffects();
        player.setOnGround(false);
        player.setDeltaMovement(Vec3.ZERO);
        player.setHealth(player.getMaxHealth());
        player.getFoodData().setFoodLevel(20);
        player.getFoodData().setSaturation(5.0F);
        player.setPos(playerStart);
        TestGame.generalConfig(null);
    }

    // ---- one test per job ----

    @Test
    void bowDrawSpeedAndArrowDamageFollowTheirAffixes() {
        player.getInventory().setItem(9, new ItemStack(Items.ARROW, 64));
        // Plain bow let go after 15 ticks: power 15 / 20 = 0.75, speed 0.75 * 3 = 2.25.
        ItemStack plain = new ItemStack(Items.BOW);
        hold(plain);
        assertTrue(((BowItem) Items.BOW).releaseUsing(plain, level, player, USE_DURATION - 15));
        AbstractArrow slow = lastArrow();
        assertEquals(2.25D, slow.getDeltaMovement().length(), EPS);
        assertFalse(slow.isCritArrow());
        assertEquals(63, player.getInventory().getItem(9).getCount());

        // bow_draw_speed T1 roll 1 = +40%: 15 ticks count as round(15 * 1.4) = 21, full power, speed 3 and a crit arrow.
        ItemStack drawn = weapon(Items.BOW, affix("bow_draw_speed", 1.0F), affix("physical_damage", 0.0F));
        hold(drawn);
        assertTrue(((BowItem) Items.BOW).releaseUsing(drawn, level, player, USE_DURATION - 15));
        AbstractArrow fast = lastArrow();
        assertEquals(3.0D, fast.getDeltaMovement().length(), EPS);
        assertTrue(fast.isCritArrow());

        // The hit: ceil(3 * 2) = 6, plus flat physical_damage T1 roll 0 = 2.5: 8.5.
        Zombie zombie = spawn(EntityTypes.ZOMBIE, 0.0D, 3.0D);
        player.getRandom().setSeed(0L);
        fast.hitEntity(new EntityHitResult(zombie));
        assertEquals(11.5F, zombie.getHealth(), EPS);
    }

    @Test
    void armourDodgeAndDamageReductionCappedAtEightyPercent() {
        Zombie zombie = spawn(EntityTypes.ZOMBIE, 0.0D, 1.0D);
        // dodge_chance T1 roll 1 = 12%: seed 12000 draws 0.0458 (dodged), seed 0 draws 0.7310 (hit).
        player.setItemSlot(EquipmentSlot.LEGS, weapon(Items.LEATHER_LEGGINGS, affix("dodge_chance", 1.0F)));
        player.getRandom().setSeed(12000L);
        assertFalse(player.hurtServer(level, level.damageSources().mobAttack(zombie), 10.0F));
        assertEquals(20.0F, player.getHealth(), EPS);
        player.getRandom().setSeed(0L);
        assertTrue(player.hurtServer(level, level.damageSources().mobAttack(zombie), 10.0F));
        assertEquals(10.0F, player.getHealth(), EPS);

        // melee_damage_reduction_percent T1 roll 1 = 16% on each of four pieces, and the chest's unique 20%:
        // 84% is cut to 80%, so 10 melee damage leaves 2.
        player.setHealth(20.0F);
        player.invulnerableTime = 0;
        player.setItemSlot(EquipmentSlot.HEAD, weapon(Items.LEATHER_HELMET, affix("melee_damage_reduction_percent", 1.0F)));
        player.setItemSlot(EquipmentSlot.CHEST, unique(weapon(Items.LEATHER_CHESTPLATE, affix("melee_damage_reduction_percent", 1.0F)),
                ArpgUniqueAffixService.UNIQUE_ALL_DAMAGE_REDUCTION_PERCENT));
        player.setItemSlot(EquipmentSlot.LEGS, weapon(Items.LEATHER_LEGGINGS, affix("melee_damage_reduction_percent", 1.0F)));
        player.setItemSlot(EquipmentSlot.FEET, weapon(Items.LEATHER_BOOTS, affix("melee_damage_reduction_percent", 1.0F)));
        assertTrue(player.hurtServer(level, level.damageSources().mobAttack(zombie), 10.0F));
        assertEquals(18.0F, player.getHealth(), EPS);
    }

    @Test
    void attackSpeedAndMaxHealthFollowTheGearEachTickAndMaxHealthIsCapped() {
        // Iron sword: 4 - 2.4 = 1.6 attack speed; attack_speed T1 roll 0 = +20%: 1.92.
        hold(weapon(Items.IRON_SWORD, affix("attack_speed", 0.0F)));
        tick(1);
        assertEquals(1.92D, player.getAttributeValue(Attributes.ATTACK_SPEED), EPS);
        hold(new ItemStack(Items.IRON_SWORD));
        tick(1);
        assertEquals(1.6D, player.getAttributeValue(Attributes.ATTACK_SPEED), EPS);

        // max_health T1 roll 0 = 2.5 on the worn leggings: 22.5; taken off: 20 again.
        player.setItemSlot(EquipmentSlot.LEGS, weapon(Items.LEATHER_LEGGINGS, affix("max_health", 0.0F)));
        tick(1);
        assertEquals(22.5F, player.getMaxHealth(), EPS);
        player.setItemSlot(EquipmentSlot.LEGS, ItemStack.EMPTY);
        tick(1);
        assertEquals(20.0F, player.getMaxHealth(), EPS);

        // The game clamps max health at 1024; the mod raises the cap to 8192 and no further.
        player.getAttribute(Attributes.MAX_HEALTH).setBaseValue(5000.0D);
        assertEquals(5000.0F, player.getMaxHealth(), EPS);
        player.getAttribute(Attributes.MAX_HEALTH).setBaseValue(10000.0D);
        assertEquals(8192.0F, player.getMaxHealth(), EPS);
    }

    @Test
    void eachWeaponSkillFiresOnUseAndNoneWhenSkillsAreDisabled() {
        // Dagger slice: Slowness II.
        Zombie sliced = spawn(EntityTypes.ZOMBIE, 0.0D, 1.5D);
        assertEquals(InteractionResult.CONSUME, use(new ItemStack(ArpgCustomWeapons.IRON_DAGGER)));
        assertTrue(sliced.getHealth() < 20.0F);
        assertEquals(1, sliced.getEffect(MobEffects.SLOWNESS).getAmplifier());
        sliced.discard();

        // Rapier pierce: the hit, then the player is sent back, away from the mob in front (+z).
        Zombie pierced = spawn(EntityTypes.ZOMBIE, 0.0D, 1.5D);
        assertEquals(InteractionResult.CONSUME, use(new ItemStack(ArpgCustomWeapons.IRON_RAPIER)));
        assertTrue(pierced.getHealth() < 20.0F);
        assertTrue(player.getDeltaMovement().z < 0.0D);
        pierced.discard();
        player.setPos(700.0D, 0.0D, 700.0D);
        player.setDeltaMovement(Vec3.ZERO);

        // Scythe sweep: both mobs in the 135 degree arc in front.
        Zombie front = spawn(EntityTypes.ZOMBIE, 0.0D, 1.5D);
        Zombie side = spawn(EntityTypes.ZOMBIE, 1.2D, 1.0D);
        assertEquals(InteractionResult.CONSUME, use(new ItemStack(ArpgCustomWeapons.IRON_SCYTHE)));
        assertTrue(front.getHealth() < 20.0F && side.getHealth() < 20.0F);
        front.discard();
        side.discard();

        // Sword heavy strike: 1.35 times the sword's 6 (seed 0: no crit) = 8.1.
        Zombie struck = spawn(EntityTypes.ZOMBIE, 0.0D, 1.5D);
        assertEquals(InteractionResult.CONSUME, use(new ItemStack(Items.IRON_SWORD)));
        assertEquals(11.9F, struck.getHealth(), EPS);
        assertTrue(struck.getDeltaMovement().z > 0.0D, "knocked away from the player");
        struck.discard();

        // Axe slash.
        Zombie slashed = spawn(EntityTypes.ZOMBIE, 0.0D, 1.5D);
        assertEquals(InteractionResult.CONSUME, use(new ItemStack(Items.IRON_AXE)));
        assertTrue(slashed.getHealth() < 20.0F);
        slashed.discard();

        // Greatsword lion slash, airborne: the player is driven down and the first pass hits at once.
        Zombie below = spawn(EntityTypes.ZOMBIE, 0.0D, 1.5D);
        ItemStack greatsword = new ItemStack(ArpgCustomWeapons.IRON_GREATSWORD);
        charge(greatsword);
        player.setOnGround(false);
        assertEquals(InteractionResult.CONSUME, player.gameMode.useItem(player, level, greatsword, InteractionHand.MAIN_HAND));
        assertEquals(-1.25D, player.getDeltaMovement().y, EPS);
        assertTrue(below.getHealth() < 20.0F);
        player.setOnGround(true);
        tick(1);

        // Skills off in the config: the use passes and nothing is hit.
        TestGame.generalConfig("{\"monster_progression\": {\"levels_enabled\": false}, \"elite\": {\"random_elites_enabled\": false},"
                + " \"combat\": {\"weapon_skills_enabled\": false}}");
        Zombie spared = spawn(EntityTypes.ZOMBIE, 0.0D, 1.5D);
        assertEquals(InteractionResult.PASS, use(new ItemStack(Items.DIAMOND_SWORD)));
        assertEquals(20.0F, spared.getHealth(), EPS);
    }

    @Test
    void popupAppearsAndIsRemovedAfterItsLifeAndTheAuraTicks() {
        // An affixed arrow hit queues a popup of the 8.5 dealt (see d6); the end of the next tick shows it.
        Zombie zombie = spawn(EntityTypes.ZOMBIE, 0.0D, 3.0D);
        AbstractArrow arrow = shootFullyDrawn(weapon(Items.BOW, affix("physical_damage", 0.0F)));
        player.getRandom().setSeed(0L);
        arrow.hitEntity(new EntityHitResult(zombie));
        assertEquals(List.of(), popupTexts());
        tick(1);
        assertEquals(List.of("8.5"), popupTexts());
        // It lives 18 ticks from its spawn tick.
        tick(17);
        assertEquals(1, popupTexts().size());
        tick(1);
        assertEquals(List.of(), popupTexts());

        // The aura: over 4 ticks a held fire weapon sends its particles on top of whatever an empty hand sees.
        hold(ItemStack.EMPTY);
        int quiet = particlesOver(4);
        hold(weapon(Items.IRON_SWORD, affix("fire_damage", 1.0F)));
        assertTrue(particlesOver(4) > quiet);
    }

    @Test
    void uniqueLightningOnHitStrikesAndAKeepOnDeathItemIsBackAfterRespawn() {
        // lightning_damage T1 roll 0 = 2.5 lightning on the arrow. The zombie's seed 0 draws 0.7310, above the
        // element's own proc chance, so the only bolt is the unique one.
        Zombie plainTarget = spawn(EntityTypes.ZOMBIE, 0.0D, 3.0D);
        plainTarget.getRandom().setSeed(0L);
        shootFullyDrawn(weapon(Items.BOW, affix("lightning_damage", 0.0F))).hitEntity(new EntityHitResult(plainTarget));
        assertEquals(0, bolts());
        Zombie struck = spawn(EntityTypes.ZOMBIE, 0.0D, 3.0D);
        struck.getRandom().setSeed(0L);
        shootFullyDrawn(unique(weapon(Items.BOW, affix("lightning_damage", 0.0F)), ArpgUniqueAffixService.UNIQUE_LIGHTNING_ON_HIT))
                .hitEntity(new EntityHitResult(struck));
        assertEquals(1, bolts());
        assertTrue(struck.getHealth() < plainTarget.getHealth(), "the unique strike is a second lightning hit");

        // A joined player dies wearing a keep-on-death chestplate: it is not dropped, and the respawned player has it.
        ServerPlayer keeper = new ServerPlayer(Launcher.server(), level, "Keeper");
        Launcher.server().getPlayerList().placeNewPlayer(keeper);
        ItemStack kept = unique(weapon(Items.IRON_CHESTPLATE, affix("max_health", 0.0F)), ArpgUniqueAffixService.UNIQUE_KEEP_ON_DEATH);
        keeper.setItemSlot(EquipmentSlot.CHEST, kept.copy());
        keeper.hurtServer(level, level.damageSources().generic(), 1000.0F);
        assertTrue(keeper.isDeadOrDying());
        assertEquals(0, droppedItems(Items.IRON_CHESTPLATE));
        ServerPlayer respawned = Launcher.server().getPlayerList().respawn(keeper, false, Entity.RemovalReason.KILLED);
        assertTrue(respawned.getInventory().contains(kept));
        Launcher.server().getPlayerList().remove(respawned);
        respawned.discard();
    }

    // ---- faults in the rules these jobs rest on ----

    @Test
    void extraProjectileAndInfiniteAmmoAffixesActOnTheShot() {
        player.getInventory().setItem(9, new ItemStack(Items.ARROW, 64));
        // extra_projectile_chance T1 roll 1 = 25%: seed 12000 draws 0.0458, one more arrow. infinite_ammo_chance
        // T1 roll 1 = 100%: the shot takes no arrow.
        ItemStack bow = weapon(Items.BOW, affix("extra_projectile_chance", 1.0F), affix("infinite_ammo_chance", 1.0F));
        hold(bow);
        long arrowsBefore = arrows();
        player.getRandom().setSeed(12000L);
        ((BowItem) Items.BOW).releaseUsing(bow, level, player, USE_DURATION - 20);
        assertEquals(arrowsBefore + 2, arrows());
        assertEquals(64, player.getInventory().getItem(9).getCount());
        // Seed 0 draws 0.7310: one arrow.
        player.getRandom().setSeed(0L);
        ((BowItem) Items.BOW).releaseUsing(bow, level, player, USE_DURATION - 20);
        assertEquals(arrowsBefore + 3, arrows());
    }

    @Test
    void cursedNaturalRegenPenaltyHalvesTheFoodBarHealAndPeacefulRegen() {
        // cursed_natural_regen_percent T1 roll 0 = -50 on the held sword: the natural heal of 1 every 80 ticks becomes 0.5.
        hold(weapon(Items.IRON_SWORD, affix("cursed_natural_regen_percent", 0.0F)));
        player.setHealth(10.0F);
        tick(80);
        assertEquals(10.5F, player.getHealth(), EPS);

        // Peaceful, below 18 food (no food-bar heal): each second's +1 health and +1 saturation become +0.5.
        Difficulty difficulty = Launcher.server().getDifficulty();
        Launcher.server().setDifficulty(Difficulty.PEACEFUL, true);
        try {
            player.getFoodData().setFoodLevel(10);
            player.getFoodData().setSaturation(2.0F);
            tick(20);
            assertEquals(11.0F, player.getHealth(), EPS);
            assertEquals(2.5F, player.getFoodData().getSaturationLevel(), EPS);
        } finally {
            Launcher.server().setDifficulty(difficulty, true);
        }
    }

    @Test
    void aMobsKeepOnDeathItemDropsInsteadOfVanishing() {
        Zombie zombie = spawn(EntityTypes.ZOMBIE, 0.0D, 3.0D);
        zombie.setItemSlot(EquipmentSlot.CHEST, unique(weapon(Items.IRON_CHESTPLATE, affix("max_health", 0.0F)),
                ArpgUniqueAffixService.UNIQUE_KEEP_ON_DEATH));
        zombie.setDropChance(EquipmentSlot.CHEST, 2.0F);
        zombie.hurtServer(level, level.damageSources().generic(), 1000.0F);
        assertEquals(1, droppedItems(Items.IRON_CHESTPLATE));
    }

    @Test
    void aKeepOnDeathWeaponHeldAtDeathIsBackAfterRespawn() {
        // The held item is dropped from the main inventory (Inventory.dropAll), not from the equipment.
        ServerPlayer keeper = new ServerPlayer(Launcher.server(), level, "Keeper");
        Launcher.server().getPlayerList().placeNewPlayer(keeper);
        ItemStack kept = unique(weapon(Items.IRON_AXE), ArpgUniqueAffixService.UNIQUE_KEEP_ON_DEATH);
        keeper.setItemInHand(InteractionHand.MAIN_HAND, kept.copy());
        keeper.hurtServer(level, level.damageSources().generic(), 1000.0F);
        assertEquals(0, droppedItems(Items.IRON_AXE));
        ServerPlayer respawned = Launcher.server().getPlayerList().respawn(keeper, false, Entity.RemovalReason.KILLED);
        assertTrue(respawned.getInventory().contains(kept));
        Launcher.server().getPlayerList().remove(respawned);
        respawned.discard();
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

    /** Holds the weapon, charges the attack, seeds the player and right-clicks with it. */
    private InteractionResult use(ItemStack weapon) {
        charge(weapon);
        return player.gameMode.useItem(player, level, weapon, InteractionHand.MAIN_HAND);
    }

    /** Holds the weapon, ticks past the longest cooldown here (an axe skill: 20 / 0.9 * 1.5 = 33.3 ticks), seeds the player. */
    private void charge(ItemStack weapon) {
        hold(weapon);
        tick(40);
        player.getRandom().setSeed(0L);
    }

    /** A fully drawn shot from the held bow (with arrows to shoot); the arrow it made. */
    private AbstractArrow shootFullyDrawn(ItemStack bow) {
        hold(bow);
        player.getInventory().setItem(9, new ItemStack(Items.ARROW, 64));
        ((BowItem) Items.BOW).releaseUsing(bow, level, player, USE_DURATION - 20);
        return lastArrow();
    }

    private AbstractArrow lastArrow() {
        List<AbstractArrow> arrows = level.getAllEntities().stream()
                .filter(entity -> entity instanceof AbstractArrow && !entity.isRemoved())
                .map(entity -> (AbstractArrow) entity)
                .toList();
        return arrows.getLast();
    }

    private long arrows() {
        return level.getAllEntities().stream().filter(entity -> entity instanceof AbstractArrow && !entity.isRemoved()).count();
    }

    private long bolts() {
        return level.getAllEntities().stream().filter(entity -> entity instanceof LightningBolt && !entity.isRemoved()).count();
    }

    private long droppedItems(Item item) {
        return level.getAllEntities().stream()
                .filter(entity -> entity instanceof ItemEntity itemEntity && !entity.isRemoved() && itemEntity.getItem().is(item))
                .count();
    }

    private int particlesOver(int ticks) {
        int before = level.getParticlesSent();
        tick(ticks);
        return level.getParticlesSent() - before;
    }

    private static void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            Launcher.server().tickServer();
        }
    }

    private static ItemStack weapon(Item item, ArpgAffixInstance... affixes) {
        ItemStack stack = new ItemStack(item);
        ArpgWeaponHelper.setWeaponData(stack, new ArpgWeaponData(ArpgItemQuality.MAGIC, List.of(affixes)));
        return stack;
    }

    private static ItemStack unique(ItemStack stack, String uniqueAffixId) {
        ArpgWeaponHelper.setWeaponData(stack, ArpgWeaponHelper.getWeaponData(stack)
                .withUniqueAffix(new ArpgAffixInstance(uniqueAffixId, ArpgAffixTier.T0, 0.0F)));
        return stack;
    }

    private static ArpgAffixInstance affix(String id, float roll) {
        return new ArpgAffixInstance(id, ArpgAffixTier.T1, roll);
    }

    private List<String> popupTexts() {
        return level.getAllEntities().stream()
                .filter(entity -> entity instanceof Display.TextDisplay && entity.getTags().contains(POPUP_TAG) && !entity.isRemoved())
                .map(entity -> ((Display.TextDisplay) entity).getText().getString())
                .toList();
    }
}
