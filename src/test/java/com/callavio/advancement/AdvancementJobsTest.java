/*
 * Tests that the server's periodic inventory scan turns picked-up items into runeforged
 * progression advancements, and that reloading advancements gives each one a layout position.
 * withCollector places a new player on the server and removes it afterwards. pickUp moves a stack
 * into that player's inventory through a ground item entity, and scan ticks the server until the
 * next scan tick. done and completed then read the player's progress, looking each advancement up
 * by its short name under runeforged:progression/.
 */
package com.callavio.advancement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callavio.TestGame;
import com.callavio.item.ArpgDataComponents;
import com.callavio.item.ArpgItems;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementNode;
import net.minecraft.advancements.DisplayInfo;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ServerAdvancementManager;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** Advancements granted by the inventory scan, and laid out when the advancements load. */
class AdvancementJobsTest {
    @Test
    void pickingUpACurrencyGrantsItsAdvancementOnTheNextScan() {
        withCollector(collector -> {
            pickUp(collector, new ItemStack(ArpgItems.SHAPING_STONE));
            // A pickup alone grants nothing, because advancements are only awarded when the scan
            // runs.
            assertFalse(done(collector, "script_in_stone"));

            // One scan grants the stone's advancement together with root and runic_craft.
            scan(collector.getServer());
            assertTrue(done(collector, "root"));
            assertTrue(done(collector, "runic_craft"));
            assertTrue(done(collector, "script_in_stone"));
            // One of the five basic stones: its criterion, not yet the whole advancement.
            assertEquals(List.of("shaping_stone"), completed(collector, "five_principles"));
            assertFalse(done(collector, "five_principles"));
        });
    }

    @Test
    void aSourceMarkCountsOnceAndCelestialFragmentsAreNoScript() {
        withCollector(collector -> {
            ItemStack fragment = new ItemStack(ArpgItems.CELESTIAL_FRAGMENT);
            // The source mark tells the scan where the fragment came from. It credits
            // chest_blessing and the roads_of_fortune criterion named after the source, while the
            // celestial fragment does not count toward script_in_stone.
            fragment.set(ArpgDataComponents.ADVANCEMENT_SOURCE, "chest_reward");
            pickUp(collector, fragment);
            scan(collector.getServer());
            assertFalse(done(collector, "script_in_stone"));
            assertTrue(done(collector, "chest_blessing"));
            assertEquals(List.of("chest_reward"), completed(collector, "roads_of_fortune"));
            // The scan strips the mark from the picked-up stack in slot 0, so a later scan cannot
            // count it again.
            assertNull(collector.getInventory().getItem(0).get(ArpgDataComponents.ADVANCEMENT_SOURCE));
        });
    }

    @Test
    void theLayoutPlacesTheNodesAfterAReload() {
        MinecraftServer server = TestGame.player().getServer();
        ServerAdvancementManager manager = server.getAdvancements();
        // Snapshot of the loaded advancements, applied again in the finally block so the reload
        // cannot change what other tests see.
        Map<Identifier, Advancement> before = new LinkedHashMap<>();
        manager.getAllAdvancements().forEach(holder -> before.put(holder.id(), holder.value()));
        try {
            manager.reload(server.getResourceManager(), ProfilerFiller.EMPTY);
            assertEquals(60, manager.getAllAdvancements().size());
            // The expected coordinates are the ones the layout sets during the reload; half steps
            // such as 15.5 and 25.5 show that positions are not limited to whole cells.
            assertAt(manager, "root", 0.0F, 22.0F);
            assertAt(manager, "first_shaping", 2.0F, 1.0F);
            assertAt(manager, "roads_of_fortune", 3.0F, 15.5F);
            assertAt(manager, "six_marks_one_name", 4.0F, 25.5F);
            assertAt(manager, "veteran_of_hundred_battles", 3.0F, 45.0F);
            // Every advancement the files define sits in the one tree under the root.
            for (AdvancementNode node : manager.tree().nodes()) {
                // The failing node's id is passed as the message, so an advancement outside the
                // tree is named.
                assertEquals(id("root"), node.root().holder().id(), node.holder().id().toString());
            }
        } finally {
            manager.apply(before, server.getResourceManager(), ProfilerFiller.EMPTY);
        }
    }

    /** A new player on the server with an empty inventory and no progress; it leaves afterwards. */
    private static void withCollector(Consumer<ServerPlayer> body) {
        MinecraftServer server = TestGame.player().getServer();
        ServerPlayer collector = new ServerPlayer(server, server.overworld(), "Collector");
        // Joining the player list puts the collector among the players the server's tick scans.
        server.getPlayerList().placeNewPlayer(collector);
        try {
            body.accept(collector);
        } finally {
            // Removing and discarding the collector keeps it out of the scans and the world used
            // by later tests.
            server.getPlayerList().remove(collector);
            collector.discard();
        }
    }

    /** The stack lies on the ground at the player's feet and the player walks over it. */
    private static void pickUp(ServerPlayer player, ItemStack stack) {
        ItemEntity drop = new ItemEntity(player.level(), player.getX(), player.getY(), player.getZ(), stack);
        player.level().addFreshEntity(drop);
        // Touching runs the normal pickup path; the entity is removed only once the whole stack
        // has entered the inventory.
        drop.playerTouch(player);
        assertTrue(drop.isRemoved());
    }

    /** Ticks the server up to the next 20th tick, when the inventories are scanned. */
    private static void scan(MinecraftServer server) {
        // The loop ticks at least once, so a tick count already at a multiple of 20 still moves on
        // to the next one: from 40 it runs ticks 41 to 60.
        do {
            server.tickServer();
        } while (server.getTickCount() % 20 != 0);
    }

    private static boolean done(ServerPlayer player, String name) {
        return player.getAdvancements().getOrStartProgress(holder(player, name)).isDone();
    }

    private static List<String> completed(ServerPlayer player, String name) {
        List<String> criteria = new ArrayList<>();
        // The completed criteria are copied into a list in iteration order, so they can be
        // compared with List.of.
        player.getAdvancements().getOrStartProgress(holder(player, name)).getCompletedCriteria().forEach(criteria::add);
        return criteria;
    }

    private static AdvancementHolder holder(ServerPlayer player, String name) {
        return player.getServer().getAdvancements().get(id(name));
    }

    private static void assertAt(ServerAdvancementManager manager, String name, float x, float y) {
        // orElseThrow ends the test with an exception when the advancement has no display info to
        // carry a position.
        DisplayInfo display = manager.tree().get(id(name)).advancement().display().orElseThrow();
        assertEquals(x, display.getX(), name);
        assertEquals(y, display.getY(), name);
    }

    private static Identifier id(String name) {
        // Short names map into the progression folder, for example "root" becomes
        // runeforged:progression/root.
        return Identifier.fromNamespaceAndPath("runeforged", "progression/" + name);
    }
}
