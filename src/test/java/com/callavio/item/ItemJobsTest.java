package com.callavio.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callavio.TestGame;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.impl.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderSet;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Item jobs, each run from the game's call on the stand-in after the launcher's start. */
class ItemJobsTest {
    private static final int MAGIC_COLOR = 0x4AA3FF;
    private static ServerPlayer player;
    private static ServerLevel level;

    @BeforeAll
    static void start() {
        player = TestGame.player();
        level = Launcher.server().overworld();
    }

    private static ItemStack weapon(Item item, ArpgItemQuality quality, ArpgAffixInstance... affixes) {
        ItemStack stack = new ItemStack(item);
        ArpgWeaponHelper.setWeaponData(stack, new ArpgWeaponData(quality, List.of(affixes)));
        return stack;
    }

    private static List<String> tooltip(ItemStack stack) {
        return stack.getTooltipLines(Item.TooltipContext.EMPTY, player, TooltipFlag.NORMAL).stream().map(Component::getString).toList();
    }

    private static Integer color(Component component) {
        return component.getStyle().getColor() == null ? null : component.getStyle().getColor().getValue();
    }

    @Test
    void magicWeaponShowsColouredNameForcedGlintAndCombatPanel() {
        // As stored, without the derived glint component: the glint comes from the hasFoil hook.
        ItemStack sword = new ItemStack(Items.IRON_SWORD);
        sword.set(ArpgDataComponents.WEAPON_DATA, new ArpgWeaponData(ArpgItemQuality.MAGIC,
                List.of(new ArpgAffixInstance("fire_damage", ArpgAffixTier.T1, 0.0F))));
        assertNull(sword.get(DataComponents.ENCHANTMENT_GLINT_OVERRIDE));
        assertTrue(sword.hasFoil());
        assertEquals(MAGIC_COLOR, color(sword.getHoverName()));
        assertFalse(sword.getHoverName().getStyle().isItalic());

        // fire_damage T1 roll 0 = 2.5 (sword strength 1); iron sword 6 physical: panel 6 + 2.5 = 8.5.
        List<String> lines = tooltip(sword);
        int damage = lines.indexOf("+8.5 Attack Damage");
        assertTrue(damage > 0, () -> lines.toString());
        assertEquals(List.of("  6 Physical", "  2.5 Fire"), lines.subList(damage + 1, damage + 3));
        assertTrue(lines.contains("+1.6 Attack Speed"), () -> lines.toString());
        assertEquals(1, lines.stream().filter(line -> line.endsWith("Attack Damage")).count(), () -> lines.toString());
        int quality = lines.indexOf("Quality: Magic");
        assertTrue(quality > damage, () -> lines.toString());
        assertEquals("T1 +2.5 Fire Damage", lines.get(quality + 1));
        assertTrue(sword.isEnchantable());
    }

    @Test
    void cursedCommonAndCurrencyStacksFollowTheirOwnNameGlintAndEnchantRules() {
        // Cursed, as stored (still carrying the item's enchantable component): no enchanting.
        ItemStack cursed = new ItemStack(Items.IRON_SWORD);
        cursed.set(ArpgDataComponents.WEAPON_DATA, new ArpgWeaponData(ArpgItemQuality.CURSED,
                List.of(new ArpgAffixInstance("fire_damage", ArpgAffixTier.T1, 0.0F))));
        assertFalse(cursed.isEnchantable());

        // A plain sword: no glint, an unstyled name, a panel without breakdown or quality lines.
        ItemStack plain = new ItemStack(Items.IRON_SWORD);
        assertFalse(plain.hasFoil());
        assertNull(color(plain.getHoverName()));
        List<String> plainLines = tooltip(plain);
        assertTrue(plainLines.contains("+6 Attack Damage"), () -> plainLines.toString());
        assertFalse(plainLines.contains("  6 Physical"), () -> plainLines.toString());
        assertFalse(plainLines.stream().anyMatch(line -> line.startsWith("Quality:")), () -> plainLines.toString());

        // A currency keeps its own colour and lines, and gets none of the weapon lines.
        ItemStack stone = new ItemStack(ArpgItems.SHAPING_STONE);
        assertEquals(MAGIC_COLOR, color(stone.getHoverName()));
        assertFalse(stone.hasFoil());
        List<String> stoneLines = tooltip(stone);
        assertTrue(stoneLines.contains("Turns a common item into a magic item with 1 random affix."), () -> stoneLines.toString());
        assertFalse(stoneLines.stream().anyMatch(line -> line.startsWith("Quality:") || line.startsWith("───")), () -> stoneLines.toString());

        // A sealed enchant currency with a preview affix: sealed colour 0xCBA365 and the cursed glint.
        ItemStack sealed = new ItemStack(ArpgItems.TEMPERING_STONE);
        sealed.set(ArpgDataComponents.SPECIAL_CURRENCY_DATA,
                new ArpgSpecialCurrencyData(1L, new ArpgAffixInstance("fire_damage", ArpgAffixTier.T1, 0.5F)));
        sealed.set(ArpgDataComponents.SEALED_CURRENCY, true);
        assertEquals(0xCBA365, color(sealed.getHoverName()));
        assertTrue(sealed.hasFoil());
    }

