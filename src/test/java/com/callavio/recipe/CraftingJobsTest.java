package com.callavio.recipe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callavio.TestGame;
import com.callavio.item.ArpgAffixInstance;
import com.callavio.item.ArpgAffixTier;
import com.callavio.item.ArpgAffixes;
import com.callavio.item.ArpgCurrencyService;
import com.callavio.item.ArpgCursedVariant;
import com.callavio.item.ArpgDataComponents;
import com.callavio.item.ArpgItemQuality;
import com.callavio.item.ArpgItems;
import com.callavio.item.ArpgWeaponData;
import com.callavio.item.ArpgWeaponHelper;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.impl.Launcher;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RecipeType;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Crafting-grid jobs, run as the game runs them: items are put into a crafting table's grid
 * slots (the grid tells the menu, which asks the recipe manager for the result), the result slot is
 * read, then taken (slot remove + onTake) or shift-clicked (quickMoveStack).
 */
class CraftingJobsTest {
    private final List<ItemStack> saved = new ArrayList<>();
    private ServerPlayer player;
    private CraftingMenu menu;

    @BeforeEach
    void openTable() {
        player = TestGame.player();
        saved.clear();
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            saved.add(player.getInventory().getItem(slot));
        }
        player.getInventory().clearContent();
        player.getRandom().setSeed(5L);
        menu = new CraftingMenu(1, player.getInventory(), Launcher.server().getRecipeManager());
    }

    @AfterEach
    void restoreInventory() {
        player.getInventory().clearContent();
        for (int slot = 0; slot < saved.size(); slot++) {
            player.getInventory().setItem(slot, saved.get(slot));
        }
    }

    /** Puts a stack into grid cell 0-8 (menu slots 1-9), as the game's slot set does. */
    private void put(int cell, ItemStack stack) {
        menu.getSlot(1 + cell).set(stack);
    }

    private ItemStack result() {
        return menu.getSlot(CraftingMenu.RESULT_SLOT).getItem();
    }

    /** Takes the result with a click: the slot's remove, then its onTake. */
    private ItemStack take() {
        ItemStack taken = menu.getSlot(CraftingMenu.RESULT_SLOT).remove(1);
        menu.getSlot(CraftingMenu.RESULT_SLOT).onTake(player, taken);
        return taken;
    }

    private boolean gridEmpty() {
        for (int cell = 0; cell < 9; cell++) {
            if (menu.getSlot(1 + cell).hasItem()) {
                return false;
            }
        }
        return true;
    }

    private static ItemStack weapon(Item item, ArpgItemQuality quality, List<ArpgAffixInstance> affixes) {
        ItemStack stack = new ItemStack(item);
        ArpgWeaponHelper.setWeaponData(stack, new ArpgWeaponData(quality, affixes));
        return stack;
    }

    private static ArpgAffixInstance affix(String id) {
        return new ArpgAffixInstance(id, ArpgAffixTier.T3, 0.5F);
    }

    private static boolean isPlaceholder(ArpgAffixInstance affix) {
        return affix.affixId().equals(ArpgCurrencyService.PREVIEW_RANDOM_AFFIX_ID);
    }

    @Test
    void shapingThenTemperingOnAnIronSwordPreviewAndRollForReal() {
        put(4, new ItemStack(ArpgItems.SHAPING_STONE));
        put(5, new ItemStack(Items.IRON_SWORD));

        // Preview: a MAGIC sword holding one placeholder affix.
        ArpgWeaponData preview = ArpgWeaponHelper.peekWeaponData(result());
        assertEquals(ArpgItemQuality.MAGIC, preview.quality());
        assertEquals(1, preview.affixes().size());
        assertTrue(isPlaceholder(preview.affixes().getFirst()));

        // Taking it rolls one real affix; both grid items are used up.
        ItemStack magicSword = take();
        ArpgWeaponData rolled = ArpgWeaponHelper.peekWeaponData(magicSword);
        assertTrue(magicSword.is(Items.IRON_SWORD));
        assertEquals(ArpgItemQuality.MAGIC, rolled.quality());
        assertEquals(1, rolled.affixes().size());
        ArpgAffixInstance first = rolled.affixes().getFirst();
        assertFalse(isPlaceholder(first));
        assertTrue(ArpgAffixes.getDefinition(first.affixId()).isPresent());
        assertTrue(gridEmpty());
        assertTrue(result().isEmpty());

        // Tempering on that sword: the preview adds a placeholder; shift-click rolls it for real.
        put(0, new ItemStack(ArpgItems.TEMPERING_STONE));
        put(8, magicSword);
        ArpgWeaponData temperingPreview = ArpgWeaponHelper.peekWeaponData(result());
        assertEquals(List.of(first.affixId(), ArpgCurrencyService.PREVIEW_RANDOM_AFFIX_ID),
                temperingPreview.affixes().stream().map(ArpgAffixInstance::affixId).toList());

        menu.quickMoveStack(player, CraftingMenu.RESULT_SLOT);
        // The shift-click moves the result into the last hotbar slot (inventory slot 8).
        ArpgWeaponData tempered = ArpgWeaponHelper.peekWeaponData(player.getInventory().getItem(8));
        assertEquals(ArpgItemQuality.MAGIC, tempered.quality()); // 2 affixes stay MAGIC (4+ makes RARE)
        assertEquals(2, tempered.affixes().size());
        assertEquals(first, tempered.affixes().getFirst());
        assertFalse(isPlaceholder(tempered.affixes().get(1)));
        assertNotEquals(first.affixId(), tempered.affixes().get(1).affixId());
        assertTrue(gridEmpty());
    }

    @Test
    void anItemNoCurrencyAcceptsGivesNoMatch() {
        put(0, new ItemStack(ArpgItems.SHAPING_STONE));
        put(1, new ItemStack(Items.EMERALD));
        assertTrue(result().isEmpty());
    }

    @Test
    void eightShapingStonesRingingAnIronSwordCraftAFoundationRuneWeapon() {
        for (int cell = 0; cell < 9; cell++) {
            put(cell, cell == 4 ? new ItemStack(Items.IRON_SWORD) : new ItemStack(ArpgItems.SHAPING_STONE));
        }
        ItemStack preview = result();
        assertNotNull(ArpgWeaponHelper.peekPreviewNotes(preview));

        ItemStack rune = take();
        ArpgWeaponData data = ArpgWeaponHelper.peekWeaponData(rune);
        assertTrue(rune.is(Items.IRON_SWORD));
        assertEquals(ArpgItemQuality.CURSED, data.quality());
        assertEquals(ArpgCursedVariant.RUNE, data.cursedVariant());
        assertEquals("foundation", rune.get(ArpgDataComponents.RUNE_ARCHETYPE));
        assertNull(ArpgWeaponHelper.peekPreviewNotes(rune));
        // Foundation: fixed flat 2 physical damage and 10% physical damage; tiered physical damage
        // at T2, then physical damage percent and durability percent at T3, then one random affix.
        assertEquals(List.of("physical_damage", "physical_damage_percent"),
                data.fixedAffixes().stream().map(ArpgAffixInstance::affixId).toList());
        assertEquals(4, data.affixes().size());
        assertEquals(List.of("physical_damage", "physical_damage_percent", "durability_percent"),
                data.affixes().subList(0, 3).stream().map(ArpgAffixInstance::affixId).toList());
        assertEquals(List.of(ArpgAffixTier.T2, ArpgAffixTier.T3, ArpgAffixTier.T3),
                data.affixes().subList(0, 3).stream().map(ArpgAffixInstance::tier).toList());
        assertTrue(gridEmpty());
    }

    @Test
    void shapingStonesRingingAnIronSpearCraftARuneSpear() {
        for (int cell = 0; cell < 9; cell++) {
            put(cell, cell == 4 ? new ItemStack(Items.IRON_SPEAR) : new ItemStack(ArpgItems.SHAPING_STONE));
        }
        ItemStack rune = take();
        assertTrue(rune.is(Items.IRON_SPEAR));
        assertEquals(ArpgCursedVariant.RUNE, ArpgWeaponHelper.peekWeaponData(rune).cursedVariant());
    }

    @Test
    void fourShapingStonesUpgradeIntoASpecialShapingStone() {
        for (int cell : new int[] {0, 1, 3, 4}) {
            put(cell, new ItemStack(ArpgItems.SHAPING_STONE));
        }
        // Preview: a shaping stone whose special affix is hidden.
        assertTrue(result().is(ArpgItems.SHAPING_STONE));
        assertTrue(ArpgCurrencyService.specialPreviewAffix(result()).isEmpty());

        ItemStack special = take();
        assertTrue(special.is(ArpgItems.SHAPING_STONE));
        assertEquals(1, special.getCount());
        assertTrue(ArpgCurrencyService.isSpecialEnchantCurrency(special));
        assertTrue(ArpgCurrencyService.specialPreviewAffix(special).isPresent());
        assertTrue(gridEmpty());
    }

    @Test
    void twoCommonIronSwordsRepairIntoOne() {
        // Sealed-only common swords: the vanilla repair recipe refuses them (they carry ARPG data),
        // the mod's common repair takes them.
        ArpgWeaponData sealedOnly = new ArpgWeaponData(ArpgItemQuality.COMMON, List.of())
                .withSealedFixedAffixes(List.of(affix("physical_damage")));
        ItemStack first = new ItemStack(Items.IRON_SWORD);
        ItemStack second = new ItemStack(Items.IRON_SWORD);
        ArpgWeaponHelper.setWeaponData(first, sealedOnly);
        ArpgWeaponHelper.setWeaponData(second, sealedOnly);
        first.setDamageValue(200);
        second.setDamageValue(150);
        put(0, first);
        put(4, second);
        // The grid is matched by the mod's recipe, not the vanilla repair listed before it.
        assertTrue(Launcher.server().getRecipeManager()
                .getRecipeFor(RecipeType.CRAFTING, CraftingInput.of(3, 3, menu.getItems().subList(1, 10)), player.level())
                .map(holder -> holder.value() instanceof ArpgCommonWeaponRepairRecipe)
                .orElse(false));

        // Iron: 250 max. Remaining 50 + 100 + 250 * 5 / 100 = 162, so 250 - 162 = 88 damage; a fresh
        // sword, nothing carried over.
        ItemStack repaired = take();
        assertTrue(repaired.is(Items.IRON_SWORD));
        assertEquals(88, repaired.getDamageValue());
        assertNull(ArpgWeaponHelper.peekWeaponData(repaired));
        assertTrue(gridEmpty());
    }

    @Test
    void twoAffixedSwordsRecycleIntoRuneFragments() {
        put(2, weapon(Items.IRON_SWORD, ArpgItemQuality.MAGIC, List.of(affix("physical_damage"), affix("attack_speed"))));
        put(6, weapon(Items.IRON_SWORD, ArpgItemQuality.MAGIC,
                List.of(affix("physical_damage"), affix("critical_strike_chance"), affix("physical_damage_percent"))));

        // 2 + 3 random affixes give 5 rune fragments.
        ItemStack fragments = take();
        assertTrue(fragments.is(ArpgItems.RUNE_FRAGMENT));
        assertEquals(5, fragments.getCount());
        assertTrue(gridEmpty());
    }

    @Test
    void crossOfFourAlienOrbsNeedsEmptyCorners() {
        for (int cell : new int[] {1, 3, 5, 7}) {
            put(cell, new ItemStack(ArpgItems.ALIEN_ORB));
        }
        put(4, new ItemStack(Items.IRON_AXE));
        // The preview lists the T2 placeholder first; each line is named for the affix at its tier.
        List<String> lines = result().getTooltipLines(Item.TooltipContext.EMPTY, player, TooltipFlag.NORMAL).stream()
                .map(Component::getString).toList();
        int tierTwo = lines.indexOf("T2 Critical Strike Chance");
        assertEquals(List.of("T2 Critical Strike Chance", "T3 Random Elemental Damage", "T3 Random Slayer Affix", "T3 Attack Speed"),
                lines.subList(Math.max(tierTwo, 0), Math.max(tierTwo, 0) + 4), lines::toString);
        ItemStack rune = take();
        assertEquals("bloodthirst", rune.get(ArpgDataComponents.RUNE_ARCHETYPE));
        assertEquals(2, rune.get(ArpgDataComponents.RUNE_ALIENATION_REMAINING));
        assertTrue(gridEmpty());

        // The same cross with one orb in a corner matches nothing.
        for (int cell : new int[] {0, 1, 3, 5, 7}) {
            put(cell, new ItemStack(ArpgItems.ALIEN_ORB));
        }
        put(4, new ItemStack(Items.IRON_AXE));
        assertTrue(result().isEmpty());
    }

    @Test
    void gridsTheRulesRefuseGiveNoResult() {
        // Two currencies beside one sword.
        grid(new ItemStack(ArpgItems.SHAPING_STONE), new ItemStack(ArpgItems.TEMPERING_STONE), new ItemStack(Items.IRON_SWORD));
        assertTrue(result().isEmpty());

        // A shaping stone on a sword that is already MAGIC.
        grid(new ItemStack(ArpgItems.SHAPING_STONE), weapon(Items.IRON_SWORD, ArpgItemQuality.MAGIC, List.of(affix("physical_damage"))));
        assertTrue(result().isEmpty());

        // Three shaping stones and a tempering stone; four reforging stones (not an enchant currency).
        grid(new ItemStack(ArpgItems.SHAPING_STONE), new ItemStack(ArpgItems.SHAPING_STONE),
                new ItemStack(ArpgItems.SHAPING_STONE), new ItemStack(ArpgItems.TEMPERING_STONE));
        assertTrue(result().isEmpty());
        grid(new ItemStack(ArpgItems.REFORGING_STONE), new ItemStack(ArpgItems.REFORGING_STONE),
                new ItemStack(ArpgItems.REFORGING_STONE), new ItemStack(ArpgItems.REFORGING_STONE));
        assertTrue(result().isEmpty());

        // An affixed sword ringed by shaping stones is no rune base.
        ItemStack[] ring = new ItemStack[9];
        for (int cell = 0; cell < 9; cell++) {
            ring[cell] = cell == 4 ? weapon(Items.IRON_SWORD, ArpgItemQuality.MAGIC, List.of(affix("physical_damage")))
                    : new ItemStack(ArpgItems.SHAPING_STONE);
        }
        grid(ring);
        assertTrue(result().isEmpty());

        // An affixed sword beside a plain one neither recycles nor repairs.
        grid(weapon(Items.IRON_SWORD, ArpgItemQuality.MAGIC, List.of(affix("physical_damage"))), new ItemStack(Items.IRON_SWORD));
        assertTrue(result().isEmpty());
    }

    /** Lays the stacks into the grid from cell 0 on and empties the rest. */
    private void grid(ItemStack... stacks) {
        for (int cell = 0; cell < 9; cell++) {
            put(cell, cell < stacks.length ? stacks[cell] : ItemStack.EMPTY);
        }
    }

    @Test
    void inventoryGridShiftClickRollsTheCurrencyForReal() {
        InventoryMenu inventoryMenu = new InventoryMenu(player.getInventory(), Launcher.server().getRecipeManager());
        inventoryMenu.getSlot(1).set(new ItemStack(ArpgItems.SHAPING_STONE));
        inventoryMenu.getSlot(4).set(new ItemStack(Items.IRON_SWORD));
        inventoryMenu.quickMoveStack(player, InventoryMenu.RESULT_SLOT);
        ArpgWeaponData rolled = ArpgWeaponHelper.peekWeaponData(player.getInventory().getItem(8));
        assertEquals(ArpgItemQuality.MAGIC, rolled.quality());
        assertEquals(1, rolled.affixes().size());
        assertFalse(isPlaceholder(rolled.affixes().getFirst()));
    }
}
