// Part of the loader stand-in: starts the mod as the game would (main entrypoint, a dedicated server with the
// mod's data, one joined player; with `client` also the client side: client entrypoint, Mod Menu screen, JEI
// plug-in), then runs each line typed on standard input as that player's command.
package net.fabricmc.loader.impl;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import com.terraformersmc.modmenu.api.ModMenuApi;
import mezz.jei.api.IModPlugin;
import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.registration.IExtraIngredientRegistration;
import mezz.jei.api.registration.IIngredientAliasRegistration;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;
import mezz.jei.api.registration.ISubtypeRegistration;
import mezz.jei.api.registration.IVanillaCategoryExtensionRegistration;
import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.api.runtime.IJeiRuntime;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.SimpleResourceManager;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;

public final class Launcher {
    private static MinecraftServer server;
    private static ServerPlayer player;
    private static Client client;

    /** The client side as started: the client, and what the JEI plug-ins registered, step by step. */
    public record Client(Minecraft minecraft, ISubtypeRegistration subtypes, IExtraIngredientRegistration extraIngredients,
            IIngredientAliasRegistration aliases, IRecipeCategoryRegistration categories,
            IVanillaCategoryExtensionRegistration categoryExtensions, IRecipeRegistration recipes,
            IRecipeCatalystRegistration catalysts, IIngredientManager ingredients) {
    }

    private Launcher() {
    }

