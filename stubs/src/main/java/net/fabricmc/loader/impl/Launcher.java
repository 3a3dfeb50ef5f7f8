// Part of the loader stand-in: starts the mod as the game would (main entrypoint, a dedicated server with the
// mod's data, one joined player), then runs each line typed on standard input as that player's command.
package net.fabricmc.loader.impl;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.packs.resources.SimpleResourceManager;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;

public final class Launcher {
    private static MinecraftServer server;
    private static ServerPlayer player;

    private Launcher() {
    }

    public static void main(String[] args) throws IOException {
        start();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            if (!line.isBlank()) {
                runCommand(line.strip());
                server.tickServer();
            }
        }
    }

    /** Starts everything once: the `main` entrypoints, the server with the mod's data, and the joined player. */
    public static synchronized ServerPlayer start() throws IOException {
        if (player != null) {
            return player;
        }
        FabricLoader.getInstance().getEntrypoints("main", ModInitializer.class).forEach(ModInitializer::onInitialize);
        Language.load(readLanguage());
        server = new MinecraftServer(Path.of("world"), 0L);
        SimpleResourceManager data = SimpleResourceManager.fromClassPath(Launcher.class.getClassLoader(), "data");
        server.loadData(data);
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(server);
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
        player = new ServerPlayer(server, server.overworld(), "Player");
        server.getPlayerList().placeNewPlayer(player);
        player.connection = new ServerGamePacketListenerImpl(server, player);
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(player.connection, PacketSender.NONE, server);
        server.tickServer();
        return player;
    }

    public static MinecraftServer server() {
        return server;
    }

    /**
     * Runs a typed line as the joined player's command. Two lines stand for what the game's own commands do here:
     * `gamemode <survival|creative|...>` and `give <item id> [count]` (into the main hand).
     */
    public static int runCommand(String line) {
        String[] words = line.split(" ");
        if (words[0].equals("gamemode") && words.length == 2) {
            player.setGameMode(GameType.valueOf(words[1].toUpperCase(Locale.ROOT)));
            return 1;
        }
        if (words[0].equals("give") && words.length >= 2) {
            Item item = BuiltInRegistries.ITEM.getValue(Identifier.parse(words[1]));
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item, words.length > 2 ? Integer.parseInt(words[2]) : 1));
            return 1;
        }
        return server.getCommands().performPrefixedCommand(CommandSourceStack.forPlayer(player, 0), line);
    }

    private static Map<String, String> readLanguage() throws IOException {
        Map<String, String> table = new LinkedHashMap<>();
        Enumeration<URL> files = Launcher.class.getClassLoader().getResources("assets/runeforged/lang/en_us.json");
        while (files.hasMoreElements()) {
            try (Reader reader = new InputStreamReader(files.nextElement().openStream(), StandardCharsets.UTF_8)) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                json.entrySet().forEach(entry -> table.put(entry.getKey(), entry.getValue().getAsString()));
            }
        }
        return table;
    }
}
