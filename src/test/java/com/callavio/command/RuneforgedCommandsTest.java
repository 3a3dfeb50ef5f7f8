/*
 * Runs the /rf command through the server's command dispatcher and checks the text it returns.
 * TestGame.run sends it as the joined player and TestGame.console sends it from the console. Each
 * test sends commands and then matches the reply exactly, by prefix or by regex. Tests that switch
 * game mode, change the general config or fill the main hand put them back in finally blocks, so
 * the next test starts in survival with the default config and an empty hand.
 */
package com.callavio.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callavio.TestGame;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** The /rf command, typed through the dispatcher as the joined player or from the console. */
class RuneforgedCommandsTest {
    @Test
    void helpListsEveryCommand() {
        String help = TestGame.run("rf help");
        assertTrue(help.startsWith("Runeforged commands:"), help);
        for (String command : new String[] {"/rf guide", "/rf level", "/rf dps", "/rf info"}) {
            assertTrue(help.contains(command), command);
        }
    }

    @Test
    void everyGuideAndInfoPageRendersItsWholeText() {
        assertEquals(8, lines(TestGame.run("rf guide")));
        assertTrue(TestGame.run("rf guide").contains("/rf guide forge"));
        assertEquals(8, lines(TestGame.run("rf guide forge")));
        for (String page : new String[] {"start", "weapon", "elements", "late"}) {
            String text = TestGame.run("rf guide " + page);
            assertEquals(6, lines(text), page);
            // If a page fell back to a raw translation key, its text would contain the
            // command.runeforged prefix, so every guide and info page is checked for it.
            assertFalse(text.contains("command.runeforged"), text);
        }
        assertTrue(TestGame.run("rf info").contains("/rf info frost"));
        // The frost page's first line is the element name, and its second line starts with the
        // weakness.
        assertTrue(TestGame.run("rf info frost").startsWith("Frost\nWeak: Nether mobs"));
        for (String element : new String[] {"fire", "frost", "lightning", "holy"}) {
            String text = TestGame.run("rf info " + element);
            assertEquals(5, lines(text), element);
            assertFalse(text.contains("command.runeforged"), text);
        }
    }

    @Test
    void levelShowsTheBreakdownToPlayerAndConsole() {
        String player = TestGame.run("rf level");
        // (?s) lets . match across newlines, so one pattern can span the level breakdown's several
        // lines.
        assertTrue(player.matches("(?s)Monster level here: \\d+\nArea level: .*Levels are for where you stand.*"), player);
        String console = TestGame.console("rf level");
        assertTrue(console.contains("Monster level here:") && console.contains("Area level:"), console);
    }

    @Test
    void restoreClearsADeathPenaltyForPlayersOnly() {
        // The console has no player, so restore is refused there. A player with no penalty gets a
        // plain refusal rather than a success.
        assertTrue(TestGame.console("rf level restore").contains("Only a player can use this command."));
        assertEquals("You have no death penalty to remove.", TestGame.run("rf level restore"));

        ServerPlayer player = TestGame.player();
        Zombie zombie = EntityTypes.ZOMBIE.create(player.level(), EntitySpawnReason.NATURAL);
        // Fires Fabric's AFTER_DEATH event directly, with a mob-attack source from a zombie that
        // is never added to the level. This applies the -2 penalty without killing the player or
        // needing a respawn.
        ServerLivingEntityEvents.AFTER_DEATH.invoker().afterDeath(player, player.level().damageSources().mobAttack(zombie));
        String penalised = TestGame.run("rf level");
        assertTrue(penalised.contains("Death penalty: -2") && penalised.contains("/rf level restore removes it"), penalised);

        assertEquals("Death penalty removed.", TestGame.run("rf level restore"));
        assertFalse(TestGame.run("rf level").contains("Death penalty"));
    }

    @Test
    void setAndClearLockTheLevelForCreativePlayersOnly() {
        // The finally switches to creative before clearing, because set and clear only act in
        // creative here. This way a failed assertion cannot leave a lock behind.
        try {
            TestGame.run("gamemode creative");
            assertEquals("Monster level locked to 30. Use /rf level clear to undo.", TestGame.run("rf level set 30"));
            assertTrue(TestGame.run("rf level").startsWith("Monster level here: 30\nManual level: +30"));
            assertEquals("Manual monster level removed.", TestGame.run("rf level clear"));
            assertEquals("No manual monster level is set.", TestGame.run("rf level clear"));
            assertFalse(TestGame.run("rf level").contains("Manual level"));

            TestGame.run("gamemode survival");
            // In survival, neither the player nor the console gets a "locked" reply, and no manual
            // level shows up afterwards.
            assertFalse(TestGame.run("rf level set 30").contains("locked"));
            assertFalse(TestGame.console("rf level set 30").contains("locked"));
            assertFalse(TestGame.run("rf level").contains("Manual level"));
        } finally {
            TestGame.run("gamemode creative");
            TestGame.run("rf level clear");
            TestGame.run("gamemode survival");
        }
    }

    @Test
    void setReportsTheLevelAsStoredUnderALowerGlobalCap() {
        try {
            // With a global cap of 20, asking for 50 stores 20. Both the reply and the breakdown
            // report the capped value.
            TestGame.generalConfig("{\"monster_progression\": {\"world_progression\": {\"global_level_cap\": 20}}}");
            TestGame.run("gamemode creative");
            assertEquals("Monster level locked to 20. Use /rf level clear to undo.", TestGame.run("rf level set 50"));
            assertTrue(TestGame.run("rf level").startsWith("Monster level here: 20"));
        } finally {
            TestGame.run("rf level clear");
            TestGame.run("gamemode survival");
            TestGame.generalConfig(null);
        }
    }

    @Test
    void dpsRatesAHeldBowAsRanged() {
        // The melee figures are checked exactly in ArpgWeaponCombatStatsTest.
        try {
            // /rf dps rates the main-hand item, so this relies on the given bow landing in the
            // held slot. The finally empties that hand again.
            TestGame.run("give minecraft:bow");
            String dps = TestGame.run("rf dps");
            assertTrue(dps.matches("(?s)Ranged DPS \\(full charge\\): [0-9.]+\n.*Avg\\. damage per shot: [0-9.]+.*"), dps);
        } finally {
            TestGame.player().setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        }
    }

    @Test
    void dpsRefusesWithoutADamageableItemInHand() {
        try {
            TestGame.player().setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            assertEquals("Hold an item in your main hand.", TestGame.run("rf dps"));
            TestGame.run("give runeforged:shaping_stone");
            // A shaping stone is held but has no durability, so it gets the second refusal instead
            // of a rating.
            assertEquals("Hold a weapon or another item with durability.", TestGame.run("rf dps"));
            assertTrue(TestGame.console("rf dps").contains("Only a living entity can use this command."));
        } finally {
            TestGame.player().setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        }
    }

    private static int lines(String text) {
        // String.split drops trailing empty strings, so a final newline adds no line: "a\nb\n"
        // counts as 2.
        return text.split("\n").length;
    }
}
