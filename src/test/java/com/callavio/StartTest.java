/*
 * Tests for startup content, for legacy callavio ids and advancement progress, and for the welcome
 * message modes. Each test first calls TestGame.player(), which starts the mod through the
 * launcher and hands back the joined player, so that the registries, the config directory and the
 * server exist. The join helper installs a packet listener and fires Fabric's JOIN event, so the
 * mod's join handlers run without a network. countOwn counts registry keys in the mod's namespace,
 * so vanilla entries never affect the expected totals.
 */
package com.callavio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callavio.item.ArpgItems;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.impl.Launcher;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.storage.LevelResource;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.MixinEnvironment;

/** The start, legacy content and the welcome message. */
class StartTest {
    @Test
    void startRegistersContentConfigsAndCommand() {
        // Starting the game here ensures the registries and config files below have been created
        // before they are counted.
        TestGame.player();
        // Loads every mixin target: a mixin that finds no point stops the JVM, as it stops the game.
        MixinEnvironment.getCurrentEnvironment().audit();
        // 13 currencies, 4 elite spawn eggs, 28 custom weapons.
        assertEquals(45, countOwn(BuiltInRegistries.ITEM));
        assertEquals(16, countOwn(BuiltInRegistries.DATA_COMPONENT_TYPE));
        assertEquals(3, countOwn(BuiltInRegistries.CREATIVE_MODE_TAB));
        assertEquals(1, countOwn(BuiltInRegistries.MOB_EFFECT));
        assertEquals(5, countOwn(BuiltInRegistries.RECIPE_SERIALIZER));
        // The config name is passed as the assertion message, so a failure names the missing file.
        for (String name : new String[] {"general", "monsters", "affixes", "compat"}) {
            assertTrue(Files.exists(FabricLoader.getInstance().getConfigDir().resolve("runeforged-" + name + ".json")), name);
        }
        assertNotNull(Launcher.server().getCommands().getDispatcher().getRoot().getChild("rf"));
    }

    @Test
    void legacyItemIdsResolveToTheCurrentItems() {
        TestGame.player();
        // The legacy callavio id resolves to the very same Item object, not to a copy or the
        // registry default.
        assertSame(ArpgItems.SHAPING_STONE, BuiltInRegistries.ITEM.getValue(Identifier.parse("callavio:shaping_stone")));
        assertSame(BuiltInRegistries.ITEM.getValue(Identifier.parse("runeforged:iron_dagger")),
                BuiltInRegistries.ITEM.getValue(Identifier.parse("callavio:iron_dagger")));
        // getKey reports the runeforged id for the item reached through the legacy id, so the old
        // id is only an alias and no second entry is registered.
        assertEquals("runeforged:iron_dagger",
                BuiltInRegistries.ITEM.getKey(BuiltInRegistries.ITEM.getValue(Identifier.parse("callavio:iron_dagger"))).toString());
    }

    @Test
    void legacyAdvancementProgressIsAwardedOnJoin() throws IOException {
        MinecraftServer server = TestGame.player().getServer();
        // A shipped advancement (data/runeforged/advancement), loaded by the server.
        AdvancementHolder target = server.getAdvancements().get(Identifier.parse("runeforged:progression/reinforcement_novice"));
        assertNotNull(target);
        // A fresh player has its own UUID, and its progress file in the world's player
        // advancements folder is named after that UUID.
        ServerPlayer veteran = new ServerPlayer(server, server.overworld(), "Veteran");
        Path folder = server.getWorldPath(LevelResource.PLAYER_ADVANCEMENTS_DIR);
        // Remembered so that the finally block removes only folders this test created and leaves
        // an existing world folder untouched.
        boolean folderExisted = Files.exists(folder);
        Path file = folder.resolve(veteran.getUUID() + ".json");
        try {
            Files.createDirectories(folder);
            // The saved progress is keyed by the old callavio namespace: one finished entry whose
            // path matches the target, and one entry for an advancement that no longer exists and
            // must not stop the join.
            Files.writeString(file, """
                    {"callavio:progression/reinforcement_novice": {"criteria": {"unlock": "2024-05-01 10:00:00 +0000"}, "done": true},
                     "callavio:progression/removed_long_ago": {"criteria": {"unlock": "2024-05-01 10:00:00 +0000"}},
                     "DataVersion": 4325}""");
            // The legacy entry has not yet been carried over before the join, so the runeforged
            // target still reads as not done.
            assertFalse(veteran.getAdvancements().getOrStartProgress(target).isDone());
            join(veteran);
            // The join handler has read the legacy entry and awarded the renamed advancement.
            assertTrue(veteran.getAdvancements().getOrStartProgress(target).isDone());
        } finally {
            Files.deleteIfExists(file);
            if (!folderExisted) {
                Files.deleteIfExists(folder);
                Files.deleteIfExists(folder.getParent());
            }
        }
    }

    @Test
    void welcomeMessageFollowsTheConfiguredMode() {
        try {
            assertEquals(1, welcomesOverTwoJoins("first_join_once"));
            assertEquals(2, welcomesOverTwoJoins("every_join"));
            assertEquals(0, welcomesOverTwoJoins("disabled"));
        } finally {
            // Passing null deletes the file, so defaults are written again and later tests do not
            // inherit the last mode tested.
            TestGame.generalConfig(null);
        }
    }

    /** One player (same UUID) joins twice, as two connections; counts the welcome messages sent. */
    private static long welcomesOverTwoJoins(String mode) {
        MinecraftServer server = TestGame.player().getServer();
        TestGame.generalConfig("{\"display\": {\"welcome_message_mode\": \"" + mode + "\"}}");
        // A new random UUID per call makes the first connection a first join in every mode,
        // whatever earlier joins recorded.
        UUID uuid = UUID.randomUUID();
        long welcomes = 0;
        for (int join = 0; join < 2; join++) {
            ServerPlayer player = new ServerPlayer(server, server.overworld(), "Joiner");
            // Both connections share the UUID, so the second one is the same player returning.
            // With first_join_once this gives 1 welcome in total, with every_join 2, and with
            // disabled 0.
            player.setUUID(uuid);
            join(player);
            // Each connection is a new ServerPlayer, so its received messages hold only what that
            // join sent.
            welcomes += player.getReceivedMessages().stream()
                    .filter(message -> message.getString().startsWith("Welcome to Runeforged!")).count();
        }
        return welcomes;
    }

    /** Joins a player the way the launcher does. */
    private static void join(ServerPlayer player) {
        // The listener must be set before the event fires, because the handlers receive
        // player.connection.
        player.connection = new ServerGamePacketListenerImpl(player.getServer(), player);
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(player.connection, PacketSender.NONE, player.getServer());
    }

    private static long countOwn(Registry<?> registry) {
        // Matching the namespace exactly keeps vanilla and other mods' entries out of the totals.
        return registry.keySet().stream().filter(id -> id.getNamespace().equals(Runeforged.MOD_ID)).count();
    }
}