    @Test
    void pendingRollInThePlayersInventoryResolvesOnTheServerTick() {
        level.getRandom().setSeed(9L);
        ItemStack sword = new ItemStack(Items.IRON_SWORD);
        ArpgWeaponHelper.setWeaponDataWithPendingAffixRoll(sword, new ArpgWeaponData(ArpgItemQuality.MAGIC, List.of()),
                new ArpgPendingAffixRoll(2, 2));
        assertTrue(ArpgWeaponHelper.peekWeaponData(sword).affixes().isEmpty());

        player.getInventory().setItem(20, sword);
        Launcher.server().tickServer();
        player.getInventory().setItem(20, ItemStack.EMPTY);

        // Two affixes (minimum = maximum = 2), distinct, MAGIC kept, the pending roll gone.
        ArpgWeaponData data = ArpgWeaponHelper.peekWeaponData(sword);
        assertNull(ArpgWeaponHelper.peekPendingAffixRoll(sword));
        assertEquals(ArpgItemQuality.MAGIC, data.quality());
        assertEquals(2, data.affixes().size());
        assertFalse(data.affixes().get(0).affixId().equals(data.affixes().get(1).affixId()));
    }

    @Test
    void runePreviewResolvesOnlyInAPlayersInventory() {
        level.getRandom().setSeed(9L);
        ItemStack rune = ArpgRuneCursedService.previewResult(new ItemStack(ArpgItems.SHAPING_STONE), new ItemStack(Items.IRON_SWORD));
        assertTrue(ArpgRuneCursedService.hasPreviewRuneAffixes(rune));
        Zombie zombie = EntityTypes.ZOMBIE.create(level, EntitySpawnReason.COMMAND);

        rune.inventoryTick(level, zombie, EquipmentSlot.MAINHAND);
        assertTrue(ArpgRuneCursedService.hasPreviewRuneAffixes(rune));

        rune.inventoryTick(level, player, EquipmentSlot.MAINHAND);
        assertFalse(ArpgRuneCursedService.hasPreviewRuneAffixes(rune));
        assertFalse(ArpgWeaponHelper.peekWeaponData(rune).affixes().stream().anyMatch(affix -> affix.affixId().startsWith("preview_")));
    }

    @Test
    void oldStoredRollMigratesWhenTheTickWritesTheCursedAffix() {
        // A cursed sword saved before the 0.1.3b ranges (no balance version) and still missing its cursed affix.
        ItemStack sword = new ItemStack(Items.IRON_SWORD);
        sword.set(ArpgDataComponents.WEAPON_DATA, new ArpgWeaponData(ArpgItemQuality.CURSED,
                List.of(new ArpgAffixInstance("ignore_armor_percent", ArpgAffixTier.T3, 1.0F))));
        assertNull(sword.get(ArpgDataComponents.WEAPON_BALANCE_VERSION));

        level.getRandom().setSeed(10L);
        sword.inventoryTick(level, player, EquipmentSlot.MAINHAND);

        ArpgWeaponData data = ArpgWeaponHelper.peekWeaponData(sword);
        assertNotNull(data.cursedAffix());
        // Old T3 1.5..3 at roll 1 = 3; the current T3 2..4 puts 3 at roll 0.5.
        assertEquals(List.of(new ArpgAffixInstance("ignore_armor_percent", ArpgAffixTier.T3, 0.5F)), data.affixes());
        assertEquals("0.1.0", sword.get(ArpgDataComponents.WEAPON_BALANCE_VERSION));
        // Derived from CURSED: glint on, repair by nothing, no enchanting.
        assertEquals(Boolean.TRUE, sword.get(DataComponents.ENCHANTMENT_GLINT_OVERRIDE));
        assertEquals(HolderSet.empty(), sword.get(DataComponents.REPAIRABLE).items());
        assertNull(sword.get(DataComponents.ENCHANTABLE));
    }