    public static void main(String[] args) throws IOException {
        start();
        if (List.of(args).contains("client")) {
            startClient();
        }
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            if (!line.isBlank()) {
                runCommand(line.strip());
                // The server ticks only here, once after each non-blank line, and once at the end
                // of start; the game ticks on its own about twenty times a second, so anything
                // driven by ticks moves on only as lines arrive.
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

    /**
     * Starts the client side once (after the server): the client, the `client` entrypoints, each `modmenu`
     * entrypoint's config screen opened, and each `jei_mod_plugin` entrypoint given JEI's registrations in JEI's
     * order, then the runtime; prints one line for each.
     */
    public static synchronized Client startClient() throws IOException {
        start();
        if (client != null) {
            return client;
        }
        Minecraft minecraft = new Minecraft();
        List<ClientModInitializer> initializers = FabricLoader.getInstance().getEntrypoints("client", ClientModInitializer.class);
        initializers.forEach(ClientModInitializer::onInitializeClient);
        System.out.println("Client entrypoints initialized: " + initializers.size());
        for (ModMenuApi api : FabricLoader.getInstance().getEntrypoints("modmenu", ModMenuApi.class)) {
            // Mod Menu passes its mod list screen as the parent; here the parent is null.
            Screen screen = api.getModConfigScreenFactory().create(null);
            minecraft.setScreenAndShow(screen);
            System.out.println("Mod Menu config screen: " + screen.getTitle().getString() + ", " + screen.children().size() + " widgets");
        }
        ISubtypeRegistration subtypes = new ISubtypeRegistration();
        IExtraIngredientRegistration extras = new IExtraIngredientRegistration();
        IIngredientAliasRegistration aliases = new IIngredientAliasRegistration();
        IRecipeCategoryRegistration categories = new IRecipeCategoryRegistration(new IJeiHelpers());
        IVanillaCategoryExtensionRegistration extensions = new IVanillaCategoryExtensionRegistration();
        IRecipeRegistration recipes = new IRecipeRegistration();
        IRecipeCatalystRegistration catalysts = new IRecipeCatalystRegistration();
        List<IModPlugin> plugins = FabricLoader.getInstance().getEntrypoints("jei_mod_plugin", IModPlugin.class);
        // Each plugin runs all seven steps before the next plugin begins, whereas JEI runs one
        // step across every plugin before the next step; JEI also has steps, such as GUI handlers
        // and recipe transfer handlers, that are not called here.
        for (IModPlugin plugin : plugins) {
            plugin.registerItemSubtypes(subtypes);
            plugin.registerExtraIngredients(extras);
            plugin.registerIngredientAliases(aliases);
            plugin.registerCategories(categories);
            plugin.registerVanillaCategoryExtensions(extensions);
            plugin.registerRecipes(recipes);
            plugin.registerRecipeCatalysts(catalysts);
        }
        // JEI lists every item, each creative tab's items and the extra stacks.
        CreativeModeTab.ItemDisplayParameters display = new CreativeModeTab.ItemDisplayParameters(true, server.registryAccess());
        BuiltInRegistries.CREATIVE_MODE_TAB.forEach(tab -> tab.buildContents(display));
        IIngredientManager ingredients = new IIngredientManager(Stream.of(
                BuiltInRegistries.ITEM.stream().map(ItemStack::new).filter(stack -> !stack.isEmpty()),
                BuiltInRegistries.CREATIVE_MODE_TAB.stream().flatMap(tab -> tab.getDisplayItems().stream()),
                extras.extraItemStacks().stream()).flatMap(stream -> stream).toList());
        // Every plugin gets a new runtime object over the same ingredient manager, where JEI hands
        // one runtime to all plugins.
        plugins.forEach(plugin -> plugin.onRuntimeAvailable(new IJeiRuntime(ingredients)));
        client = new Client(minecraft, subtypes, extras, aliases, categories, extensions, recipes, catalysts, ingredients);
        System.out.println("JEI categories: " + client.categories().categories().stream()
                .map(category -> category.getRecipeType().uid().toString()).collect(Collectors.joining(", ")));
        System.out.println("JEI crafting extensions: " + client.categoryExtensions().getCraftingCategory().extensions().keySet().stream()
                .map(Class::getSimpleName).collect(Collectors.joining(", ")));
        System.out.println("JEI recipes: " + client.recipes().recipes().entrySet().stream()
                .map(entry -> entry.getKey().uid() + " " + entry.getValue().size()).collect(Collectors.joining(", ")));
        System.out.println("JEI catalysts: " + client.catalysts().catalysts().entrySet().stream()
                .map(entry -> entry.getKey().uid() + " <- " + entry.getValue().stream()
                        .map(item -> BuiltInRegistries.ITEM.getKey(item).toString()).collect(Collectors.joining(" ")))
                .collect(Collectors.joining(", ")));
        System.out.println("JEI subtypes: " + client.subtypes().subtypes().size() + " items");
        System.out.println("JEI extra ingredients: " + client.extraIngredients().extraItemStacks().size() + " stacks");
        System.out.println("JEI aliases: " + client.aliases().aliases().entrySet().stream()
                .map(entry -> entry.getKey() + " " + entry.getValue().size()).collect(Collectors.joining(", ")));
        System.out.println("JEI hidden stacks: " + ingredients.removedItemStacks().size());
        return client;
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
            // An unknown mode name throws IllegalArgumentException, and a non-numeric count below
            // throws NumberFormatException; main catches neither, so the input loop ends, where
            // the game's commands report an error and go on.
            player.setGameMode(GameType.valueOf(words[1].toUpperCase(Locale.ROOT)));
            return 1;
        }
        if (words[0].equals("give") && words.length >= 2) {
            Item item = BuiltInRegistries.ITEM.getValue(Identifier.parse(words[1]));
            // The stack replaces whatever the main hand held, whereas the game's give adds to the
            // inventory.
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item, words.length > 2 ? Integer.parseInt(words[2]) : 1));
            return 1;
        }
        return server.getCommands().performPrefixedCommand(CommandSourceStack.forPlayer(player, 0), line);
    }

    /** Every namespace's assets/<namespace>/lang/en_us.json: the game's (minecraft) first, then the mods' (later wins). */
    private static Map<String, String> readLanguage() throws IOException {
        Map<String, String> table = new LinkedHashMap<>();
        SimpleResourceManager assets = SimpleResourceManager.fromClassPath(Launcher.class.getClassLoader(), "assets");
        List<Identifier> files = new ArrayList<>(assets.listResources("lang", id -> id.getPath().equals("lang/en_us.json")).keySet());
        files.sort(Comparator.comparing(id -> !id.getNamespace().equals("minecraft")));
        for (Identifier id : files) {
            for (Resource resource : assets.getResourceStack(id)) {
                try (Reader reader = resource.openAsReader()) {
                    JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                    json.entrySet().forEach(entry -> table.put(entry.getKey(), entry.getValue().getAsString()));
                }
            }
        }
        return table;
    }
}
