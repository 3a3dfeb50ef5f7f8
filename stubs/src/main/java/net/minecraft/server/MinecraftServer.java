// Stand-in for the game's MinecraftServer: only the members this mod calls, plain state, no game rules.
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.stream.Stream;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.registry.DynamicRegistrySetupCallback;
import net.fabricmc.fabric.api.event.registry.DynamicRegistryView;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleResourceManager;
import net.minecraft.server.players.PlayerList;
import net.minecraft.util.RandomSource;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RepairItemRecipe;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;

// The server holds its three levels, its players, the command dispatcher (the registration event
// fires when the server is built, so build it after the mods have initialized), the advancements
// the recipes and the resources. It is also the console command source: what it is sent is printed.
public class MinecraftServer implements CommandSource {
    private final Path worldPath;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList;
    private final Commands commands;
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final RegistryAccess registryAccess = new RegistryAccess();
    private final RecipeManager recipeManager = new RecipeManager();
    private ResourceManager resourceManager = new SimpleResourceManager();
    private Difficulty difficulty = Difficulty.NORMAL;
    private int tickCount;

    public MinecraftServer(Path worldPath, long seed) {
        this.worldPath = worldPath;
        RandomSource seeds = RandomSource.create(seed);
        for (ResourceKey<Level> key : List.of(Level.OVERWORLD, Level.NETHER, Level.END)) {
            levels.put(key, new ServerLevel(this, key, RandomSource.create(seeds.nextLong())));
        }
        this.playerList = new PlayerList(this);
        this.commands = new Commands(Commands.CommandSelection.DEDICATED, new CommandBuildContext() {
        });
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public ServerLevel getLevel(ResourceKey<Level> key) {
        return levels.get(key);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    // Dynamic registries (damage types, enchantments) are added here; built-in ones are found through it too.
    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Commands getCommands() {
        return commands;
    }

    public ServerAdvancementManager getAdvancements() {
        return advancements;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public RecipeManager getRecipeManager() {
        return recipeManager;
    }

    // Reads the data packs once at start, as the game does: the setup event for the dynamic registries, then
    // data/<ns>/damage_type and enchantment files (vanilla entries fill what the files leave out), tags
    // (data/<ns>/tags/<registry>/<path>.json, added to what code already put in), recipes through their
    // serializers' codecs, and advancements. A file that does not read is reported on stderr and skipped.
    public void loadData(ResourceManager manager) {
        this.resourceManager = manager;
        MappedRegistry<DamageType> damageTypes = registryAccess.getOrCreate(Registries.DAMAGE_TYPE);
        MappedRegistry<Enchantment> enchantments = registryAccess.getOrCreate(Registries.ENCHANTMENT);
        Map<ResourceKey<?>, Registry<?>> dynamic = Map.of(Registries.DAMAGE_TYPE, damageTypes, Registries.ENCHANTMENT, enchantments);
        DynamicRegistrySetupCallback.EVENT.invoker().onRegistrySetup(DynamicRegistryView.of(dynamic::get));
        // Only message_id and exhaustion are read here, and a missing exhaustion counts as 0; the
        // game's damage type codec also requires scaling and reads effects and the death message
        // type.
        forEachJson(manager, "damage_type", (id, json) -> Registry.register(damageTypes, ResourceKey.create(Registries.DAMAGE_TYPE, id),
                new DamageType(json.get("message_id").getAsString(), json.has("exhaustion") ? json.get("exhaustion").getAsFloat() : 0.0F)));
        // Only description and max_level are read here; the game's enchantment codec also needs
        // weight, costs, anvil cost, slots and supported items, and none of these are kept.
        forEachJson(manager, "enchantment", (id, json) -> Registry.register(enchantments, ResourceKey.create(Registries.ENCHANTMENT, id),
                new Enchantment(component(json.get("description")), json.get("max_level").getAsInt())));
        DamageTypes.bootstrap(damageTypes);
        Enchantments.bootstrap(enchantments);
        Stream.concat(registryAccess.registries(), BuiltInRegistries.registries()).distinct()
                .forEach(registry -> loadTags(manager, (MappedRegistry<?>) registry));
        recipeManager.clear();
        // Code always adds this recipe here, apart from any recipe file, while in the game it
        // comes from the data pack's repair_item recipe.
        recipeManager.add(new RecipeHolder<>(ResourceKey.create(Registries.RECIPE, Identifier.withDefaultNamespace("repair_item")), RepairItemRecipe.INSTANCE));
        forEachJson(manager, "recipe", (id, json) -> {
            Identifier type = Identifier.parse(json.get("type").getAsString());
            RecipeSerializer<?> serializer = BuiltInRegistries.RECIPE_SERIALIZER.getOptional(type)
                    .orElseThrow(() -> new IllegalArgumentException("unknown recipe type " + type));
            Recipe<?> recipe = serializer.codec().codec().parse(JsonOps.INSTANCE, json).getOrThrow();
            recipeManager.add(new RecipeHolder<>(ResourceKey.create(Registries.RECIPE, id), recipe));
        });
        advancements.reload(manager, ProfilerFiller.EMPTY);
    }

    // Every pack's file counts for a tag; an entry is "id", "#tag" or {"id": ..., "required": false}.
    private static void loadTags(ResourceManager manager, MappedRegistry<?> registry) {
        String folder = "tags/" + registry.key().identifier().getPath();
        for (Identifier file : manager.listResources(folder, id -> id.getPath().endsWith(".json")).keySet()) {
            for (Resource resource : manager.getResourceStack(file)) {
                try {
                    // The "replace" flag is not read, so every pack's entries are added, while the
                    // game lets a file with replace set to true drop what lower packs gave. The
                    // "required" flag is not read either.
                    List<String> entries = read(resource).getAsJsonArray("values").asList().stream()
                            .map(entry -> entry.isJsonObject() ? entry.getAsJsonObject().get("id").getAsString() : entry.getAsString())
                            .toList();
                    registry.bindTagEntries(fileId(file, folder), entries);
                } catch (Exception exception) {
                    System.err.println("Skipping tag file " + file + ": " + exception);
                }
            }
        }
    }

    private static void forEachJson(ResourceManager manager, String folder, BiConsumer<Identifier, JsonObject> action) {
        manager.listResources(folder, id -> id.getPath().endsWith(".json")).forEach((file, resource) -> {
            try {
                action.accept(fileId(file, folder), read(resource));
            } catch (Exception exception) {
                System.err.println("Skipping " + folder + " file " + file + ": " + exception);
            }
        });
    }

    // ns:<folder>/a/b.json -> ns:a/b
    private static Identifier fileId(Identifier file, String folder) {
        return file.withPath(file.getPath().substring(folder.length() + 1, file.getPath().length() - ".json".length()));
    }

    private static JsonObject read(Resource resource) throws IOException {
        try (Reader reader = resource.openAsReader()) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    // A text component as data files write it: "text", {"text": ...} or {"translate": ...}.
    private static Component component(JsonElement json) {
        if (json.isJsonPrimitive()) {
            return Component.literal(json.getAsString());
        }
        JsonObject object = json.getAsJsonObject();
        return object.has("translate") ? Component.translatable(object.get("translate").getAsString())
                : Component.literal(object.get("text").getAsString());
    }

    public Path getWorldPath(LevelResource resource) {
        return worldPath.resolve(resource.getId()).normalize();
    }

    public Difficulty getDifficulty() {
        return difficulty;
    }

    public void setDifficulty(Difficulty difficulty, boolean forced) {
        // The forced flag is ignored here and the value is always stored, while the game leaves a
        // locked difficulty alone unless forced.
        this.difficulty = difficulty;
    }

    public int getTickCount() {
        return tickCount;
    }

    // One server tick: start event, every level ticks, end event.
    public void tickServer() {
        tickCount++;
        ServerTickEvents.START_SERVER_TICK.invoker().onStartTick(this);
        for (ServerLevel level : levels.values()) {
            level.tick();
        }
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
    }

    /** The console's command source: full permissions, at the overworld origin, no entity. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, this, overworld(), Vec3.ZERO, null, 4);
    }

    @Override
    public void sendSystemMessage(Component message) {
        // Messages are printed to stdout here, while the game writes them to its log.
        System.out.println(message.getString());
    }
}