    @Test
    void writesRepairAffixesTheStackCannotCarryAndClearNoData() {
        level.getRandom().setSeed(10L);
        // A bow-only affix on a sword is swapped for another affix of the same tier the sword can roll.
        ItemStack sword = weapon(Items.IRON_SWORD, ArpgItemQuality.MAGIC, new ArpgAffixInstance("bow_draw_speed", ArpgAffixTier.T2, 0.5F));
        ArpgAffixInstance repaired = ArpgWeaponHelper.peekWeaponData(sword).affixes().get(0);
        assertFalse(repaired.affixId().equals("bow_draw_speed"));
        assertEquals(ArpgAffixTier.T2, repaired.tier());
        assertTrue(ArpgAffixes.getDefinition(repaired.affixId()).orElseThrow().appliesTo(sword));

        // A stack already on the current balance is not migrated again: its T3 roll 1 stays 1 on the tick's write.
        ItemStack current = new ItemStack(Items.IRON_SWORD);
        current.set(ArpgDataComponents.WEAPON_BALANCE_VERSION, "0.1.0");
        current.set(ArpgDataComponents.WEAPON_DATA, new ArpgWeaponData(ArpgItemQuality.CURSED,
                List.of(new ArpgAffixInstance("ignore_armor_percent", ArpgAffixTier.T3, 1.0F))));
        current.inventoryTick(level, player, EquipmentSlot.MAINHAND);
        assertNotNull(ArpgWeaponHelper.peekWeaponData(current).cursedAffix());
        assertEquals(1.0F, ArpgWeaponHelper.peekWeaponData(current).affixes().get(0).roll());

        // Data with nothing in it is a common item: every ARPG and derived component goes.
        ArpgWeaponHelper.setWeaponData(sword, new ArpgWeaponData(ArpgItemQuality.COMMON, List.of()));
        assertNull(sword.get(ArpgDataComponents.WEAPON_DATA));
        assertNull(sword.get(ArpgDataComponents.WEAPON_BALANCE_VERSION));
        assertNull(sword.get(DataComponents.ENCHANTMENT_GLINT_OVERRIDE));
        assertFalse(sword.hasFoil());
    }

    private static ItemEntity drop(ItemStack stack) {
        ItemEntity entity = new ItemEntity(level, 500.5D, 64.0D, 500.5D, stack);
        level.addFreshEntity(entity);
        return entity;
    }

    private static Zombie lootingZombie() {
        // Not added to the level, so nothing equips it on load; it picks up loot within a block.
        Zombie zombie = EntityTypes.ZOMBIE.create(level, EntitySpawnReason.COMMAND);
        zombie.setPos(500.5D, 64.0D, 500.5D);
        zombie.setCanPickUpLoot(true);
        return zombie;
    }

    @Test
    void droppedLegendaryGearSurvivesFireAndNoMobPicksItUp() {
        // Legendary with its slot filled by the write (a legendary with one plain affix would count as MAGIC).
        ItemEntity legendary = drop(weapon(Items.IRON_SWORD, ArpgItemQuality.LEGENDARY));
        try {
            assertTrue(legendary.fireImmune());
            assertFalse(legendary.hurtOrSimulate(level.damageSources().lava(), 5.0F));
            assertFalse(legendary.hurtOrSimulate(level.damageSources().onFire(), 5.0F));
            assertFalse(legendary.isRemoved());

            Zombie zombie = lootingZombie();
            zombie.tick();
            assertTrue(zombie.getMainHandItem().isEmpty());
            assertFalse(legendary.isRemoved());
            assertEquals(1, legendary.getItem().getCount());

            // Past the game's 6000-tick despawn; a legendary drop lives 60 minutes (72000 ticks).
            for (int i = 0; i < 6000; i++) {
                legendary.tick();
            }
            assertFalse(legendary.isRemoved());
        } finally {
            legendary.discard();
        }
    }

    private static final BlockPos ORIGIN = new BlockPos(700, 64, 700);

    private static BlockState wheat(int age) {
        return ((CropBlock) Blocks.WHEAT).getStateForAge(age);
    }

