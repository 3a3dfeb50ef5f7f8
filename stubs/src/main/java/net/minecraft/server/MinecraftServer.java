// Stand-in for the game's MinecraftServer: only the members this mod calls, plain state, no game rules.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleResourceManager;
import net.minecraft.server.players.PlayerList;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;

// The server holds its three levels, its players, the command dispatcher (the registration event
// fires when the server is built, so build it after the mods have initialized), the advancements
// and the resources. It is also the console command source: what it is sent is printed.
public class MinecraftServer implements CommandSource {
    private final Path worldPath;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList;
    private final Commands commands;
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final RegistryAccess registryAccess = new RegistryAccess();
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

    public Set<ResourceKey<Level>> levelKeys() {
        return levels.keySet();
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

    public void setResourceManager(ResourceManager resourceManager) {
        this.resourceManager = resourceManager;
    }

    public Path getWorldPath(LevelResource resource) {
        return worldPath.resolve(resource.getId()).normalize();
    }

    public Difficulty getDifficulty() {
        return difficulty;
    }

    public void setDifficulty(Difficulty difficulty, boolean forced) {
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
        System.out.println(message.getString());
    }
}
