/*
 * Drives the smithing table, anvil, grindstone, crafting grid and enchanting candidate list
 * through the real menus and helpers with ARPG swords. Each test fills a menu's slots, which makes
 * the menu recompute its result, then reads or takes that result. The tests check that
 * transmutations apply and come off, that material upgrades keep data, and that cursed, legendary,
 * conflicting or repeated cases give an empty result. The player's inventory is saved and cleared
 * before each test and restored afterwards, because every menu is built on that inventory.
 */
package com.callavio.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callavio.TestGame;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.fabricmc.loader.impl.Launcher;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.inventory.GrindstoneMenu;
import net.minecraft.world.inventory.SmithingMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.EnchantmentInstance;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Smithing table, anvil, grindstone and enchanting-table jobs, run as the game runs them:
 * items are put into the menu's slots (each change makes the menu work out its result), the result
 * is read and taken; the enchanting table's candidate list comes from the game's helper.
 */
class SmithingAnvilJobsTest {
    /**
     * Holds one stack per inventory slot, in slot order, between start() and restoreInventory().
     */
    private final List<ItemStack> saved = new ArrayList<>();
    private ServerPlayer player;

    @BeforeEach
    void start() {
        player = TestGame.player();
        saved.clear();
        // Record every slot, empty ones included, so restoring by index puts each stack back in
        // its own slot.
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            saved.add(player.getInventory().getItem(slot));
        }
        player.getInventory().clearContent();
    }

    @AfterEach
    void restoreInventory() {
        // Clear first so nothing the test left in the inventory survives next to the restored
        // stacks.
        player.getInventory().clearContent();
        for (int slot = 0; slot < saved.size(); slot++) {
            player.getInventory().setItem(slot, saved.get(slot));
        }
    }

    private static ItemStack weapon(ArpgItemQuality quality, String... affixIds) {
        ItemStack stack = new ItemStack(Items.IRON_SWORD);
        // Every affix gets tier T3 and roll 0.5, so stacks built here differ only in quality and
        // affix ids.
        List<ArpgAffixInstance> affixes = Stream.of(affixIds).map(id -> new ArpgAffixInstance(id, ArpgAffixTier.T3, 0.5F)).toList();
        ArpgWeaponHelper.setWeaponData(stack, new ArpgWeaponData(quality, affixes));
        return stack;
    }

    /**
     * Fails the test at once if the enchantment id is not registered.
     */
    private static Holder<Enchantment> enchantment(String namespace, String path) {
        return Launcher.server().registryAccess().lookupOrThrow(Registries.ENCHANTMENT)
                .get(Identifier.fromNamespaceAndPath(namespace, path)).orElseThrow();
    }

    private static ItemStack book(Holder<Enchantment> enchantment) {
        ItemStack book = new ItemStack(Items.ENCHANTED_BOOK);
        // The book carries the enchantment at level 1.
        EnchantmentHelper.updateEnchantments(book, enchantments -> enchantments.set(enchantment, 1));
        return book;
    }

    /** Fills the smithing table's template, base and addition slots the way a player may place them. */
    private static void fill(SmithingMenu menu, ItemStack template, ItemStack base, ItemStack addition) {
        ItemStack[] inputs = {template, base, addition};
        for (int slot = 0; slot < 3; slot++) {
            // Checking mayPlace first makes a refused input fail here, naming the slot, instead of
            // showing up later only as an empty result.
            assertTrue(menu.getSlot(slot).mayPlace(inputs[slot]), "slot " + slot + " refuses its input");
            // Each set is a slot change, so the menu recomputes its result after every input; the
            // result is final only once all three slots are filled.
            menu.getSlot(slot).set(inputs[slot]);
        }
    }

    private ItemStack take(SmithingMenu menu) {
        // Removing one item from the result slot takes the crafted stack out of the menu.
        ItemStack taken = menu.getSlot(SmithingMenu.RESULT_SLOT).remove(1);
        // onTake is what consumes the inputs; without it the template, base and addition would
        // stay in their slots.
        menu.getSlot(SmithingMenu.RESULT_SLOT).onTake(player, taken);
        return taken;
    }

    @Test
    void smithingAppliesAndRemovesATransmutationAndUpgradesTheMaterial() {
        // The first argument is the menu's container id; each test passes its own value.
        SmithingMenu menu = new SmithingMenu(2, player.getInventory());

        // Shaping stone template + iron sword + reforging stone: the HEAVY transmutation.
        fill(menu, new ItemStack(ArpgItems.SHAPING_STONE), new ItemStack(Items.IRON_SWORD), new ItemStack(ArpgItems.REFORGING_STONE));
        ItemStack heavy = take(menu);
        assertTrue(heavy.is(Items.IRON_SWORD));
        assertEquals(List.of("transmutation_heavy"),
                ArpgWeaponHelper.peekWeaponData(heavy).fixedAffixes().stream().map(ArpgAffixInstance::affixId).toList());
        // All three inputs were used up by the take, so the same menu can be filled again below.
        assertTrue(menu.getSlot(0).getItem().isEmpty() && menu.getSlot(1).getItem().isEmpty() && menu.getSlot(2).getItem().isEmpty());

        // Reforging stone template + the heavy sword + reforging stone: removed, and with it the only data.
        fill(menu, new ItemStack(ArpgItems.REFORGING_STONE), heavy, new ItemStack(ArpgItems.REFORGING_STONE));
        // With the transmutation gone the sword had no other ARPG data, so the result carries none
        // at all.
        ItemStack plain = take(menu);
        assertTrue(plain.is(Items.IRON_SWORD));
        assertNull(ArpgWeaponHelper.peekWeaponData(plain));

        // Reforging stone + a MAGIC iron sword + a plain diamond sword: a diamond sword with the
        // iron sword's data and the diamond sword's durability.
        ItemStack magic = weapon(ArpgItemQuality.MAGIC, "physical_damage", "attack_speed");
        // The iron sword is damaged by 100 so the final check can show whose durability the result
        // keeps.
        magic.setDamageValue(100);
        ArpgWeaponData magicData = ArpgWeaponHelper.peekWeaponData(magic);
        fill(menu, new ItemStack(ArpgItems.REFORGING_STONE), magic, new ItemStack(Items.DIAMOND_SWORD));
        ItemStack upgraded = take(menu);
        assertTrue(upgraded.is(Items.DIAMOND_SWORD));
        assertEquals(magicData, ArpgWeaponHelper.peekWeaponData(upgraded));
        // Damage 0 comes from the undamaged diamond sword, not from the iron sword's 100.
        assertEquals(0, upgraded.getDamageValue());
    }

    @Test
    void anvilRefusesToEnchantACursedSword() {
        AnvilMenu menu = new AnvilMenu(3, player.getInventory());
        menu.getSlot(AnvilMenu.INPUT_SLOT).set(weapon(ArpgItemQuality.CURSED, "physical_damage"));
        menu.getSlot(AnvilMenu.ADDITIONAL_SLOT).set(book(enchantment("minecraft", "looting")));
        // An empty result together with cost 0 means the anvil offers no operation at all, not an
        // operation the player cannot pay for.
        assertTrue(menu.getSlot(AnvilMenu.RESULT_SLOT).getItem().isEmpty());
        assertEquals(0, menu.getCost());
    }

    @Test
    void grindstoneKeepsArpgDataOfOneSwordAndRefusesTwoAffixedOnes() {
        GrindstoneMenu menu = new GrindstoneMenu(4, player.getInventory());
        ItemStack magic = weapon(ArpgItemQuality.MAGIC, "physical_damage");
        // Looting level 2 goes straight onto the stack so the grindstone has an enchantment to
        // remove.
        magic.enchant(enchantment("minecraft", "looting"), 2);
        ArpgWeaponData magicData = ArpgWeaponHelper.peekWeaponData(magic);

        // One input: the enchantments go, the ARPG data stays.
        menu.getSlot(GrindstoneMenu.INPUT_SLOT).set(magic);
        // The result is only read, not taken, so the inputs stay in place for the second step.
        ItemStack ground = menu.getSlot(GrindstoneMenu.RESULT_SLOT).getItem();
        assertFalse(ground.isEnchanted());
        assertEquals(magicData, ArpgWeaponHelper.peekWeaponData(ground));

        // Two affixed copies of one sword: no merge.
        menu.getSlot(GrindstoneMenu.ADDITIONAL_SLOT).set(weapon(ArpgItemQuality.MAGIC, "attack_speed"));
        assertTrue(menu.getSlot(GrindstoneMenu.RESULT_SLOT).getItem().isEmpty());
    }

    @Test
    void enchantingTableDropsAnEnchantmentAgainstTheSwordsElement() {
        // An ice affix on the sword: the fire enchantment conflicts, looting has no element.
        ItemStack icy = weapon(ArpgItemQuality.MAGIC, "ice_damage");
        Holder<Enchantment> fire = enchantment("runeforged", "fire");
        Holder<Enchantment> looting = enchantment("minecraft", "looting");
        // Offers both enchantments at power 30 as candidates; the ice affix should filter out
        // fire.
        List<EnchantmentInstance> offered = EnchantmentHelper.getAvailableEnchantmentResults(30, icy, Stream.of(fire, looting));
        // Only looting is left, so fire was dropped because of the sword's element, not for lack
        // of power.
        assertEquals(List.of(looting), offered.stream().map(EnchantmentInstance::enchantment).toList());
    }

    @Test
    void vanillaRepairRefusesLegendarySwords() {
        // Legendary swords are neither common (no mod repair) nor recyclable; the vanilla repair
        // recipe would merge them but refuses ARPG equipment.
        CraftingMenu menu = new CraftingMenu(5, player.getInventory(), Launcher.server().getRecipeManager());
        // Crafting slots 1 and 2 are the first two grid cells; slot 0 is the result.
        for (int slot : new int[] {1, 2}) {
            ItemStack legendary = new ItemStack(Items.IRON_SWORD);
            ArpgWeaponHelper.setWeaponData(legendary, new ArpgWeaponData(ArpgItemQuality.LEGENDARY,
                    List.of(new ArpgAffixInstance("physical_damage", ArpgAffixTier.T3, 0.5F)))
                    .withLegendaryAffix(new ArpgAffixInstance("physical_damage_percent", ArpgAffixTier.T1, 0.5F)));
            // Both copies are damaged, so the vanilla repair recipe would otherwise match them.
            legendary.setDamageValue(100);
            menu.getSlot(slot).set(legendary);
        }
        assertTrue(menu.getSlot(CraftingMenu.RESULT_SLOT).getItem().isEmpty());
    }

    @Test
    void smithingRefusesRepeatsRunesAndDowngrades() {
        SmithingMenu menu = new SmithingMenu(6, player.getInventory());
        ItemStack heavy = new ItemStack(Items.IRON_SWORD);
        // A COMMON sword whose only data is the transmutation_heavy fixed affix, the same shape
        // the first smithing test produces.
        ArpgWeaponHelper.setWeaponData(heavy, new ArpgWeaponData(ArpgItemQuality.COMMON, List.of())
                .withFixedAffixes(List.of(new ArpgAffixInstance("transmutation_heavy", ArpgAffixTier.T0, 1.0F))));
        // The transmutation the sword already has.
        fill(menu, new ItemStack(ArpgItems.SHAPING_STONE), heavy, new ItemStack(ArpgItems.REFORGING_STONE));
        // The same template and addition that applied HEAVY in the first test now give nothing,
        // because the sword already has it.
        assertTrue(menu.getSlot(SmithingMenu.RESULT_SLOT).getItem().isEmpty());

        // A cursed rune weapon takes no transmutation.
        ItemStack rune = new ItemStack(Items.IRON_SWORD);
        // Built with the full constructor so the data is CURSED with the RUNE cursed variant.
        ArpgWeaponHelper.setWeaponData(rune, new ArpgWeaponData(ArpgItemQuality.CURSED,
                List.of(new ArpgAffixInstance("physical_damage", ArpgAffixTier.T2, 0.5F)),
                List.of(new ArpgAffixInstance("physical_damage", ArpgAffixTier.T0, 1.0F)),
                List.of(), null, null, true, ArpgCursedVariant.RUNE, 0.0D, null));
        fill(menu, new ItemStack(ArpgItems.TEMPERING_STONE), rune, new ItemStack(ArpgItems.REFORGING_STONE));
        assertTrue(menu.getSlot(SmithingMenu.RESULT_SLOT).getItem().isEmpty());

        // A diamond sword does not "upgrade" to iron.
        ItemStack diamond = new ItemStack(Items.DIAMOND_SWORD);
        ArpgWeaponHelper.setWeaponData(diamond, new ArpgWeaponData(ArpgItemQuality.MAGIC,
                List.of(new ArpgAffixInstance("physical_damage", ArpgAffixTier.T3, 0.5F))));
        // The reverse of the upgrade in the first test: a diamond base with an iron addition.
        fill(menu, new ItemStack(ArpgItems.REFORGING_STONE), diamond, new ItemStack(Items.IRON_SWORD));
        assertTrue(menu.getSlot(SmithingMenu.RESULT_SLOT).getItem().isEmpty());
    }

    @Test
    void anvilVetoesConflictsAndCursedRepairButLetsPlainEnchanting() {
        // One anvil is reused, and each slot change recomputes the result for the current pair.
        AnvilMenu menu = new AnvilMenu(7, player.getInventory());
        // A fire book on an ice-affixed sword.
        menu.getSlot(AnvilMenu.INPUT_SLOT).set(weapon(ArpgItemQuality.MAGIC, "ice_damage"));
        menu.getSlot(AnvilMenu.ADDITIONAL_SLOT).set(book(enchantment("runeforged", "fire")));
        // Fire conflicts with the ice affix, so no result is produced.
        assertTrue(menu.getSlot(AnvilMenu.RESULT_SLOT).getItem().isEmpty());

        // Looting on the same sword goes through.
        menu.getSlot(AnvilMenu.ADDITIONAL_SLOT).set(book(enchantment("minecraft", "looting")));
        // The sword had no enchantments, so the single enchantment on the result is looting.
        assertEquals(1, menu.getSlot(AnvilMenu.RESULT_SLOT).getItem().getEnchantments().size());

        // A damaged cursed sword is not repaired with a second sword.
        ItemStack cursed = weapon(ArpgItemQuality.CURSED, "physical_damage");
        // Both swords are damaged by 100, so combining them would be a durability repair.
        cursed.setDamageValue(100);
        menu.getSlot(AnvilMenu.INPUT_SLOT).set(cursed);
        ItemStack other = new ItemStack(Items.IRON_SWORD);
        other.setDamageValue(100);
        menu.getSlot(AnvilMenu.ADDITIONAL_SLOT).set(other);
        // Cost stays 0 as well, so no experience would be charged for the refused repair.
        assertTrue(menu.getSlot(AnvilMenu.RESULT_SLOT).getItem().isEmpty());
        assertEquals(0, menu.getCost());
    }

    @Test
    void grindstoneStripsSealedAffixesWhenMergingTwoCommonSwords() {
        GrindstoneMenu menu = new GrindstoneMenu(8, player.getInventory());
        ItemStack sealed = new ItemStack(Items.IRON_SWORD);
        // A COMMON sword whose only ARPG data is one sealed fixed affix.
        ArpgWeaponHelper.setWeaponData(sealed, new ArpgWeaponData(ArpgItemQuality.COMMON, List.of())
                .withSealedFixedAffixes(List.of(new ArpgAffixInstance("physical_damage", ArpgAffixTier.T2, 1.0F))));
        // The damage makes the merge with a second iron sword a repair.
        sealed.setDamageValue(200);
        menu.getSlot(GrindstoneMenu.INPUT_SLOT).set(sealed);
        menu.getSlot(GrindstoneMenu.ADDITIONAL_SLOT).set(new ItemStack(Items.IRON_SWORD));
        ItemStack merged = menu.getSlot(GrindstoneMenu.RESULT_SLOT).getItem();
        assertTrue(merged.is(Items.IRON_SWORD));
        // No ARPG data is left, so the sealed affix is dropped rather than carried onto the merged
        // sword.
        assertNull(ArpgWeaponHelper.peekWeaponData(merged));
    }
}