    /** Plants the given (dx, dy, dz, age) crops around ORIGIN, breaks ORIGIN holding the item, and returns what is left. */
    private static List<String> breakOrigin(Item held, int originAge, int[][] crops) {
        ItemStack previous = player.getMainHandItem();
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(held));
        level.setBlockAndUpdate(ORIGIN, wheat(originAge));
        for (int[] crop : crops) {
            level.setBlockAndUpdate(ORIGIN.offset(crop[0], crop[1], crop[2]), wheat(crop[3]));
        }
        try {
            assertTrue(player.gameMode.destroyBlock(ORIGIN));
            List<String> left = new ArrayList<>();
            for (int[] crop : crops) {
                if (!level.getBlockState(ORIGIN.offset(crop[0], crop[1], crop[2])).isAir()) {
                    left.add(crop[0] + "," + crop[1] + "," + crop[2]);
                }
            }
            return left;
        } finally {
            for (int[] crop : crops) {
                level.removeBlock(ORIGIN.offset(crop[0], crop[1], crop[2]), false);
            }
            player.setItemInHand(InteractionHand.MAIN_HAND, previous);
        }
    }

    @Test
    void scytheHarvestsTheRipeCropsAroundABrokenRipeCrop() {
        // Radius floor(3.0 interaction range + 0) = 3, a disc (dx^2 + dz^2 <= 9), one block up and down.
        List<String> left = breakOrigin(ArpgCustomWeapons.IRON_SCYTHE, 7, new int[][] {
                {1, 0, 0, 7}, {3, 0, 0, 7}, {2, 0, 2, 7}, {0, 1, -1, 7}, {-2, -1, 0, 7}, // ripe, inside: harvested
                {3, 0, 1, 7},   // 9 + 1 = 10 > 9: outside the disc
                {0, 2, 0, 7},   // two blocks up
                {0, 0, 1, 3}}); // not ripe
        assertEquals(List.of("3,0,1", "0,2,0", "0,0,1"), left);
    }

    @Test
    void noSweepWithoutAScytheOrFromAnUnripeCrop() {
        int[][] ripeNeighbour = {{1, 0, 0, 7}};
        assertEquals(List.of("1,0,0"), breakOrigin(Items.IRON_SWORD, 7, ripeNeighbour));
        assertEquals(List.of("1,0,0"), breakOrigin(ArpgCustomWeapons.IRON_SCYTHE, 3, ripeNeighbour));
    }

    private static List<ItemStack> contents(String path) {
        CreativeModeTab tab = BuiltInRegistries.CREATIVE_MODE_TAB.getValue(Identifier.fromNamespaceAndPath("runeforged", path));
        tab.buildContents(new CreativeModeTab.ItemDisplayParameters(true, level.registryAccess()));
        return tab.getDisplayItems();
    }

    @Test
    void creativeTabsListTheModsItems() {
        // Main: 13 currencies, 4 elite eggs, 28 weapons (4 kinds x 7 materials), 4 level-5 books = 49.
        List<ItemStack> main = contents("main");
        assertEquals(49, main.size());
        assertSame(ArpgItems.SHAPING_STONE, main.get(0).getItem());
        for (Item weapon : List.of(ArpgCustomWeapons.WOODEN_DAGGER, ArpgCustomWeapons.IRON_RAPIER,
                ArpgCustomWeapons.DIAMOND_GREATSWORD, ArpgCustomWeapons.NETHERITE_SCYTHE)) {
            assertTrue(main.stream().anyMatch(stack -> stack.is(weapon)), weapon::toString);
        }
        ItemStack book = main.get(45);
        assertSame(Items.ENCHANTED_BOOK, book.getItem());
        assertEquals("runeforged:fire=5", book.get(DataComponents.STORED_ENCHANTMENTS).entrySet().stream()
                .map(entry -> entry.getKey().unwrapKey().orElseThrow().identifier() + "=" + entry.getIntValue()).findFirst().orElseThrow());

        // Special weapons: rune weapons (cursed, with an archetype), then variants, then the 7 sword transmutations.
        List<ItemStack> special = contents("special_weapons");
        assertFalse(special.isEmpty());
        for (ItemStack stack : special) {
            ArpgWeaponData data = ArpgWeaponHelper.peekWeaponData(stack);
            boolean rune = data != null && data.cursedVariant() == ArpgCursedVariant.RUNE && stack.get(ArpgDataComponents.RUNE_ARCHETYPE) != null;
            boolean variant = stack.get(ArpgDataComponents.SPECIAL_WEAPON_VARIANT) != null;
            boolean transmuted = data != null && ArpgWeaponTransmutationService.hasTransmutation(data);
            assertTrue(rune || variant || transmuted, stack::toString);
        }
        assertEquals(7, special.stream().filter(stack -> ArpgWeaponTransmutationService.hasTransmutation(ArpgWeaponHelper.peekWeaponData(stack))).count());

        // Test: iron sword samples of each quality carry a pending roll; the last item is the creative infusion gem.
        List<ItemStack> test = contents("test");
        assertEquals(List.of(ArpgItemQuality.MAGIC, ArpgItemQuality.RARE, ArpgItemQuality.LEGENDARY, ArpgItemQuality.CURSED, ArpgItemQuality.CURSED),
                test.subList(0, 5).stream().map(ArpgWeaponHelper::peekQuality).toList());
        assertEquals(new ArpgPendingAffixRoll(4, 5), ArpgWeaponHelper.peekPendingAffixRoll(test.get(1)));
        assertTrue(ArpgCurrencyService.isCreativeInstantInfusionGem(test.get(test.size() - 1)));
    }
}
